/*
 * Connects a star selection in RatingStarsView to the static RatingRequest.handleStarClicked.
 * Along with the chosen position, it passes the star view, the caller tag and the dialog's
 * positive, negative and neutral button views, so the handler can update those buttons in response
 * to the rating.
 */
package com.alsavex.common.library.feedback;

import android.view.View;

final class RatingSelectionListener implements RatingStarsView.OnStarClickedListener {
    private final RatingStarsView stars;
    private final String sourceOfTheDialogCall;
    private final View positive;
    private final View negative;
    private final View neutral;

    private RatingSelectionListener(final RatingStarsView stars, final String sourceOfTheDialogCall, final View positive,
                                    final View negative, final View neutral) {
        this.stars = stars;
        this.sourceOfTheDialogCall = sourceOfTheDialogCall;
        this.positive = positive;
        this.negative = negative;
        this.neutral = neutral;
    }

    public static RatingStarsView.OnStarClickedListener create(final RatingStarsView stars, final String sourceOfTheDialogCall,
                                                               final View positive, final View negative,
                                                               final View neutral) {
        return new RatingSelectionListener(stars, sourceOfTheDialogCall, positive, negative, neutral);
    }

    @Override
    public void onStarClicked(int starPosition) {
        // starPosition comes from RatingStarsView; only this argument changes between calls, while
        // the others stay fixed at creation.
        RatingRequest.handleStarClicked(stars, sourceOfTheDialogCall, positive, negative, neutral, starPosition);
    }
}
