/*
 * Runnable posted by FolderVideosView.postFullScreen. When the handler runs it, it scrolls the
 * view back to the row and playback position stored in the given FullScreenData.
 */
package com.alsavex.gallery.folders;

import com.alsavex.common.library.video.fullscreen.FullScreenData;

final class FullScreenPostRunnable implements Runnable {
  private final FolderVideosView view;
  private final FullScreenData data;

  private FullScreenPostRunnable(FolderVideosView view, FullScreenData data) {
    this.view = view;
    this.data = data;
  }

  public static Runnable create(FolderVideosView view, FullScreenData data) {
    return new FullScreenPostRunnable(view, data);
  }

  @Override
  public void run() {
    view.restorePlaybackPosition(data);
  }
}
