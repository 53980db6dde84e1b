package com.alsavex.common.library.feedback;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;

final class RatingRequestButtonListener implements View.OnClickListener {
    private final RatingRequest request;
    private final AlertDialog dialog;
    private final String title;
    private final int rating;
    private final Context context;

    private RatingRequestButtonListener(final RatingRequest request, final AlertDialog dialog, final String title,
                                        final int rating, final Context context) {
        this.request = request;
        this.dialog = dialog;
        this.title = title;
        this.rating = rating;
        this.context = context;
    }

    public static View.OnClickListener create(final RatingRequest request, final AlertDialog dialog, final String title,
                                               int rating,final Context context) {
        return new RatingRequestButtonListener(request, dialog, title, rating, context);
    }

    @Override
    public void onClick(View view) {
        request.handlePositiveClick(dialog, title, rating, context, view);
    }
}
