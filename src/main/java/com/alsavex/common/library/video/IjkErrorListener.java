/*
 * Adapts an ijk player's error callback to the owning MediaPlayerSwitcher and returns its answer,
 * so the switcher's listener decides whether the error counts as handled.
 */
package com.alsavex.common.library.video;

import tv.danmaku.ijk.media.player.IMediaPlayer;

final class IjkErrorListener implements IMediaPlayer.OnErrorListener {
  private final MediaPlayerSwitcher owner;

  private IjkErrorListener(MediaPlayerSwitcher owner) {
    this.owner = owner;
  }

  public static IMediaPlayer.OnErrorListener create(MediaPlayerSwitcher owner) {
    return new IjkErrorListener(owner);
  }

  @Override
  public boolean onError(IMediaPlayer mp, int what, int extra) {
    return owner.onIjkError(mp, what, extra);
  }
}
