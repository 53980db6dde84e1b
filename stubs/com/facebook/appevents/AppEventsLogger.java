// Stand-in for the Facebook SDK's AppEventsLogger (not served by any registry here): keeps the activated application, logs nothing.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    private static Application activatedApplication;

    public static void activateApp(Application application) {
        activatedApplication = application;
    }
}
