/*
 * Adapts an Android MediaPlayer's error callback to the owning MediaPlayerSwitcher and returns its
 * result, so the switcher's ErrorListener decides whether the error was handled.
 */
package com.alsavex.common.library.video;

import android.media.MediaPlayer;

final class MediaPlayerErrorListener implements MediaPlayer.OnErrorListener {
  private final MediaPlayerSwitcher owner;

  private MediaPlayerErrorListener(MediaPlayerSwitcher owner) {
    this.owner = owner;
  }

  public static MediaPlayer.OnErrorListener create(MediaPlayerSwitcher owner) {
    return new MediaPlayerErrorListener(owner);
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    return owner.onAndroidError(mp, what, extra);
  }
}
