/*
 * Draws a seek bar as two horizontal strips with a thumb drawable on top, built on the
 * StartPointSeekBar value logic. Each value change that goes through applyValue or
 * setNormalizedValue, and each size change, calls updateRects, which moves the strip edges to the
 * thumb's pixel, while onSizeChanged sets their vertical extent. setThumb must run before drawing,
 * since it supplies the thumb and the 1dp strip height. The paints that onDraw and subclasses use
 * are created by initPaints in every constructor.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;

import app.display.DisplayHelper;
import app.ui.base.util.DebugLog.Logger;

/**
 * Seek bar that draws its own track and range rectangles plus a separate thumb drawable (field thumb).
 * The rects are cached and recomputed on every value or size change, not in onDraw.
 */
public class CustomSeekbar extends StartPointSeekBar {

    protected Paint trackPaint;
    /**
     * Height of both strips in pixels; it stays zero until setThumb sets it to 1dp, and only
     * onSizeChanged reads it.
     */
    protected float trackHeight;
    protected Paint rangePaint;
    protected RectF trackRect;
    protected RectF rangeRect;

    /**
     * Both values are half the thumb's intrinsic width: one keeps the track back from the right
     * end, the other shifts the thumb left so its center sits on the value's pixel.
     */
    protected float thumbHalfWidth;
    protected float thumbOffset;
    protected Drawable thumb;

    public CustomSeekbar(Context context) {
        super(context);
        initPaints();
    }

    public CustomSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public CustomSeekbar(
        Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    @Override
    public void applyValue(double normalized, boolean notify) {
        super.applyValue(normalized, notify);
        // The rects follow every applied value, whether or not listeners are notified.
        updateRects();
    }

    /**
     * Resizes the view rather than touching touch handling: the layout height becomes the thumb's
     * intrinsic height plus the range paint's text size, e.g. 60 + 40 = 100 px. It does nothing
     * until layout params exist and a thumb is set.
     */
    public void disallowParentIntercept() {
        final ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

        if (layoutParams != null) {

            if (thumb != null) {
                layoutParams.height =
                    (int) (thumb.getIntrinsicHeight() + rangePaint.getTextSize());
                setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Hook drawn after the range strip and before the thumb; it is empty here, and NumberSeekbar
     * overrides it to draw markers.
     */
    protected void drawExtras(Canvas canvas) {

    }

    /**
     * The argument is a pixel x, since onDraw passes toPixel of the thumb value. The thumb is
     * pinned to y 0 at its intrinsic size, and this throws if no thumb is set.
     */
    protected void drawThumb(float normalizedThumbValue, Canvas canvas) {
        thumb.setBounds((int) (normalizedThumbValue - thumbOffset), 0,
            (int) (thumb.getIntrinsicWidth() + normalizedThumbValue - thumbOffset), thumb.getIntrinsicHeight());
        thumb.draw(canvas);
    }

    /**
     * The track strip runs from the thumb to the right end, and the range strip runs from the
     * pixel of value 0 to the thumb, each clamped so left never exceeds right. With width 500,
     * half width 20, zero at 250 and thumb at 100, the track covers 100..480 and the range
     * collapses to 100..100.
     */
    public void updateRects() {
        final float pos = toPixel(getNormalizedThumbValue());
        if (trackRect != null) {
            trackRect.left = pos;
            trackRect.right = getWidth() - thumbHalfWidth;

            if (trackRect.right - trackRect.left < 0) {
                trackRect.left = trackRect.right;
            }
        }
        if (rangeRect != null) {
            rangeRect.left = toPixel(toNormalized(0));
            rangeRect.right = pos;

            if (rangeRect.right - rangeRect.left < 0) {
                rangeRect.left = rangeRect.right;
            }
        }
    }

    /**
     * Runs in each constructor after the superclass constructor returns, so the paints and rects
     * are null while that constructor runs.
     */
    protected void initPaints() {
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(DEFAULT_BACKGROUND_COLOR);
        rangePaint = new Paint();
        rangePaint.setAntiAlias(true);
        rangePaint.setColor(DEFAULT_RANGE_COLOR);
        trackRect = new RectF();
        rangeRect = new RectF();
    }

    @Override
    public Drawable getThumb() {
        return thumb;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw order is track, range over it, extras, then the thumb on top. Any exception, such
        // as thumb still being null before setThumb, is logged and the rest of the frame is
        // skipped.
        try {
            canvas.drawRect(trackRect, trackPaint);
            canvas.drawRect(rangeRect, rangePaint);
            drawExtras(canvas);
            drawThumb(toPixel(getNormalizedThumbValue()), canvas);
        } catch (Exception e) {
            Logger.log("CustomSeekbar", "Exception e : " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Centers the strips vertically: height 100 with trackHeight 3 gives top 48.5 and bottom
        // 51.5. Only this method reads trackHeight, so the strips keep a zero height if no thumb
        // was set before the first size change.
        trackRect.top = (getHeight() - trackHeight) * 0.5f;
        rangeRect.top = trackRect.top;
        trackRect.bottom = (getHeight() + trackHeight) * 0.5f;
        rangeRect.bottom = trackRect.bottom;
        updateRects();
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        // Recolors only the track paint without calling the View version, so the view background
        // is left as is and no redraw is requested; the null check covers calls made before
        // initPaints.
        if (trackPaint != null) {
            trackPaint.setColor(backgroundColor);
        }
    }

    /**
     * This size feeds the height in disallowParentIntercept and any subclass text drawn with
     * rangePaint; on its own it neither resizes nor redraws.
     */
    public void setFontSize(float px) {
        if (rangePaint != null) {
            rangePaint.setTextSize(px);
        }
    }

    /**
     * Set the value in normalized coords (range 0..1).
     *
     * @param normalized Normalized value
     */
    @Override
    protected void setNormalizedValue(double normalized) {
        // The superclass update runs first so updateRects reads the new thumb value.
        super.setNormalizedValue(normalized);
        updateRects();
    }

    public void setRangeColor(@ColorInt int rangeColor) {
        if (rangePaint != null) {
            rangePaint.setColor(rangeColor);
        }
    }

    @Override
    public void setThumb(Drawable drawable) {
        // A null drawable is ignored and the previous thumb is kept.
        if (drawable == null) {
            return;
        }
        this.thumb = drawable;

        // For a 40 px wide thumb, the offset and the half width are both 20.
        thumbOffset = thumb.getIntrinsicWidth() * 0.5f;
        thumbHalfWidth = thumbOffset;
        trackHeight = DisplayHelper.getInstance(getContext()).dpToPx(1);
        disallowParentIntercept();
        updateRects();
    }

    public void setThumbColorFilter(int color) {
        if (thumb != null) {
            // SRC_ATOP tints the thumb's painted pixels but keeps its transparency; invalidate
            // runs even when there is no thumb.
            thumb.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        invalidate();
    }

    /**
     * Applies one color to both the thumb tint and the range strip.
     */
    public void setUpdateColor(int color) {
        if (thumb != null) {
            thumb.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        if (rangeRect != null)
            rangePaint.setColor(color);
        invalidate();
    }
}
