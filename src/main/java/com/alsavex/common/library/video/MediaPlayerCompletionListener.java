/*
 * Adapts an Android MediaPlayer's completion callback to the owning MediaPlayerSwitcher, which
 * forwards itself to its CompletionListener instead of the Android player.
 */
package com.alsavex.common.library.video;

import android.media.MediaPlayer;

final class MediaPlayerCompletionListener implements MediaPlayer.OnCompletionListener {
  private final MediaPlayerSwitcher owner;

  private MediaPlayerCompletionListener(MediaPlayerSwitcher owner) {
    this.owner = owner;
  }

  public static MediaPlayer.OnCompletionListener create(MediaPlayerSwitcher owner) {
    return new MediaPlayerCompletionListener(owner);
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    owner.onAndroidCompletion(mp);
  }
}
