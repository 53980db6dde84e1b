/*
 * Forwards a click on the feedback submit control to FeedbackView.onSubmitClicked, passing the
 * clicked View through unchanged.
 */
package com.alsavex.common.library.feedback;

import android.view.View;

final class FeedbackViewClickListener implements View.OnClickListener {
    private final FeedbackView view;

    private FeedbackViewClickListener(final FeedbackView view) {
        this.view = view;
    }

    public static View.OnClickListener create(final FeedbackView view) {
        return new FeedbackViewClickListener(view);
    }

    @Override
    public void onClick(View v) {
        view.onSubmitClicked(v);
    }
}
