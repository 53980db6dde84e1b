/*
 * Registers the app for push messages on the IntentService worker thread. It gets an instance ID
 * token for the configured sender, subscribes that token to every Topic, and records the outcome
 * in AppPreferences. A local broadcast named registrationComplete is sent after each attempt,
 * whether it succeeded or failed.
 */
package com.alsavex.gallery.notification;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.widgets.ResourceProperties;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.Locale;

public class RegistrationIntentService extends IntentService {

    /**
     * Read once, when the class loads, from the GOOGLE_PROJECT_NUMBER property.
     */
    public static final String googleProjectNumber = ResourceProperties.getProperties().getProperty("GOOGLE_PROJECT_NUMBER");

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Logger.logVerbose("RegIntentService", "Registering with GCM for sender " + googleProjectNumber);

            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(googleProjectNumber, GoogleCloudMessaging.INSTANCE_ID_SCOPE,
                    null);

            Logger.logVerbose("RegIntentService", "GCM Registration Token received.");

            storeToken(token);
            subscribeToTopics(token);

            // Both flags are set only after every subscription succeeds. On failure only
            // sentTokenToServer is cleared, and REGISTRATION_COMPLETE_KEY keeps its earlier value.
            AppPreferences.getInstance(this).setBoolean("sentTokenToServer", true);
            AppPreferences.getInstance(this).setBoolean("REGISTRATION_COMPLETE_KEY", true);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("RegIntentService", "Failed to complete token refresh", e);
            AppPreferences.getInstance(this).setBoolean("sentTokenToServer", false);
        }

        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void storeToken(String token) {}

    private void subscribeToTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        // Subscribes to /topics/global and /topics/upgrade; an IOException stops the loop and
        // reaches the catch in onHandleIntent.
        for (Topic topic : Topic.values()) {
            pubSub.subscribe(token, "/topics/" + topic.getTopicName(), null);
        }
    }

    public enum Topic {
        GLOBAL,
        UPGRADE;

        /**
         * Lower-cases with a fixed English locale, so the name is the same on every device;
         * AppGcmListenerService upper-cases it back to find the constant.
         */
        public String getTopicName() {
            return name().toLowerCase(Locale.ENGLISH);
        }
    }
}
