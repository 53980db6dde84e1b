/*
 * Receives push messages and acts only on those sent to the global topic. The JSON in the payload
 * extra is read into a GcmDataPayload. An UPGRADE payload then goes to AppUpgradeManager, and a
 * NOTIFICATION payload becomes a system notification that opens the splash screen. Messages not
 * from a topic are ignored, and other topics, including upgrade, are logged and dropped.
 */
package com.alsavex.gallery.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alsavex.common.library.JsonMapper;
import com.alsavex.gallery.SplashScreenActivity;
import com.alsavex.gallery.upgrade.AppUpgradeManager;
import com.google.android.gms.gcm.GcmListenerService;

public class AppGcmListenerService extends GcmListenerService {

    private static final String TAG = "AppGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "From: " + from);
        Log.v(TAG, "data bundle: " + data);

        // Check if message is from a topic.
        if (from.startsWith("/topics/")) {
            // The topic name is upper-cased to match an enum constant, so /topics/global becomes
            // GLOBAL. valueOf throws IllegalArgumentException for a name with no matching
            // constant.
            String topicName = from.replace("/topics/", "");
            RegistrationIntentService.Topic topic =
                    RegistrationIntentService.Topic.valueOf(topicName.toUpperCase());

            if (topic.equals(RegistrationIntentService.Topic.GLOBAL)) {
                String gcmJson = data.getString("payload");
                GcmDataPayload gcmDataPayload;
                
                // A message with no payload extra, or with JSON that fails to parse, is logged and
                // dropped.
                if (gcmJson == null) {
                    Log.e(TAG, "Null gcm json. from: " + from + ", data: " + data);
                    return;
                }
                
                try {
                    gcmDataPayload = JsonMapper.getMapper().readValue(gcmJson, GcmDataPayload.class);
                } catch (Exception e) {
                    Log.e(TAG, "Exception in reading gcm json. from: " + from + ", data: " + data);
                    return;
                }

                // Received global message;
                Log.d(TAG, "message received from some topic.");
                handlePayload(gcmDataPayload);
            } else {
                Log.w(TAG, "Cannot handle topic: " + topic);
            }
        }
    }

    private void handlePayload(GcmDataPayload gcmDataPayload) {
        Log.v(TAG, "gcmDataPayload: " + gcmDataPayload);

        // Switching on a null type throws NullPointerException, so a payload read without a type
        // fails here. Types with no case are ignored.
        switch (gcmDataPayload.type) {
            case UPGRADE:
                AppUpgradeManager.getInstance(getApplicationContext()).applyUpgradeData(gcmDataPayload.appUpgradeData);
                break;
            case NOTIFICATION:
                showNotification(gcmDataPayload.message);
                break;
            default:
                break;
        }
    }

    /**
     * Uses the app's own label as the title and its icon as the small icon. A tap opens the splash
     * screen, clearing activities above it if it is already in the task.
     */
    private void showNotification(String message) {
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String title = getString(this.getApplicationInfo().labelRes);
        int smallIconId = getApplicationInfo().icon;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(smallIconId)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Fixed id 0, so each new notification from this service replaces the previous one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
