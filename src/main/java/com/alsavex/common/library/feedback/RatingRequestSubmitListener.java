/*
 * Captures a RatingRequest with its dialog, shown count, star view, caller tag and Context, so a
 * click on the feedback button calls handleFeedbackClick on that request instance. The star view
 * is passed as a reference rather than a value, so the handler can read whatever rating is
 * selected at click time, not at construction.
 */
package com.alsavex.common.library.feedback;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;

final class RatingRequestSubmitListener implements View.OnClickListener {
    private final RatingRequest request;
    private final AlertDialog dialog;
    private final int shownCount;
    private final RatingStarsView stars;
    private final String sourceOfTheDialogCall;
    private final Context context;

    private RatingRequestSubmitListener(final RatingRequest request, final AlertDialog dialog, final int shownCount,
                                        final RatingStarsView stars, final String sourceOfTheDialogCall, final Context context) {
        this.request = request;
        this.dialog = dialog;
        this.shownCount = shownCount;
        this.stars = stars;
        this.sourceOfTheDialogCall = sourceOfTheDialogCall;
        this.context = context;
    }

    public static View.OnClickListener create(final RatingRequest request, final AlertDialog dialog, final int shownCount,
                                              final RatingStarsView stars, final String sourceOfTheDialogCall, final Context context) {
        return new RatingRequestSubmitListener(request, dialog, shownCount, stars, sourceOfTheDialogCall, context);
    }

    @Override
    public void onClick(View view) {
        // Argument order differs from RatingRequestButtonListener: here shownCount comes before
        // the caller tag.
        request.handleFeedbackClick(dialog, shownCount, stars, sourceOfTheDialogCall, context, view);
    }
}
