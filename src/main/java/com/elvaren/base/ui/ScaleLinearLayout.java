/*
 * Gives a LinearLayout pressed feedback and click reporting. A down event scales every child to
 * 1.1, and cancel, release or a move outside the layout's bounds scales them back to 1.0. The
 * handler also runs from onInterceptTouchEvent, so it sees gestures that a child consumes. The
 * bounds kept by onSizeChanged decide both the move reset and whether a release counts as a click.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

/**
 * The LinearLayout twin of ScaleRelativeLayout: its children grow to 1.1 while it is pressed, and
 * a release inside its bounds reports a click.
 */
public class ScaleLinearLayout extends LinearLayout {

    /**
     * Local (0,0,w,h), matching event coordinates, which are relative to this view; it stays empty
     * until the first size change, so no touch counts as inside before layout.
     */
    private final Rect bounds = new Rect();

    private View.OnClickListener clickListener;

    public ScaleLinearLayout(Context context) {
        super(context);
    }

    public ScaleLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void applyScale(float scale) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Runs the press handling even when a child consumes the touch.
        onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Disabled: the touch is consumed and reaches no child.
            return true;
        }

        boolean inBounds = bounds.contains((int) event.getX(), (int) event.getY());

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                applyScale(1.1f);
                break;

            case MotionEvent.ACTION_CANCEL:
                applyScale(1.0f);
                break;

            case MotionEvent.ACTION_MOVE:
                // Moving back inside does not grow the children again; in a 200x100 layout a move
                // to x 210 resets the scale, and a release there reports no click.
                if (!inBounds) {
                    applyScale(1.0f);
                }
                break;

            case MotionEvent.ACTION_UP:
                applyScale(1.0f);
                if (inBounds && clickListener != null) {
                    clickListener.onClick(this);
                }
                break;
        }
        return true;
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener listener) {
        // Stored here instead of passed to the superclass, so clicks come only from the ACTION_UP
        // branch of onTouchEvent.
        this.clickListener = listener;
    }
}
