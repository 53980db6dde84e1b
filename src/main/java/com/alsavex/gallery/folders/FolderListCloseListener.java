/*
 * Done listener for a FolderListView that finishes the given FolderListActivity when onDone is
 * called. It is built only through create.
 */
package com.alsavex.gallery.folders;

final class FolderListCloseListener implements FolderListView.OnDoneListener {
  private final FolderListActivity activity;

  private FolderListCloseListener(FolderListActivity activity) {
    this.activity = activity;
  }

  public static FolderListView.OnDoneListener create(FolderListActivity activity) {
    return new FolderListCloseListener(activity);
  }

  @Override
  public void onDone() {
    activity.finish();
  }
}
