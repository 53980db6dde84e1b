/*
 * Click listener bound to a single tag row. It holds the row's view holder and the display item
 * shown in that row, and on each click calls the holder's onRowClick with that item and the
 * clicked view. Instances come only from create.
 */
package com.alsavex.gallery;

import android.view.View;

final class TagClickListener implements View.OnClickListener {
  private final SearchFragment.TagAdapter.TagViewHolder viewHolder;
  private final SearchFragment.TagListDisplayItem item;

  private TagClickListener(SearchFragment.TagAdapter.TagViewHolder viewHolder,
      SearchFragment.TagListDisplayItem item) {
    this.viewHolder = viewHolder;
    this.item = item;
  }

  public static View.OnClickListener create(SearchFragment.TagAdapter.TagViewHolder viewHolder,
      SearchFragment.TagListDisplayItem item) {
    return new TagClickListener(viewHolder, item);
  }

  @Override
  public void onClick(View view) {
    viewHolder.onRowClick(item, view);
  }
}
