/*
 * Builds and posts app notifications, and the PendingIntents that open an activity from them.
 * createPendingIntent puts the tag and id into the intent's extras. When the same tag and id are
 * given to both methods, the opened activity can tell which notification was tapped.
 */
package com.alsavex.common.library.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.alsavex.common.library.Logger;

public class NotificationHelper {
    private static final String TAG = "NotificationHelper";

    // Read back by the opened activity (VideoListActivity).
    public static final String EXTRA_NOTIFICATION_ID = "EXTRA_NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_TAG = "EXTRA_NOTIFICATION_TAG";

    /**
     * Shows a notification titled with the app name; (tag, notificationId) identifies it for updates and cancel.
     */
    public static void showNotification(Context context, String tag, int notificationId, String message,
            PendingIntent pendingIntent) {
        Logger.logVerbose(TAG, "showNotification. tag: " + tag + ", id: " + notificationId + ", message: " + message);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The title is the app label and the small icon is the application icon, so notifications
        // differ only in their message.
        String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        int smallIconId = context.getApplicationInfo().icon;

        // Auto-cancel removes the notification when it is tapped, and the default notification
        // sound plays on each post.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(smallIconId)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting again with the same tag and id replaces the earlier notification instead of
        // adding another.
        notificationManager.notify(tag, notificationId, notificationBuilder.build());
    }

    /**
     * An intent opening {@code target} with the notification id and tag as extras.
     */
    public static PendingIntent createPendingIntent(Context context, String tag, int notificationId,
            Class<? extends Activity> target) {
        Intent intent = new Intent(context, target);
        // If the target activity is already in the task, the activities above it are closed and it
        // is brought forward instead of stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(EXTRA_NOTIFICATION_TAG, tag);
        // A request code per notification, so that each keeps its own extras.
        int requestCode = (tag + ":" + notificationId).hashCode();
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent but replaces its extras with this
        // intent's.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
