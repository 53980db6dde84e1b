/*
 * Moves a ViewPager one page per interval: startAutoScroll posts scrollTask on a Handler, and each
 * run advances one page and re-posts itself while autoScroll is true. Past the last page it wraps
 * to page 0 if cycle is set; otherwise auto scrolling ends. With stopScrollWhenTouch set, a touch
 * pauses the chain and releasing the touch resumes it. Each automatic move runs with the scale of
 * a ScaledScroller set to autoScrollDurationFactor; that scroller is put into ViewPager's private
 * scroller field by reflection.
 */
package com.alsavex.gallery.widgets;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import com.alsavex.common.library.Logger;

import java.lang.reflect.Field;

//
// ViewPager that moves to the next page every interval, optionally wrapping around to the first page.
// Auto scrolls can be slowed down by a factor, through a ScaledScroller put in place of ViewPager's own scroller.
//
public class AutoScrollViewPager extends ViewPager {
    private final Handler handler = new Handler();
    private ScaledScroller scroller;
    private int interval;
    private boolean autoScroll;
    private boolean cycle = true;
    private boolean stopScrollWhenTouch;
    private boolean stoppedByTouch;
    private double autoScrollDurationFactor = 1.0;

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            if (autoScroll) {
                handler.postDelayed(this, interval);
            }
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        installScroller();
    }

    public void startAutoScroll(int delayMs) {
        interval = delayMs;
        autoScroll = true;
        // Removing any pending post first keeps repeated starts from running two chains at once.
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, delayMs);
    }

    public void setStopScrollWhenTouch(boolean stop) {
        stopScrollWhenTouch = stop;
    }

    public void setAutoScrollDurationFactor(double factor) {
        autoScrollDurationFactor = factor;
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    private void stopAutoScroll() {
        autoScroll = false;
        handler.removeCallbacks(scrollTask);
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count <= 1) {
            return;
        }

        // Example with 3 pages and current item 2: next is 3, which wraps to 0 when cycle is set;
        // without cycle, autoScroll turns false and the task stops re-posting.
        int next = getCurrentItem() + 1;
        if (next >= count) {
            if (!cycle) {
                autoScroll = false;
                return;
            }
            next = 0;
        }

        if (scroller != null) {
            scroller.setScale(autoScrollDurationFactor);
        }
        setCurrentItem(next, true);
        if (scroller != null) {
            // Reset to 1.0, so the factor applies only around this automatic setCurrentItem call.
            scroller.setScale(1.0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (stopScrollWhenTouch) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN && autoScroll) {
                stoppedByTouch = true;
                stopAutoScroll();
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && stoppedByTouch) {
                stoppedByTouch = false;
                startAutoScroll(interval);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the pending post is dropped and autoScroll keeps its value, so nothing reposts the
        // task until startAutoScroll is called again.
        handler.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }

    private void installScroller() {
        try {
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);

            scroller = new ScaledScroller(getContext(), (Interpolator) interpolatorField.get(null));
            scrollerField.set(this, scroller);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Without those private fields the scroller stays null, so scrollOnce skips the
            // scaling and pages move at ViewPager's default speed.
            scroller = null;
            Logger.logException("AutoScrollViewPager", e);
        }
    }
}
