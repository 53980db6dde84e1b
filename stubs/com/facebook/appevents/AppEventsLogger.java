// Stand-in for the Facebook SDK's AppEventsLogger (not served by any registry here): logs nothing.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static void activateApp(Application application) {
    }
}
