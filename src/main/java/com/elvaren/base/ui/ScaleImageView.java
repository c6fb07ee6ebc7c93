/*
 * Gives press feedback for an image: a down scales the view to targetScale, and an up, a cancel or
 * a move out of its bounds sets it back to defaultScale. When a long-click listener is set, a down
 * also starts a 600 ms RxJava timer on the main thread. Its action resets the scale, marks the
 * long click and calls the listener. An up, a cancel or a move outside disposes the timer. A click
 * fires on an up inside the bounds only if no long click fired, and onTouchEvent consumes every
 * event.
 */
package com.elvaren.base.ui;

import com.elvaren.android.pictail.sub1.R;


import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;

import java.util.concurrent.TimeUnit;

public class ScaleImageView extends ImageView {

    /**
     * Local area from 0,0 to width,height, set in onSizeChanged. It is empty before the first size
     * change, so no up counts as inside until then.
     */
    private final Rect bounds = new Rect();

    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    /**
     * false 일 경우 버튼 눌림 이벤트 없음
     */
    private boolean buttonEnabled = true;

    public enum ScaleDirection {
        UP,
        DOWN
    }

    /**
     * Scale used while pressed. defaultScale is the scale restored on release and can be changed
     * with setDefaultScale.
     */
    private float targetScale;
    private float defaultScale = 1.0f;
    public ScaleDirection scaleDirection = ScaleDirection.UP;
    /**
     * The long-press timer started by the latest down, or null if no down has started one yet.
     */
    public Disposable longPressSubscription;
    /**
     * Set by the timer and cleared on each down. It stops the click on the up that ends a long
     * press.
     */
    private boolean longClickFired;

    public ScaleImageView(Context context) {
        super(context);
        // Without attributes, the target is 1.1, which matches the UP default.
        targetScale = 1.1f;
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedAry = context.obtainStyledAttributes(attrs, R.styleable.ScaleImageView);

        // 0 (the default) selects UP and 1 selects DOWN. Without scale_dest, the target becomes
        // 1.1 or 0.9 to match.
        int scaleDirectionType = typedAry.getInt(R.styleable.ScaleImageView_scale_image_view_scale_direction, 0);
        if (scaleDirectionType == 0) {
            scaleDirection = ScaleDirection.UP;
        } else if (scaleDirectionType == 1) {
            scaleDirection = ScaleDirection.DOWN;
        }

        targetScale = typedAry.getFloat(R.styleable.ScaleImageView_scale_image_view_scale_dest,
                (scaleDirection == ScaleDirection.UP ? 1.1f : 0.9f));

        typedAry.recycle();
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Reads the attributes the same way as the two-argument constructor. defStyleAttr reaches
        // only the base class.
        TypedArray typedAry = context.obtainStyledAttributes(attrs, R.styleable.ScaleImageView);

        int scaleDirectionType = typedAry.getInt(R.styleable.ScaleImageView_scale_image_view_scale_direction, 0);
        if (scaleDirectionType == 0) {
            scaleDirection = ScaleDirection.UP;
        } else if (scaleDirectionType == 1) {
            scaleDirection = ScaleDirection.DOWN;
        }

        targetScale = typedAry.getFloat(R.styleable.ScaleImageView_scale_image_view_scale_dest,
                (scaleDirection == ScaleDirection.UP ? 1.1f : 0.9f));

        typedAry.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        bounds.set(0, 0, w, h);

        // Centered pivot, so the image scales around its middle. Integer division means a width of
        // 101 gives 50.
        setPivotX(w / 2);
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
                longClickFired = false;

                // Without a listener no timer starts, so longClickFired stays false and every up
                // inside clicks, however long the hold.
                if (longClickListener != null) {
                    longPressSubscription = Completable.timer(600L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                            .subscribe(new Action() {
                                @Override
                                public void run() {
                                    // Runs on the main thread after 600 ms unless disposed first.
                                    // The scale is reset before the listener runs.
                                    resetScale();
                                    longClickFired = true;
                                    longClickListener.onLongClick(ScaleImageView.this);
                                }
                            });
                }
                break;

            case MotionEvent.ACTION_CANCEL: {
                // Only a timer that is still live is disposed. One that has already fired is left
                // as it is.
                if (longPressSubscription != null && !longPressSubscription.isDisposed()) {
                    longPressSubscription.dispose();
                }
                resetScale();
            }
            break;

            case MotionEvent.ACTION_MOVE:
                // Leaving the bounds also cancels the long press. Returning inside does not
                // restore the pressed scale.
                if (!inBounds) {
                    if (longPressSubscription != null && !longPressSubscription.isDisposed()) {
                        longPressSubscription.dispose();
                    }

                    resetScale();
                }
                break;

            case MotionEvent.ACTION_UP: {
                if (longPressSubscription != null && !longPressSubscription.isDisposed()) {
                    longPressSubscription.dispose();
                }

                resetScale();
                // Example: hold 400 ms, then up inside gives a click. Hold 700 ms and the timer
                // fires first, so the up only resets the scale.
                if (inBounds && !longClickFired && clickListener != null) {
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

    /**
     * Takes effect at the next reset; it does not change the current scale.
     */
    public void setDefaultScale(float scale) {
        this.defaultScale = scale;
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void setOnLongClickListener(@Nullable OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setTargetScale(float targetScale) {
        // Takes effect at the next down.
        this.targetScale = targetScale;
    }
}
