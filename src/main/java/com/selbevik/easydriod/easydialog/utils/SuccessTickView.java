/*
 * Draws a two-stroke check mark whose visible length follows one progress value. onDraw turns the
 * shared progress into how far each stroke reaches, and startTickAnim drives that value from 0 to
 * 1 through an Animation that invalidates the view on every frame. Until an animation runs, the
 * progress stays at 1, so the full mark shows.
 */
package com.selbevik.easydriod.easydialog.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * A green tick that draws itself stroke by stroke when startTickAnim is called.
 */
public class SuccessTickView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 0 shows nothing, 1 the whole tick: the short stroke takes the first third.
     */
    private float mProgress = 1;

    public SuccessTickView(Context context) {
        super(context);
        init();
    }

    public SuccessTickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint.setColor(0xFF4CAF50);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // Converts six density-independent pixels to pixels, e.g. 12 px at a density of 2.
        mPaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // The three corners are fractions of the view's width and height, so the mark scales with
        // the view.
        float x0 = w * .2f, y0 = h * .55f, x1 = w * .42f, y1 = h * .75f, x2 = w * .8f, y2 = h * .3f;
        // At progress 0.5 this gives min(1.5, 1) = 1, so the short stroke is already complete.
        float first = Math.min(mProgress * 3, 1);
        canvas.drawLine(x0, y0, x0 + (x1 - x0) * first, y0 + (y1 - y0) * first, mPaint);
        if (mProgress > 1 / 3f) {
            // Rescales the remaining two thirds to 0..1. At 0.5 this gives (0.5 - 1/3) * 1.5 =
            // 0.25, and at 1 it gives exactly 1.
            float second = (mProgress - 1 / 3f) * 1.5f;
            canvas.drawLine(x1, y1, x1 + (x2 - x1) * second, y1 + (y2 - y1) * second, mPaint);
        }
    }

    public void startTickAnim() {
        // Empties the mark so it grows from nothing instead of starting full.
        mProgress = 0;
        Animation tickAnim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // interpolatedTime runs from 0 to 1 after the animation's interpolator, and
                // invalidate makes onDraw pick up the new value.
                mProgress = interpolatedTime;
                invalidate();
            }
        };
        tickAnim.setDuration(750);
        tickAnim.setStartOffset(100);
        startAnimation(tickAnim);
    }
}
