/*
 * A clickable toggle that paints itself from four drawables and animates one position value
 * between 0 and 1. setDrawableResources must be called before the view shows anything, because
 * measuring falls back to zero size and drawing returns early while frame is null. A click toggles
 * through setChecked, which animates; setCheckedNotAnimation sets the same state with no
 * animation. At rest, checked and position always agree.
 */
package com.cysavan.android.gpulumera.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import androidx.core.content.ContextCompat;

/**
 * A two-state switch drawn from four drawables: the track (state normal), the track's lit form
 * (state mask, faded in as the slider moves to the end), the frame over both, and the slider.
 * Checked rests the slider at the start over the plain track; unchecked rests it at the end over
 * the lit track.
 */
public class SwitchButton extends View implements Checkable {

    private static final long SLIDE_DURATION = 200L;

    private Drawable frame;
    private Drawable stateNormal;
    private Drawable stateMask;
    private Drawable slider;

    /**
     * Starts unchecked, matching the initial position of 1.
     */
    private boolean checked = false;
    // 0 with the slider at the start (checked), 1 at the end (unchecked)
    private float position = 1f;
    private ValueAnimator animator;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setDrawableResources(int frameRes, int stateNormalRes, int stateMaskRes, int sliderRes) {
        frame = ContextCompat.getDrawable(getContext(), frameRes);
        stateNormal = ContextCompat.getDrawable(getContext(), stateNormalRes);
        stateMask = ContextCompat.getDrawable(getContext(), stateMaskRes);
        slider = ContextCompat.getDrawable(getContext(), sliderRes);
        // Gives the slider the view's current drawable state at once; later changes arrive through
        // drawableStateChanged.
        slider.setState(getDrawableState());
        requestLayout();
        invalidate();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * Slides to the new state.
     */
    @Override
    public void setChecked(boolean checked) {
        // Same state: nothing starts, and a slide already running keeps going.
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        // Cancelled first, so two animators never write position at the same time.
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the current position rather than 0 or 1, so a toggle reversed mid-slide
        // continues smoothly; e.g. at 0.4, going to checked animates 0.4 to 0 over the full 200
        // ms.
        animator = ValueAnimator.ofFloat(position, checked ? 0f : 1f);
        animator.setDuration(SLIDE_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                position = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * Jumps to the new state.
     */
    public void setCheckedNotAnimation(boolean checked) {
        // Cancelled before position is set, so a running slide cannot overwrite it on its next
        // frame.
        if (animator != null) {
            animator.cancel();
        }
        this.checked = checked;
        position = checked ? 0f : 1f;
        invalidate();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        // Toggles before super, so click listeners already see the new checked state.
        toggle();
        return super.performClick();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // setState returns true only when the slider's look changed, so it redraws only then.
        if (slider != null && slider.setState(getDrawableState())) {
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size comes from the frame's intrinsic size, raised to the suggested minimum, then fitted
        // to the parent's spec by resolveSize.
        int width = frame != null ? frame.getIntrinsicWidth() : 0;
        int height = frame != null ? frame.getIntrinsicHeight() : 0;
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame == null) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        stateNormal.setBounds(0, 0, w, h);
        stateNormal.draw(canvas);
        stateMask.setBounds(0, 0, w, h);
        // Mask opacity follows position: hidden at 0 (checked), opaque at 1 (unchecked); halfway
        // gives round(127.5) = 128.
        stateMask.setAlpha(Math.round(255 * position));
        stateMask.draw(canvas);
        frame.setBounds(0, 0, w, h);
        frame.draw(canvas);
        // The slider uses its intrinsic width, or the view height if it reports none, and is never
        // wider than the view.
        int sliderWidth = Math.min(w, slider.getIntrinsicWidth() > 0 ? slider.getIntrinsicWidth() : h);
        // The left edge moves across the free space, e.g. w 100, slider 40, position 0.5 gives
        // left 30.
        int left = Math.round((w - sliderWidth) * position);
        slider.setBounds(left, 0, left + sliderWidth, h);
        slider.draw(canvas);
    }
}
