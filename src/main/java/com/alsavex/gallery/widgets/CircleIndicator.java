/*
 * Draws a centered row of circles, one per page of the attached ViewPager, filling the circle of
 * the current item and outlining the rest. setViewPager registers a page listener that redraws on
 * each selection. onMeasure and onDraw both read the page count from the pager's adapter when they
 * run, and count 0 when there is no pager or adapter.
 */
package com.alsavex.gallery.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

//
// One circle per page of a ViewPager, in a row; the current page's circle is filled, the others are outlined.
//
public class CircleIndicator extends View {
    private final float radius;
    private final float gap;
    private final Paint filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are in dp: at density 2, the radius is 8 px and the gap 16 px.
        radius = 4 * density;
        gap = 8 * density;

        filledPaint.setStyle(Paint.Style.FILL);
        filledPaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(density);
        outlinePaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        // The width depends on the page count, so layout is redone here. Later count changes are
        // not listened for and show only when something else triggers layout or drawing.
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Example: 3 pages at density 2 give 3*16 + 2*16 = 80 px plus padding. The height adds one
        // stroke width (2 px) to the 16 px diameter, since an outline reaches half a stroke beyond
        // the radius on each side.
        int width = (int) Math.ceil(count * 2 * radius + Math.max(0, count - 1) * gap) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius + outlinePaint.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }

        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float rowWidth = count * 2 * radius + (count - 1) * gap;
        // x starts at the first circle's center, with the row centered in the padded area; each
        // step moves one diameter plus one gap.
        float x = getPaddingLeft() + (contentWidth - rowWidth) / 2 + radius;
        float y = getPaddingTop() + contentHeight / 2f;
        int current = viewPager.getCurrentItem();

        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x, y, radius, i == current ? filledPaint : outlinePaint);
            x += 2 * radius + gap;
        }
    }
}
