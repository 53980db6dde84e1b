/*
 * Smooth-scrolls a RecyclerView item toward the middle of the list area, with the area's start
 * pushed down by a dp offset, optionally over a fixed duration, while the LayoutManager supplies
 * the scroll direction.
 */
package com.alsavex.common.library.video;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;

import com.alsavex.common.library.utils.DisplayInfo;

public class CenteringSmoothScroller extends LinearSmoothScroller {
  private static final String TAG = CenteringSmoothScroller.class.getSimpleName();

  private LinearLayoutManager layoutManager;
  private int extraOffset = 0;
  private int fixedDuration = -1;

  /** offsetDp: scroll the list item further by this offset to center it. **/
  public CenteringSmoothScroller(Context context, LinearLayoutManager layoutManager, int offsetDp) {
    super(context);
    this.layoutManager = layoutManager;
    // The offset is converted from dp to pixels once, here, so calculateDtToFit works purely in
    // pixels.
    this.extraOffset = DisplayInfo.getInstance(context.getApplicationContext()).dpToPx(offsetDp);
  }

  /** offsetDp: scroll the list item further by this offset to center it.
   * fixedDuration: use this value instead of calculated duration. Set to -1 to use calculated. **/
  public CenteringSmoothScroller(Context context, LinearLayoutManager layoutManager, int offsetDp, int fixedDuration) {
    super(context);
    this.layoutManager = layoutManager;
    this.extraOffset = DisplayInfo.getInstance(context.getApplicationContext()).dpToPx(offsetDp);
    this.fixedDuration = fixedDuration;
  }

  @Override
  public PointF computeScrollVectorForPosition(int targetPosition) {
    return layoutManager.computeScrollVectorForPosition(targetPosition);
  }

  @Override
  protected int calculateTimeForScrolling(int dx) {
    // Any value of zero or below, not only -1, falls back to the computed duration.
    return fixedDuration > 0 ? fixedDuration : super.calculateTimeForScrolling(dx);
  }

  @Override
  public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
    boxStart += extraOffset;

    int boxSize = boxEnd - boxStart;
    int viewSize = viewEnd - viewStart;

    // An item as large as the shrunken area, or larger, is aligned to the area's start instead of
    // being centered.
    if (viewSize >= boxSize) {
      return boxStart - viewStart;
    }
    final int viewCenter = viewStart + viewSize / 2;
    final int boxCenter = boxStart + boxSize / 2;

    // Example: view 100 to 300, box 0 to 1000, offset 40; the box becomes 40 to 1000, the centers
    // are 200 and 520, so the result is 320.
    return boxCenter - viewCenter;
  }
}
