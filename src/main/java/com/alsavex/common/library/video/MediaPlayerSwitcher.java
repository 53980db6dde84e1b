/*
 * Presents one player interface over either the Android MediaPlayer or an IjkMediaPlayer, picked
 * by a constructor flag that every method checks before delegating to the single backend it
 * created. Listener setters store the caller's listener and register small adapter objects on the
 * backend; those adapters call the package-private on-methods here, which invoke the stored
 * listener with this switcher, so callers never handle the backend directly. The usual player
 * order applies: setDataSource, then prepareAsync, start after the prepared callback, and release
 * last.
 */
package com.alsavex.common.library.video;

import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;

import com.alsavex.common.library.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

/*
 * Wraps either the Android MediaPlayer or IjkPlayer, chosen at construction time
 */
public class MediaPlayerSwitcher {
  public interface ErrorListener {
    /** Must return true if handled **/
    boolean onError(MediaPlayerSwitcher mp, int what, int extra);
  }

  public interface CompletionListener {
    void onCompletion(MediaPlayerSwitcher mp);
  }

  public interface PreparedListener {
    void onPrepared(MediaPlayerSwitcher mp);
  }

  public interface SeekCompleteListener {
    void onSeekComplete(MediaPlayerSwitcher mp);
  }

  public static class AVMediaType {
    public static final int AVMEDIA_TYPE_UNKNOWN = -1;
    public static final int AVMEDIA_TYPE_VIDEO = 0;
    public static final int AVMEDIA_TYPE_AUDIO = 1;
    public static final int AVMEDIA_TYPE_DATA = 2;
    public static final int AVMEDIA_TYPE_SUBTITLE = 3;
    public static final int AVMEDIA_TYPE_ATTACHMENT = 4;
    public static final int AVMEDIA_TYPE_NB = 5;
  }

  private IjkMediaPlayer ijkPlayer = null;
  private android.media.MediaPlayer androidPlayer = null;
  /**
   * Fixed at construction: when true only androidPlayer is created, otherwise only ijkPlayer, and
   * the other field stays null for the object's lifetime.
   */
  private boolean useAndroidPlayer;
  private PreparedListener preparedListener;
  private CompletionListener completionListener;
  private SeekCompleteListener seekCompleteListener;
  private ErrorListener errorListener;

