/*
 * Binds one display row to its adapter. A click on the row's view goes to the adapter's
 * onRowClicked, together with that row and the clicked view.
 */
package com.alsavex.gallery.folders;

import android.view.View;

final class FolderItemClickListener implements View.OnClickListener {
  private final FolderListView.FolderAdapter adapter;
  private final FolderListView.FolderListDisplayItem item;

  /**
   * The constructor is private, so instances come only from create.
   */
  private FolderItemClickListener(FolderListView.FolderAdapter adapter,
                                  FolderListView.FolderListDisplayItem item) {
    this.adapter = adapter;
    this.item = item;
  }

  public static View.OnClickListener create(FolderListView.FolderAdapter adapter,
                                            FolderListView.FolderListDisplayItem item) {
    return new FolderItemClickListener(adapter, item);
  }

  @Override
  public void onClick(View v) {
    adapter.onRowClicked(item, v);
  }
}
