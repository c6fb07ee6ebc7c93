/*
 * Gives press feedback for a TextView: a down scales it to targetScale, and an up, a cancel or a
 * move outside its bounds sets it back to defaultScale. A click listener stored here fires on an
 * up inside the bounds. There is no long-click handling, and onTouchEvent consumes every event,
 * whether enabled or not.
 */
package com.elvaren.base.ui;

import com.elvaren.android.pictail.sub1.R;


import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class ScaleTextView extends TextView {

    /**
     * Local area from 0,0 to width,height, set in onSizeChanged. It is empty before the first size
     * change, so no up counts as inside until then.
     */
    private final Rect bounds = new Rect();

    private View.OnClickListener clickListener;

    /**
     * false 일 경우 버튼 눌림 이벤트 없음
     */
    private boolean buttonEnabled = true;

    public enum ScaleDirection {
        UP,
        DOWN
    }

    /**
     * targetScale comes from attributes or is 1.1. defaultScale has no setter in this class, so it
     * stays 1.0.
     */
    private float targetScale;
    private float defaultScale = 1.0f;
    public ScaleDirection scaleDirection = ScaleDirection.UP;

    public ScaleTextView(Context context) {
        super(context);
        // Without attributes, the target is 1.1, which matches the UP default.
        targetScale = 1.1f;
    }

    public ScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedAry = context.obtainStyledAttributes(attrs, R.styleable.ScaleTextView);

        // 0 (the default) selects UP and 1 selects DOWN. Without scale_dest, the target becomes
        // 1.1 or 0.9 to match.
        int scaleDirectionType = typedAry.getInt(R.styleable.ScaleTextView_scale_text_view_scale_direction, 0);
        if (scaleDirectionType == 0) {
            scaleDirection = ScaleDirection.UP;
        } else if (scaleDirectionType == 1) {
            scaleDirection = ScaleDirection.DOWN;
        }

        targetScale = typedAry.getFloat(R.styleable.ScaleTextView_scale_text_view_scale_dest,
                (scaleDirection == ScaleDirection.UP ? 1.1f : 0.9f));

        typedAry.recycle();
    }

    public ScaleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Reads the attributes the same way as the two-argument constructor. defStyleAttr reaches
        // only the base class.
        TypedArray typedAry = context.obtainStyledAttributes(attrs, R.styleable.ScaleTextView);

        int scaleDirectionType = typedAry.getInt(R.styleable.ScaleTextView_scale_text_view_scale_direction, 0);
        if (scaleDirectionType == 0) {
            scaleDirection = ScaleDirection.UP;
        } else if (scaleDirectionType == 1) {
            scaleDirection = ScaleDirection.DOWN;
        }

        targetScale = typedAry.getFloat(R.styleable.ScaleTextView_scale_text_view_scale_dest,
                (scaleDirection == ScaleDirection.UP ? 1.1f : 0.9f));

        typedAry.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        bounds.set(0, 0, w, h);

        setPivotX(w / 2);
        // Centered pivot, so the text scales around its middle. A width of 101 gives 50.
        setPivotY(h / 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            /**
             * 비활성(!isEnabled()) 일때는 이벤트를 소비하고 아무 처리도 하지 않음
             */
            return true;
        }

        if (!buttonEnabled) {
            /**
             * 버튼 속성이 비활성 일때는 이벤트를 소비하고 아무 처리도 하지 않음
             */
            return true;
        }

        final int x = (int) event.getX();
        final int y = (int) event.getY();
        boolean inBounds = bounds.contains(x, y);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                applyTargetScale();
                break;

            case MotionEvent.ACTION_CANCEL: {
                resetScale();
            }
            break;

            case MotionEvent.ACTION_MOVE:
                // Moving back inside does not scale up again.
                if (!inBounds) {
                    resetScale();
                }
                break;

            case MotionEvent.ACTION_UP: {
                resetScale();

                // There is no hold-time check, so any up inside clicks, however long the press
                // lasted.
                if (inBounds && clickListener != null) {
                    clickListener.onClick(this);
                }
            }
            break;
        }

        return true;
    }

    private void resetScale() {
        setScaleX(defaultScale);
        setScaleY(defaultScale);
    }

    private void applyTargetScale() {
        setScaleX(targetScale);
        setScaleY(targetScale);
    }

    public void setButtonEnabled(boolean buttonEnabled) {
        this.buttonEnabled = buttonEnabled;
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener listener) {
        // Stored here rather than in the base View, so only the up handling above calls it.
        this.clickListener = listener;
    }
}
