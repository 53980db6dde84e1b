/*
 * Shows a splash screen with loading progress and opens VideoListActivity once three flags allow
 * it: initScriptDone, dbReady and a cleared upgradeRequired. Sticky EventBus events, received on
 * the main thread between onResume and onPause, set those flags and update the progress bar and
 * label. Each path that can unblock launch calls startVideoListIfReady, which checks all three
 * flags. On a first run the tutorial pager is shown, and launch then waits for the launch button
 * instead of starting on its own; the tutorial flag is saved only when launch happens. While the
 * system bars are visible, the screen hides them again after a delay.
 */
package com.alsavex.gallery;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.Payloads;
import com.alsavex.common.library.database.DataUtility;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.experiments.DummyLayer1;
import com.alsavex.common.library.experiments.DummyLayer2;
import com.alsavex.common.library.experiments.HomeTabLayer;
import com.alsavex.common.library.experiments.ExperimentManager;
import com.alsavex.common.library.widgets.FullscreenController;
import com.alsavex.gallery.notification.GcmRegistrationManager;
import com.alsavex.gallery.upgrade.AppUpgradeDialog;
import com.alsavex.gallery.upgrade.AppUpgradeManager;
import com.alsavex.gallery.utils.InitialStats;
import com.alsavex.gallery.utils.PerfSection;
import com.alsavex.gallery.widgets.AutoScrollViewPager;
import com.alsavex.gallery.widgets.CircleIndicator;
import com.alsavex.gallery.widgets.RoundCornerProgressBar;
import com.alsavex.gallery.widgets.TutorialPagerAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashScreenActivity extends AppCompatActivity {

    View progressContainer;

    RoundCornerProgressBar progressBar;

    TextView progressTypeText;

    Button launchButton;

    AutoScrollViewPager viewPager;

    //  State to track how much of VideoList initialization is done.
    boolean initScriptDone;

    /**
     * Set by the Couchbase completion event.
     */
    boolean dbReady;

    /**
     * Set true by checkUpgrade for FORCED or RECOMMENDED upgrades, and set back to false only when
     * the upgrade dialog is cancelled.
     */
    boolean upgradeRequired;

    /**
     * True when the tutorial pager was shown in this launch. Launch then waits for a button tap,
     * and startVideoListIfReady saves the tutorial flag.
     */
    private boolean shownTutorial;

    private FullscreenController fullscreenController;

    private GcmRegistrationManager gcmRegistrationManager;

    Handler handler = new Handler();

    Runnable hideSystemUiTask = new Runnable() {
        @Override
        public void run() {
            fullscreenController.hideSystemUi();
        }
    };

    /**
     * Logs the event only while the stored flag is false and then sets it, so although onResume
     * calls this every time, the event goes out once until that preference is cleared.
     */
    private static void logAnalyticsOnce() {
        final String PREFS_KEY_LOG_ANALYTICS_ONCE = "SplashScreen.PREFS_KEY_LOG_ANALYTICS_ONCE";
        boolean logged = AppPreferences.getInstance(null)
                .getBoolean(PREFS_KEY_LOG_ANALYTICS_ONCE, false);

        if (!logged) {
            CommonApplicationDelegate.getTracker().logEvent("LogOnce", "Done");
            AppPreferences.getInstance(null).setBoolean(PREFS_KEY_LOG_ANALYTICS_ONCE, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PerfSection.LOAD_TIME.logElapsed(this.getClass(), "SplashScreenActivity on Create");

        setContentView(R.layout.activity_splash_screen);

        setupFullscreenController(findViewById(R.id.root));

        progressContainer = findViewById(R.id.progress_container);

        progressBar = (RoundCornerProgressBar) findViewById(R.id.progressBar);
        progressTypeText = (TextView) findViewById(R.id.progress_type_text_view);

        launchButton = (Button) findViewById(R.id.launch_button);
        launchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVideoListIfReady();
            }
        });

        // Runs before any completion event can be handled, because registration happens later in
        // onResume; a pending upgrade therefore blocks launch from the start.
        checkUpgrade();
        showTutorialIfNeeded();

        gcmRegistrationManager = new GcmRegistrationManager();
        gcmRegistrationManager.init(this);
    }

    /**
     * Shows the pager only when the stored flag is false. The flag is written in
     * startVideoListIfReady, so leaving before launch means the tutorial appears again next time.
     */
    private void showTutorialIfNeeded() {
        String PREFS_KEY_SHOWN_TUTORIAL_PAGER = "SplashScreenActivity.SHOWN_TUTORIAL_PAGER";

        boolean shownTutorialPager =
                AppPreferences.getInstance(this).getBoolean(PREFS_KEY_SHOWN_TUTORIAL_PAGER, false);

        Logger.logDebug("SplashScreen", "shownTutorialPager: " + shownTutorialPager);

        if (!shownTutorialPager) {
            setupTutorialPager();

            shownTutorial = true;
        }
    }

    private void setupTutorialPager() {
        viewPager = (AutoScrollViewPager) findViewById(R.id.viewpager_default);
        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator_default);

        TutorialPagerAdapter adapter = new TutorialPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);

        viewPager.startAutoScroll(6000);
        viewPager.setStopScrollWhenTouch(true);
        viewPager.setAutoScrollDurationFactor(10.0);

        viewPager.setCycle(false);
    }

    private void setupFullscreenController(View view) {
        fullscreenController = FullscreenController.create(this, view, FullscreenController.FLAG_HIDE_NAVIGATION);

        fullscreenController.attachListener();

        fullscreenController.setOnVisibilityChangeListener(new FullscreenController.OnVisibilityChangeListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (visible) {
                    // Each time the bars become visible, a new hide is queued for 2000 ms later.
                    scheduleHideSystemUi(2000);
                }
            }
        });
    }

    private void scheduleHideSystemUi(int delay) {
        // Clears any queued hide first, so repeated visibility changes restart the delay instead
        // of queuing several hides.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(hideSystemUiTask, delay);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sticky events posted before registration are delivered now, so loading that finished
        // while the activity was paused still sets its flags.
        EventBus.getDefault().register(this);

        gcmRegistrationManager.registerReceiver();

        fullscreenController.hideSystemUi();

        logAnalyticsOnce();

        logExperiments();
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);

        gcmRegistrationManager.unregisterReceiver();
    }
    private void logExperiments() {
        DummyLayer1 layer1 = (DummyLayer1) ExperimentManager.getInstance().getLayer(1);
        DummyLayer1.Layer1ExperimentFlags flags1 = layer1.flags;

        DummyLayer2 layer2 = (DummyLayer2) ExperimentManager.getInstance().getLayer(2);
        DummyLayer2.Layer2ExperimentFlags flags2 = layer2.flags;

        CommonApplicationDelegate.getTracker().logEvent("ExperimentTest", "layer1", flags1.dummy_int_flag);
        // The boolean flag is turned into text by joining it with an empty string.
        CommonApplicationDelegate.getTracker().logEvent("ExperimentTest", "layer2", flags2.dummy_bool_flag + "");
        CommonApplicationDelegate.getTracker().logEvent("ExperimentTest", "layer2", "string_flag: " + flags2.dummy_string_flag);
    }


    /**
     * Runs when the launch button is tapped, when either completion event arrives, or when the
     * upgrade dialog is cancelled; it does nothing until all three flags allow launch. finish()
     * removes the splash screen so Back does not return to it.
     */
    public synchronized void startVideoListIfReady() {
        //  Only if init is complete and there is no upgrade needed.
        if (initScriptDone && dbReady && !upgradeRequired) {
            if (shownTutorial) {
                // Must match the key read in showTutorialIfNeeded, or the tutorial would show on
                // every start.
                String PREFS_KEY_SHOWN_TUTORIAL_PAGER = "SplashScreenActivity.SHOWN_TUTORIAL_PAGER";

                AppPreferences.getInstance(this).setBoolean(PREFS_KEY_SHOWN_TUTORIAL_PAGER, true);
            }

            PerfSection.LOAD_TIME.logElapsed(this.getClass(), "starting VideoListActivity");

            //  Log initial stats.
            InitialStats.logInitialStatsAsync();

            //  Start main activity.
            Intent intent = new Intent(this, VideoListActivity.class);
            // Passes the chosen tab as the name of a TabItemType constant.
            intent.putExtra("TAB_TYPE", pickStartTab());
            startActivity(intent);

            finish();
        }
    }

    private void checkUpgrade() {
        // Does nothing unless a popup is due; a NONE type leaves upgradeRequired false.
        if (AppUpgradeManager.getInstance(this).shouldShowUpgradePopup()) {
            AppUpgradeManager.UpgradeType type = AppUpgradeManager.getInstance(this).getUpgradeType();

            switch (type) {
                case NONE:
                    upgradeRequired = false;
                    break;
                case FORCED:
                case RECOMMENDED:
                    upgradeRequired = true;
                    AppUpgradeDialog.showCustomUpgradeDialog(this, type, new UpgradeResponseHandler(),
                            String.valueOf(AppUpgradeManager.getInstance(this).getUpgradeVersion()));
                    break;
            }
        }
    }

    /**
     * Folder tab when both experiment flags are set. Otherwise RECOMMENDED when there are at least
     * 30 videos, else CAMERA when there are at least 15 camera videos, else RECOMMENDED. For
     * example, 20 videos with 16 from the camera gives CAMERA; 40 videos gives RECOMMENDED without
     * counting camera videos.
     */
    private String pickStartTab() {
        HomeTabLayer.LayerExperimentFlags flags = HomeTabLayer.getFlags();

        if (flags.add_folder_tab && flags.folder_tab_as_home_tab) {
            return VideoListActivity.TabItemType.FOLDER.name();
        } else {
            int allTotal = VideoInfoStore.getInstance(this).getVideoInfos(VideoInfoStore.MediaType.ALL).size();

            if (allTotal >= 30)
                return VideoListActivity.TabItemType.RECOMMENDED.name();

            int camTotal = VideoInfoStore.getInstance(this).getVideoInfos(VideoInfoStore.MediaType.CAMERA).size();

            if (camTotal >= 15)
                return VideoListActivity.TabItemType.CAMERA.name();
            else
                return VideoListActivity.TabItemType.RECOMMENDED.name();
        }
    }

    public void setProgress(float percent) {
        progressBar.setProgress(percent);
    }

    private void onInitComplete() {
        Logger.logDebug("SplashScreen", "InitScript completed");
        initScriptDone = true;

        // With the tutorial on screen, the launch waits for the user to tap the launch button;
        // otherwise it tries to start right away.
        if (shownTutorial) {
            showLaunchButton();
        } else {
            startVideoListIfReady();
        }
    }

    private void showLaunchButton() {
        // Swaps the progress area for the launch button in the same spot.
        progressContainer.setVisibility(View.GONE);
        launchButton.setVisibility(View.VISIBLE);
    }

    private class UpgradeResponseHandler implements AppUpgradeDialog.UpgradeResponse {

        @Override
        public void onUpgradeCancel() {
            // Clears the block the dialog set and retries, so launch still happens if loading
            // finished while the dialog was open.
            upgradeRequired = false;
            startVideoListIfReady();
        }

    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMediaLoaderInitializedEvent(Payloads.TypedIndex event) {
        Logger.logDebug("SplashScreen", "onEventMediaLoaderInitializedEvent. dataType: " + event.dataType
                + ", totalcount: " + event.totalCount);

        // Picks the progress label by data source; any other type leaves the current text as it
        // is.
        if (event.dataType == DataUtility.DataType.CURSOR) {
            progressTypeText.setText(getString(R.string.splash_screen_progress_type_organizing));
        } else if (event.dataType == DataUtility.DataType.COUCHBASE_DB) {
            progressTypeText.setText(getString(R.string.splash_screen_progress_type_initializing));
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMediaLoaderProgressEvent(Payloads.DataRequest event) {
        Logger.logDebug("SplashScreen", "onEventMediaLoaderInitializedEvent. count: " + event.currentCount
                + ", totalCount: " + event.totalCount);

        // Float division scaled to 0–100; for example, 30 of 120 gives 25.0. A zero totalCount
        // gives NaN or infinity, not an exception.
        float percent = (float) event.currentCount * 100 / (float)event.totalCount;

        setProgress(percent);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMediaLoaderCouchBaseCompletedEvent(Payloads.ProgressHolder event) {
        Logger.logDebug("SplashScreen", "onEventMediaLoaderCouchBaseCompletedEvent");
        dbReady = true;
        // When the tutorial is shown, launch is left to the launch button rather than started
        // here.
        if (!shownTutorial) startVideoListIfReady();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onInitScriptCompletedEvent(Payloads.EmptyStateHolder event) {
        Logger.logDebug("SplashScreen", "onInitScriptCompletedEvent");
        onInitComplete();
    }
}
