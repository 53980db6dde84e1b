package com.alsavex.common.library.feedback;

import android.view.View;

final class RatingStarClickListener implements View.OnClickListener {
    private final RatingStarsView stars;
    private final int rating;

    private RatingStarClickListener(final RatingStarsView stars, final int rating) {
        this.stars = stars;
        this.rating = rating;
    }

    public static View.OnClickListener create(final RatingStarsView stars, final int rating) {
        return new RatingStarClickListener(stars, rating);
    }

    @Override
    public void onClick(View view) {
        stars.onStarViewClicked(rating, view);
    }
}
