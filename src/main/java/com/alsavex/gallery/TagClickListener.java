package com.alsavex.gallery;

import android.view.View;

final class TagClickListener implements View.OnClickListener {
  private final SearchFragment.TagAdapter.TagViewHolder adapter;
  private final SearchFragment.TagListDisplayItem item;

  private TagClickListener(SearchFragment.TagAdapter.TagViewHolder adapter,
      SearchFragment.TagListDisplayItem item) {
    this.adapter = adapter;
    this.item = item;
  }

  public static View.OnClickListener create(SearchFragment.TagAdapter.TagViewHolder adapter,
      SearchFragment.TagListDisplayItem item) {
    return new TagClickListener(adapter, item);
  }

  @Override
  public void onClick(View view) {
    adapter.onRowClick(item, view);
  }
}
