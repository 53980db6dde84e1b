/*
 * Navigation click listener for the FolderVideosView toolbar. It passes the clicked view to
 * onNavigationClick, which reports done to any registered listener; it is made only through
 * create.
 */
package com.alsavex.gallery.folders;

import android.view.View;

final class FolderVideosClickListener implements View.OnClickListener {
  private final FolderVideosView folderVideosView;

  private FolderVideosClickListener(FolderVideosView folderVideosView) {
    this.folderVideosView = folderVideosView;
  }

  public static View.OnClickListener create(FolderVideosView folderVideosView) {
    return new FolderVideosClickListener(folderVideosView);
  }

  @Override
  public void onClick(View v) {
    folderVideosView.onNavigationClick(v);
  }
}
