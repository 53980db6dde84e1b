/*
 * Starts GCM registration for the app unless a stored flag says it already finished, and lets the
 * caller listen for the local "registrationComplete" broadcast. init must run first: it saves the
 * application context, builds a receiver that only logs whether the token reached the server,
 * checks Google Play Services and, if they are usable, starts RegistrationIntentService.
 * registerReceiver and unregisterReceiver attach and detach that receiver through
 * LocalBroadcastManager, and they do nothing when init returned early or was never called.
 */
package com.alsavex.gallery.notification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alsavex.common.library.AppPreferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GcmRegistrationManager {
  private BroadcastReceiver registrationReceiver;
  private Context context;

  /**
   * Keeps the application context rather than the activity; the activity is only needed for the
   * error dialog in checkPlayServices.
   */
  public void init (Activity activity) {
    this.context = activity.getApplicationContext();
    final AppPreferences pref = AppPreferences.getInstance(context);
    // Nothing to do once registration has completed
    if (pref.getBoolean("REGISTRATION_COMPLETE_KEY", false)) {
      return;
    }
    // The receiver ignores the broadcast's extras and reads the sentTokenToServer flag from
    // AppPreferences, so the flag must be written before "registrationComplete" is sent.
    this.registrationReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        boolean sentToken = AppPreferences.getInstance(GcmRegistrationManager.this.context)
          .getBoolean("sentTokenToServer", false);
        if (sentToken) {
          Log.d("NotificationManager",
            "Token retrieved and sent to server! You can now use gcmsender to\n send downstream messages to this app");
        } else {
          Log.d("NotificationManager",
            "An error occurred while either fetching the InstanceID token,\nsending the fetched token to the server or subscribing to the PubSub topic. Please try");
        }
      }
    };

    // The receiver is built even when this check fails, so registerReceiver still attaches it
    // although no registration service was started.
    if (checkPlayServices(activity)) {
      // Start IntentService to register this application with GCM.
      Intent intent = new Intent(context, RegistrationIntentService.class);
      context.startService(intent);
    }
  }

  public void registerReceiver() {
    // The receiver stays null when the completion flag was already set or init was not called,
    // which makes both register and unregister no-ops.
    if (registrationReceiver != null) {
      LocalBroadcastManager.getInstance(context).registerReceiver(registrationReceiver,
        new IntentFilter("registrationComplete"));
    }
  }

  public void unregisterReceiver() {
    if (registrationReceiver != null) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(registrationReceiver);
    }
  }

  /**
   * Check the device to make sure it has the Google Play Services APK. If
   * it doesn't, display a dialog that allows users to download the APK from
   * the Google Play Store or enable it in the device's system settings.
   */
  private boolean checkPlayServices(Activity activity) {
    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
    int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);

    // Any result other than SUCCESS returns false. Resolvable results show the Play Services error
    // dialog on the activity with request code 0, and the others only log.
    if (resultCode != ConnectionResult.SUCCESS) {
      if (apiAvailability.isUserResolvableError(resultCode)) {
        Log.d("NotificationManager", "PLAY_SERVICES_RESOLUTION_REQUEST");
        GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 0)
          .show();
      } else {
        Log.d("NotificationManager", "This device is not supported.");
      }
      return false;
    }
    return true;
  }
}
