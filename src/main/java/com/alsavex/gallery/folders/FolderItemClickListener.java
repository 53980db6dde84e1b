package com.alsavex.gallery.folders;

import android.view.View;

final class FolderItemClickListener implements View.OnClickListener {
  private final FolderListView.FolderAdapter itemListener;
  private final FolderListView.FolderListDisplayItem item;

  private FolderItemClickListener(FolderListView.FolderAdapter itemListener,
                                  FolderListView.FolderListDisplayItem item) {
    this.itemListener = itemListener;
    this.item = item;
  }

  public static View.OnClickListener create(FolderListView.FolderAdapter itemListener,
                                            FolderListView.FolderListDisplayItem item) {
    return new FolderItemClickListener(itemListener, item);
  }

  @Override
  public void onClick(View v) {
    itemListener.onRowClicked(item, v);
  }
}
