/*
 * Runs a full-screen video player. It binds one entry of the playlist held in FullScreenData to a
 * VideoCardView, lays playback controls over it, and turns touch gestures into volume, brightness,
 * navigation and exit actions. Touches on the video reach a GestureDetector through the card's
 * external touch hook. FullScreenGestureListener sorts them into vertical scrolls, flings and
 * taps, and passes vertical scrolls to ScrollGestureHandler, which writes the music stream volume
 * or the window brightness. Control visibility runs on one Handler whose pending hide is cleared
 * before every new show or hide, so the latest request wins. resume() and pause() register and
 * unregister this object on the default EventBus, where video-completion events advance playback
 * or end the playlist.
 */
package com.alsavex.common.library.video.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alsavex.common.library.R;
import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.FileUtils;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.Payloads;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.utils.TimeUtils;
import com.alsavex.common.library.video.MediaPlayerSwitcher;
import com.alsavex.common.library.video.VideoCardView;
import com.alsavex.common.library.video.VideoPlaybackSettings;
import com.alsavex.common.library.video.VideoPlayer;
import com.alsavex.common.library.video.VolumeUtils;
import com.alsavex.common.library.widgets.FullscreenController;
import com.alsavex.common.library.widgets.InterceptableFrameLayout;
import com.alsavex.common.library.widgets.OnOffImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * videoCardView stays null until showVideo binds a first entry, so pause, resume, isPlaying,
 * getPlaybackTime and toggleSound check for null before using it.
 */
public class FullScreenView {

    private static final String LOG_TAG = FullScreenView.class.getSimpleName();
    /**
     * Taken from the controls view in the constructor. Brightness code casts it to Activity; when
     * it is not one, onScrollStart catches the failure and brightness scrolling is disabled for
     * that gesture.
     */
    private Context context;


    /**
     * Order matters here: context must be read from the controls before setupSoundToggle, because
     * updateSoundIcon reads the sound setting through it, and before the GestureDetector is built.
     * No video is bound yet; that waits for restart() or a navigation call into showVideo.
     */
    public FullScreenView(OrientationListener orientationListener,
                          NavigationListener navigationListener,
                          ControlsHolder viewHolder,
                          FullScreenData fullScreenData,
                          FullscreenController systemUiController) {

        this.orientationListener = orientationListener;
        this.navigationListener = navigationListener;
        this.fullScreenData = fullScreenData;
        this.viewHolder = viewHolder;

        setupSeekButtons();

        // The intercept hooks see every event headed for the buttons inside each bar. They only
        // refresh the auto-hide timer and return false, so the buttons still get their clicks.
        viewHolder.controlsTop.setOnInterceptTouchEventListener(this::onTopOverlayIntercept);
        viewHolder.controlsBottom.setOnInterceptTouchEventListener(this::onBottomOverlayIntercept);

        // Touches that no child button consumes land here and are consumed, so a tap on a bar's
        // empty area keeps the controls up instead of passing on to the views below.
        viewHolder.controlsTop.setOnTouchListener(this::onTopOverlayTouch);
        viewHolder.controlsBottom.setOnTouchListener(this::onBottomOverlayTouch);

        viewHolder.exitArrow.setOnClickListener(this::onBackClick);
        viewHolder.audioTrackSelector.setOnClickListener(this::onAudioTrackClick);

        context = viewHolder.controls.getContext();

        // The gesture listener measures scroll direction and distance against the card view's own
        // width and height.
        gestureListener = new FullScreenGestureListener(viewHolder.videoCardView, new ScrollGestureHandler());
        gestureDetector = new GestureDetector(context, gestureListener);

        setupSoundToggle();
        setupLockOverlay();
        this.systemUiController = systemUiController;

        // maxVolume is read once here; ScrollGestureHandler scales every volume drag against it.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        tooltipController = new TooltipController(viewHolder.dragTooltip, viewHolder.flingTooltip);
    }

    final boolean onTopOverlayIntercept(MotionEvent ev) {
        handleControlsTouch(ev);
        return false;
    }

    @SuppressWarnings("UnusedParameters")
    private boolean onBottomOverlayIntercept(MotionEvent ev) {
        handleControlsTouch(ev);
        return false;
    }

    final boolean onTopOverlayTouch(View v, MotionEvent event) {
        handleControlsTouch(event);
        return true;
    }

    private boolean onBottomOverlayTouch(View v, MotionEvent event) {
        handleControlsTouch(event);
        return true;
    }

    @SuppressWarnings("UnusedParameters")
    private void onBackClick(View view) {
        exitFullScreen();
    }

    @SuppressWarnings("UnusedParameters")
    private void onAudioTrackClick(View view) {
        showAudioTrackDialog();
    }

