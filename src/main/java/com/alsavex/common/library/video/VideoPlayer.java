/*
 * Binds one video file to the TextureView of a ViewHolder and drives a MediaPlayerSwitcher through
 * prepare, start, pause, seek and release. play() records a request, and preparation starts once
 * both that request and a SurfaceTexture exist: either right away or later, when SurfaceListener
 * reports the texture. PreparedListener then starts playback if the request still stands.
 * release() resets the player reference and the prepared and preparing flags together, saves the
 * resume position into the VideoInfoStore record, and hands the player to a background thread. The
 * static pool is told when each release begins and ends, and prepareInternal consults it before
 * registering a new player. While play is requested, a Handler pushes remaining time to the
 * ProgressListener once a second, and after unbind() the calls guarded by isNotReady or
 * isUnboundCall return early.
 */
package com.alsavex.common.library.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alsavex.common.library.R;
import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.FileUtils;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.utils.VideoUtils;
import com.alsavex.common.library.widgets.VideoContainerLayout;

import java.util.List;

import junit.framework.Assert;

/******************************************************************
 File:        VideoPlayer.java
 Description: Video Player with play, pause and seek capability
 ******************************************************************/

public class VideoPlayer {
    // Coordinates creation and asynchronous release of players
    static private MediaPlayerPool pool = new MediaPlayerPool();

    /**
     * Must be an Activity, because play and pauseAndMaybeRelease cast it to set or clear the
     * keep-screen-on window flag.
     */
    private Context                     context             = null;
    /**
     * Null after unbind; isNotReady and isUnboundCall treat null as unbound and then assert that
     * no player remains.
     */
    private ViewHolder                  viewHolder          = null;
    /**
     * Taken from the TextureView at construction or from SurfaceListener; while it is null, play()
     * cannot prepare and isNotReady reports not ready.
     */
    private SurfaceTexture              surfaceTexture      = null;
    private Surface                     surface             = null;
    private String                      filePath            = null;
    /**
     * Non-null only from prepareInternal until release; isPlaying, isPrepared and isPreparing all
     * test it first.
     */
    private MediaPlayerSwitcher         player              = null;
    /**
     * Set by play and cleared by pause and destroy; it decides whether a late surface or prepare
     * callback starts playback and whether progress ticks keep rescheduling.
     */
    private boolean                     playRequested       = false;
    /**
     * Set in PreparedListener; it and preparing are cleared together in release so a new player
     * starts from a clean state.
     */
    private boolean                     prepared            = false;
    private boolean                     preparing           = false;
    /**
     * Only forwarded to the tracker calls, to tag analytics events.
     */
    private boolean                     autoStart           = false;
    /**
     * Reset for each new player so that its first start seeks to the saved resume position, while
     * later resumes keep the current position.
     */
    private boolean                     started             = false;
    /**
     * Set on completion and cleared on start; release uses it to store position 0 so the next play
     * starts over.
     */
    private boolean                     completed           = false;
    String tagPrefix                    = "Video";
    private VideoPlayer.PlayerEventListener playerListener;
    private ProgressListener            progressListener;
    /**
     * May be replaced by loadVideoInfo with the docid of a record found by file path.
     */
    private String                      docId = null;
    /**
     * Comes from the VideoInfo record, or 100x100 when none is found; it sizes the container and
     * feeds the transform matrix.
     */
    private Point                       videoSize;
    private int                         rotation;
    /**
     * Created with the no-argument Handler constructor, so ticks are handled on the Looper of the
     * thread that constructed this player.
     */
    private RemainingTimeHandler        progressHandler     = new RemainingTimeHandler();

    class PreparedListener implements MediaPlayerSwitcher.PreparedListener {
        @Override
        public void onPrepared(MediaPlayerSwitcher player) {
            Logger.logVerbose("VideoPlayer", "onPrepared");
            // Unbind and texture destruction both run release first, so when this returns early
            // the player has already been dropped.
            if (isNotReady("OnPrepared")) return; // Check if the surface was destroyed during prepare.
            // Null here means release ran, for example through destroy, between prepareAsync and
            // this callback, so nothing is started.
            if (VideoPlayer.this.player != null) {
                prepared = true;
                // Start only if play is still requested; after a pause the prepared player stays
                // idle until the next play().
                if (playRequested) {
                    startInternal();
                }
            } else {
                // Video paused while prepare was in flight
                Logger.logVerbose("VideoPlayer", "Video paused while prepare was in flight.");
            }

            // The listener is notified even when the player was dropped in flight.
            if (playerListener != null) {
                playerListener.onPrepared(VideoPlayer.this);
            }
        }
    }

