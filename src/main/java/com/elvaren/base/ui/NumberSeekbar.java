/*
 * Adds a numeric label centered above the thumb, optional snapping of set values to whole numbers,
 * and optional marker drawables at each whole value. updateRects recomputes the label text, its
 * metrics and the thumb's top after each value or size change, and onDraw and drawThumb then read
 * those cached results. The label comes from getProgress, with an optional prefix and suffix or a
 * replacement text for zero.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NumberSeekbar extends CustomSeekbar {

    private String displayText;
    private Rect textBounds;
    private float textWidth;
    private float textOffsetY;
    private float thumbTop;

    private String zeroText;
    private String prefix;
    private String suffix;

    private boolean magnetic;
    private Drawable peekDrawable;

    public NumberSeekbar(Context context) {
        super(context);
        // textBounds has to exist before updateRects fills it; the label options start unset.
        textBounds = new Rect();
        zeroText = null;
        prefix = null;
        suffix = null;
        magnetic = false;
        peekDrawable = null;
    }

    public NumberSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textBounds = new Rect();
        zeroText = null;
        prefix = null;
        suffix = null;
        magnetic = false;
        peekDrawable = null;
    }

    public NumberSeekbar(
        Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textBounds = new Rect();
        zeroText = null;
        prefix = null;
        suffix = null;
        magnetic = false;
        peekDrawable = null;
    }

    @Override
    protected void drawThumb(float normalizedThumbValue, Canvas canvas) {
        // Unlike the parent, the top edge is the thumbTop cached by updateRects rather than 0.
        thumb.setBounds((int) (normalizedThumbValue - thumbOffset), (int) thumbTop,
            (int) (thumb.getIntrinsicWidth() + normalizedThumbValue - thumbOffset), (int) (thumb.getIntrinsicHeight() + thumbTop));
        thumb.draw(canvas);
    }

    @Override
    public void updateRects() {
        super.updateRects();

        // At progress zero, zeroText is used when it is set; otherwise a null prefix or suffix
        // counts as empty, so prefix "+", progress 5 and suffix "%" give "+5%".
        if (getProgress() == 0 && zeroText != null) {
            displayText = zeroText;
        } else {
            displayText = (prefix == null ? "" : prefix) + getProgress() + (suffix == null ? "" : suffix);
        }
        rangePaint.getTextBounds(displayText, 0, displayText.length(), textBounds);

        textWidth = rangePaint.measureText(displayText);
        textOffsetY = rangePaint.getTextSize() / 2;
        // Places the thumb around the range strip's vertical center using half the thumb's width:
        // a center of 50 and a width of 40 give a top of 30, which is centered only for a square
        // thumb.
        thumbTop = rangeRect.top + rangeRect.height() / 2 - thumbOffset;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A disabled bar reports the event as unhandled and runs no touch handling below this
        // point.
        if (!isEnabled()) {
            return false;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void initPaints() {
        super.initPaints();

        if (rangePaint != null) {
            // Sets a default label size of 40 px; this runs inside the CustomSeekbar constructor,
            // before this class's constructor body.
            rangePaint.setTextSize(40);
        }
    }

    public Drawable getPeekDrawable() {
        return peekDrawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            // The baseline is the text's bound height plus half the text size, e.g. 28 + 20 = 48
            // px; any exception is swallowed and only the label is skipped for that frame.
            canvas.drawText(displayText, toPixel(getNormalizedThumbValue()) - textWidth / 2, textBounds.height() + textOffsetY, rangePaint);
        } catch (Exception e) {
        }
    }

    @Override
    public void setFontSize(float px) {
        if (rangePaint != null) {
            rangePaint.setTextSize(px);
        }
    }

    public void setMagnetic(boolean magnetic) {
        this.magnetic = magnetic;
    }

    /**
     * Set the value in normalized coords (range 0..1).
     *
     * @param normalized Normalized value
     */
    @Override
    protected void setNormalizedValue(double normalized) {
        // Snapping goes through the absolute value and truncates toward zero, so 3.7 becomes 3 and
        // -2.6 becomes -2; only values set after setMagnetic(true) are snapped.
        if (magnetic) {
            final int absolute = (int) toAbsolute(normalized);
            super.setNormalizedValue(toNormalized(absolute));
        } else {
            super.setNormalizedValue(normalized);
        }
    }

    public void setPeekDrawable(Drawable peekDrawable) {
        this.peekDrawable = peekDrawable;
    }

    /**
     * The prefix, the suffix and the zero text take effect at the next updateRects, and none of
     * them requests a redraw.
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setTypeface(Typeface typeface) {
        if (rangePaint != null) {
            rangePaint.setTypeface(typeface);
        }
    }

    public void setZero(String zero) {
        this.zeroText = zero;
    }

    @Override
    protected void drawExtras(Canvas canvas) {
        if (peekDrawable != null) {

            // Draws one marker per whole value from minimum to maximum inclusive, so -5..5 draws
            // 11; they are painted under the thumb.
            for (int value = (int) getAbsoluteMinValue(); value <= (int) getAbsoluteMaxValue(); value++) {
                drawPeek(canvas, toPixel(toNormalized(value)));
            }
        }
    }

    private void drawPeek(Canvas canvas, float thumbPosition) {
        // Centers the marker on the pixel and on the view's height; computing the right edge as x
        // + w - w/2 keeps odd widths intact, so width 9 spans x-4..x+5.
        peekDrawable.setBounds(
            (int) (thumbPosition - peekDrawable.getIntrinsicWidth() / 2), (int) ((getHeight() - peekDrawable.getIntrinsicHeight()) * 0.5f),
            (int) (thumbPosition + peekDrawable.getIntrinsicWidth() - peekDrawable.getIntrinsicWidth() / 2),
            (int) ((getHeight() + peekDrawable.getIntrinsicHeight()) * 0.5f));

        peekDrawable.draw(canvas);
    }
}
