package com.alsavex.common.library.feedback;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;

final class RatingRequestSubmitListener implements View.OnClickListener {
    private final RatingRequest request;
    private final AlertDialog dialog;
    private final int rating;
    private final RatingStarsView stars;
    private final String title;
    private final Context context;

    private RatingRequestSubmitListener(final RatingRequest request, final AlertDialog dialog, final int rating,
                                        final RatingStarsView stars, final String title, final Context context) {
        this.request = request;
        this.dialog = dialog;
        this.rating = rating;
        this.stars = stars;
        this.title = title;
        this.context = context;
    }

    public static View.OnClickListener create(final RatingRequest request, final AlertDialog dialog, final int rating,
                                              final RatingStarsView stars, final String title, final Context context) {
        return new RatingRequestSubmitListener(request, dialog, rating, stars, title, context);
    }

    @Override
    public void onClick(View view) {
        request.handleFeedbackClick(dialog, rating, stars, title, context, view);
    }
}
