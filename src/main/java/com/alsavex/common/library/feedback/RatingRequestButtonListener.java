/*
 * Captures the state of one rating dialog (its RatingRequest, AlertDialog, caller tag, shown count
 * and Context) so a button click can reach handlePositiveClick with everything it needs. All
 * values are fixed when create is called, so the handler sees the shown count as it was when the
 * dialog was built, not a live count.
 */
package com.alsavex.common.library.feedback;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;

final class RatingRequestButtonListener implements View.OnClickListener {
    private final RatingRequest request;
    private final AlertDialog dialog;
    private final String sourceOfTheDialogCall;
    private final int shownCount;
    private final Context context;

    private RatingRequestButtonListener(final RatingRequest request, final AlertDialog dialog, final String sourceOfTheDialogCall,
                                        final int shownCount, final Context context) {
        this.request = request;
        this.dialog = dialog;
        this.sourceOfTheDialogCall = sourceOfTheDialogCall;
        this.shownCount = shownCount;
        this.context = context;
    }

    public static View.OnClickListener create(final RatingRequest request, final AlertDialog dialog, final String sourceOfTheDialogCall,
                                               int shownCount,final Context context) {
        return new RatingRequestButtonListener(request, dialog, sourceOfTheDialogCall, shownCount, context);
    }

    @Override
    public void onClick(View view) {
        // The clicked view is passed last, after the captured state, in the order
        // handlePositiveClick expects.
        request.handlePositiveClick(dialog, sourceOfTheDialogCall, shownCount, context, view);
    }
}
