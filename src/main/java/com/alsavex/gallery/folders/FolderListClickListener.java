/*
 * Click listener that passes a click, with the clicked view, to the given FolderListView's
 * onBackClicked. Instances are made only through create.
 */
package com.alsavex.gallery.folders;

import android.view.View;

final class FolderListClickListener implements View.OnClickListener {
  private final FolderListView listView;

  private FolderListClickListener(FolderListView listView) {
    this.listView = listView;
  }

  public static View.OnClickListener create(FolderListView listView) {
    return new FolderListClickListener(listView);
  }

  @Override
  public void onClick(View v) {
    listView.onBackClicked(v);
  }
}