  public MediaPlayerSwitcher(boolean useAndroidPlayer) {
    this.useAndroidPlayer = useAndroidPlayer;
    if (useAndroidPlayer) {
      androidPlayer = new android.media.MediaPlayer();
    } else {
      ijkPlayer = new IjkMediaPlayer();
      // Options are applied right after creation, before any data source or prepareAsync call can
      // reach this player.
      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);

      // HEVC hardware decoding is requested only above Lollipop, that is API 22 and later, while
      // the AVC and MPEG-4 options below are set on every version.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", 1);
      }

      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-avc", 1);
      ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-mpeg4", 1);
    }
  }

  /**
   * Each setter stores the listener and registers a new adapter on the backend; the adapter reads
   * the field when the event fires, so the listener must be non-null by the time the backend
   * reports an error.
   */
  public final void setErrorListener(ErrorListener l) {
    errorListener = l;
    if (useAndroidPlayer) {
      androidPlayer.setOnErrorListener(MediaPlayerErrorListener.create(this));
    } else {
      ijkPlayer.setOnErrorListener(IjkErrorListener.create(this));
    }
  }

  /**
   * The backend player argument is ignored; the listener receives this switcher, and its boolean
   * goes back to the backend as the handled flag.
   */
  boolean onAndroidError(android.media.MediaPlayer mp, int what, int extra) {
    return errorListener.onError(this, what, extra);
  }

  boolean onIjkError(IMediaPlayer mp, int what, int extra) {
    return errorListener.onError(this, what, extra);
  }

  public void setPreparedListener(PreparedListener preparedListener) {
    this.preparedListener = preparedListener;
    if (useAndroidPlayer) {
      androidPlayer.setOnPreparedListener(MediaPlayerPreparedListener.create(this));
    } else {
      ijkPlayer.setOnPreparedListener(IjkPreparedListener.create(this));
    }
  }

  /**
   * Both backends end in the same PreparedListener call, so listener code does not depend on which
   * backend was chosen.
   */
  void onAndroidPrepared(android.media.MediaPlayer mp) {
    preparedListener.onPrepared(this);
  }

  void onIjkPrepared(IMediaPlayer mp) {
    preparedListener.onPrepared(this);
  }

  public void setCompletionListener(CompletionListener l) {
    this.completionListener = l;
    if (useAndroidPlayer) {
      androidPlayer.setOnCompletionListener(MediaPlayerCompletionListener.create(this));
    } else {
      ijkPlayer.setOnCompletionListener(IjkCompletionListener.create(this));
    }
  }

  void onAndroidCompletion(android.media.MediaPlayer mp) {
    completionListener.onCompletion(this);
  }

  void onIjkCompletion(IMediaPlayer mp) {
    completionListener.onCompletion(this);
  }

  public void setSeekCompleteListener(SeekCompleteListener seekCompleteListener) {
    this.seekCompleteListener = seekCompleteListener;
    if (useAndroidPlayer) {
      androidPlayer.setOnSeekCompleteListener(MediaPlayerSeekListener.create(this));
    } else {
      ijkPlayer.setOnSeekCompleteListener(IjkSeekListener.create(this));
    }
  }

  void onAndroidSeekComplete(android.media.MediaPlayer mp) {
    seekCompleteListener.onSeekComplete(this);
  }

  void onIjkSeekComplete(IMediaPlayer mp) {
    seekCompleteListener.onSeekComplete(this);
  }

  /**
   * Must be called before prepareAsync, following the backends' state order.
   */
  public void setDataSource(String path)
      throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
    if (useAndroidPlayer) {
      androidPlayer.setDataSource(path);
    } else {
      ijkPlayer.setDataSource(path);
    }
  }

  /**
   * Only the ijk backend supports stream selection by spec; on the Android backend the call is
   * logged as an exception and otherwise has no effect.
   */
  public void setWantedStreamSpec(int mediaType, String streamSpec) {
    if (useAndroidPlayer) {
      Logger.logException("MediaPlayerSwitcher",
          new Exception("setWantedStreamSpec called for android MediaPlayer"));
    } else {
      ijkPlayer.setWantedStreamSpec(mediaType, streamSpec);
    }
  }

  public void setSurface(Surface surface) {
    if (useAndroidPlayer) {
      androidPlayer.setSurface(surface);
    } else {
      ijkPlayer.setSurface(surface);
    }
  }

  public void setAudioStreamType(int streamtype) {
    if (useAndroidPlayer) {
      androidPlayer.setAudioStreamType(streamtype);
    } else {
      ijkPlayer.setAudioStreamType(streamtype);
    }
  }

  /**
   * Returns at once; readiness arrives later through the PreparedListener, after which start may
   * be called.
   */
  public void prepareAsync() throws IllegalStateException {
    if (useAndroidPlayer) {
      androidPlayer.prepareAsync();
    } else {
      ijkPlayer.prepareAsync();
    }
  }

  public void start() throws IllegalStateException {
    if (useAndroidPlayer) {
      androidPlayer.start();
    } else {
      ijkPlayer.start();
    }
  }

  public void pause() throws IllegalStateException {
    if (useAndroidPlayer) {
      androidPlayer.pause();
    } else {
      ijkPlayer.pause();
    }
  }

  /**
   * The Android backend takes an int, so msec is narrowed and values above 2147483647 ms would
   * wrap.
   */
  public void seekTo(long msec) throws IllegalStateException {
    if (useAndroidPlayer) {
      androidPlayer.seekTo((int) msec);
    } else {
      ijkPlayer.seekTo(msec);
    }
  }

  public long getCurrentPosition() {
    if (useAndroidPlayer) {
      return androidPlayer.getCurrentPosition();
    } else {
      return ijkPlayer.getCurrentPosition();
    }
  }

  public long getDuration() {
    if (useAndroidPlayer) {
      return androidPlayer.getDuration();
    } else {
      return ijkPlayer.getDuration();
    }
  }

  public boolean isPlaying() {
    if (useAndroidPlayer) {
      return androidPlayer.isPlaying();
    } else {
      return ijkPlayer.isPlaying();
    }
  }

  public void setVolume(float leftVolume, float rightVolume) {
    if (useAndroidPlayer) {
      androidPlayer.setVolume(leftVolume, rightVolume);
    } else {
      ijkPlayer.setVolume(leftVolume, rightVolume);
    }
  }

  /**
   * The Android backend has no mute call, so muting sets both volumes to 0 and unmuting sets them
   * to 1, replacing any earlier setVolume level; the ijk backend uses updateMute instead.
   */
  public void setMuted(boolean muted) {
    if (useAndroidPlayer) {
      if (muted) {
        androidPlayer.setVolume(0.0f, 0.0f);
      } else {
        androidPlayer.setVolume(1.0f, 1.0f);
      }
    } else {
      ijkPlayer.updateMute(muted);
    }
  }

  /**
   * Frees the backend; the switcher cannot be reused afterwards, since only the constructor
   * creates a player.
   */
  public void release() {
    if (useAndroidPlayer) {
      androidPlayer.release();
    } else {
      ijkPlayer.release();
    }
  }

  /**
   * Backend-neutral track record: only type and language are copied, and only code in this package
   * can construct it.
   */
  public static class TrackInfo {
    public int type;
    public String language;

    TrackInfo(int type, String language) {
      this.type = type;
      this.language = language;
    }
  }

  /**
   * Builds a new list on each call in the backend's array order, so a list index matches the index
   * the backend uses in selectTrack.
   */
  public List<TrackInfo> getTrackInfo() {
    if (useAndroidPlayer) {
      android.media.MediaPlayer.TrackInfo[] androidTracks = androidPlayer.getTrackInfo();
      List<TrackInfo> result = new ArrayList<>();
      for (int i = 0; i < androidTracks.length; i++) {
        android.media.MediaPlayer.TrackInfo androidTrack = androidTracks[i];
        result.add(new TrackInfo(androidTrack.getTrackType(), androidTrack.getLanguage()));
      }
      return result;
    } else {
      IjkTrackInfo[] ijkTracks = ijkPlayer.getTrackInfo();
      List<TrackInfo> result = new ArrayList<>();
      for (int i = 0; i < ijkTracks.length; i++) {
        IjkTrackInfo ijkTrack = ijkTracks[i];
        result.add(new TrackInfo(ijkTrack.getTrackType(), ijkTrack.getLanguage()));
      }
      return result;
    }
  }

  /**
   * Returns -1 on the Android backend when the API is below Lollipop, where getSelectedTrack is
   * not available, or when the call throws IllegalStateException; the ijk result is returned
   * unchanged.
   */
  public int getSelectedTrack(int trackType) {
    if (useAndroidPlayer) {
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          return androidPlayer.getSelectedTrack(trackType);
        }
      } catch (IllegalStateException e) {
        Logger.logErrorWithThrowable("MediaPlayerSwitcher", "getSelectedTrack failed. ", e);
      }
      return -1;
    } else {
      return ijkPlayer.getSelectedTrack(trackType);
    }
  }

  public void selectTrack(int streamIndex) {
    if (useAndroidPlayer) {
      androidPlayer.selectTrack(streamIndex);
    } else {
      ijkPlayer.selectTrack(streamIndex);
    }
  }
}
