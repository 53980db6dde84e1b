/*
 * Gives each star view its own click listener holding a fixed position, so
 * RatingStarsView.onStarViewClicked learns which star was tapped as well as the clicked View.
 */
package com.alsavex.common.library.feedback;

import android.view.View;

final class RatingStarClickListener implements View.OnClickListener {
    private final RatingStarsView stars;
    private final int starPosition;

    private RatingStarClickListener(final RatingStarsView stars, final int starPosition) {
        this.stars = stars;
        this.starPosition = starPosition;
    }

    public static View.OnClickListener create(final RatingStarsView stars, final int starPosition) {
        return new RatingStarClickListener(stars, starPosition);
    }

    @Override
    public void onClick(View view) {
        stars.onStarViewClicked(starPosition, view);
    }
}
