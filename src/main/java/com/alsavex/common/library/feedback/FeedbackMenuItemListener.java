/*
 * Adapts a menu item click into a call on FeedbackView, returning whatever onDoneMenuItem reports,
 * so the view decides whether the click counts as consumed.
 */
package com.alsavex.common.library.feedback;

import android.view.MenuItem;

final class FeedbackMenuItemListener implements MenuItem.OnMenuItemClickListener {
    private final FeedbackView view;

    private FeedbackMenuItemListener(final FeedbackView view) {
        this.view = view;
    }

    public static MenuItem.OnMenuItemClickListener create(final FeedbackView view) {
        return new FeedbackMenuItemListener(view);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return view.onDoneMenuItem(item);
    }
}
