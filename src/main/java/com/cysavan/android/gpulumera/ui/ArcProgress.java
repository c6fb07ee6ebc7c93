/*
 * Draws a circular progress ring: a faint full circle as the track, with a coloured arc over it
 * whose sweep is progress/max of a full turn. The maximum is fixed at construction (100 from the
 * public constructors; subclasses pass their own), and setProgress clamps the value and redraws.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as progress goes from 0 to max (100).
 */
public class ArcProgress extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    /**
     * Divisor in onDraw.
     */
    private final int max;
    private int progress = 0;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 100);
    }

    protected ArcProgress(Context context, AttributeSet attrs, int max) {
        super(context, attrs);
        this.max = max;
        // 3 dp converted to pixels, e.g. density 2.0 gives a 6 px stroke for both paints.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(0x55FFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(0xFFFFAEB4);
    }

    /**
     * Clamped to 0..max. Public so that ObjectAnimator can animate "progress".
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the stroke is inset from each edge because a stroke is centred on the oval's
        // outline; with a 6 px stroke the oval starts 3 px inside the padding and is not clipped.
        float inset = arcPaint.getStrokeWidth() / 2;
        arcBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(arcBounds, ringPaint);
        // Start angle -90 is twelve o'clock and a positive sweep grows clockwise, e.g. progress 25
        // of 100 sweeps 90 degrees to three o'clock.
        canvas.drawArc(arcBounds, -90f, 360f * progress / max, false, arcPaint);
    }
}