    class CompletionListener implements MediaPlayerSwitcher.CompletionListener {
        @Override
        public void onCompletion(MediaPlayerSwitcher player) {
            // Check if surface was destroyed during completion.
            if (isNotReady("OnMediaCompletion")) return;
            if (VideoPlayer.this.player != null) {
                // Reports the full duration as watched before the completed flag changes how
                // release stores the position.
                CommonApplicationDelegate.getTracker().logVideoComplete(tagPrefix, autoStart, VideoPlayer.this.player.getDuration());
                // Makes release save position 0, so replaying after completion begins at the
                // start.
                completed = true;
                if (playerListener != null) {
                    playerListener.onCompleted(VideoPlayer.this);
                }
            } else {
                // Video paused before complete event handler was in flight
                Logger.logVerbose("VideoPlayer", "Video paused before complete event handler was in flight.");
            }
        }
    }

    class SeekListener implements MediaPlayerSwitcher.SeekCompleteListener {
        @Override
        public void onSeekComplete(MediaPlayerSwitcher player) {
        }
    }

    class SurfaceListener implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Logger.logVerbose("VideoPlayer", "onSurfaceTextureAvailable: (" + width + ", " + height + ")");
            // The TextureView can still call back after unbind cleared the holder; nothing is kept
            // then.
            if (viewHolder == null) {
                Logger.logVerbose("VideoPlayer", "ViewHolder recycled while in flight");
                return;
            }

            Logger.logVerbose("VideoPlayer", "Viewholder " + viewHolder.index + ". SurfaceTexture created. WaitingToPlay: " + playRequested);
            // Kept even without a pending request, so a later play() can prepare immediately.
            VideoPlayer.this.surfaceTexture = surfaceTexture;
            if (playRequested) {
                prepareInternal();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            Logger.logVerbose("VideoPlayer", "onSurfaceTextureSizeChanged: (" + width + ", " + height + ")");
            if (viewHolder == null) {
                Logger.logVerbose("VideoPlayer", "ViewHolder recycled while in flight");
                return;
            }

            // A size change tears down the current player, saving its position, and re-prepares so
            // buildTransform uses the new view dimensions.
            release();
            Logger.logVerbose("VideoPlayer", "Viewholder " + viewHolder.index + " surfacetexture changed" + playRequested);
            VideoPlayer.this.surfaceTexture = surfaceTexture;
            if (playRequested) {
                prepareInternal();
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Logger.logVerbose("VideoPlayer", "onSurfaceTextureDestroyed");
            // The player and Surface are released before the texture reference is cleared, so
            // isNotReady sees no player afterwards.
            release();
            VideoPlayer.this.surfaceTexture = null;
            // Returning true tells the TextureView that no more rendering happens and that it
            // releases the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    }

    /*******************************************************************
     Name:        loadVideoInfo
     Input:       none
     Output:      VideoInfo object for the selected video, or null
     Description: Looks up the video info by document id, falling back
                  to a search by file path
     *******************************************************************/
    private VideoInfo loadVideoInfo() {
        // The docId lookup comes first; only on a miss does the path search run.
        VideoInfo vi = VideoInfoStore.getInstance(null).getVideoInfo(docId);
        if (vi == null) {
            Logger.logException("VideoPlayer", new Exception("Could not get find videoInfo."));
            List<VideoInfo> vinfos = VideoInfoStore.getInstance(null).searchDocumentsFromPath(filePath);
            // An empty search yields null; callers then use the 100x100 size, skip the resume seek
            // and skip saving the position.
            if (vinfos.size() == 0) {
                Logger.logException("VideoPlayer", new Exception("Could not get video info for file. " + filePath));
                return null;
            }
            vi = vinfos.get(0);
        }
        // Caching the found docid lets later lookups in prepareInternal, startInternal and release
        // take the direct path.
        docId = vi.docid;
        return vi;
    }

    public interface PlayerEventListener {
        void onPrepared(VideoPlayer player);

        void onCompleted(VideoPlayer player);
    }

    private class RemainingTimeHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // Message 1 is the only progress tick; it is posted by updateRemainingTime and
            // cancelled there when the player is not ready.
            switch (message.what) {
                case 1: {
                    updateRemainingTime();
                    break;
                }
            }
        }
    }

