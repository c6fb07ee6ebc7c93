/*
 * Draws a ripple over its children and turns clicks into RippleClickListener calls. A press starts
 * a ValueAnimator that grows the circle from the touch point to the farthest corner in 300 ms,
 * invalidating on each step. dispatchDraw paints the circle after the children, so it lies on top
 * of them. The tap itself comes from the framework's click handling, through the listener set in
 * init.
 */
package com.elvaren.base.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout button that draws a circle of rippleColor spreading from the touch point and
 * reports a tap to its RippleClickListener.
 */
public class RippleRelativeLayout extends RelativeLayout {

    private static final long RIPPLE_DURATION = 300L;

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * ARGB value: black with alpha 0x33, about 20% opaque.
     */
    private int rippleColor = 0x33000000;

    private float rippleX;
    private float rippleY;
    private float rippleRadius;
    private ValueAnimator rippleAnimator;

    private RippleClickListener rippleClickListener;

    public RippleRelativeLayout(Context context) {
        super(context);
        init();
    }

    public RippleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RippleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Layouts are marked as not drawing themselves by default; clearing that flag lets this
        // view draw.
        setWillNotDraw(false);
        ripplePaint.setColor(rippleColor);
        // A tap is reported through the framework's click handling, so it needs a release inside
        // the bounds.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rippleClickListener != null) {
                    rippleClickListener.onClickRipple(RippleRelativeLayout.this);
                }
            }
        });
    }

    public void setOnClickRippleListener(RippleClickListener listener) {
        rippleClickListener = listener;
    }

    public int getRippleColor() {
        return rippleColor;
    }

    public void setRippleColor(int color) {
        rippleColor = color;
        ripplePaint.setColor(color);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the press starts a ripple. The event still goes to super for click handling, and
        // its result is returned.
        if (isEnabled() && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startRipple(event.getX(), event.getY());
        }
        return super.onTouchEvent(event);
    }

    private void startRipple(float x, float y) {
        // Cancelling also fires onAnimationEnd, which resets the radius before the new ripple
        // starts.
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
        }
        rippleX = x;
        rippleY = y;
        // This is the distance to the farthest corner. For example, in a 200 x 100 view a touch at
        // (50, 20) gives hypot(150, 80) = 170, so the circle ends up covering the whole view.
        float maxRadius = (float) Math.hypot(Math.max(x, getWidth() - x), Math.max(y, getHeight() - y));
        rippleAnimator = ValueAnimator.ofFloat(0f, maxRadius);
        rippleAnimator.setDuration(RIPPLE_DURATION);
        rippleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rippleRadius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        rippleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A zero radius hides the circle once the animation ends or is cancelled.
                rippleRadius = 0f;
                invalidate();
            }
        });
        rippleAnimator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (rippleRadius > 0f) {
            canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
        }
    }
}
