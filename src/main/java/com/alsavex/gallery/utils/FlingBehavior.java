package com.alsavex.gallery.utils;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Behaviour implementation for AppBarLayout that aligns the fling direction with the
 * last scroll direction and keeps the appbar from expanding on upward flings until the
 * list is near its top.
 *
 */
public final class FlingBehavior extends AppBarLayout.Behavior {

  /**
   * Taken from the dy of the last pre-scroll; setScrollingDown lets callers override it.
   */
  private boolean scrollingDown;

  public FlingBehavior() {
    super();
  }

  public FlingBehavior(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onNestedFling(CoordinatorLayout coordinatorLayout,
                               AppBarLayout child,
                               View target, float velocityX, float velocityY, boolean consumed) {
    // Flip the fling velocity when it disagrees with the last scroll direction
    if (velocityY > 0 && !scrollingDown ||
        velocityY < 0 && scrollingDown) {
      velocityY *= -1;
    }
    // Negative velocity is an upward fling. Setting consumed when the first visible item's adapter
    // position is above 3 stops the app bar expanding until the list is within its first four
    // items.
    if (target instanceof RecyclerView && velocityY < 0) {
      final RecyclerView recyclerView = (RecyclerView) target;
      final View firstChild = recyclerView.getChildAt(0);
      final int childAdapterPosition = recyclerView.getChildAdapterPosition(firstChild);
      consumed = childAdapterPosition > 3;
    }
    return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
  }


  @Override
  public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed) {
    super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
    // Only positive dy counts as scrolling down; zero is treated as up.
    scrollingDown = dy > 0;
  }

  public void setScrollingDown(boolean scrollingDown) {
    this.scrollingDown = scrollingDown;
  }

}