    public VideoPlayer(Context context, ViewHolder boundViewHolder, String docId, String filePath, float maxHeightRatio,
                       ProgressListener progressListener, boolean autoStart) {
        // The holder must not be bound to another player; this constructor does not set
        // boundPlayer itself.
        Assert.assertNull(boundViewHolder.boundPlayer);

        this.context = context;
        viewHolder = boundViewHolder;
        this.docId = docId;
        this.filePath = filePath;

        // Looked up once here to size the container before any playback starts.
        VideoInfo vinfo = loadVideoInfo();
        if (vinfo != null) {
            videoSize = new Point(vinfo.width, vinfo.height);
            rotation = vinfo.rotate;
        } else {
            videoSize = new Point(100, 100);
            rotation = 0;
        }

        this.progressListener = progressListener;
        this.autoStart = autoStart;

        Logger.logDebug("VideoPlayer", "mVideoFilePath: " + this.filePath + ", videoSizex:" + videoSize.x + "  y:" + videoSize.y
                + ", rotation: " + rotation);

        Logger.logVerbose("VideoViewHolder", "Viewholder " + boundViewHolder.index + " bound to" + this);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        // The cap is a fraction of the display height; for example, a 1920 pixel screen with ratio
        // 0.5 allows 960 pixels.
        int maxHeight = (int) (screenSize.y * maxHeightRatio);
        boundViewHolder.container.setMaxHeight(maxHeight);
        boundViewHolder.container.setVideoSize(videoSize.x, videoSize.y);

        // The listener is installed before reading the current texture, so a texture that already
        // exists is picked up here and a later one arrives through onSurfaceTextureAvailable.
        boundViewHolder.textureView.setSurfaceTextureListener(new SurfaceListener());
        surfaceTexture = boundViewHolder.textureView.getSurfaceTexture();
    }

    // Add a tag suffix
    public void setTagSuffix(String tagSuffix) {
        // This replaces any earlier suffix rather than appending; the suffix "Feed" gives the tag
        // "VideoFeed".
        tagPrefix = "Video" + tagSuffix;
    }

