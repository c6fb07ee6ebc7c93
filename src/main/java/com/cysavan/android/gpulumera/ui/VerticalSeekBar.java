/*
 * Reuses the stock horizontal SeekBar by swapping width and height in the measure and size
 * callbacks, and by turning the canvas a quarter turn before drawing. Touch is handled here rather
 * than by the base class: the y coordinate is mapped to progress, and the listener's start and
 * stop tracking calls are made around it. The listener reference is kept so onTouchEvent can make
 * those calls.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A SeekBar turned upright: 0 at the bottom, max at the top. Its padding and thumb offset run
 * along the track as on a level SeekBar.
 */
public class VerticalSeekBar extends AppCompatSeekBar {

    /**
     * Copy of the listener given to setOnSeekBarChangeListener, read by onTouchEvent.
     */
    private SeekBar.OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures as a horizontal bar with the specs swapped, then swaps the result back; e.g. a
        // bar 300 px long and 40 px thick measures 40 wide and 300 tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class lays out its track as if its width were this view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 and then shifting by -height maps the base class's left-to-right drawing
        // onto bottom-to-top within the view.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        super.setOnSeekBarChangeListener(listener);
        changeListener = listener;
    }

    /**
     * Sets the progress and moves the thumb to it at once.
     */
    public synchronized void setProgressAndThumb(int progress) {
        setProgress(progress);
        // Runs the size hook again with the current size, so the base class places the thumb for
        // the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar does not consume touches, so they pass to the views behind it.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(this);
                }
                setPressed(true);
                setProgressAndThumb(progressAt(event.getY()));
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressAndThumb(progressAt(event.getY()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
        }
        // Every other action, such as a second pointer, is consumed without changing progress.
        return true;
    }

    /**
     * The track runs from the bottom, inset by the left padding, to the top, inset by the right
     * padding.
     */
    private int progressAt(float y) {
        // Padding is applied along the track: left padding at the bottom end, right padding at the
        // top.
        int track = getHeight() - getPaddingLeft() - getPaddingRight();
        if (track <= 0) {
            return getProgress();
        }
        // e.g. height 300 with left and right padding of 20 gives a track of 260; a touch at y 150
        // is 130 above the track's bottom, fraction 0.5, progress 50 of 100.
        float fromBottom = getHeight() - getPaddingLeft() - y;
        // Touches past either end clamp to 0 or max.
        float fraction = Math.max(0f, Math.min(1f, fromBottom / track));
        return Math.round(fraction * getMax());
    }
}
