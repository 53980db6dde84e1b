// Stand-in for Google Play services' GcmPubSub (not served by any registry here): keeps the subscribed topics.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class GcmPubSub {
    private static GcmPubSub instance;

    private final Set<String> topics = new LinkedHashSet<>();

    public static synchronized GcmPubSub getInstance(Context context) {
        if (instance == null) {
            instance = new GcmPubSub();
        }
        return instance;
    }

    /**
     * Takes any topic and never throws, unlike GCM.
     */
    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        topics.add(topic);
    }
}
