/*
 * Hosts full-screen video playback, either for a list handed over by another screen or for a
 * single file opened from outside through the intent's data URI. onCreate rebuilds a
 * FullScreenData from the saved state, the intent extras or the URI, and passes it to a
 * FullScreenView along with listeners for orientation requests and exit. onResume and onPause pair
 * up registration with the event bus and the headset receiver, and they resume or pause the view.
 * When leaving, external launches whose media loading has been reported post a playback event;
 * every other case returns the updated FullScreenData as the activity result.
 */
package com.alsavex.common.library.video.fullscreen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.R;
import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.FileUtils;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.Payloads;
import com.alsavex.common.library.broadcastreceivers.HeadsetReceiver;
import com.alsavex.common.library.database.DataUtility;
import com.alsavex.common.library.database.MediaLoader;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.video.VideoCardView;
import com.alsavex.common.library.video.VideoPlaybackSettings;
import com.alsavex.common.library.widgets.FullscreenController;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FullScreenActivity extends AppCompatActivity {

    private FullScreenData fullScreenData;
    private VideoInfo videoInfo;
    private FullScreenView fullScreenView;
    /**
     * Set when the video came in through a URI; it chooses the exit path and the open event that
     * onResume tracks.
     */
    private boolean launchedExternally;
    /**
     * Becomes true when the sticky ProgressHolder event arrives. Until then, an external launch
     * still exits through saveResult.
     */
    private boolean mediaLoaded;
    private FullscreenController systemUiController;
    private HeadsetReceiver headsetReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);

        // Kept only so that the failure log can tell a recreated activity from a fresh launch.
        final boolean restored;
        if (savedInstanceState != null) {
            restored = true;
            Logger.logDebug(TAG, "onRestoreInstanceState");
            restoreFromBundle(savedInstanceState);
        } else {
            restored = false;
            restoreFromBundle(getIntent().getExtras());
        }

        // Restoring can leave the data unset (no bundle, no saved key, or no VideoInfo for the
        // URI), and then the activity finishes. fullScreenView stays null in that case, which
        // onPause, onResume and onSaveInstanceState check before using it.
        if (fullScreenData == null) {
            Logger.logException(TAG, new Exception("Null fullscreendata, can't proceed: isRestored: " + restored));
            Toast.makeText(this, "Sorry, could not open file !", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The controls are inflated first because the system UI controller anchors to their
            // video card view, and both the controls and the controller are needed to build the
            // FullScreenView.
            FullScreenView.ControlsHolder controlsHolder = FullScreenView.inflateViewHolder((FrameLayout) findViewById(R.id.full_screen_container), true);
            setupSystemUiController(controlsHolder.getVideoCardView());
            // Created here but registered only in onResume and unregistered in onPause.
            headsetReceiver = new HeadsetReceiver(new HeadsetStateListener());
            fullScreenView = new FullScreenView(
                        new ActivityOrientationListener(),
                        new ExitListener(),
                        controlsHolder,
                        fullScreenData,
                        systemUiController);
            fullScreenView.restart();
        }
    }

    private void setupSystemUiController(View anchorView) {
        systemUiController = FullscreenController.create(this, anchorView, FullscreenController.FLAG_HIDE_NAVIGATION);
        systemUiController.attachListener();
    }

    /**
     * A data URI on the launching intent takes priority even when a saved bundle exists; the
     * bundle is then passed along so that saved data can be reused. Without a URI, the data comes
     * only from the key under which onSaveInstanceState stores it.
     */
    public void restoreFromBundle(Bundle savedInstanceState) {

        Uri uri = getIntent().getData();
        if (uri != null) {
            handleExternalUri(uri, savedInstanceState);
        } else {
            if (savedInstanceState == null) {
                Logger.logError(TAG, "Bundle null");
            } else {
                fullScreenData = savedInstanceState.getParcelable("FS_FULL_SCREEN_DATA_TAG");
                Logger.logDebug(TAG, "mFullScreenData restored");
            }

        }
    }

    /**
     * Turns an external URI into FullScreenData. If no VideoInfo can be loaded for the path, the
     * data stays unset and onCreate finishes. On recreation the saved data is reused, so the index
     * and position survive. On a first open the list holds only this video's docid at index 0 and
     * position 0, and a media load is started by subscribing to its observable.
     */
    private void handleExternalUri(Uri uri, Bundle savedInstanceState) {
        Logger.logVerbose(TAG, "handleExternalVideoIntent");
        String path = FileUtils.getPath(uri);
        if (!FileUtils.fileExists(path)) {
            Logger.failWithThrowable(TAG, new Exception("Could not extract valid path from uri: " + uri + ", path: " + path));
        }
        videoInfo = DataUtility.loadVideoInfo(path, true);
        if (videoInfo == null) {
            Logger.logError(TAG, "No videoinfo");
        } else if (savedInstanceState != null && savedInstanceState.containsKey("FS_FULL_SCREEN_DATA_TAG")) {
            fullScreenData = savedInstanceState.getParcelable("FS_FULL_SCREEN_DATA_TAG");
            launchedExternally = true;
        } else {
            String docid = videoInfo.getDocid();
            List<String> idList = new ArrayList<>();
            idList.add(docid);
            fullScreenData = new FullScreenData(idList, null, 0, 0);
            CommonApplicationDelegate.getTracker().trackEvent("TopLevel", "OpenFromExternal");
            launchedExternally = true;
            MediaLoader.loadMediaObservable().subscribe();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a positive playback time replaces the stored position, so a zero or negative
        // reading keeps the last known one.
        if (fullScreenView != null && fullScreenView.getPlaybackTime() > 0) {
            fullScreenData.setCurrentPlayingPosition(fullScreenView.getPlaybackTime());
        }

        outState.putParcelable("FS_FULL_SCREEN_DATA_TAG", fullScreenData);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the register in onResume; the preference flag is false while the activity is
        // paused and is set back to true on resume.
        EventBus.getDefault().unregister(this);
        if (fullScreenView != null) {
            fullScreenView.pause();
        }
        AppPreferences.getInstance(getApplicationContext()).setBoolean("HACK_DONT_RUN_FACE_DETECTOR", false);
        HeadsetReceiver.unregister(this, headsetReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        HeadsetReceiver.register(this, headsetReceiver);
        // Before resuming, the current item's file is checked on disk. With paths, the path is
        // used directly; otherwise the id is resolved through VideoInfoStore. A missing file ends
        // the activity before the view resumes or any open event is tracked.
        if (fullScreenData != null) {
            String path;
            if (!fullScreenData.hasMediaPaths()) {
                String id = fullScreenData.getCurrentMediaId();
                Assert.assertNotNull(id);
                VideoInfoStore videoInfoStore = VideoInfoStore.getInstance(this);
                VideoInfo videoInfo = videoInfoStore.getVideoInfo(id);
                path = videoInfo.getFilePath();
            } else {
                path = fullScreenData.getCurrentMediaPath();
            }
            if (!FileUtils.fileExists(path)) {
                Toast.makeText(this, "Video does not exist", Toast.LENGTH_SHORT).show();
                exitFullScreen();
                return;
            }
        }
        CommonApplicationDelegate.getTracker().trackEvent("Video", "FullScreenActivity");
        // Tracks a second event that tells external opens apart from internal ones, after the
        // general open event.
        String openItem = launchedExternally ? "FullScreenActivity_External" : "FullScreenActivity_Internal";
        CommonApplicationDelegate.getTracker().trackEvent("Video", openItem);
        // When opening externally, allow default audio playback
        if (launchedExternally) {
            VideoPlaybackSettings.setSoundSetting(this, Boolean.TRUE);
        }
        if (fullScreenView != null) {
            fullScreenView.resume();
        }
        AppPreferences.getInstance(getApplicationContext()).setBoolean("HACK_DONT_RUN_FACE_DETECTOR", true);
    }

    /**
     * The external branch is taken only once media loading has been reported; otherwise the data
     * goes back as the activity result. finish only schedules the end of the activity, so the
     * pause that follows still runs.
     */
    private void exitFullScreen() {
        if (launchedExternally && mediaLoaded) {
            postPlaybackEvent();
            finish();
        } else {
            saveResult();
            finish();
        }
        if (fullScreenView != null) {
            fullScreenView.pause();
        }
    }

    @Override
    public void onBackPressed() {
        exitFullScreen();
    }

    /**
     * Clamps a negative player time to 0 before storing it, so the caller gets the current index
     * and a non-negative position under the result keys.
     */
    private void saveResult() {
        long currentPosFromPlayer = fullScreenView.getPlaybackTime();
        if (currentPosFromPlayer < 0) {
            currentPosFromPlayer = 0;
        }
        fullScreenData.setCurrentPlayingPosition(currentPosFromPlayer);
        Logger.logDebug(TAG, "mFullScreenData.getCurrentIndex() : " + fullScreenData.getCurrentIndex());
        Logger.logDebug(TAG, "mFullScreenData.getCurrentPlayingPosition() : " + fullScreenData.getCurrentPlayingPosition());

        Intent returnIntent = new Intent();
        returnIntent.putExtra("RESULT_TYPE_KEY", "FS_RESULT_TYPE_NORMAL_EXIT");
        returnIntent.putExtra("FS_RESULT_FULL_SCREEN_DATA_KEY", fullScreenData);
        setResult(RESULT_OK, returnIntent);
    }

    /**
     * Passes playback on to VideoContext subscribers. It uses the current time if positive and
     * otherwise the video's duration, minus 1000 and floored at 0. For example, 5000 gives 4000,
     * while a time of 0 with duration 600 gives -400, which is clamped to 0.
     */
    public void postPlaybackEvent() {
        long pos = fullScreenView.getPlaybackTime() > 0 ? fullScreenView.getPlaybackTime() : videoInfo.getDuration();
        pos -= 1000;
        if (pos < 0) {
            pos = 0;
        }
        EventBus.getDefault().post(new Payloads.VideoContext(this, videoInfo, pos));
    }

    /**
     * Sticky, so an event posted before onResume registered the activity is delivered at
     * registration. Its only effect is to mark media as loaded.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMediaLoaderCouchBaseCompletedEvent(final Payloads.ProgressHolder payload) {
        Logger.logVerbose(TAG, "onEventMediaLoaderCouchBaseCompletedEvent");
        mediaLoaded = true;
    }

    private class ActivityOrientationListener implements FullScreenView.OrientationListener {

        /**
         * Returns true only when the requested orientation differed from the current request and
         * was therefore applied.
         */
        @Override
        public boolean requestOrientationChange(int toOrientation) {
            boolean changed = false;
            if (getRequestedOrientation() != toOrientation) {
                setRequestedOrientation(toOrientation);
                changed = true;
            }
            return changed;
        }
    }

    /**
     * A user exit and the end of the playlist both leave the same way as the back button.
     */
    private class ExitListener implements FullScreenView.NavigationListener {
        @Override
        public void onExit() {
            exitFullScreen();
        }

        @Override
        public void onPlaylistEnd() {
            exitFullScreen();
        }
    }

    /**
     * Keeps sound in line with the headset: plugging in unmutes when sound is off, and unplugging
     * mutes when sound is on, both by toggling the card's mute. The event is tracked even when no
     * video card is present.
     */
    private class HeadsetStateListener implements HeadsetReceiver.HeadsetListener {
        @Override
        public void onPlugged() {
            if (fullScreenView != null) {
                if (!VideoPlaybackSettings.getSoundSetting(null)) {
                    VideoCardView vcv = fullScreenView.getVideoCard();
                    if (vcv != null) {
                        vcv.toggleMute();
                    }
                    CommonApplicationDelegate.getTracker().trackEvent("Video", "HeadsetSoundOn");
                }
            }
        }
        @Override
        public void onUnplugged() {
            if (fullScreenView != null) {
                if (VideoPlaybackSettings.getSoundSetting(null)) {
                    VideoCardView vcv = fullScreenView.getVideoCard();
                    if (vcv != null) {
                        vcv.toggleMute();
                    }
                    CommonApplicationDelegate.getTracker().trackEvent("Video", "HeadsetSoundOff");
                }
            }
        }
    }

    private final static String TAG = "FullScreenActivity";

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing volume up while a video plays muted unmutes it through the card's toggle.
        // Every key, handled or not, is then passed on to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (fullScreenView != null && fullScreenView.isPlaying()) {
                    // Only if we are currently playing mute
                    if (!VideoPlaybackSettings.getSoundSetting(null)) {
                        VideoCardView vcv = fullScreenView.getVideoCard();
                        if (vcv != null) {
                            vcv.toggleMute();
                        }
                        CommonApplicationDelegate.getTracker().trackEvent("Video", "VolumeUp");
                    }
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }
}
