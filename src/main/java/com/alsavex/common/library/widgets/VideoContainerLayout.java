/*
 * Takes the whole offered width and derives its height from the video's aspect ratio, at most
 * maxHeight; each setter stores its value and requests a new layout.
 */
package com.alsavex.common.library.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

//
// Holds a video: as wide as its parent allows, as tall as the video's aspect ratio asks, at most maxHeight.
//
public class VideoContainerLayout extends FrameLayout {
    private int maxHeight = Integer.MAX_VALUE;
    private int videoWidth;
    private int videoHeight;

    public VideoContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeight(int px) {
        maxHeight = px;
        requestLayout();
    }

    public void setVideoSize(int w, int h) {
        videoWidth = w;
        videoHeight = h;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until both video sizes are positive, plain FrameLayout measuring is used, which also
        // keeps the division below from dividing by zero.
        if (videoWidth <= 0 || videoHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 1080 and a 1920x1080 video give 1080*1080/1920 = 607 after truncation;
        // the long product keeps large sizes from overflowing int.
        int height = Math.min((int) ((long) width * videoHeight / videoWidth), maxHeight);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
