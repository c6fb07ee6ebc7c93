/*
 * Gives press feedback to a RelativeLayout with fixed scales: a down enlarges every child, or the
 * layout itself, to 1.1, and an up, a cancel or a move out of the bounds sets it back to 1.0.
 * onInterceptTouchEvent forwards each event to onTouchEvent unless blocked, so presses on children
 * also trigger the effect. A click is reported on an up inside the bounds. There is no long-click
 * handling, and onTouchEvent consumes every event.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

public class ScaleRelativeLayout extends RelativeLayout {

    /**
     * Local area from 0,0 to width,height, set in onSizeChanged. It is empty before the first size
     * change, so no point counts as inside until then.
     */
    private final Rect bounds = new Rect();

    public enum ScaleTarget {
        CHILD,
        THIS
    }

    /**
     * Read on every down and release. Changing it mid-press resets a different target from the one
     * that was enlarged.
     */
    public ScaleTarget scaleTarget = ScaleTarget.CHILD;

    private boolean blockInterceptEvent;
    private boolean buttonEnabled = true;

    private View.OnClickListener clickListener;

    public ScaleRelativeLayout(Context context) {
        super(context);
    }

    public ScaleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * CHILD resets each child currently in the layout, and THIS resets the layout itself.
     */
    private void resetScale() {
        switch (scaleTarget) {
            case CHILD:
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.setScaleX(1.0f);
                    child.setScaleY(1.0f);
                }
                break;

            case THIS:
                setScaleX(1.0f);
                setScaleY(1.0f);
                break;
            default:
                break;
        }
    }

    private void applyEnlargedScale() {
        switch (scaleTarget) {
            case CHILD:
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.setScaleX(1.1f);
                    child.setScaleY(1.1f);
                }
                break;

            case THIS:
                setScaleX(1.1f);
                setScaleY(1.1f);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!blockInterceptEvent) {
            // A down that no child takes reaches onTouchEvent here and again through normal
            // dispatch. Applying 1.1 twice gives the same result.
            onTouchEvent(ev);
        }
        // The result comes from the base class, so forwarding events here does not by itself take
        // the gesture from children.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        bounds.set(0, 0, w, h);

        setPivotX(w / 2);
        // Centered pivot, so THIS scaling stays around the middle. A width of 101 gives 50.
        setPivotY(h / 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            /*
             * 비활성(!isEnabled()) 일때는 자식으로 이벤트가 전달되지 않도록 처리
             */
            return true;
        }

        if (!buttonEnabled) {
            /*
             * 버튼 속성이 비활성 일때는 자식으로 이벤트가 전달되지 않도록 처리
             */
            return true;
        }

        final int x = (int) event.getX();
        final int y = (int) event.getY();
        boolean inBounds = bounds.contains(x, y);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                applyEnlargedScale();
                break;

            case MotionEvent.ACTION_CANCEL: {
                resetScale();
            }
            break;

            case MotionEvent.ACTION_MOVE:
                // Moving back inside does not enlarge again.
                if (!inBounds) {
                    resetScale();
                }
                break;

            case MotionEvent.ACTION_UP: {
                resetScale();

                // Only the up position matters. A press that left and came back inside still
                // clicks.
                if (inBounds && clickListener != null) {
                    clickListener.onClick(this);
                }
            }
            break;
        }

        return true;
    }

    public void setBlockInterceptEvent(boolean blockInterceptEvent) {
        this.blockInterceptEvent = blockInterceptEvent;
    }

    public void setButtonEnabled(boolean buttonEnabled) {
        this.buttonEnabled = buttonEnabled;
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setScaleTarget(ScaleTarget scaleTarget) {
        this.scaleTarget = scaleTarget;
    }
}
