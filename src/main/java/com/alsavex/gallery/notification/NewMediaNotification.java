/*
 * Keeps per-media-type state about new videos and decides when to notify about them. New videos
 * arrive as event-bus events on the main thread and are grouped by type. For each type, the stored
 * MediaActivity is read, its newest-video time is raised, and it is saved and passed to
 * showNotification. showNotification counts recent videos in the store after the reset time and
 * asks a NotificationPolicy whether to notify, recording the time when it does. clearAll resets
 * CAMERA and DEVICE to the current time and cancels their notifications. State is kept as JSON in
 * AppPreferences, one key per type.
 */
package com.alsavex.gallery.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.format.DateUtils;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.JsonMapper;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.Payloads;
import com.alsavex.common.library.notification.NotificationHelper;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.gallery.VideoListActivity;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewMediaNotification {
    private static final String TAG = NewMediaNotification.class.getSimpleName();
    /**
     * Created lazily by getInstance. Creating it also registers it with the default EventBus, so
     * event delivery starts with the first getInstance call.
     */
    private static NewMediaNotification instance;

    private Context context;

    public static synchronized NewMediaNotification getInstance() {
        if (instance == null) instance = new NewMediaNotification();
        return instance;
    }

    NewMediaNotification() {
        this.context = CommonApplicationDelegate.getContext();
        // From here on, onEventNewMediaReceived receives each VideoListHolder posted to the
        // default bus.
        EventBus.getDefault().register(this);
    }

    /**
     * Saves a fresh state with resetTimestamp set to now and the other two times at 0, so only
     * videos taken after this moment count as new. It then cancels the notifications under each
     * type's name with number 5.
     */
    public synchronized void clearAll() {
        Logger.logVerbose(TAG, "ClearAll.");
        long currentTimeMillis = System.currentTimeMillis();

        saveMediaActivity(
                VideoInfoStore.MediaType.CAMERA,
                new MediaActivity(currentTimeMillis));

        saveMediaActivity(
                VideoInfoStore.MediaType.DEVICE,
                new MediaActivity(currentTimeMillis));

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(
                VideoInfoStore.MediaType.CAMERA.toString(), 5);
        notificationManager.cancel(
                VideoInfoStore.MediaType.DEVICE.toString(), 5);
    }

    /**
     * Runs on the main thread. The grouping itself is not synchronized, but each per-type update
     * is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventNewMediaReceived(Payloads.VideoListHolder newVideosBundle) {
        Logger.logVerbose(TAG, "onEventNewMediaReceived: newVideoInfos size: " +
                newVideosBundle.videos.size() + ", newVideoInfos: " + newVideosBundle.videos);
        Map<VideoInfoStore.MediaType, List<VideoInfo>> videoInfoMap = new HashMap<>();

        for (VideoInfo videoInfo : newVideosBundle.videos) {
            // valueOf throws IllegalArgumentException if a video's type string is not a MediaType
            // name.
            VideoInfoStore.MediaType mediaType = VideoInfoStore.MediaType.valueOf(videoInfo.getType());
            List<VideoInfo> videoInfos = videoInfoMap.get(mediaType);
            if (videoInfos == null) {
                videoInfos = new ArrayList<>();
                videoInfoMap.put(mediaType, videoInfos);
            }

            videoInfos.add(videoInfo);
        }

        // HashMap iteration, so the order in which types are handled is unspecified.
        for (Map.Entry<VideoInfoStore.MediaType, List<VideoInfo>> entry : videoInfoMap.entrySet()) {
            updateNotificationForType(entry.getKey(), entry.getValue());
        }
    }

    private synchronized void updateNotificationForType(
            VideoInfoStore.MediaType mediaType, List<VideoInfo> videoInfos) {
        Logger.logVerbose(TAG, "updateNotificationForType. mediaType: " +
                mediaType + ", newVideoInfos size: " + videoInfos.size());

        MediaActivity mediaActivity = readMediaActivity(mediaType);

        // A type with no saved state starts with resetTimestamp 0, so any date taken counts as
        // new.
        if (mediaActivity == null) {
            mediaActivity = new MediaActivity(0);
        }

        for (VideoInfo videoInfo : videoInfos) {
            updateLastVideoTimestamp(mediaActivity, videoInfo);
        }

        saveMediaActivity(mediaType, mediaActivity);
        showNotification(mediaType, mediaActivity);
    }

    /**
     * Raises lastVideoTimestamp only for a video newer than both it and the reset time, so it ends
     * at the newest date taken after the reset. For example, reset 1000 and last 1500 with videos
     * at 900, 2000 and 1800: 900 is below the reset, 2000 raises it, 1800 is stale, so it ends at
     * 2000.
     */
    private void updateLastVideoTimestamp(MediaActivity mediaActivity, VideoInfo videoInfo) {
        if (videoInfo.getDateTakenMillis() > mediaActivity.lastVideoTimestamp &&
                videoInfo.getDateTakenMillis() > mediaActivity.resetTimestamp) {
            Logger.logVerbose(TAG, "updating mediaActivity for videoInfo: " + videoInfo);
            mediaActivity.lastVideoTimestamp = videoInfo.getDateTakenMillis();
        } else {
            Logger.logVerbose(TAG, "skip updating mediaActivity for stale videoInfo: " + videoInfo);
        }
    }

    /**
     * Re-evaluates the saved state without new videos; a type with nothing saved shows no
     * notification.
     */
    public synchronized void showNotificationIfNeeded(VideoInfoStore.MediaType mediaType) {
        Logger.logVerbose(TAG, "showNotificationIfNeeded");
        MediaActivity mediaActivity = readMediaActivity(mediaType);

        if (mediaActivity != null) {
            showNotification(mediaType, mediaActivity);
        }
    }

    private void showNotification(VideoInfoStore.MediaType mediaType, MediaActivity mediaActivity) {
        VideoInfoStore store = VideoInfoStore.getInstance(CommonApplicationDelegate.getContext());
        List<VideoInfo> videoInfos = store.getVideoInfos(mediaType);
        // Newest-first order lets the counting loop stop at the first video that is too old.
        Collections.sort(videoInfos, new VideoInfo.ReverseDateTakenComparator());

        long currentTimeMillis = System.currentTimeMillis();

        long startTimeRecency = currentTimeMillis - 36 * DateUtils.HOUR_IN_MILLIS;
        // The window starts at the later of the reset time and 36 hours ago. For example, now at
        // hour 100 and reset at hour 70 give a start of hour 70, so videos at hours 99, 80 and 69
        // count 2.
        long startTime = Math.max(mediaActivity.resetTimestamp, startTimeRecency);

        Logger.logVerbose(TAG, "startTimeRecency: " + startTimeRecency + ", startTime: " + startTime);

        int numRecentUnwatchedVideos = 0;
        for (VideoInfo videoInfo : videoInfos) {
            if (videoInfo.getDateTakenMillis() > startTime) {
                ++numRecentUnwatchedVideos;
            } else {
                break;
            }
        }

        // Singular for 0 or 1, plural above 1.
        String videoString = numRecentUnwatchedVideos > 1 ? "videos" : "video";
        String message = null;
        switch (mediaType) {
            case CAMERA:
                // Camera videos use the default policy, which has waiting times.
                if (NotificationPolicy.defaultPolicy().shouldNotify(numRecentUnwatchedVideos, mediaActivity)) {
                    message = "You have "
                            + numRecentUnwatchedVideos
                            + " recent " + "Camera " + videoString + ". Tap to watch.";
                }
                break;

            case DEVICE:
                // Device videos use the quiet policy, which has none.
                if (NotificationPolicy.quietPolicy().shouldNotify(numRecentUnwatchedVideos, mediaActivity)) {
                    message = "You have " + numRecentUnwatchedVideos + " recent " + videoString + ". Tap to watch.";
                }
                break;

            // Other media types never get a message, so nothing is shown or saved.
            default:
                break;
        }

        if (message != null) {
            // The type name is passed as the title along with number 5, the same name and number
            // clearAll passes to cancel.
            String title = mediaType.toString();
            NotificationHelper.showNotification(
                    context,
                    title,
                    5,
                    message,
                    NotificationHelper.createPendingIntent(
                            context,
                            title,
                            5,
                            VideoListActivity.class));

            // Recording this time means later calls need a video newer than this notification, and
            // under the default policy five hours must pass.
            mediaActivity.lastNotificationShownTime = System.currentTimeMillis();
            saveMediaActivity(mediaType, mediaActivity);
        }
    }

    /**
     * Returns null when nothing is saved, when the saved value is empty, or when the JSON fails to
     * parse. A parse error is logged, not thrown.
     */
    private synchronized MediaActivity readMediaActivity(VideoInfoStore.MediaType mediaType) {
        MediaActivity result = null;
        try {
            String mediaActivityJsonStr = AppPreferences.getInstance(context).getString("NEW_MEDIA_NOTIFICATION_" + mediaType.toString(), null);
            if (mediaActivityJsonStr != null && !mediaActivityJsonStr.isEmpty()) {
                result = JsonMapper.getMapper().readValue(mediaActivityJsonStr, new TypeReference<MediaActivity>() {});
            }
            Logger.logVerbose(TAG, "readMediaActivityForType. mediaType: " + mediaType + ", mediaActivity: " + result);
        } catch (IOException e) {
            Logger.logErrorWithThrowable(TAG, "Error parsing notification json", e);
        }
        return result;
    }

    private synchronized void saveMediaActivity(VideoInfoStore.MediaType mediaType, MediaActivity mediaActivity) {
        Logger.logVerbose(TAG, "saveMediaActivityForType. mediaType: " + mediaType + ", mediaActivity: " + mediaActivity);
        // Overwrites the type's key with the whole state as JSON.
        AppPreferences.getInstance(context).setString("NEW_MEDIA_NOTIFICATION_" + mediaType.toString(), JsonMapper.toJson(mediaActivity));
    }

    /**
     * Saved per type. All three times are compared in milliseconds against
     * System.currentTimeMillis in the policy and the count window.
     */
    @Keep
    private static class MediaActivity {
        /**
         * No-argument constructor for the JSON mapper in readMediaActivity; the other constructor
         * sets only the reset time.
         */
        public MediaActivity() {}

        public MediaActivity(long timestamp) {
            this.resetTimestamp = timestamp;
        }

        long lastVideoTimestamp;
        /**
         * Only videos taken after this count as new; clearAll sets it to now, and a missing state
         * starts at 0.
         */
        long resetTimestamp;
        long lastNotificationShownTime;

        @Override
        public String toString() {
            return "MediaActivity{" +
                    "lastVideoTimestamp=" + lastVideoTimestamp +
                    ", resetTimestamp=" + resetTimestamp +
                    ", lastNotificationShownTime=" + lastNotificationShownTime +
                    '}';
        }
    }

    /**
     * Rule set for whether a notification may be shown, combining a minimum video count with two
     * waiting times.
     */
    static class NotificationPolicy {
        public static NotificationPolicy defaultPolicy() {
            // At least 1 video, 5 hours since the last notification, and 30 minutes since the
            // newest video.
            return new NotificationPolicy(1, 5 * DateUtils.HOUR_IN_MILLIS, 30 * DateUtils.MINUTE_IN_MILLIS);
        }

        public static NotificationPolicy quietPolicy() {
            // At least 1 video and no waiting times.
            return new NotificationPolicy(1, 0, 0);
        }

        private long minDelayBetweenNotifications;
        private long minTimeSinceLastVideo;
        private int minVideoCount;

        /**
         * Arguments come in the order count, delay between notifications, time since the last
         * video.
         */
        public NotificationPolicy(int video_count, long delay_between, long since_last_video) {
            minVideoCount = video_count;
            minDelayBetweenNotifications = delay_between;
            minTimeSinceLastVideo = since_last_video;
        }

        public boolean shouldNotify(int numRecentUnwatchedVideos, MediaActivity mediaActivity) {
            long currentTimeMillis = System.currentTimeMillis();
            long timeSinceLastNotification = currentTimeMillis - mediaActivity.lastNotificationShownTime;
            long timeSinceLastVideo = currentTimeMillis - mediaActivity.lastVideoTimestamp;

            Logger.logVerbose(TAG, "Policy: " + this.toString());
            Logger.logVerbose(TAG, "mediaActivity: " + mediaActivity);
            Logger.logVerbose(TAG, "numRecentUnwatchedVideos: " + numRecentUnwatchedVideos);
            Logger.logVerbose(TAG, "timeSinceLastNotification: " + timeSinceLastNotification);
            Logger.logVerbose(TAG, "timeSinceLastVideo: " + timeSinceLastVideo);

            // All four must hold, starting with a video newer than the last notification. For
            // example, under the default policy with a notification at 10:00, a video at 14:00 and
            // now 15:00, 5 hours and 1 hour pass the limits, so one or more recent videos give
            // true.
            return mediaActivity.lastVideoTimestamp > mediaActivity.lastNotificationShownTime &&
                    numRecentUnwatchedVideos >= minVideoCount &&
                    timeSinceLastNotification >= minDelayBetweenNotifications &&
                    timeSinceLastVideo >= minTimeSinceLastVideo;
        }

        @Override
        public String toString() {
            return "NotificationPolicy{" +
                    "MIN_VIDEO_COUNT=" + minVideoCount +
                    ", MIN_DELAY_BETWEEN_NOTIFICATIONS=" + minDelayBetweenNotifications +
                    ", MIN_TIME_SINCE_LAST_VIDEO=" + minTimeSinceLastVideo +
                    '}';
        }
    }
}
