/*
 * Draws a focus ring at a given point while in the FOCUSING state, and nothing otherwise. Each
 * state change cancels any pending hide before it may post a new one, so repeated taps restart the
 * one-second timer instead of stacking hides.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a circle where the camera focuses. showAt(FOCUSING, x, y) draws it at the touch point
 * for a second; setFocusState(IDLE) takes it away at once.
 */
public class FocusCirclularView extends View {

    public static final int IDLE = 300;
    public static final int FOCUSING = 301;

    private static final long SHOW_DURATION = 1000L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int focusState = IDLE;
    private int centerX;
    private int centerY;

    /**
     * Posted on the view's handler, so it runs on the UI thread and returns the view to IDLE.
     */
    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            setFocusState(IDLE);
        }
    };

    public FocusCirclularView(Context context) {
        this(context, null);
    }

    public FocusCirclularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // 36 dp radius and 2 dp stroke, scaled to pixels by screen density.
        radius = 36 * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(0xFFFFFFFF);
    }

    public void showAt(int state, int x, int y) {
        centerX = x;
        centerY = y;
        setFocusState(state);
    }

    public void setFocusState(int state) {
        focusState = state;
        // Without this, a hide posted by an earlier tap could clear a newer circle early.
        removeCallbacks(hide);
        if (state == FOCUSING) {
            postDelayed(hide, SHOW_DURATION);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Any other state, including values that are not one of the two constants, draws nothing.
        if (focusState == FOCUSING) {
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }
}
