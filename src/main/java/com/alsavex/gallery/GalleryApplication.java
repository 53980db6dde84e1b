/*
 * Sets up the application at process start: crash reporting, Twitter and Digits sign-in, Facebook
 * events, Google Analytics, ads, shared app state and experiments, in that order in onCreate. It
 * then registers ActivityTracker to follow activity starts and stops and detect user sessions,
 * subscribes to the default EventBus, and registers three periodic background jobs. The
 * constructor receives per-build settings and loads resource properties before onCreate runs;
 * onCreate passes those settings to CommonApplicationDelegate. The two EventBus handlers open the
 * video list for a video played elsewhere and share a video file.
 */
package com.alsavex.gallery;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.Payloads;
import com.alsavex.common.library.ServerConfig;
import com.alsavex.common.library.database.TagsStore;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.database.VideoStatsStore;
import com.alsavex.common.library.experiments.ExperimentManager;
import com.alsavex.common.library.experiments.SoundLayer;
import com.alsavex.common.library.utils.ShareUtils;
import com.alsavex.common.library.video.VideoPlaybackSettings;
import com.alsavex.common.library.video.VolumeUtils;
import com.alsavex.common.library.widgets.ResourceProperties;
import com.alsavex.gallery.data.GcmTaskServiceImpl;
import com.alsavex.gallery.data.NewMediaService;
import com.alsavex.gallery.notification.NewMediaNotification;
import com.alsavex.gallery.widgets.GalleryInitializer;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.digits.sdk.android.Digits;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import io.fabric.sdk.android.Fabric;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GalleryApplication extends MultiDexApplication {
    /**
     * Shared as statics and assigned in onCreate, so they are null until the application has been
     * created.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    public static final String TAG = GalleryApplication.class.getSimpleName();

    /**
     * Selects which experiment config ExperimentManager loads in onCreate.
     */
    private final int appConfigId;

    /**
     * Unboxed by the ! in onCreate, so it must not be null; the constructor always sets it from a
     * primitive.
     */
    private Boolean crashlyticsEnabled;
    private boolean playerOnly = false;
    private int appIconId;
    private int analyticsSampleRate;

    /**
     * Kept so that onTerminate unregisters the same instance that onCreate registered.
     */
    private ActivityTracker activityTracker;

    /**
     * Runs before onCreate, so ResourceProperties is loaded before any of the initialization in
     * onCreate.
     */
    public GalleryApplication(boolean crashlyticsEnabled, String properties, int appConfigId, boolean playerOnly, int appIconId, int analyticsSampleRate) {
        super();

        this.crashlyticsEnabled = crashlyticsEnabled;
        this.appConfigId = appConfigId;

        this.playerOnly = playerOnly;
        this.appIconId = appIconId;
        this.analyticsSampleRate = analyticsSampleRate;

        ResourceProperties.load(properties);
    }

    /**
     * Reads the Twitter key and secret from ServerConfig on each call; onCreate calls it once,
     * when Fabric is started.
     */
    private static TwitterAuthConfig twitterAuthConfig() {
        return new TwitterAuthConfig(ServerConfig.getInstance().getTwitterKey(), ServerConfig.getInstance().getTwitterSecret());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Crashlytics is always handed to Fabric; its core is built disabled when
        // crashlyticsEnabled is false.
        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(!crashlyticsEnabled).build())
                .build();
        TwitterAuthConfig twitterAuthConfig = twitterAuthConfig();

        Fabric.with(this, crashlyticsKit, new TwitterCore(twitterAuthConfig), new Digits());

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        analytics = GoogleAnalytics.getInstance(this);
        // Analytics hits held locally are dispatched every 1800 seconds, that is every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker("UA-00000000-0");
        tracker.enableExceptionReporting(false);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        // Must follow tracker creation, since the delegate receives the tracker together with the
        // constructor's settings.
        CommonApplicationDelegate.init(
                this, tracker, crashlyticsEnabled, playerOnly, appIconId, analyticsSampleRate);
        // Experiments are loaded here, before any activity starts, because
        // ActivityTracker.onActivityStarted reads layer 4 from ExperimentManager on the first
        // start.
        ExperimentManager.getInstance().loadExperiments(appConfigId);

        Logger.logDebug(TAG, "Gallery intializer start");
        GalleryInitializer.start();

        activityTracker = new ActivityTracker(this);
        // Registered before any activity starts, so the started-activity count begins at zero and
        // stays paired with the stop callbacks.
        registerActivityLifecycleCallbacks(activityTracker);
        // Subscribes both onEvent methods below to the default bus.
        EventBus.getDefault().register(this);

        scheduleBackgroundTasks();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterActivityLifecycleCallbacks(activityTracker);
    }

    protected void onCreateDone() {
        Logger.logVerbose(TAG, "onCreateDone");
        GcmTaskServiceImpl.scheduleAll();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(Payloads.VideoContext event) {
        // Opens the video list for a video played outside it; the extras carry the external flag,
        // the document id, the media type and the start position, with startTime narrowed by the
        // int cast.
        Intent intent = new Intent(event.context, VideoListActivity.class);
        intent.putExtra("FS_EXTERNAL_INTENT_KEY", true);
        intent.putExtra("FS_EXTERNAL_MEDIA_DOCID_KEY", event.video.getDocid());
        intent.putExtra("FS_EXTERNAL_MEDIA_TYPE", event.video.getType());
        intent.putExtra("FS_EXTERNAL_MEDIA_PLAYBACK_POSITION", (int) event.startTime);
        event.context.startActivity(intent);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(Payloads.ShareParams event) {
        ShareUtils.shareVideo(event.context, event.filePath);
    }

    /**
     * Registers three periodic jobs with GcmTaskServiceImpl, each given as a tag, a persisted
     * PeriodicTask builder carrying that same tag, and a callback that does the work and returns
     * RESULT_SUCCESS. Periods are in seconds: 86400 (one day) for store compaction, 900 (15
     * minutes) for starting NewMediaService, and 18000 (five hours) for the camera media
     * notification. None of them requires charging.
     */
    private void scheduleBackgroundTasks() {
        // Compact DB
        final String compactDbTag = "TASK_TAG_COMPACT_DB_PLAYER";
        GcmTaskServiceImpl.registerTask(
                compactDbTag,
                new PeriodicTask.Builder()
                        .setService(GcmTaskServiceImpl.class)
                        .setTag(compactDbTag)
                        .setPeriod(60 * 60 * 24)
                        .setPersisted(true)
                        .setRequiredNetwork(2)
                        .setRequiresCharging(false),
                new GcmTaskServiceImpl.TaskCallback() {
                    @Override
                    public int runTask() {
                        Context context = CommonApplicationDelegate.getContext();

                        // Compacts the video info, tags and video stats stores in that order, then
                        // reports success.
                        VideoInfoStore.getInstance(context).compact();
                        TagsStore.getInstance(context).compact();
                        VideoStatsStore.getInstance().compact();

                        return GcmNetworkManager.RESULT_SUCCESS;
                    }
                });

        // Start sticky services
        final String startStickyServiceTag = "TASK_TAG_START_STICKY_SERVICES_PLAYER";
        GcmTaskServiceImpl.registerTask(
                startStickyServiceTag,
                new PeriodicTask.Builder()
                        .setService(GcmTaskServiceImpl.class)
                        .setTag(startStickyServiceTag)
                        .setPeriod(60 * 15)
                        .setPersisted(true)
                        .setRequiredNetwork(2)
                        .setRequiresCharging(false),
                new GcmTaskServiceImpl.TaskCallback() {
                    @Override
                    public int runTask() {
                        Context context = CommonApplicationDelegate.getContext();

                        Logger.logDebug(TAG, "Starting NewMediaService");
                        // Started on every run of the task; if the service is already running,
                        // Android delivers the new start to it again instead of creating a second
                        // one.
                        context.startService(new Intent(context, NewMediaService.class));

                        return GcmNetworkManager.RESULT_SUCCESS;
                    }
                });

        // Notify of media activity
        final String notifyMediaActivity = "TASK_TAG_NOTIFY_MEDIA_ACTIVITY";
        GcmTaskServiceImpl.registerTask(
                notifyMediaActivity,
                new PeriodicTask.Builder()
                        .setService(GcmTaskServiceImpl.class)
                        .setTag(notifyMediaActivity)
                        .setPeriod(60 * 60 * 5)
                        .setPersisted(true)
                        .setRequiredNetwork(2)
                        .setRequiresCharging(false),
                new GcmTaskServiceImpl.TaskCallback() {
                    @Override
                    public int runTask() {
                        Logger.logVerbose(TAG, "doNotifyMediaActivity");

                        // Only camera media is checked; whether a notification actually appears is
                        // decided inside showNotificationIfNeeded.
                        NewMediaNotification.getInstance().showNotificationIfNeeded(
                                VideoInfoStore.MediaType.CAMERA);
                        return GcmNetworkManager.RESULT_SUCCESS;
                    }
                });
    }

    /**
     * Counts activities that are started but not yet stopped, to tell when the app goes from no
     * started activity to one. That step begins a new session only if more than ten minutes have
     * passed since the last onActivityStopped; the sound experiment is then applied and the
     * session start recorded. After each change the count is copied into CommonApplicationDelegate
     * counters.
     */
    public static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        private Context context;
        /**
         * Incremented in onActivityStarted and decremented in onActivityStopped; zero means no
         * activity is started.
         */
        private int startedActivityCount;
        long sessionStartMillis;
        /**
         * Starts at 0, so on the first start the gap equals the whole current epoch time, which
         * exceeds ten minutes and makes that start a new session.
         */
        long lastStoppedMillis;

        public ActivityTracker(Context context) {
            this.context = context;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            String activityName = activity.getClass().getSimpleName();
            Logger.logInfo(TAG, activityName + " " + "onCreate(Bundle)");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            String activityName = activity.getClass().getSimpleName();
            Logger.logInfo(TAG, activityName + " " + "onStart()");
            Logger.logInfo(TAG, "activityStateCounter : " + startedActivityCount);

            // Only the step up from zero can open a session; moving between activities keeps the
            // count above zero.
            if (startedActivityCount == 0) {
                long currentMillis = System.currentTimeMillis();
                long timeSinceLastSession = currentMillis - lastStoppedMillis;
                long tenMinutesMillis = 10 * 60 * 1000;
                // Example: a stop followed by a start 300000 ms later is not a new session; a
                // start 601000 ms later is over 600000 and begins one.
                boolean longEnoughGapBetweenSessions = timeSinceLastSession > tenMinutesMillis;
                if (longEnoughGapBetweenSessions) {
                    // Layer 4 holds the sound experiment
                    SoundLayer layer = (SoundLayer) ExperimentManager.getInstance().getLayer(4);
                    // Sound on or off follows the experiment's so flag; a vf of 0 or less leaves
                    // the volume alone.
                    VideoPlaybackSettings.setSoundSetting(context, layer.flags.so);

                    Logger.logVerbose(TAG, "SoundLayer soundOn: " + layer.flags.so +
                            " volume: " + layer.flags.vf);
                    if (layer.flags.so && layer.flags.vf > 0) {
                        VolumeUtils.setVolumeFraction(layer.flags.vf);
                    }

                    sessionStartMillis = currentMillis;
                    // Kept in seconds here, while sessionStartMillis keeps milliseconds.
                    CommonApplicationDelegate.getInstance().counters.sessionStartSecs = currentMillis / 1000L;
                }
            }
            // Incremented after the session check, so that check sees the count as it was before
            // this activity started.
            ++startedActivityCount;
            CommonApplicationDelegate.getInstance().counters.startedActivityCount = startedActivityCount;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            String activityName = activity.getClass().getSimpleName();
            Logger.logInfo(TAG, activityName + " " + "onResume()");
            // When the analytics manager is null, the session is neither resumed nor logged.
            MobileAnalyticsManager analyticsManager = CommonApplicationDelegate.getTracker().getAnalyticsManager();
            if (analyticsManager != null) {
                analyticsManager.getSessionClient().resumeSession();
                // Experiments are logged whenever exactly one activity is started, such as the
                // first activity of a session; with two or more started, nothing is logged.
                if (startedActivityCount == 1) {
                    ExperimentManager.getInstance().logExperimentsToAnalytics();
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            String activityName = activity.getClass().getSimpleName();
            Logger.logInfo(TAG, activityName + "onPause()");
            MobileAnalyticsManager analyticsManager = CommonApplicationDelegate.getTracker().getAnalyticsManager();
            if (analyticsManager != null) {
                // Each pause also submits the queued events, so events are flushed every time an
                // activity pauses.
                analyticsManager.getSessionClient().pauseSession();
                analyticsManager.getEventClient().submitEvents();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            String activityName = activity.getClass().getSimpleName();
            Logger.logInfo(TAG, activityName + "onSaveInstanceState(Bundle)");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            String activityName = activity.getClass().getSimpleName();
            Logger.logInfo(TAG, activityName + "onStop()");
            // Recorded on every stop, but only the stop that brings the count to zero matters,
            // because starts are checked only at zero.
            lastStoppedMillis = System.currentTimeMillis();
            --startedActivityCount;
            CommonApplicationDelegate.getInstance().counters.startedActivityCount = startedActivityCount;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            String activityName = activity.getClass().getSimpleName();
            Logger.logInfo(TAG, activityName + "onDestroy()");
        }
    }
}
