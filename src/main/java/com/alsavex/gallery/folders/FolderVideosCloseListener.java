/*
 * Done listener for a FolderVideosView that finishes the given FolderVideosActivity when onDone is
 * called. Instances come only from create.
 */
package com.alsavex.gallery.folders;

final class FolderVideosCloseListener implements FolderVideosView.OnDoneListener {
  private final FolderVideosActivity activity;

  private FolderVideosCloseListener(FolderVideosActivity activity) {
    this.activity = activity;
  }

  public static FolderVideosView.OnDoneListener create(FolderVideosActivity activity) {
    return new FolderVideosCloseListener(activity);
  }

  @Override
  public void onDone() {
    activity.finish();
  }
}
