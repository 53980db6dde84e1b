/*
 * Adapts an Android MediaPlayer's seek-complete callback to the owning MediaPlayerSwitcher, which
 * hands it to its SeekCompleteListener with itself as argument.
 */
package com.alsavex.common.library.video;

import android.media.MediaPlayer;

final class MediaPlayerSeekListener implements MediaPlayer.OnSeekCompleteListener {
  private final MediaPlayerSwitcher owner;

  private MediaPlayerSeekListener(MediaPlayerSwitcher owner) {
    this.owner = owner;
  }

  public static MediaPlayer.OnSeekCompleteListener create(MediaPlayerSwitcher owner) {
    return new MediaPlayerSeekListener(owner);
  }

  @Override
  public void onSeekComplete(MediaPlayer mp) {
    owner.onAndroidSeekComplete(mp);
  }
}
