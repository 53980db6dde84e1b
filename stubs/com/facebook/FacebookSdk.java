// Stand-in for the Facebook SDK's FacebookSdk (not served by any registry here): keeps the context it is initialized with.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
