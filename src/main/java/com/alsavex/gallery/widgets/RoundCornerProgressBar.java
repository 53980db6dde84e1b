/*
 * Draws a translucent white rounded track over the padded area, and an opaque white rounded bar
 * from its left edge that covers progress percent of the width. setProgress stores the value and
 * redraws.
 */
package com.alsavex.gallery.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

//
// Horizontal progress bar (0..100) drawn as a rounded bar over a rounded background.
//
public class RoundCornerProgressBar extends View {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float progress;

    public RoundCornerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(Color.parseColor("#33FFFFFF"));
        progressPaint.setColor(Color.WHITE);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // Half the height as corner radius gives fully rounded, pill-shaped ends.
        float radius = (bottom - top) / 2;

        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint);

        // Example: 200 px of width and progress 25 give a bar 50 px wide. The value is not
        // clamped, so above 100 the bar runs past the right padding, and at 0 or below nothing is
        // drawn.
        float progressRight = left + (right - left) * progress / 100f;
        if (progressRight > left) {
            rect.set(left, top, progressRight, bottom);
            canvas.drawRoundRect(rect, radius, radius, progressPaint);
        }
    }
}
