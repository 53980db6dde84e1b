/*
 * Adapts an ijk player's prepared callback to the owning MediaPlayerSwitcher, which notifies its
 * PreparedListener with itself rather than the ijk player.
 */
package com.alsavex.common.library.video;

import tv.danmaku.ijk.media.player.IMediaPlayer;

final class IjkPreparedListener implements IMediaPlayer.OnPreparedListener {
  private final MediaPlayerSwitcher owner;

  private IjkPreparedListener(MediaPlayerSwitcher owner) {
    this.owner = owner;
  }

  public static IMediaPlayer.OnPreparedListener create(MediaPlayerSwitcher owner) {
    return new IjkPreparedListener(owner);
  }

  @Override
  public void onPrepared(IMediaPlayer mp) {
    owner.onIjkPrepared(mp);
  }
}
