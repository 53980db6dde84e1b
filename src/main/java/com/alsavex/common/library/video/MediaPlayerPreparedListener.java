/*
 * Only the static create factory builds instances; the switcher registers one in
 * setPreparedListener, and the Android player calls onPrepared when asynchronous preparation
 * finishes.
 */
package com.alsavex.common.library.video;

import android.media.MediaPlayer;

/** Forwards prepared events of an Android MediaPlayer to its switcher **/
final class MediaPlayerPreparedListener implements MediaPlayer.OnPreparedListener {
  private final MediaPlayerSwitcher owner;

  private MediaPlayerPreparedListener(MediaPlayerSwitcher owner) {
    this.owner = owner;
  }

  public static MediaPlayer.OnPreparedListener create(MediaPlayerSwitcher owner) {
    return new MediaPlayerPreparedListener(owner);
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    owner.onAndroidPrepared(mp);
  }
}
