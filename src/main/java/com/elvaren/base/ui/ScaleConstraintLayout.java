/*
 * Gives press feedback to a layout: a touch down scales either every child or the layout itself to
 * targetScale, and an up, a cancel or a move out of the view's bounds restores normalScale.
 * Because onInterceptTouchEvent feeds events to onTouchEvent, presses that land on children also
 * drive the effect unless interception is blocked. The click and long-click listeners are kept
 * here rather than in the base View. A delayed message starts the long click 500 ms after a down,
 * and a click fires on an up inside the bounds only if no long click fired. onTouchEvent consumes
 * every event it receives.
 */
package com.elvaren.base.ui;

import com.elvaren.android.pictail.sub1.R;

import app.ui.base.util.MessageHandler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Scale 또는 애니메이션 효과를 보여야 하는 뷰
 */
public class ScaleConstraintLayout extends ConstraintLayout {

    /**
     * Code of the delayed message that acts as the long-click timer. It is posted on down and
     * removed on up, on cancel and on detach.
     */
    private static final int MSG_LONG_CLICK = 9102;

    /**
     * The view's own area in local coordinates, from 0,0 to width,height, set in onSizeChanged.
     * Before the first size change it is empty, so no point counts as inside.
     */
    private final Rect bounds = new Rect();

    public enum ScaleTarget {
        CHILD,
        THIS
    }

    public enum ScaleDirection {
        UP,
        DOWN
    }

    /**
     * The scale restored on release. targetScale is the scale used while pressed.
     */
    private float normalScale = 1.0f;
    private float targetScale;

    /**
     * These fields are public, so they can also be changed directly. The constructor sets both
     * from attributes.
     */
    public ScaleTarget scaleTarget = ScaleTarget.CHILD;
    public ScaleDirection scaleDirection = ScaleDirection.UP;

    private boolean buttonEnabled = true;
    /**
     * longClickFired is set when the timer fires and cleared on each down. It blocks the click on
     * the up that follows.
     */
    private boolean blockInterceptEvent;
    private boolean longClickFired;

    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    public ScaleConstraintLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedAry = context.obtainStyledAttributes(attrs, R.styleable.ScaleConstraintLayout);

        // scale_type 0 selects THIS, and 1 (the default) selects CHILD. Any other value keeps the
        // field's CHILD default.
        int scaleType = typedAry.getInt(R.styleable.ScaleConstraintLayout_scale_type, 1);
        if (scaleType == 0) {
            scaleTarget = ScaleTarget.THIS;
        } else if (scaleType == 1) {
            scaleTarget = ScaleTarget.CHILD;
        }

        // scale_direction 0 (the default) selects UP, and 1 selects DOWN. Other values keep UP.
        int scaleDirectionType = typedAry.getInt(R.styleable.ScaleConstraintLayout_scale_direction, 0);
        if (scaleDirectionType == 0) {
            scaleDirection = ScaleDirection.UP;
        } else if (scaleDirectionType == 1) {
            scaleDirection = ScaleDirection.DOWN;
        }

        // Without scale_dest, the target is 1.1 for UP and 0.9 for DOWN. The direction only
        // decides this default.
        targetScale = typedAry.getFloat(R.styleable.ScaleConstraintLayout_scale_dest,
                (scaleDirection == ScaleDirection.UP ? 1.1f : 0.9f));

        typedAry.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        bounds.set(0, 0, w, h);

