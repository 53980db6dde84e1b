/*
 * A row of five smiley star icons that records how many stars are selected. Each star view gets a
 * click listener carrying its own index. A click fills every star up to and including the clicked
 * one, stores the count, and passes the index to the owner's OnStarClickedListener. The count
 * starts at 0, and a listener must be set before the first click.
 */
package com.alsavex.common.library.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alsavex.common.library.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RatingStarsView extends LinearLayout {

    /**
     * The number of selected stars: 0 until a star is clicked, then 1 to 5.
     */
    int numSelected;
    /**
     * The three lists are index-aligned, so entry i of each belongs to star i. They must keep the
     * same length and order.
     */
    List<ImageView> starViews;
    List<Integer> unfilledIconIds;
    List<Integer> filledIconIds;
    private OnStarClickedListener starClickListener;

    public RatingStarsView(Context context) {
        super(context);
        inflateLayout();
    }

    public RatingStarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public RatingStarsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    public int getNumSelectedStars() {
        return numSelected;
    }

    public void setOnStarClickedListener(OnStarClickedListener listener) {
        this.starClickListener = listener;
    }

    public interface OnStarClickedListener{
        void onStarClicked(int starPosition);
    }

    private void inflateLayout() {
        inflate(getContext(), R.layout.rating_stars_view, RatingStarsView.this);
        this.setOrientation(HORIZONTAL);
        initStarViews();
    }

    private void initStarViews() {
        numSelected = 0;
        starViews = new ArrayList<>(Arrays.asList(
                (ImageView) findViewById(R.id.star_1),
                (ImageView) findViewById(R.id.star_2),
                (ImageView) findViewById(R.id.star_3),
                (ImageView) findViewById(R.id.star_4),
                (ImageView) findViewById(R.id.star_5)));
        unfilledIconIds = new ArrayList<>(Arrays.asList(
                R.drawable.star_smiley_1_unfilled,
                R.drawable.star_smiley_2_unfilled,
                R.drawable.star_smiley_3_unfilled,
                R.drawable.star_smiley_4_unfilled,
                R.drawable.star_smiley_5_unfilled));
        filledIconIds = new ArrayList<>(Arrays.asList(
                R.drawable.star_smiley_1,
                R.drawable.star_smiley_2,
                R.drawable.star_smiley_3,
                R.drawable.star_smiley_4,
                R.drawable.star_smiley_5));

        // Each listener carries its own index, starting at 0 for the first star.
        for (int i = 0; i < starViews.size(); i++) {
            starViews.get(i).setOnClickListener(RatingStarClickListener.create(this, i));
        }
    }

    final void onStarViewClicked(int starPosition, View v) {
        selectStars(starPosition);
    }

    private void selectStars(int starPosition) {
        // Clicking the third star (index 2) gives numSelected 3. Indices 0 to 2 then get filled
        // icons, and indices 3 and 4 get unfilled ones. Clicking the same star again keeps it
        // selected.
        this.numSelected = starPosition + 1;
        for (int i = 0; i < starViews.size(); i++) {
            ImageView starView = starViews.get(i);
            if (i < this.numSelected) {
                starView.setImageResource(filledIconIds.get(i));
            } else {
                starView.setImageResource(unfilledIconIds.get(i));
            }
        }
        starClickListener.onStarClicked(starPosition);
    }
}
