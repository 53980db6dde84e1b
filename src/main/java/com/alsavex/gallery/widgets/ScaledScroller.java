/*
 * Scroller whose startScroll multiplies the requested duration by a settable scale factor; the
 * default 1.0 leaves timing unchanged.
 */
package com.alsavex.gallery.widgets;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

//
// Scroller whose scroll durations are multiplied by a scale factor.
//
public class ScaledScroller extends Scroller {
    private double scale = 1.0;
    public ScaledScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }
    public void setScale(double s) { scale = s; }
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The product is truncated to int, e.g. 250 ms at scale 1.5 gives 375 and at 0.3 gives 75.
        super.startScroll(startX, startY, dx, dy, (int)(duration * scale));
    }
}
