// Stand-in for ijkplayer's IjkMediaPlayer (not served by any registry here): behaves as on a device without the native
// player (loadLibrariesOnce and readMediaMeta throw UnsatisfiedLinkError); the rest is compile-only and does nothing.
package tv.danmaku.ijk.media.player;

import android.os.Bundle;
import android.view.Surface;

import java.io.IOException;

import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_PLAYER = 4;

    public static void loadLibrariesOnce(IjkLibLoader libLoader) {
        throw new UnsatisfiedLinkError("ijkplayer native libraries are not available");
    }

    public static Bundle readMediaMeta(String path, boolean probe) {
        throw new UnsatisfiedLinkError("ijkplayer native libraries are not available");
    }

    public void setOption(int category, String name, long value) {
    }

    public void setOnErrorListener(OnErrorListener listener) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
    }

    public void setDataSource(String path)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
    }

    public void setWantedStreamSpec(int mediaType, String streamSpec) {
    }

    public void setSurface(Surface surface) {
    }

    public void setAudioStreamType(int streamType) {
    }

    /**
     * No onPrepared callback follows here, since the listener setters drop their listeners; the
     * real player calls it when preparation ends.
     */
    public void prepareAsync() throws IllegalStateException {
    }

    public void start() throws IllegalStateException {
    }

    public void pause() throws IllegalStateException {
    }

    public void seekTo(long msec) throws IllegalStateException {
    }

    public long getCurrentPosition() {
        return 0;
    }

    public long getDuration() {
        return 0;
    }

    public boolean isPlaying() {
        return false;
    }

    public void setVolume(float leftVolume, float rightVolume) {
    }

    public void updateMute(boolean muted) {
    }

    public void release() {
    }

    public IjkTrackInfo[] getTrackInfo() {
        return new IjkTrackInfo[0];
    }

    /**
     * Gives -1 here for every track type; the real player returns the selected stream's index.
     */
    public int getSelectedTrack(int trackType) {
        return -1;
    }

    public void selectTrack(int track) {
    }
}