    private void prepareInternal() {
        Logger.logVerbose("VideoPlayer", "prepareInternal: " + "mVideoFilePath:" +  this.filePath);
        // Callers reach this only with a bound holder and a live texture: play checks both, and
        // SurfaceListener passes the texture it just stored.
        Assert.assertNotNull(viewHolder);
        Assert.assertNotNull(surfaceTexture);

        // A missing file returns with player still null, so the next play() or surface callback
        // tries again.
        if (!FileUtils.fileExists(filePath)) {
            Logger.logVerbose("VideoPlayer", "prepareInternal: " + "FileExists failed:" +  this.filePath);
            return;
        }

        boolean useAndroidMediaPlayer = VideoUtils.canUseAndroidPlayer(filePath);
        Logger.logVerbose("VideoPlayer", "File: "+ filePath + ", useAndroidMediaPlayer: " + useAndroidMediaPlayer);

        player = new MediaPlayerSwitcher(useAndroidMediaPlayer);

        started = false;
        // With the Android player, rotation 0 is passed so the matrix only fits the aspect ratio;
        // the other backend gets the stored rotation applied by the matrix.
        viewHolder.textureView.setTransform(buildTransform(useAndroidMediaPlayer ? 0 : rotation));

        // Use the pool to guard against concurrent instances.
        pool.awaitAllReleased();
        // Registration pairs with beginRelease in release and endRelease in asyncRelease, so the
        // pool follows each player from creation until its release ends.
        pool.register(player);
        // A fresh Surface is made for each player; release frees it.
        surface = new Surface(surfaceTexture);

        try {
            player.setErrorListener(new MediaPlayerSwitcher.ErrorListener() {
                @Override
                public boolean onError(MediaPlayerSwitcher mediaPlayer, int what, int extra) {
                    Logger.logError("VideoPlayer", "OnError: what: " + what + ", extra: " + extra);
                    // On a playback error the player is dropped, so a later play() prepares a new
                    // one.
                    release();
                    return true;
                }
            });

            player.setDataSource(filePath);
            // Force a particular audio stream based on user preference.
            VideoInfo vinfo = loadVideoInfo();
            if (vinfo != null && vinfo.selectedAudioTrack != -1) {
                Logger.logVerbose("VideoPlayer", "selectedAudioTrack: " + vinfo.selectedAudioTrack);
                player.setWantedStreamSpec(MediaPlayerSwitcher.AVMediaType.AVMEDIA_TYPE_AUDIO, "" + vinfo.selectedAudioTrack);
            }

            player.setSurface(surface);
            player.setPreparedListener(new PreparedListener());
            player.setCompletionListener(new CompletionListener());
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setSeekCompleteListener(new SeekListener());
            // prepareAsync returns before preparation ends, and PreparedListener finishes the job;
            // if an earlier call throws, preparing stays false.
            player.prepareAsync();
            preparing = true;

            player.setVolume(1.0f, 1.0f);

            // The volume is set to full first, then muted when the stored sound setting is off, so
            // the persisted preference wins.
            if (!VideoPlaybackSettings.getSoundSetting(viewHolder.textureView.getContext())) {
                player.setMuted(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any setup failure releases the player; since prepared is still false, release skips
            // saving the position.
            release();
        }
    }

    private void startInternal() {
        Logger.logVerbose("VideoPlayer", "startInternal: " + "isPlaying " + isPlaying());
        // Callers enter only after preparation: play checks isPrepared, and PreparedListener sets
        // prepared just before.
        Assert.assertTrue(isPrepared());
        if (!isPlaying()) {
            // Only the first start of a player seeks to the saved startPositionMs; resuming after
            // a pause keeps the current position.
            if (!started) {
                VideoInfo vinfo = loadVideoInfo();
                long position = vinfo != null ? vinfo.startPositionMs : 0;   // seek to position before starting video
                if (position > 0) {
                    player.seekTo(position);
                }
            }
            started = true;
            completed = false;
            if (viewHolder.textureView != null) {
                // This undoes the zero alpha that unbind sets on the texture view.
                viewHolder.textureView.setAlpha(1.0f);
            }
            player.start();
            // Starts the once-a-second progress loop.
            updateRemainingTime();
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    public boolean isPreparing() {
        // True only between prepareAsync and onPrepared, which lets play() avoid preparing twice.
        return player != null && !prepared && preparing;
    }

    public boolean hasPlayer() {
        return player != null;
    }
    /**
     *  Requests playback.
     *  If the player is still being prepared, playback starts once it is prepared.
     *  If the surface is not yet available, playback starts once it becomes available.
     */
    public void play() {
        Logger.logVerbose("VideoPlayer", "Play called");
        // The request is recorded before the unbound check, and a pending surface or prepare
        // callback acts on it later.
        playRequested = true;
        ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (isUnboundCall("Play")) return;
        // If prepared, play starts now; if preparing, PreparedListener starts it; otherwise it
        // prepares now when a texture exists, or waits for SurfaceListener.
        if (isPrepared()) {
            startInternal();
        } else if (isPreparing()) {
            // Do nothing
            Logger.logVerbose("VideoPlayer", "Already preparing video");
        } else {
            if (surfaceTexture != null) {
                prepareInternal();
            } else {
                Logger.logVerbose("VideoPlayer", "Surface not yet ready to play video");
                Logger.logVerbose("VideoViewHolder", "Viewholder" + viewHolder.index + " Surface not yet ready to play video");
            }
        }
    }

    /**
     * Pauses playback and withdraws any pending play request,
     * so that a player still being prepared won't auto-start.
     */
    public void pause() {
        pauseAndMaybeRelease(/* destroyPlayer */ false);
    }

    /**
     * Pauses playback and releases the player.
     */
    public void destroy() {
        pauseAndMaybeRelease(/* destroyPlayer */ true);
    }

    public void pauseAndMaybeRelease(boolean destroyPlayer) {
        Logger.logVerbose("VideoPlayer", "Pause called. destroyPlayer: " + destroyPlayer);
        // Clearing the request stops a pending auto-start and ends the progress loop after its
        // next tick.
        playRequested = false;
        ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (isNotReady("Pause")) return;

        // A pause event is logged only when playback was actually running.
        if (isPlaying()) {
            CommonApplicationDelegate.getTracker().logVideoPause(tagPrefix, autoStart, player.getDuration(),
                    player.getCurrentPosition());
            player.pause();
        }

        if (destroyPlayer) {
            // destroy also saves the resume position and frees the player through release.
            release();
        }
    }

    public boolean isSeekable() {
        return true;
    }

    /**
     *  Seeks to an absolute position, clamped to the video length.
     *  Playback is paused by the seek.
     *  Returns the position sought to, or -1 if the player is not ready.
     */
    public int seekTo(int position) {
        Logger.logVerbose("VideoPlayer", "Seek absolute called");
        if (isNotReady("Seek")) return -1;
        if (!isPrepared()) {
            return -1;   // Click on video before "prepared" event. Ignore for now.
        }
        return seekInternal(position);
    }

    public int seekBy(int startPositionMsec, float durationFraction) {
        Logger.logVerbose("VideoPlayer", "Seek delta called: " + startPositionMsec + "," + durationFraction);
        if (isNotReady("Seek")) return -1;
        if (!isPrepared()) {
            return -1;   // Click on video before "prepared" event. Ignore for now.
        }
        // The offset is a fraction of the duration plus the start; for example, duration 60000,
        // fraction 0.25 and start 10000 give 25000, which seekInternal then clamps.
        return seekInternal((int) ((int) player.getDuration() * durationFraction) + startPositionMsec);
    }

    private int seekInternal(int position) {
        int duration = (int) player.getDuration();
        // Out-of-range targets are clamped to the ends; for example, -500 becomes 0, and 70000
        // becomes 60000 for a 60000 ms video.
        if (position < 0) {
            position = 0;
        }
        else if (position > duration) {
            position = duration;
        }

        // A seek always leaves playback paused; the caller must call play() to resume.
        if (isPlaying()) {
            player.pause();
        }

        player.seekTo(position);
        // Refreshes the remaining time at once instead of waiting for the next tick.
        updateRemainingTime();
        return position;
    }

    public int getCurrentPosition() {
        Logger.logVerbose("VideoPlayer", "getCurrentMediaPosition called");
        if (isNotReady("getCurrentMediaTime")) return -1;

        if (!isPrepared()) {
            return -1;   // Click on video before "prepared" event. Ignore for now.
        }

        // The position is in milliseconds, narrowed to int.
        return (int) player.getCurrentPosition();
    }

    /**
     *  Record a seek
     */
    public int logSeekEvent(int seekStartMsec) {
        Logger.logVerbose("VideoPlayer", "logSeekEvent called");
        if (isNotReady("logSeekEvent")) return -1;

        if (!isPrepared()) {
            return -1;   // Click on video before "prepared" event. Ignore for now.
        }

        // The logged distance is the current position minus the seek start, so it is negative for
        // a backward seek.
        CommonApplicationDelegate.getTracker().logVideoSeek(tagPrefix, autoStart, player.getDuration(),
                player.getCurrentPosition() - seekStartMsec);
        return -1;
    }

    /**
     *  mute/unmute video
     */
    public void toggleMute() {
        Logger.logVerbose("VideoPlayer", "ToggleVideoPlayerVolume called");
        if (isNotReady("ToggleVideoPlayerVolume")) return;

        if (!isPrepared()) {
            return;   // Click on video before "prepared" event. Ignore for now.
        }

        // The stored setting is the source of truth: mute follows its inverse, and the flipped
        // value persists for the next prepareInternal, which mutes when sound is off.
        boolean isSoundOn = VideoPlaybackSettings.getSoundSetting(viewHolder.textureView.getContext());
        if (isSoundOn)
            player.setMuted(true);
        else
            player.setMuted(false);

        VideoPlaybackSettings.setSoundSetting(viewHolder.textureView.getContext(), !isSoundOn);
    }

    /**
     *  Returns track info
     */
    public List<MediaPlayerSwitcher.TrackInfo> getTrackInfo() {
        // Needs a live player; check hasPlayer first, since these three track methods call through
        // without testing it.
        return player.getTrackInfo();
    }
    /**
     *  Returns the selected track for the type passed in
     */
    public int getSelectedTrack(int trackType) {
        return player.getSelectedTrack(trackType);
    }
    /**
     *  Changes the current active track
     */
    public void selectTrack(int trackId) {
        player.selectTrack(trackId);
    }

    private Matrix buildTransform(int videoRotation) {
        // Applies the rotation and scales the video such that it maintains the aspect ratio.
        return computeTransformMatrix(new Point(viewHolder.textureView.getWidth(), viewHolder.textureView.getHeight()), videoSize, videoRotation);
    }

    /**
     * Computes a matrix that rotates the video and keeps its aspect ratio within the texture.
     */
    private static Matrix computeTransformMatrix(Point texture, Point video, int videoRotation) {
        Logger.logDebug("VideoPlayer", "Compute transform");
        Matrix m = new Matrix();
        // A texture with no size yet gets the identity matrix, because the scale factors would
        // divide by zero.
        if (texture.x <= 0 || texture.y <= 0) {
            return m;
        }

        Logger.logDebug("VideoPlayer", "textureSize " + texture + " videoSize " + video);

        // No transform is needed if the sizes or the aspect ratios already match.
        if (videoRotation == 0) {
            if (video.equals(texture)) {
                return m;
            }
            float targetAspectRatio = (float) texture.y / texture.x;
            float videoAspectRatio = (float) video.y / video.x;
            // For unrotated video, aspect ratios within 0.01% of each other count as equal and
            // need no correction.
            if (Math.abs(videoAspectRatio / targetAspectRatio - 1) < 1e-4) {
                return m;
            }
        }

        // Compute the appropriate video input texture size.
        boolean swapWidthHeightAxes = videoRotation == 90 || videoRotation == 270;
        Point videoInputSize = new Point();
        if (swapWidthHeightAxes) {
            videoInputSize.x = video.y;
            videoInputSize.y = video.x;
        } else {
            videoInputSize.x = video.x;
            videoInputSize.y = video.y;
        }

        // Compute original video input scale factors.
        float scalingXTextureInv = (float) videoInputSize.x / texture.x;
        float scalingYTextureInv = (float) videoInputSize.y / texture.y;

        // Rotate video by its rotation.
        m.setScale(scalingXTextureInv, scalingYTextureInv);
        m.postRotate(videoRotation, 0.5f * videoInputSize.x, 0.5f * videoInputSize.y);

        // Shift video to fit entire frame.
        m.postTranslate((texture.x - videoInputSize.x) / 2, (texture.y - videoInputSize.y) / 2);

        // Scale video so that its width matches the texture width.
        float targetWidthToVideoWidth = (float) texture.x / video.x;
        // Example with rotation 0, texture 1000x500 and video 1920x1080: the scale is 1.92 by
        // 2.16, the shift is (-460, -290), and the final factor is 1000/1920 about the center
        // (500, 250). The frame then spans x 0 to 1000 and y -31.25 to 531.25, so it fills the
        // width at 16:9 and is cropped equally at the top and bottom.
        m.postScale(targetWidthToVideoWidth, targetWidthToVideoWidth, 0.5f * texture.x, 0.5f * texture.y);

        Logger.logVerbose("VideoPlayer", "computeTransformToMaintainAspectRatio:: " + "textureSize: " + texture + ", videoSize: " + video
                + ", videoRotation: " + videoRotation + ": videoInputSize: " + videoInputSize + ", scaling_texture_inv: ("
                + scalingXTextureInv + ", " + scalingYTextureInv + ")" + ", scaling_match_texture_width: ("
                + targetWidthToVideoWidth + ", " + targetWidthToVideoWidth + ")");
        return m;
    }

    /**
     * Sets the listener that receives prepared and completed events.
     */
    public void setPlayerListener(PlayerEventListener listener) {
        playerListener = listener;
    }

    /**
     * Detaches the player from the view it's bound to and releases resources.
     */
    public void unbind() {
        // A second call only logs, because the holder is already gone.
        if (viewHolder == null) {
            Logger.logError("VideoPlayer", "Unbind called twice");
        } else {
            // Clearing the back link lets a new VideoPlayer, whose constructor asserts it is null,
            // bind to this holder.
            viewHolder.boundPlayer = null;
            Logger.logVerbose("VideoViewHolder", "Viewholder " + viewHolder.index + " unbound from" + this);
            if (viewHolder.textureView != null) {
                // Hides the last rendered frame; startInternal restores alpha 1.
                viewHolder.textureView.setAlpha(0.0f);
            }
            // Clearing the holder before release makes every later guarded call report unbound.
            viewHolder = null;
            progressListener = null;
            release();
        }
    }

    private void release() {
        // Serialized on this instance; with no player the block does nothing, so a second call has
        // no effect.
        synchronized (this) {
            if (player != null) {
                if (player.isPlaying()) {
                    Logger.logVerbose("VideoPlayer", "Media player paused on release");
                    CommonApplicationDelegate.getTracker().logVideoPause(tagPrefix, autoStart, player.getDuration(),
                            player.getCurrentPosition());
                    player.pause();
                }
                // The position is saved only for a prepared player, because before preparation
                // there is no meaningful position.
                if (isPrepared()) {
                    long position = player.getCurrentPosition();

                    // Restart from the beginning if completed or about to complete
                    if (completed || position + 1000 >= player.getDuration()) {
                        position = 0;
                    }

                    // Save the position only if it moved back or more than 5 seconds forward
                    VideoInfo vinfo = loadVideoInfo();
                    if (vinfo != null) {
                        // With a saved start of 30000, position 20000 is saved (moved back), 34000
                        // is not (only 4000 forward), and 36000 is saved.
                        if(position < vinfo.startPositionMs ||  position - vinfo.startPositionMs > 5000) {
                            vinfo.startPositionMs = position;
                            VideoInfoStore.getInstance(null).updateVideoInfo(vinfo, false);
                        }
                    }
                }

                // The local copy is taken before the field is nulled, so the thread receives this
                // exact player.
                MediaPlayerSwitcher player = this.player;
                // Marks the release as begun before the thread starts, so the pool already counts
                // it when a following prepareInternal consults awaitAllReleased.
                pool.beginRelease(player);
                new Thread(PlayerReleaseTask.create(player)).start();

                // The Surface is freed on this thread, while only the player release runs in the
                // background.
                if (surface != null) {
                    surface.release();
                }

                // Resetting all three together makes isPlaying, isPrepared and isPreparing false
                // and lets play() prepare anew.
                this.player = null;
                prepared = false;
                preparing = false;
            }
        }
    }

    static void asyncRelease(MediaPlayerSwitcher player) {
        Logger.logVerbose("VideoPlayer", "Async release start");
        // Runs on the thread started in release; endRelease follows only after release returns,
        // closing the pair opened by beginRelease.
        player.release();
        pool.endRelease(player);
        Logger.logVerbose("VideoPlayer", "Async release end");
    }

    private boolean isUnboundCall(String methodName) {
        // Unlike isNotReady, this ignores the texture, so play() can still take a request while
        // the surface is missing.
        if (viewHolder == null) {
            Logger.logVerbose("VideoPlayer", methodName + ": called after video player unbound");
            Assert.assertNull(player);
            return true;
        } else {
            return false;
        }
    }

    private boolean isNotReady(String methodName) {
        if (viewHolder == null) {
            Logger.logVerbose("VideoPlayer", methodName + ": called after video player unbound");
            // Both not-ready states assert that no player exists, because unbind and
            // onSurfaceTextureDestroyed call release before getting here.
            Assert.assertNull(player);
            return true;
        } else if (surfaceTexture == null) {
            Logger.logVerbose("VideoPlayer", methodName + ": called after surface texture destroyed");
            Assert.assertNull(player);
            return true;
        } else {
            return false;
        }
    }

    private void updateRemainingTime() {
        if (isNotReady("UpdateRemainingTime")) {
            // Cancelling pending ticks stops the loop once the player is unbound or the texture is
            // gone.
            progressHandler.removeMessages(1);
            return;
        }

        if (progressListener != null && isPrepared()) {
            // The remaining time is duration minus position; for example, 60000 and 45000 report
            // 15000 left out of 60000.
            progressListener.onProgress((int) (player.getDuration() - player.getCurrentPosition()),
                    (int) (player.getDuration()));
            if (playRequested) {
                // One tick per second is rescheduled only while play is requested, so pause ends
                // the loop after the tick already queued.
                progressHandler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    }


    // A scrappy container for all the bits and pieces that make up a view that can play a video
    public static class ViewHolder {
        TextureView textureView;
        VideoContainerLayout container;
        ImageView thumbnail;
        /**
         * Set to null by unbind; it must be null before a new VideoPlayer is constructed for this
         * holder.
         */
        VideoPlayer boundPlayer;
        public int index;   // For debugging
        public static int instanceCount = 0;

        public ViewHolder(VideoContainerLayout container) {
            this.container = container;
            thumbnail = (ImageView) container.findViewById(R.id.thumb_nail);
            textureView = (TextureView) container.findViewById(R.id.video_texture_view);
            // Indexes come from a static counter, so the first holder gets 0 and each new one the
            // next number.
            index = instanceCount++;
            Logger.logVerbose("VideoViewHolder", "Viewholder " + index + "created");
        }
    }

    public interface ProgressListener {
        /**
         * Both values are milliseconds truncated to int, as computed in updateRemainingTime.
         */
        void onProgress(int timeLeftMsec, int durationMsec);
    }
}
