/*
 * Hands the choice of touch interception to one optional listener. When a listener is set, its
 * answer replaces FrameLayout's own, so the owner decides when this layout takes a gesture from
 * its children. With no listener, or after passing null, the framework default applies.
 */
package com.alsavex.common.library.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

//
// FrameLayout whose touch interception is decided by a listener.
//
public class InterceptableFrameLayout extends FrameLayout {

    public interface OnInterceptTouchEventListener {
        boolean onInterceptTouchEvent(MotionEvent ev);
    }

    private OnInterceptTouchEventListener interceptListener;

    public InterceptableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener listener) {
        interceptListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (interceptListener != null) {
            return interceptListener.onInterceptTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }
}
