/*
 * Adapts an ijk player's completion callback by handing it to the owning MediaPlayerSwitcher,
 * which passes itself on to its CompletionListener.
 */
package com.alsavex.common.library.video;

import tv.danmaku.ijk.media.player.IMediaPlayer;

final class IjkCompletionListener implements IMediaPlayer.OnCompletionListener {
  private final MediaPlayerSwitcher owner;

  private IjkCompletionListener(MediaPlayerSwitcher owner) {
    this.owner = owner;
  }

  public static IMediaPlayer.OnCompletionListener create(MediaPlayerSwitcher owner) {
    return new IjkCompletionListener(owner);
  }

  @Override
  public void onCompletion(IMediaPlayer mp) {
    owner.onIjkCompletion(mp);
  }
}
