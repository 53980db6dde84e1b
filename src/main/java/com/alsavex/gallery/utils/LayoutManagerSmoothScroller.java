package com.alsavex.gallery.utils;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;

/**
 * Smooth scroller that takes its scroll vectors from the given LinearLayoutManager
 * and snaps the target view to the start vertically.
 *
 */
public class LayoutManagerSmoothScroller extends LinearSmoothScroller {

  private LinearLayoutManager layoutManager;

  public LayoutManagerSmoothScroller(Context context, LinearLayoutManager layoutManager) {
    super(context);
    this.layoutManager = layoutManager;
  }

  @Override
  public PointF computeScrollVectorForPosition(int targetPosition) {
    // Delegates so the direction matches the manager actually laying out the list; it should be
    // the RecyclerView's own manager.
    return layoutManager.computeScrollVectorForPosition(targetPosition);
  }

  @Override
  protected int getVerticalSnapPreference() {
    // Aligns the target with the top edge instead of the nearest edge.
    return SNAP_TO_START;
  }
}
