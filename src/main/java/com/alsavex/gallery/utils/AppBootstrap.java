/*
 * Holds process-wide statics that are set once at startup. init stores the application context and
 * the default shared preferences, then routes Logger messages and exceptions to Crashlytics, with
 * debug mode taken from the common delegate. Code such as InitialStats reads appContext, so init
 * must run before it.
 */
package com.alsavex.gallery.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.crashlytics.android.Crashlytics;

public class AppBootstrap {

  public static int cacheMode = 1;

  public static float minScaleRatio = 0.75f;
  public static float dimRatio = 0.4f;

  public static Context appContext = null;
  public static SharedPreferences preferences = null;

  public static void init(Context context) {
    storeAppContext(context);
    initPreferences(context);
    initCrashlytics();
  }

  private static void initCrashlytics() {
    Logger.init(CommonApplicationDelegate.isDebugEnabled(), new Logger.LogListener() {
      @Override
      public void onMessage(String message) {
        Crashlytics.getInstance().core.log(message);
      }

      @Override
      public void onException(Throwable t) {
        Crashlytics.logException(t);
      }
    });
  }

  private static void storeAppContext(Context context) {
    // The application context is stored instead of the caller's context, so this static never
    // holds on to an activity.
    appContext = context.getApplicationContext();
  }

  private static void initPreferences(Context context) {
    preferences = PreferenceManager.getDefaultSharedPreferences(context);
  }
}
