package com.alsavex.common.library.feedback;

import android.view.View;

final class RatingSelectionListener implements RatingStarsView.OnStarClickedListener {
    private final RatingStarsView stars;
    private final String title;
    private final View ratingText;
    private final View ratingImage;
    private final View goodRatingMessage;

    private RatingSelectionListener(final RatingStarsView stars, final String title, final View ratingText,
                                    final View ratingImage, final View goodRatingMessage) {
        this.stars = stars;
        this.title = title;
        this.ratingText = ratingText;
        this.ratingImage = ratingImage;
        this.goodRatingMessage = goodRatingMessage;
    }

    public static RatingStarsView.OnStarClickedListener create(final RatingStarsView stars, final String title,
                                                               final View ratingText, final View ratingImage,
                                                               final View goodRatingMessage) {
        return new RatingSelectionListener(stars, title, ratingText, ratingImage, goodRatingMessage);
    }

    @Override
    public void onStarClicked(int rating) {
        RatingRequest.handleStarClicked(stars, title, ratingText, ratingImage, goodRatingMessage, rating);
    }
}
