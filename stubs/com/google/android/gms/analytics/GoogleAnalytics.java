// Stand-in for Google Analytics (Play services; not served by any registry here): hands out trackers, sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    /**
     * Ignores trackingId; every call gives a new Tracker.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
