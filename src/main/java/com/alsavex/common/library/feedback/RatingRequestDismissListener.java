/*
 * Binds a dialog, its shown count, the star view and the caller tag to a click, so the static
 * RatingRequest.handleRemindLaterClick receives them together with the clicked view. Unlike the
 * positive and feedback listeners, it carries neither a RatingRequest instance nor a Context,
 * because the handler it calls is static.
 */
package com.alsavex.common.library.feedback;

import android.support.v7.app.AlertDialog;
import android.view.View;

final class RatingRequestDismissListener implements View.OnClickListener {
    private final AlertDialog dialog;
    private final int shownCount;
    private final RatingStarsView stars;
    private final String sourceOfTheDialogCall;

    private RatingRequestDismissListener(final AlertDialog dialog, final int shownCount,
                                         final RatingStarsView stars, final String sourceOfTheDialogCall) {
        this.dialog = dialog;
        this.shownCount = shownCount;
        this.stars = stars;
        this.sourceOfTheDialogCall = sourceOfTheDialogCall;
    }

    public static View.OnClickListener create(final AlertDialog dialog, final int shownCount,
                                              final RatingStarsView stars, final String sourceOfTheDialogCall) {
        return new RatingRequestDismissListener(dialog, shownCount, stars, sourceOfTheDialogCall);
    }

    @Override
    public void onClick(View view) {
        RatingRequest.handleRemindLaterClick(dialog, shownCount, stars, sourceOfTheDialogCall, view);
    }
}
