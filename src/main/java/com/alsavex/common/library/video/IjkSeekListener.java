/*
 * Adapts an ijk player's seek-complete callback to the owning MediaPlayerSwitcher, which reports
 * it to its SeekCompleteListener with itself as argument.
 */
package com.alsavex.common.library.video;

import tv.danmaku.ijk.media.player.IMediaPlayer;

final class IjkSeekListener implements IMediaPlayer.OnSeekCompleteListener {
  private final MediaPlayerSwitcher owner;

  private IjkSeekListener(MediaPlayerSwitcher owner) {
    this.owner = owner;
  }

  public static IMediaPlayer.OnSeekCompleteListener create(MediaPlayerSwitcher owner) {
    return new IjkSeekListener(owner);
  }

  @Override
  public void onSeekComplete(IMediaPlayer mp) {
    owner.onIjkSeekComplete(mp);
  }
}
