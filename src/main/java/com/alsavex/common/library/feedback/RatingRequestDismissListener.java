package com.alsavex.common.library.feedback;

import android.support.v7.app.AlertDialog;
import android.view.View;

final class RatingRequestDismissListener implements View.OnClickListener {
    private final AlertDialog dialog;
    private final int rating;
    private final RatingStarsView stars;
    private final String title;

    private RatingRequestDismissListener(final AlertDialog dialog, final int rating,
                                         final RatingStarsView stars, final String title) {
        this.dialog = dialog;
        this.rating = rating;
        this.stars = stars;
        this.title = title;
    }

    public static View.OnClickListener create(final AlertDialog dialog, final int rating,
                                              final RatingStarsView stars, final String title) {
        return new RatingRequestDismissListener(dialog, rating, stars, title);
    }

    @Override
    public void onClick(View view) {
        RatingRequest.handleRemindLaterClick(dialog, rating, stars, title, view);
    }
}
