/*
 * Passes each window visibility change of this layout, such as View.VISIBLE or View.GONE, to one
 * optional listener after FrameLayout's own handling. The owner registers the listener with
 * setOnWindowVisibilityChangeListener, and passing null stops the reports.
 */
package com.alsavex.common.library.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

//
// FrameLayout that reports changes of its window's visibility to a listener.
//
public class WindowVisibilityFrameLayout extends FrameLayout {

    public interface OnWindowVisibilityChangeListener {
        void onVisibilityChanged(int visibility);
    }

    private OnWindowVisibilityChangeListener windowVisibilityListener;

    public WindowVisibilityFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnWindowVisibilityChangeListener(OnWindowVisibilityChangeListener listener) {
        windowVisibilityListener = listener;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (windowVisibilityListener != null) {
            windowVisibilityListener.onVisibilityChanged(visibility);
        }
    }
}