        // A centered pivot makes THIS scaling grow or shrink around the middle. Integer division
        // rounds down, so a width of 101 gives a pivot x of 50.
        setPivotX(w / 2);
        setPivotY(h / 2);
    }

    private MessageHandler handler = new MessageHandler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_LONG_CLICK: {
                    // The flag is set before the listener runs, and even when there is no
                    // listener. Any hold longer than 500 ms therefore suppresses the click on the
                    // following up.
                    longClickFired = true;
                    if (longClickListener != null) {
                        longClickListener.onLongClick(ScaleConstraintLayout.this);
                    }

                    // The cancel ends the press. When it reaches onTouchEvent, it restores the
                    // scale and clears the timer.
                    dispatchCancelEvent();
                }
                break;
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        // A pending long-click timer is dropped on detach. Touches after a later attach start a
        // new one.
        if (handler != null) {
            handler.removeMessages(MSG_LONG_CLICK);
        }

        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A down that no child takes reaches onTouchEvent here and again through normal dispatch.
        // The check in the down case stops a second timer from being posted.
        if (!blockInterceptEvent) {
            onTouchEvent(ev);
        }
        // The return value comes from the base class, so feeding events to onTouchEvent here does
        // not by itself take the gesture from the children.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            /**
             * 비활성(!isEnabled()) 일때는 자식으로 이벤트가 전달되지 않도록 처리
             */
            return true;
        }

        if (!buttonEnabled) {
            /**
             * 버튼 속성이 비활성 일때는 자식으로 이벤트가 전달되지 않도록 처리
             */
            return true;
        }

        final int x = (int) event.getX();
        final int y = (int) event.getY();
        boolean inBounds = bounds.contains(x, y);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The pending-message check keeps a single timer when the same down arrives twice.
                if (handler != null && !handler.hasMessages(MSG_LONG_CLICK)) {
                    handler.sendEmptyMessageDelayed(MSG_LONG_CLICK, 500L);
                }

                // Cleared on every down so that a new press starts without the previous long-click
                // state.
                longClickFired = false;
                applyTargetScale();
                break;

            case MotionEvent.ACTION_CANCEL: {
                restoreScale();

                if (handler != null) {
                    handler.removeMessages(MSG_LONG_CLICK);
                }
            }
            break;

            case MotionEvent.ACTION_MOVE:
                // Leaving the bounds restores the scale but keeps the timer, and returning does
                // not scale again. An up back inside still clicks, and the long click can still
                // fire.
                if (!inBounds) {
                    restoreScale();
                }
                break;

            case MotionEvent.ACTION_UP: {
                restoreScale();

                if (handler != null) {
                    handler.removeMessages(MSG_LONG_CLICK);
                }

                // Example: down, hold 300 ms, up inside gives a click. Hold 600 ms instead and the
                // long click has already fired, so the up only restores the scale.
                if (inBounds && !longClickFired && clickListener != null) {
                    clickListener.onClick(this);
                }
            }
            break;
        }

        return true;
    }

    /**
     * CHILD scales each child currently in the layout around that child's own pivot. THIS scales
     * the layout around the center set in onSizeChanged.
     */
    private void applyTargetScale() {
        switch (scaleTarget) {
            case CHILD:
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.setScaleX(targetScale);
                    child.setScaleY(targetScale);
                }
                break;

            case THIS:
                setScaleX(targetScale);
                setScaleY(targetScale);
                break;
            default:
                break;
        }
    }

    private void restoreScale() {
        switch (scaleTarget) {
            case CHILD:
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.setScaleX(normalScale);
                    child.setScaleY(normalScale);
                }
                break;

            case THIS:
                setScaleX(normalScale);
                setScaleY(normalScale);
                break;

            default:
                break;
        }
    }

    /**
     * Builds a cancel event at local point 0,0, with an event time 100 ms after its down time, and
     * sends it through dispatchTouchEvent.
     */
    private void dispatchCancelEvent() {
        MotionEvent tmpEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        dispatchTouchEvent(tmpEvent);
    }

    /**
     * When true, onInterceptTouchEvent stops forwarding events, so only touches that no child
     * takes scale the view.
     */
    public void setBlockInterceptEvent(boolean blockInterceptEvent) {
        this.blockInterceptEvent = blockInterceptEvent;
    }

    /**
     * When false, onTouchEvent consumes events without scaling and without calling either
     * listener.
     */
    public void setButtonEnabled(boolean buttonEnabled) {
        this.buttonEnabled = buttonEnabled;
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener listener) {
        // Stored here rather than in the base View, so only this class's up handling calls it.
        this.clickListener = listener;
    }

    @Override
    public void setOnLongClickListener(@Nullable OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setScaleTarget(ScaleTarget scaleTarget) {
        this.scaleTarget = scaleTarget;
    }
}
