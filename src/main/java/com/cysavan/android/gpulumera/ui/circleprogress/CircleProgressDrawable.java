/*
 * Draws one rounded, stroked arc that spins and stretches, for use as a spinner. The inner
 * ArcAnimators runs two looping ValueAnimators in step: one feeds setStartAngle and the other
 * setSweepAngle, and draw paints the arc from those two fields. onBoundsChange sizes the stroke,
 * the arc rectangle and the sweep gradient from the bounds. stop releases the animators and a
 * later start builds a fresh pair.
 */
package com.cysavan.android.gpulumera.ui.circleprogress;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;

public class CircleProgressDrawable extends Drawable implements Animatable {

    private Paint paint;
    private float startAngle;
    private float sweepAngle;
    /**
     * The default is replaced by the constructor argument, which then serves as the minimum stroke
     * in onBoundsChange.
     */
    private float strokeWidth = 7.5f;
    private RectF arcBounds;
    private int[] gradientColors = new int[] {
            0xFFFFAEB4, 0xFFFFAEB4, 0xFFFFAEB4, 0xFFFFAEB4,
            0xFFFFAEB4, 0xFFFFAEB4, 0xFFFFAEB4 ,0xFFFFAEB4
    };
    /**
     * Stop positions for the sweep gradient, one per entry of gradientColors; SweepGradient needs
     * both arrays the same length, here eight.
     */
    private float[] gradientPositions = new float[] {
            0, 0.05f, 0.2f, 0.3f, 0.415f, 0.465f, 0.9f, 1
    };
    private ArcAnimators animators = null;

    public CircleProgressDrawable(float strokeWidth) {
        arcBounds = new RectF();
        this.strokeWidth = strokeWidth;
        ensureAnimators();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Canvas angles start at three o'clock, so subtracting 90 makes an animated value of 0 point
     * at twelve o'clock; for example 110 becomes 20. This setter also triggers the redraw for both
     * angles.
     */
    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle - 90;
        invalidateSelf();
    }

    /**
     * No invalidate here: the sweep animator runs on the same duration as the start animator,
     * whose updates already call invalidateSelf.
     */
    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        try {
            canvas.drawArc(arcBounds, this.startAngle, this.sweepAngle, false, paint);
        } catch (Exception e) { }
    }

    @Override
    public boolean isRunning() {
        // Reports only the start animator's state, and false once stop has released the animators.
        return animators != null ? animators.isAnimating() : false;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // stroke width grows with the drawable size, but never below the configured width
        float inset = Math.min(bounds.width(), bounds.height()) * 0.125f;
        final float remap = 0.075f;
        float strokeWidth = inset - (inset - this.strokeWidth) * remap * this.strokeWidth;
        if (strokeWidth < this.strokeWidth) strokeWidth = this.strokeWidth;
        paint.setStrokeWidth(strokeWidth);
        // Shrinking by the full stroke on every side keeps the stroke, centred on the path, inside
        // the bounds; in the example the arc spans 9.6875 to 90.3125.
        arcBounds.set(strokeWidth + bounds.left, strokeWidth + bounds.top, -strokeWidth + bounds.right, -strokeWidth + bounds.bottom);
        float width = arcBounds.width() < 1 ? 1 : arcBounds.width();
        float height = arcBounds.height() < 1 ? 1 : arcBounds.height();
        // The centre is measured from a bounds origin of zero: in the example 40.3125 + 9.6875 =
        // 50.
        SweepGradient gradient = new SweepGradient(width / 2 + strokeWidth, height / 2 + strokeWidth, gradientColors, gradientPositions);
        paint.setShader(gradient);
    }

    @Override
    public void start() {
        ensureAnimators();
        animators.startAnimations();
    }

    @Override
    public void stop() {
        if (animators != null) {
            animators.release();
        }
        animators = null;
    }

    private void ensureAnimators() {
        if (animators == null) {
            animators = new ArcAnimators(this);
        }
    }

    private class ArcAnimators {
        private ValueAnimator startAnimator, sweepAnimator;
        private CircleProgressDrawable drawable;

        private ValueAnimator.AnimatorUpdateListener startAngleListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                try {
                    float startAngle = (float) valueAnimator.getAnimatedValue();
                    drawable.setStartAngle(startAngle);
                } catch (Exception e) {
                    // Any exception while applying a value ends this animator rather than leaving
                    // it running.
                    cancelAnimator(startAnimator);
                }
            }
        };

        private ValueAnimator.AnimatorUpdateListener sweepListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                try {
                    float sweepAngle = (float) valueAnimator.getAnimatedValue();
                    drawable.setSweepAngle(sweepAngle);
                } catch (Exception e) {
                    cancelAnimator(sweepAnimator);
                }
            }
        };

        public ArcAnimators(CircleProgressDrawable drawable) {
            this.drawable = drawable;
            // Thirteen keyframes spaced evenly over 1250 ms, about 104 ms apart, turn the start
            // angle from 360 down to 0, counter-clockwise on the canvas, while the sweep grows
            // from 20 to 160 degrees and shrinks back to 20, so the arc stretches and contracts
            // once per turn.
            this.startAnimator = ValueAnimator.ofFloat(360f,350f, 340f, 320f,290f, 230f, 170f
                    ,110f,40f,30f,20f, 10f, 0f);
            this.sweepAnimator = ValueAnimator.ofFloat(20f,20f, 20f, 20f,40f, 70f, 90f
                    ,140f,160f,60f,40f, 20f, 20f);

            this.startAnimator.addUpdateListener(startAngleListener);
            this.startAnimator.setDuration(1250);
            this.startAnimator.setInterpolator(new LinearInterpolator());
            this.startAnimator.setRepeatCount(ValueAnimator.INFINITE);
            this.startAnimator.setRepeatMode(ValueAnimator.RESTART);
            this.startAnimator.setStartDelay(0);

            this.sweepAnimator.addUpdateListener(sweepListener);
            this.sweepAnimator.setDuration(1250);
            this.sweepAnimator.setInterpolator(new LinearInterpolator());
            this.sweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
            this.sweepAnimator.setRepeatMode(ValueAnimator.RESTART);
            this.sweepAnimator.setStartDelay(0);
        }

        private void cancelAnimator(ValueAnimator animator) {
            if (animator != null) {
                animator.end();
            }
        }

        /**
         * After release both animators and the drawable are null, so startAnimations does nothing
         * and isAnimating returns false; the outer class discards this instance and builds a new
         * one on the next start.
         */
        public void release() {
            cancelAnimator(startAnimator);
            cancelAnimator(sweepAnimator);
            startAnimator = null;
            sweepAnimator = null;
            drawable = null;
        }

        public boolean isAnimating() {
            return startAnimator != null ? startAnimator.isRunning() : false;
        }

        public void startAnimations() {
            runAnimator(this.startAnimator);
            runAnimator(this.sweepAnimator);
        }

        private void runAnimator(ValueAnimator animator) {
            if (animator != null) {
                animator.start();
            }
        }
    }
}