    /**
     * DOWN shows the controls without system UI and cancels any pending hide. UP or CANCEL
     * schedules a hide in 3000 ms with ignorePlayState false, so it only takes effect if the play
     * button is ON when the timer fires, and a paused video keeps its controls.
     */
    private void handleControlsTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                showControls(false);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                hideControlsDelayed(3000, false);
                break;
            default:break;
        }
    }

    /**
     * Looks up each view of the fullscreen layout once and sets its starting state. The play
     * button, seek bar, time texts and repeat icon are handed to the card view, which updates them
     * during playback.
     */
    static class ControlsHolder {
        View root;
        VideoCardView videoCardView;

        FrameLayout controls;
        InterceptableFrameLayout controlsTop;
        InterceptableFrameLayout controlsBottom;
        ImageView exitArrow;
        TextView videoTitle;
        ImageView audioTrackSelector;
        ImageView jumpToPrevious;
        ImageView jumpToNext;

        // controls
        ImageView soundIcon;
        ImageView repeatIcon;
        OnOffImageView playPauseButton;
        SeekBar seekBar;

        // seek content info
        View seekInfoContainer;
        TextView seekDeltaText;
        TextView seekToDurationText;

        // time indicators
        TextView elapsedText;
        TextView totalsText;

        // volume/brightness layer
        FrameLayout volumeBrightnessContainer;
        SeekBar volumeBrightnessSeekBar;
        ImageView volumeBrightnessIcon;
        TextView volumeBrightnessText;

        // lock overlay
        ImageView lockIcon;

        InterceptableFrameLayout fullScreenOverlay;

        // tooltip
        FullScreenDragTooltipView dragTooltip;
        FullScreenFlingTooltipView flingTooltip;

        public ControlsHolder(View root) {
            this.root = root;
            videoCardView = (VideoCardView) root.findViewById(R.id.video_card_view);
            videoCardView.setAnalyticsCategorySuffix("Fullscreen");

            controls = (FrameLayout) root.findViewById(R.id.controls);
            controlsTop = ((InterceptableFrameLayout) root.findViewById(R.id.controls_top));
            controlsBottom = ((InterceptableFrameLayout) root.findViewById(R.id.controls_bottom));
            exitArrow = (ImageView) root.findViewById(R.id.exit_arrow);
            videoTitle = (TextView) root.findViewById(R.id.video_title);
            audioTrackSelector = (ImageView) root.findViewById(R.id.audio_track_selector);

            jumpToPrevious = (ImageView) root.findViewById(R.id.jump_to_previous_video);
            jumpToNext = (ImageView) root.findViewById(R.id.jump_to_next_video);

            soundIcon = (ImageView) root.findViewById(R.id.sound_icon);
            repeatIcon = (ImageView) root.findViewById(R.id.repeat);
            playPauseButton = (OnOffImageView) root.findViewById(R.id.play_pause_button);
            seekBar = (SeekBar) root.findViewById(R.id.seekBar);

            seekInfoContainer = root.findViewById(R.id.seek_info_container);
            seekDeltaText = (TextView) root.findViewById(R.id.seek_info_seek_delta);
            seekToDurationText = (TextView) root.findViewById(R.id.seek_info_seek_to_duration);

            elapsedText = (TextView) root.findViewById(R.id.media_time_elapsed);
            totalsText = (TextView) root.findViewById(R.id.media_time_totals);

            volumeBrightnessContainer = (FrameLayout) root.findViewById(R.id.volume_brightness_container);
            volumeBrightnessSeekBar = (SeekBar) root.findViewById(R.id.volume_brightness_seekbar);
            volumeBrightnessIcon = (ImageView) root.findViewById(R.id.volume_brightness_icon);
            volumeBrightnessText = (TextView) root.findViewById(R.id.volume_brightness_text);

            lockIcon = (ImageView) root.findViewById(R.id.lock_icon);

            fullScreenOverlay = ((InterceptableFrameLayout) root.findViewById(R.id.full_screen_overlay));

            dragTooltip = (FullScreenDragTooltipView) root.findViewById(R.id.full_screen_drag_tooltip);
            flingTooltip = (FullScreenFlingTooltipView) root.findViewById(R.id.full_screen_fling_tooltip);

            // The seek panel and the volume/brightness panel start hidden; the seek listener and
            // the scroll handler show them. The max of 100 matches the percent value that
            // updateVolumeProgress writes.
            seekInfoContainer.setVisibility(View.INVISIBLE);
            volumeBrightnessSeekBar.setMax(100);
            volumeBrightnessContainer.setVisibility(View.INVISIBLE);

            videoCardView.setPlayPauseIconColor(playPauseButton, R.color.white);
            videoCardView.setSeekBarViews(seekBar, elapsedText, totalsText);
            videoCardView.setRepeatIcon(repeatIcon, R.color.gray500);
        }

        public VideoCardView getVideoCardView() {
            return videoCardView;
        }
    }

    /**
     * With attachToRoot true, the inflater returns the container rather than the inflated layout,
     * so the holder's root is then the container; lookups by id still find the views inside it.
     */
    public static ControlsHolder inflateViewHolder(ViewGroup container, boolean attachToRoot) {
        View fullScreenView = LayoutInflater.from(container.getContext()).inflate(R.layout.fullscreen_view, container, attachToRoot);
        return new ControlsHolder(fullScreenView);
    }

    /**
     * Receives an ActivityInfo orientation constant and returns whether the host accepted it. A
     * true result makes showVideo stop before binding.
     */
    interface OrientationListener {
        boolean requestOrientationChange(int requestedOrientation);
    }

    interface NavigationListener {
        void onExit();

        void  onPlaylistEnd();
    }

    private FullScreenData fullScreenData;
    private ControlsHolder viewHolder;

    private OrientationListener orientationListener;
    private NavigationListener navigationListener;

    /**
     * Does nothing when no navigation listener was given.
     */
    public void exitFullScreen() {
        if (navigationListener != null) {
            navigationListener.onExit();
        }
    }

    private VideoCardView videoCardView;

    /**
     * Only hide timers are posted here. showControls, hideControlsDelayed and the lock overlay all
     * clear every callback and message on it, so anything else posted would be dropped as well.
     */
    Handler handler = new Handler();

    // sound related
    private FullScreenGestureListener gestureListener;
    private GestureDetector gestureDetector;
    private AudioManager audioManager;
    private int maxVolume;

    public VideoCardView getVideoCard() {
        return videoCardView;
    }

    /**
     * With no audio track, a toast is shown and nothing changes. Otherwise the analytics action is
     * picked from the setting before it is toggled, and when sound was off,
     * VolumeUtils.ensureMinimumVolume runs after unmuting.
     */
    private void setupSoundToggle() {
        updateSoundIcon();
        viewHolder.soundIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Assert.assertNotNull(viewHolder);

                if (!videoCardView.hasAudio()) {
                    Toast.makeText(context, "No audio track in video.", Toast.LENGTH_SHORT).show();
                } else {
                    boolean previous = VideoPlaybackSettings.getSoundSetting(context);
                    String action = previous ? "FS_Sound_Enabled" : "FS_Sound_Disabled";
                    CommonApplicationDelegate.getTracker().sendEvent("Video", action);
                    toggleSound();
                    if (!previous) {
                        VolumeUtils.ensureMinimumVolume(context);
                    }
                }
            }
        });
    }

    /**
     * While locked, the overlay intercepts and consumes every touch, so neither the control bars
     * nor the video gestures see them; a touch only flashes the lock icon. DOWN cancels the
     * pending hide and shows the icon. UP hides it at once if it was already visible before the
     * touch, otherwise after 3000 ms, with ignorePlayState true so it also hides when paused.
     * Unlocked, the overlay returns false and passes touches through.
     */
    private void setupLockOverlay() {
        viewHolder.lockIcon.setOnClickListener(this::onLockClick);
        viewHolder.fullScreenOverlay.setOnInterceptTouchEventListener(this::shouldInterceptLockedTouch);
        viewHolder.fullScreenOverlay.setOnTouchListener(new View.OnTouchListener() {
            // Visibility of the lock icon at DOWN, read on the matching UP to choose the hide
            // delay.
            boolean mLockIconWasShown;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                Logger.logVerbose(LOG_TAG, "fullScreenOverlay onTouch. event: " + event.getAction() + ", mLocked: " + locked);
                if (locked) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mLockIconWasShown = viewHolder.lockIcon.getVisibility() == View.VISIBLE;
                            handler.removeCallbacksAndMessages(null);
                            viewHolder.lockIcon.setVisibility(View.VISIBLE);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            int delay = mLockIconWasShown ? 0 : 3000;
                            hideControlsDelayed(delay, true);
                            break;
                    }
                    consumed = locked;
                }
                return consumed;
            }
        });
    }

    /**
     * Read by the overlay's intercept and touch listeners. It starts false, so touches pass
     * through until the lock icon is first clicked.
     */
    private boolean locked = false;
    @SuppressWarnings("UnusedParameters")
    private void onLockClick(View view) {
        Logger.logVerbose(LOG_TAG, "lockIcon onClick. mLocked: " + locked);
        locked = !locked;
        if (locked) {
            viewHolder.lockIcon.setImageResource(R.drawable.ic_lock_white_24px);
            CommonApplicationDelegate.getTracker().sendEvent("FullScreen", "LockOn");
        } else {
            viewHolder.lockIcon.setImageResource(R.drawable.ic_lock_open_white_24px);
            CommonApplicationDelegate.getTracker().sendEvent("FullScreen", "LockOff");
        }
    }

    @SuppressWarnings("UnusedParameters")
    private boolean shouldInterceptLockedTouch(MotionEvent ev) {
        Logger.logVerbose(LOG_TAG, "fullScreenOverlay onIntercept. event: " + ev.getAction() + ", mLocked: " + locked);
        return locked;
    }

    /**
     * Only works once a card is bound. The icon is refreshed from VideoPlaybackSettings after
     * toggleMute, not from the card itself.
     */
    private void toggleSound() {
        if (videoCardView != null) {
            videoCardView.toggleMute();
            updateSoundIcon();
        }
    }

    private void updateSoundIcon() {
        if (VideoPlaybackSettings.getSoundSetting(context)) {
            viewHolder.soundIcon.setImageResource(R.drawable.ic_volume_up_white_24px);
        } else {
            viewHolder.soundIcon.setImageResource(R.drawable.ic_volume_off_white_24px);
        }
    }

    private FullscreenController systemUiController;

    /**
     * Previous and next step to the nearest non-null entry in that direction and start it from
     * position 0; at either end nothing happens.
     */
    private void setupSeekButtons() {
        viewHolder.jumpToPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVideo(-1, 0L);
            }
        });

        viewHolder.jumpToNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVideo(1, 0L);
            }
        });
    }

    private AlertDialog audioTrackDialog;
    /**
     * Needs a prepared player; before a player exists it returns silently, and while one is
     * loading it shows a toast.
     */
    private void showAudioTrackDialog() {
        if (videoCardView.getVideoPlayer() == null) {
            return;
        }

        if (!videoCardView.getVideoPlayer().isPrepared()) {
            Toast.makeText(context, "Waiting for video to be loaded.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Each audio entry keeps its index i in the full track list of every type, because that
        // index is what selectTrack takes and what getSelectedTrack is compared against. For
        // example, tracks [video, audio, audio] give entries with indexes 1 and 2.
        List<MediaPlayerSwitcher.TrackInfo> trackInfos = videoCardView.getVideoPlayer().getTrackInfo();

        List<AudioSelectorView.AudioTrackInfo> audioTrackInfos = new ArrayList<>();
        for (int i = 0; i < trackInfos.size(); i++) {
            MediaPlayerSwitcher.TrackInfo info = trackInfos.get(i);
            if (info.type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                AudioSelectorView.AudioTrackInfo audioTrackInfo = new AudioSelectorView.AudioTrackInfo(i, info.language);
                audioTrackInfos.add(audioTrackInfo);
            }
        }

        if (audioTrackInfos.size() == 0) {
            Toast.makeText(context, "No audio tracks found in this video.", Toast.LENGTH_SHORT).show();
            return;
        }

        int currentPlayingTrackIndex = videoCardView.getVideoPlayer().getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        Logger.logVerbose(LOG_TAG, "currentPlayingTrackIndex: " + currentPlayingTrackIndex + ", audioTrackInfos: " + audioTrackInfos);

        // Pausing goes through the play button's own click, so the button state and the player
        // stay in step. The dismiss listener clicks it again to resume.
        boolean wasPlaying = viewHolder.playPauseButton.getState() == OnOffImageView.State.ON;
        // pause video if playing
        if(wasPlaying)
            viewHolder.playPauseButton.callOnClick();

        AudioSelectorView audioSelectorView = new AudioSelectorView(context);
        audioSelectorView.setTracks(audioTrackInfos, currentPlayingTrackIndex);

        audioTrackDialog = new AlertDialog.Builder(context).setView(audioSelectorView).create();

        audioSelectorView.setOnDoneListener(selectedAudioTrack -> onAudioTrackSelected(currentPlayingTrackIndex, audioTrackInfos, selectedAudioTrack));

        audioTrackDialog.setOnDismissListener(dialog -> onAudioDialogDismissed(wasPlaying, dialog));
        audioTrackDialog.show();

        // The window is read after show(). When it is present, its transparent background leaves
        // only the selector view's own drawing visible.
        if (audioTrackDialog.getWindow() != null)
            audioTrackDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        CommonApplicationDelegate.getTracker().sendEvent("AudioTrackSelection", "DialogShown", audioTrackInfos.size());
    }

    /**
     * Only a different track is applied and sent to analytics. Picking the current track just
     * closes the dialog, whose dismiss listener then resumes playback if the video was playing.
     */
    final void onAudioTrackSelected(int currentPlayingTrackIndex, List<AudioSelectorView.AudioTrackInfo> audioTrackInfos, int selectedAudioTrack) {
        if (selectedAudioTrack != currentPlayingTrackIndex) {
            CommonApplicationDelegate.getTracker().sendEvent("AudioTrackSelection", "TrackChanged", audioTrackInfos.size());
            selectAudioTrack(selectedAudioTrack);
        }
        audioTrackDialog.dismiss();
    }

    private void onAudioDialogDismissed(boolean wasPlaying, DialogInterface dialog) {
        if (wasPlaying) {
            viewHolder.playPauseButton.callOnClick();
        }
    }

    /**
     * The player switches tracks first. The choice is then written to the current VideoInfo and
     * saved through VideoInfoStore, so it is stored with that video.
     */
    private void selectAudioTrack(int selectedAudioTrack) {
        videoCardView.getVideoPlayer().selectTrack(selectedAudioTrack);
        VideoInfo videoInfo = fullScreenData.getCurrentVideoInfo();
        videoInfo.selectedAudioTrack = selectedAudioTrack;
        VideoInfoStore.getInstance(null).updateVideoInfo(videoInfo, false);
    }

    /**
     * Walks from the current index in steps of deltaIndex, over media paths when there are any and
     * media ids otherwise. It skips null entries and returns the first non-null index, or -1 once
     * it runs past either end. For example, ids [a, null, c] with current 0 and delta 1: index 1
     * is null and index 2 holds c, so it returns 2. With delta 0 there is no loop: it returns the
     * current index if that entry is non-null and -1 otherwise.
     */
    private int findNextValidIndex(int deltaIndex) {
        List<String> listToTraverse;
        if(fullScreenData.hasMediaPaths()) {
            listToTraverse = fullScreenData.getMediaPaths();
        } else {
            listToTraverse = fullScreenData.getMediaIds();
        }

        int newIndex = fullScreenData.getCurrentIndex() + deltaIndex;

        if(deltaIndex == 0 && listToTraverse.get(newIndex) == null) {
            Logger.logError(LOG_TAG, "Delta index 0 on invalid media index");
            return -1;
        }

        while(newIndex >= 0 && newIndex < listToTraverse.size()) {
            if(listToTraverse.get(newIndex) != null)
                return newIndex;
            newIndex += deltaIndex;
        }

        return -1;
    }

    private void showVideo(int deltaIndex, long position) {
        Logger.logDebug(LOG_TAG, "showNextVideo");
        // Any open audio dialog is closed with its dismiss listener removed first, so closing it
        // does not click play for a video that is being replaced.
        if (audioTrackDialog != null) {
            audioTrackDialog.setOnDismissListener(null);
            audioTrackDialog.dismiss();
        }
        int newIndex = findNextValidIndex(deltaIndex);
        if(newIndex != -1) {
            // Index and position are stored before the orientation check, so they survive the
            // early return below.
            fullScreenData.setCurrentIndex(newIndex);
            fullScreenData.setCurrentPlayingPosition(position);
            VideoInfo videoInfo = fullScreenData.getCurrentVideoInfo();
            if (videoInfo != null) {
                // Width not above height counts as portrait, so a square video asks for portrait.
                boolean isPortrait = videoInfo.getWidth() <= videoInfo.getHeight();
                boolean changedOrientation = requestOrientation(isPortrait);
                // After an accepted orientation request, the card stays bound to the old entry.
                // The new index and position stored above are used when restart() calls
                // showVideo(0, stored position).
                if (changedOrientation) {
                    return;
                }
                viewHolder.videoCardView.unbind();
                // The GestureDetector has no general up or cancel callback, so UP and CANCEL are
                // forwarded by hand to end the scroll, hide the volume panel and recycle the
                // velocity tracker. onExternalControlAcquired cancels the current gesture the same
                // way.
                viewHolder.videoCardView.setExternalVideoControlTouchEventListener(new VideoCardView.ExternalTouchListener() {
                    @Override
                    public boolean handleExternalTouch(MotionEvent event) {
                        boolean consumed = gestureDetector.onTouchEvent(event);
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                                gestureListener.onActionUp();
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                gestureListener.onActionCancel();
                                break;
                        }
                        return consumed;
                    }

                    @Override
                    public void onExternalControlAcquired() {
                        gestureListener.onActionCancel();
                    }
                });
                // The card is bound locked and without tags at a 1.0 display ratio. Its seek
                // events go to SeekOverlayListener so the seek panel can follow them.
                VideoCardView.BindParams bindParams = new VideoCardView.BindParams();
                bindParams.setContext(context);
                VideoCardView.Data cardData = new VideoCardView.Data(videoInfo);
                bindParams.displayRatio = 1.0f;
                bindParams.setData(cardData);
                bindParams.setLocked(true);
                bindParams.setShowTags(false);
                bindParams.videoControlListener = new SeekOverlayListener();
                viewHolder.videoCardView.bind(bindParams);
                // The field is set only after a successful bind, so null checks elsewhere mean
                // that no video has been shown yet.
                videoCardView = viewHolder.videoCardView;

                videoCardView.setVideoCardTimeUpdateListener(new VideoTimeUpdateListener());

                videoCardView.setVideoUpdateListener(new VideoUpdateListener());

                videoCardView.resumePlayback();
                // The title is the file name taken from the bound entry's file path.
                viewHolder.videoTitle.setText(FileUtils.getFileName(cardData.videoInfo.filePath));
            }
        }
    }

    private class VideoUpdateListener implements VideoCardView.VideoUpdateListener {

        @Override
        public void onVideoStarted(VideoPlayer player) {
        }

        @Override
        public void onVideoStopped(VideoPlayer player) {
        }
    }

    /**
     * Shows the seek panel while the card reports a seek gesture. Starting a seek shows the
     * controls, and stopping hides the panel and schedules the controls to hide after 3000 ms if
     * the video is playing.
     */
    private class SeekOverlayListener implements com.alsavex.common.library.video.VideoCardView.VideoControlListener {

        @Override
        public void onPlaybackStarted() {
            showControls(false);
            viewHolder.seekInfoContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPlaybackProgress(int seekDeltaMs, int toMs) {
            String seekDeltaString;

            // The sign goes inside the brackets and the magnitude is formatted as positive; for
            // example, -5000 ms formats 5000 and gets a leading minus.
            if(seekDeltaMs >= 0) {
                seekDeltaString = String.format(Locale.ENGLISH, "[+%s]", TimeUtils.formatDuration(seekDeltaMs));
            } else {
                seekDeltaString = String.format(Locale.ENGLISH, "[-%s]", TimeUtils.formatDuration(-seekDeltaMs));
            }

            viewHolder.seekDeltaText.setText(seekDeltaString);
            viewHolder.seekToDurationText.setText(TimeUtils.formatDuration(toMs));
        }

        @Override
        public void onPlaybackStopped() {
            hideControlsDelayed(3000, false);
            viewHolder.seekInfoContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebinds the stored entry at the stored position, then shows the controls with system UI for
     * 5000 ms, which is longer than the usual 3000.
     */
    public void restart() {
        showVideo(0, fullScreenData.getCurrentPlayingPosition());
        showControls(true);
        hideControlsDelayed(5000, false);
    }

    /**
     * Releases the player and stops completion events. It pairs with resume(), which does the
     * EventBus registration.
     */
    public void pause() {
        if (videoCardView != null) {
            videoCardView.pauseAndRelease();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Registers for completion events first, refreshes the sound icon from the stored setting,
     * resumes the bound card if there is one, and shows the controls for 3000 ms.
     */
    public void resume() {
        EventBus.getDefault().register(this);
        updateSoundIcon();
        if (videoCardView != null) {
            videoCardView.resumePlayback();
        }
        showControls(false);
        hideControlsDelayed(3000, false);
    }

    /**
     * Returns 0 before a card is bound.
     */
    public long getPlaybackTime() {
        return videoCardView == null ? 0 : videoCardView.getCurrentPlayBackTime();
    }

    public boolean isPlaying() {
        return videoCardView != null && videoCardView.isPlaying();
    }

    /**
     * INVALID marks that no vertical scroll is active between gestures.
     */
    public enum ScrollType {
        INVALID, RIGHT_VERTICAL, LEFT_VERTICAL, HORIZONTAL
    }

    /**
     * onScroll gets the upward drag since the last anchor as a fraction of the view height.
     * Returning true tells the listener to move the anchor to the current touch point.
     */
    public interface ScrollCallback {
        void onScrollStart(ScrollType type);

        boolean onScroll(ScrollType type, float yFraction);

        void onGestureFinished();

        void onGestureCancelled();
    }

    // Adjusts brightness (left half) or volume (right half) on vertical scrolls
    private class ScrollGestureHandler implements ScrollCallback {
        /**
         * Whether sound is muted during the current volume drag, so toggleSound runs once per
         * crossing of zero rather than on every step.
         */
        private boolean volumeMuted;
        /**
         * Stream volume at the anchor point; onScroll offsets from it and resets it when a bound
         * is reached.
         */
        private float startVolume;
        /**
         * Brightness at the anchor, from 0 to 1, or -1 when it could not be read, which disables
         * brightness scrolling for the gesture.
         */
        private float brightness;
        /**
         * The last brightness written to the window, used to drop steps smaller than epsilon.
         */
        private float lastBrightness;

        @Override
        public void onScrollStart(ScrollType type) {
            Logger.logVerbose(LOG_TAG, "onScrollStart. scrollType: " + type);
            if (type == ScrollType.LEFT_VERTICAL) {
                CommonApplicationDelegate.getTracker().sendEvent("FullScreen", "BrightnessScroll");
                WindowManager.LayoutParams lp;
                try {
                    lp = ((Activity) context).getWindow().getAttributes();
                    // A negative window brightness means the window does not override it, so the
                    // system setting (0 to 255) is read and scaled to 0..1; for example, 204 gives
                    // 0.8.
                    if (lp.screenBrightness < 0) {
                        brightness = Settings.System.getInt(context.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
                    } else {
                        brightness = lp.screenBrightness;
                    }
                    viewHolder.volumeBrightnessIcon.setImageResource(R.drawable.ic_brightness_white_24dp);
                    viewHolder.volumeBrightnessContainer.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    brightness = -1f;
                    Logger.logErrorWithThrowable(LOG_TAG, "Brightness settings not found", e);
                }
                lastBrightness = brightness;
            } else if (type == ScrollType.RIGHT_VERTICAL) {
                CommonApplicationDelegate.getTracker().sendEvent("FullScreen", "VolumeScroll");
                // Mute state is read from the stored sound setting, not from the stream volume.
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                volumeMuted = !VideoPlaybackSettings.getSoundSetting(null);
                viewHolder.volumeBrightnessIcon.setImageResource(R.drawable.ic_volume_up_white_24px);
                viewHolder.volumeBrightnessContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean onScroll(ScrollType type, float yFraction) {
            // Values under epsilon count as zero, and brightness steps smaller than it are
            // skipped.
            final float epsilon = 0.01f;
            boolean consumed = false;

            if (type == ScrollType.LEFT_VERTICAL) {
                if (brightness != -1f) {
                    float newBrightness = brightness;
                    float maxBrightness = 1.0f;
                    // The factor 2 means a drag over half the view height covers the full range:
                    // from 0.5, a yFraction of 0.25 gives 1.0.
                    newBrightness += 2.0f * yFraction * maxBrightness;

                    if (newBrightness > maxBrightness) {
                        newBrightness = maxBrightness;
                    } else if (newBrightness < epsilon) {
                        newBrightness = 0;
                    }

                    // Values within half an epsilon of either end snap to that end. Otherwise, a
                    // change under 0.01 from the last applied value is dropped without touching
                    // the window, and false is returned so the anchor stays where it is.
                    if (newBrightness < epsilon / 2.0f) {
                        newBrightness = 0.0f;
                    } else if (newBrightness > maxBrightness - (epsilon / 2.0f)) {
                        newBrightness = maxBrightness;
                    } else if (Math.abs(newBrightness - lastBrightness) < epsilon) {
                        return false;
                    }

                    // The volume panel's progress helper is reused, so brightness also shows as a
                    // percent.
                    updateVolumeProgress(newBrightness, maxBrightness);

                    WindowManager.LayoutParams lp;
                    lp = ((Activity) context).getWindow().getAttributes();
                    lp.screenBrightness = newBrightness;

                    ((Activity) context).getWindow().setAttributes(lp);
                    lastBrightness = newBrightness;

                    // Reaching 0 or 1 makes that value the new anchor and returns true, so the
                    // listener re-anchors startY and a reversed drag responds at once instead of
                    // first unwinding the overshoot.
                    consumed = newBrightness == maxBrightness
                            || newBrightness == 0;
                    if (consumed) {
                        brightness = newBrightness;
                    }
                }
            } else if (type == ScrollType.RIGHT_VERTICAL) {
                float newVolume = startVolume;
                // With maxVolume 15, start 6 and yFraction 0.2, the new volume is 6 + 2 × 0.2 × 15
                // = 12. setStreamVolume receives the value cut down to an int.
                newVolume += 2.0f * yFraction * maxVolume;

                if (newVolume > maxVolume) {
                    newVolume = maxVolume;
                } else if (newVolume < epsilon) {
                    newVolume = 0;
                }

                updateVolumeProgress(newVolume, maxVolume);

                try {
                    // If the audio manager throws, false is returned, the anchor stays and the
                    // mute state is left unchanged.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) newVolume, 0);
                } catch (Exception e) {
                    Logger.logException(LOG_TAG, e);
                    return false;
                }
                // Crossing up from zero while muted unmutes, and dropping under epsilon while
                // unmuted mutes. volumeMuted makes each crossing toggle only once.
                if (volumeMuted && newVolume >= epsilon) {
                    toggleSound();
                    volumeMuted = false;
                    viewHolder.volumeBrightnessIcon.setImageResource(R.drawable.ic_volume_up_white_24px);
                } else if (newVolume < epsilon && !volumeMuted) {
                    toggleSound();
                    volumeMuted = true;
                    viewHolder.volumeBrightnessIcon.setImageResource(R.drawable.ic_volume_off_white_24px);
                }
                // Like brightness, reaching 0 or maxVolume re-anchors the volume, so dragging back
                // the other way takes effect at once.
                consumed = newVolume == maxVolume
                        || newVolume == 0;
                if (consumed) {
                    startVolume = newVolume;
                }
            }
            return consumed;
        }

        @Override
        public void onGestureFinished() {
            viewHolder.volumeBrightnessContainer.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onGestureCancelled() {
            viewHolder.volumeBrightnessContainer.setVisibility(View.INVISIBLE);
        }

        /**
         * Percent of the maximum, truncated: 12 of 15 gives 80, which is shown on the 0..100 bar
         * and as "80%".
         */
        private void updateVolumeProgress(float newVolume, float maxVolume) {
            int progress = (int) (100 * newVolume / maxVolume);
            viewHolder.volumeBrightnessSeekBar.setProgress(progress);
            viewHolder.volumeBrightnessText.setText(String.format("%d%%", progress));
        }
    }

    /**
     * Sorts gestures on touchView. A mostly vertical drag that starts slowly becomes a volume or
     * brightness scroll, picked by the half of the view it starts in. A fling with no scroll
     * active exits or changes video, a single tap toggles the controls, and a double tap exits.
     * Its state lasts one gesture, from onDown to onActionUp or onActionCancel.
     */
    class FullScreenGestureListener extends GestureDetector.SimpleOnGestureListener {

        private View touchView;
        private float startX;
        private float startY;

        public FullScreenGestureListener(View touchView, ScrollCallback scrollCallback) {
            this.touchView = touchView;
            this.callback = scrollCallback;
        }

        private float lastX;
        private float lastY;
        /**
         * Minimum vertical movement, in pixels, from the last accepted point before a step counts.
         */
        private float touchSlop = 3.0f;
        private boolean scrolling;
        private ScrollType scrollType;
        /**
         * One tracker per gesture: it is obtained in onDown and recycled in resetGesture.
         */
        private VelocityTracker velocityTracker;
        private ScrollCallback callback;

        public void onActionUp() {
            Logger.logVerbose(LOG_TAG, "OnGestureListenerImpl : ACTION_UP");
            callback.onGestureFinished();
            resetGesture();
        }

        public void onActionCancel() {
            Logger.logVerbose(LOG_TAG, "OnGestureListenerImpl : ACTION_CANCEL");
            callback.onGestureCancelled();
            resetGesture();
        }

        /**
         * Clears the scroll state and releases the velocity tracker so the next onDown finds it
         * null.
         */
        private void resetGesture() {
            scrolling = false;
            scrollType = ScrollType.INVALID;
            Logger.checkWithThrowable(LOG_TAG, velocityTracker != null, new Exception("velocity tracker null"));
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            Logger.logDebug(LOG_TAG, "OnGestureListenerImpl : onDown");
            scrolling = false;
            scrollType = ScrollType.INVALID;
            lastX = e.getX();
            lastY = e.getY();
            // Requires that the previous gesture ended through onActionUp or onActionCancel, which
            // null the tracker.
            Assert.assertNull(velocityTracker);
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.clear();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Logger.logDebug(LOG_TAG, "OnGestureListenerImpl : onScroll");
            final int ANGLE_STEEPNESS = 2;
            // Before a scroll starts, only movement slower than 1600 px/s vertically may start
            // one, and faster starts are left to onFling. Only these early movements are fed to
            // the tracker.
            if (!scrolling) {
                if (velocityTracker == null) {
                    Logger.logException(LOG_TAG, new Exception("Velocity tracker is null"));
                    return scrolling;
                }
                velocityTracker.addMovement(e2);
                velocityTracker.computeCurrentVelocity(1000);
                float yVelocity = velocityTracker.getYVelocity();
                if (Math.abs(yVelocity) > 1600) {
                    return scrolling;
                }
            }
            // dx and dy are measured from the last accepted point, which moves only when a step is
            // processed, so small moves add up until they pass touchSlop.
            float dx = e2.getX() - lastX;
            float dy = e2.getY() - lastY;

            Logger.logVerbose(LOG_TAG, "dy: " + dy);
            if (Math.abs(dy) < touchSlop) {
                Logger.logVerbose(LOG_TAG, "dy too small: " + dy);
            } else if (scrolling || Math.abs(dy) >= ANGLE_STEEPNESS * Math.abs(dx)) {
                if (!scrolling) {
                    scrolling = true;
                    startX = e1.getX();
                    startY = e1.getY();
                    Assert.assertEquals(ScrollType.INVALID, scrollType);
                    // The side is fixed by the gesture's first point: right of the middle is
                    // volume, anything else is brightness.
                    if (e1.getX() > touchView.getWidth() / 2) {
                        scrollType = ScrollType.RIGHT_VERTICAL;
                    } else {
                        scrollType = ScrollType.LEFT_VERTICAL;
                    }
                    callback.onScrollStart(scrollType);
                }
                lastX = e2.getX();
                lastY = e2.getY();

                // Positive when the finger is above the anchor: with height 1000, anchor 800 and
                // finger at 600, the fraction is 0.2.
                float yFraction = (startY - e2.getY()) / touchView.getHeight();

                if (callback.onScroll(scrollType, yFraction)) {
                    startX = e2.getX();
                    startY = e2.getY();
                }
            } else {
                Logger.logVerbose(LOG_TAG, "Angle < 30 degrees: dx: " + dx + ", dy: " + dy);
            }
            return scrolling;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean consumed = false;
            Logger.logDebug(LOG_TAG, "OnGestureListenerImpl : onFling Y " + velocityY);
            Logger.logDebug(LOG_TAG, "OnGestureListenerImpl : onFling X " + velocityX);
            if (!scrolling) {
                if (velocityY < -1800) {
                    CommonApplicationDelegate.getTracker().sendEvent("FullScreen", "FlingExit");
                    exitFullScreen();
                    consumed = true;
                } else if (velocityX > 1000) {
                    CommonApplicationDelegate.getTracker().sendEvent("FullScreen", "FlingNext");
                    showVideo(1, 0L);
                    consumed = true;
                } else if (velocityX < -1000) {
                    CommonApplicationDelegate.getTracker().sendEvent("FullScreen", "FlingPrev");
                    showVideo(-1, 0L);
                    consumed = true;
                }
            }
            return consumed;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Logger.logDebug(LOG_TAG, "OnGestureListenerImpl : onSingleTapConfirmed");
            toggleControls();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Logger.logVerbose(LOG_TAG, "onDoubleTap");
            CommonApplicationDelegate.getTracker().sendEvent("FullScreen", "DoubleTapExit");
            exitFullScreen();
            return true;
        }
    }

    /**
     * Compares the application's current orientation with the video's shape and, if they differ,
     * asks the listener for the matching landscape or portrait constant. Returns true only when a
     * change is needed and the listener accepted it; with no listener it always returns false.
     */
    private boolean requestOrientation(boolean isPortrait) {
        int orientation = CommonApplicationDelegate.getContext().getResources().getConfiguration().orientation;
        boolean changeOrientationRequired = false;
        if (orientation == Configuration.ORIENTATION_PORTRAIT && !isPortrait) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            changeOrientationRequired = true;
            Logger.logDebug(LOG_TAG, "OrientationChangeRequired");
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && isPortrait) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            changeOrientationRequired = true;
            Logger.logDebug(LOG_TAG, "OrientationChangeRequired");
        }
        return orientationListener == null ? false : changeOrientationRequired && orientationListener.requestOrientationChange(orientation);
    }

    /**
     * Visible controls hide at once, even when paused. Hidden ones come back with system UI and
     * hide after 3000 ms if the video is playing.
     */
    private void toggleControls() {
        if (viewHolder.controls.getVisibility() == View.VISIBLE) {
            hideControlsDelayed(0, true);
        } else {
            showControls(true);
            hideControlsDelayed(3000, false);
        }
    }


    /**
     * Clears everything pending on handler, then posts one hide. With ignorePlayState false, the
     * play state is checked when the timer fires, so a video paused in the meantime keeps its
     * controls. A delay of 0 still posts, so the hide happens on a later pass of the message loop.
     */
    private void hideControlsDelayed(int delayMillis, boolean ignorePlayState) {
        Logger.logDebug(LOG_TAG, "hide controls " + delayMillis);

        handler.removeCallbacksAndMessages(null);
        Runnable hideControls = new Runnable() {
            @Override
            public void run() {
                if (ignorePlayState || viewHolder.playPauseButton.getState() == OnOffImageView.State.ON) {
                    if(systemUiController != null) {
                        systemUiController.hideSystemUi();
                    }
                    viewHolder.controls.setVisibility(View.INVISIBLE);
                    viewHolder.lockIcon.setVisibility(View.INVISIBLE);
                }
                Logger.logDebug(LOG_TAG, "mSystemUiHider hide");
            }
        };

        this.handler.postDelayed(hideControls, delayMillis);
    }

    /**
     * Clears any pending hide so it cannot remove the controls just shown. System UI returns only
     * when showSystemUi is true.
     */
    private void showControls(boolean showSystemUi) {
        Logger.logDebug(LOG_TAG, "show controls ");

        handler.removeCallbacksAndMessages(null);

        viewHolder.controls.setVisibility(View.VISIBLE);
        viewHolder.lockIcon.setVisibility(View.VISIBLE);

        if(systemUiController != null && showSystemUi) {
            systemUiController.showSystemUi();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Payloads.CardHolder cardHolder) {
        Logger.logDebug(LOG_TAG, "OnEvent: VideoCardVideoCompleteEvent. this: " + this);
        if (videoCardView != cardHolder.card) {
            Logger.logVerbose(LOG_TAG, "OnEvent: VideoCardVideoCompleteEvent. Skipping as onVideoComplete for a different view");
        } else {
            onVideoComplete(cardHolder.card);
        }
    }


    /**
     * REPEAT_ONE replays the current entry with delta 0, and any other state moves forward. Past
     * the last entry, when a listener exists, onPlaylistEnd is called instead; for example, size 3
     * and index 2 give 3, which ends the playlist.
     */
    private void onVideoComplete(VideoCardView card) {
        Logger.logDebug(LOG_TAG, "FullScreen Video Complete");
        VideoPlaybackSettings.ScrollToggleState state = VideoPlaybackSettings.getScrollState(context);
        int deltaIndex = 1;
        if (state == VideoPlaybackSettings.ScrollToggleState.REPEAT_ONE) {
            deltaIndex = 0;
        }
        int newIndex = fullScreenData.getCurrentIndex() + deltaIndex;
        if(newIndex < 0 && navigationListener != null) {
            navigationListener.onPlaylistEnd();
        } else if(newIndex >= fullScreenData.size() && navigationListener != null) {
            navigationListener.onPlaylistEnd();
        } else {
            showVideo(deltaIndex, 0L);
        }
    }

    /**
     * Forwards the card's time updates to the tooltip controller.
     */
    private class VideoTimeUpdateListener implements VideoCardView.TimeUpdateListener {
        @Override
        public void onTimeChanged(int timeLeftMs, int durationMs) {
            tooltipController.onTimeChanged(timeLeftMs, durationMs);
        }
    }

    private TooltipController tooltipController;

    /**
     * Shows the first-time drag tooltip, or failing that the fling tooltip, once playback has run
     * more than 2000 ms, and pauses the video while it shows. The dismiss listeners chain from the
     * drag tooltip to the fling tooltip and resume playback when no further tooltip appears.
     */
    class TooltipController {
        private final int showDelayMs = 2000;
        private boolean shownTooltip;
        /**
         * Set from the first time update this controller receives and never reset, so the delay
         * counts from that first report even across later videos.
         */
        private int firstTimeLeftMs = -1;
        FullScreenDragTooltipView dragTooltipView;
        FullScreenFlingTooltipView flingTooltipView;

        TooltipController(FullScreenDragTooltipView dragTooltip, FullScreenFlingTooltipView flingTooltip) {
            this.dragTooltipView = dragTooltip;
            this.flingTooltipView = flingTooltip;

            setupDismissListeners();
        }

        private void setupDismissListeners() {
            this.dragTooltipView.setOnDismissListener(this::onDragTooltipDismissed);
            this.flingTooltipView.setOnDismissListener(this::onFlingTooltipDismissed);
        }

        /**
         * Offers the fling tooltip next; playback resumes only when that one is not shown,
         * otherwise its own dismissal resumes it.
         */
        final void onDragTooltipDismissed() {
            Logger.logVerbose(LOG_TAG, "fullScreenDragTooltipView.OnDismissListener");
            if (!flingTooltipView.showIfFirstTime()) {
                if (videoCardView != null) {
                    videoCardView.resumePlayback();
                }
            }
        }

        final void onFlingTooltipDismissed() {
            Logger.logVerbose(LOG_TAG, "fullScreenFlingTooltipView.OnDismissListener");
            if (videoCardView != null) {
                videoCardView.resumePlayback();
            }
        }

        /**
         * timeLeftMs falls as playback runs. For example, a first report of 60000 followed later
         * by 57900 gives 2100, which is over 2000, so a tooltip is tried.
         */
        public void onTimeChanged(int timeLeftMs, int durationMs) {

            if (!shownTooltip) {
                if (firstTimeLeftMs == -1) {
                    firstTimeLeftMs = timeLeftMs;
                }
                if (firstTimeLeftMs- timeLeftMs > showDelayMs) {
                    // The || stops early, so the fling tooltip is tried here only when the drag
                    // tooltip was not shown. If neither shows, shownTooltip stays false and the
                    // check repeats on every update.
                    shownTooltip = dragTooltipView.showIfFirstTime() || flingTooltipView.showIfFirstTime();
                    Logger.logVerbose(LOG_TAG, "shownTooltip: " + shownTooltip);
                    if (shownTooltip) {
                        // The video stays paused until a tooltip's dismiss listener resumes it.
                        videoCardView.pauseVideo();
                    }
                }
            }
        }
    }
}
