/*
 * A horizontal seek bar whose value runs from a minimum to a maximum (default -100 to 100) and
 * whose highlighted segment spans from the pixel of value 0 to the thumb, so it grows to either
 * side of zero. The position is held as `normalizedValue` in [0,1]: `toNormalized`/`toAbsolute`
 * map it to and from the value range, and `toPixel`/`toNormalizedFromPixel` map it to and from an
 * x coordinate inset by `lrPadding`. `onTouchEvent` follows one active pointer, moves the value to
 * its x on down, move and up, and reports through `ValueChangeListener` as start, progress and
 * stop calls. `setValue`/`applyValue` set the value from code, rejecting values outside the range.
 */
package com.elvaren.base.ui;

import com.elvaren.android.pictail.sub1.R;

import app.display.DisplayHelper;
import app.ui.base.util.FontManager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class StartPointSeekBar extends View {

    protected final static int DEFAULT_BACKGROUND_COLOR = Color.parseColor("#dddddd");
    protected final static int DEFAULT_RANGE_COLOR = Color.parseColor("#77cdc9");

    static {
        Color.parseColor("#f7a8a8");
        Color.parseColor("#dddddd");
    }

    // Bitmap
    private Bitmap thumbBitmap;
    /**
     * Drawn in place of `thumbBitmap` while `pressed` is true.
     */
    private Bitmap thumbPressedBitmap;

    /**
     * Shared by every instance; each track draw sets its colour first, so one bar's colour does
     * not leak into another.
     */
    private static final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int defaultBackgroundColor;
    private int defaultRangeColor;
    /**
     * Id of the pointer whose x drives the value; replaced on each down and pointer-down.
     */
    private int activePointerId = 255;
    private boolean pressed;
    private final float thumbWidth;
    /**
     * Half the thumb bitmap's size, used to centre the thumb on its coordinate.
     */
    private final float thumbHalfWidth;
    private final float thumbHalfHeight;
    private float lastTouchX;
    /**
     * Horizontal inset of the track at both ends; it starts at half the thumb width, so a thumb at
     * 0 or 1 stays inside the view.
     */
    private float lrPadding;
    /**
     * In a move while pressed but not dragging, x must travel more than this many pixels before
     * dragging starts.
     */
    private int touchSlop;
    private float lineHeight;

    // Listener
    protected ValueChangeListener listener;

    private double absoluteMinValue;
    private double absoluteMaxValue;
    private double normalizedValue = 0; // normalized: [absoluteMinValue,
    // absoluteMaxValue] -> [0, 1]

    private int wrapHeight;

    private TextPaint textPaint;
    private String thumbString;
    /**
     * Set only by `setThumbString`; once true, the string is drawn above the thumb on every draw.
     */
    private boolean hasThumbString = false;

    private boolean dragging;

    /**
     * Gates the progress callback on move events; the down and up events report progress
     * regardless.
     */
    private boolean notifyOnMove = true;

    private Drawable thumb;

    public interface ValueChangeListener {
        void onProgressChanged(StartPointSeekBar seekBar, double progress);

        void onStartTrackingTouch(StartPointSeekBar showCaseSeekBar);

        void onStopTrackingTouch(StartPointSeekBar showCaseSeekBar);
    }

    public StartPointSeekBar(Context context) {
        this(context, null);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StartPointSeekBar, defStyle, 0);

        // Gets the custom attributes from the XML layout file
        Drawable thumbDrawable = a.getDrawable(R.styleable.StartPointSeekBar_thumbDrawable);
        if (thumbDrawable == null) {
            thumbDrawable = getResources().getDrawable(R.drawable.thumb_zoom);
        }

        // The thumb drawables must be `BitmapDrawable` instances, otherwise this cast throws
        // `ClassCastException`.
        thumbBitmap = ((BitmapDrawable) thumbDrawable).getBitmap();

        Drawable thumbPressedDrawable = a.getDrawable(R.styleable.StartPointSeekBar_thumbPressedDrawable);
        if (thumbPressedDrawable == null) {
            thumbPressedDrawable = getResources().getDrawable(R.drawable.thumb_zoom_sel);
        }

        thumbPressedBitmap = ((BitmapDrawable) thumbPressedDrawable).getBitmap();

        // Read as floats and widened to double; the defaults give a range of -100 to 100 with zero
        // in the middle.
        absoluteMinValue = a.getFloat(R.styleable.StartPointSeekBar_minValue, -100);
        absoluteMaxValue = a.getFloat(R.styleable.StartPointSeekBar_maxValue, 100);

        defaultBackgroundColor = a.getColor(R.styleable.StartPointSeekBar_defaultBackgroundColor, DEFAULT_BACKGROUND_COLOR);
        defaultRangeColor = a.getColor(R.styleable.StartPointSeekBar_defaultBackgroundRangeColor, DEFAULT_RANGE_COLOR);
        lineHeight = DisplayHelper.getInstance(getContext()).dpToPx(1);

        a.recycle();

        // Sizes come from the unpressed bitmap only, so the pressed bitmap is positioned with the
        // same offsets.
        thumbWidth = thumbBitmap.getWidth();
        thumbHalfWidth = 0.5f * thumbWidth;
        thumbHalfHeight = 0.5f * thumbBitmap.getHeight();
        lrPadding = thumbHalfWidth;

        setFocusable(true);
        setFocusableInTouchMode(true);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        textPaint = new TextPaint();
        textPaint.setTextSize(DisplayHelper.getInstance(getContext()).dpToPx(12));
        textPaint.setTypeface(FontManager.getTypeface(getContext()));
        textPaint.setColor(Color.parseColor("#454545"));
        wrapHeight = (int) DisplayHelper.getInstance(getContext()).dimenToPx(R.dimen.start_point_seekbar_wrap_height);
    }

    public double getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public double getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    public int getMax() {
        // Sum of the absolute bounds: for -100 and 100 this is 200.
        return (int) (Math.abs(absoluteMaxValue) + Math.abs(absoluteMinValue));
    }

    /**
     * Returns the normalized value for the seek bar.
     */
    protected double getNormalizedThumbValue() {
        return normalizedValue;
    }

    public int getProgress() {
        // Truncated toward zero: a normalized 0.75 on -100..100 gives 50.0, returned as 50.
        return (int) toAbsolute(normalizedValue);
    }

    public Drawable getThumb() {
        return thumb;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Full track: a strip `lineHeight` thick, centred vertically and inset by `lrPadding` on
        // both sides.
        RectF rf = new RectF(lrPadding, (getHeight() - lineHeight) * 0.5f, getWidth() - lrPadding, (getHeight() + lineHeight) * 0.5f);
        bitmapPaint.setColor(defaultBackgroundColor);
        canvas.drawRect(rf, bitmapPaint);

        // The range strip spans from the pixel of value 0 to the thumb, with the ends swapped so
        // that left never exceeds right. For example, with width 240, padding 20 and range
        // -100..100, zero maps to pixel 120, and a thumb at 0.25 maps to 70, giving a strip from
        // 70 to 120.
        if (toPixel(toNormalized(0.0)) < toPixel(normalizedValue)) {
            rf.left = toPixel(toNormalized(0.0));
            rf.right = toPixel(normalizedValue);
        } else {
            rf.right = toPixel(toNormalized(0.0));
            rf.left = toPixel(normalizedValue);
        }

        bitmapPaint.setColor(defaultRangeColor);
        canvas.drawRect(rf, bitmapPaint);
        drawThumb(toPixel(normalizedValue), pressed, canvas);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Width is the spec size unless the mode is UNSPECIFIED, in which case it is 200 px.
        // Height is the spec size only for EXACTLY; AT_MOST and UNSPECIFIED both use `wrapHeight`.
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        } else {
            height = wrapHeight;
        }

        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = wrapHeight;
        }

        setMeasuredDimension(width, height);

    }

    private void handlePointerUp(MotionEvent ev) {
        // Extracts which pointer index went up from the packed action bits.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastTouchX = ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        int pointerIndex;

        // Keeps only the low byte, the same as `ACTION_MASK`, so pointer-down and pointer-up
        // arrive without their index bits.
        final int action = event.getAction() & 0x000000ff;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Remember where the motion event started
                pointerIndex = event.getPointerCount() - 1;
                lastTouchX = event.getX(pointerIndex);
                activePointerId = event.getPointerId(pointerIndex);

                pressed = true;

                setPressed(true);
                invalidate();
                startDragging();
                // The value jumps straight to the touched x on down, before any move.
                updateFromTouch(event);
                // Stops a scrolling parent from taking over the gesture once the bar owns it.
                disallowParentIntercept();

                if (listener != null) {
                    listener.onProgressChanged(this, toAbsolute(normalizedValue));
                    listener.onStartTrackingTouch(this);
                }

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The pointer at the highest index becomes active, so the most recently counted
                // finger drives the thumb.
                pointerIndex = event.getPointerCount() - 1;
                lastTouchX = event.getX(pointerIndex);
                activePointerId = event.getPointerId(pointerIndex);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressed) {
                    if (dragging) {
                        updateFromTouch(event);
                    } else {
                        pointerIndex = event.findPointerIndex(activePointerId);
                        final float x = event.getX(pointerIndex);

                        if (Math.abs(x - lastTouchX) > touchSlop) {
                            setPressed(true);
                            invalidate();
                            startDragging();
                            updateFromTouch(event);
                            disallowParentIntercept();
                        }
                    }
                    if (notifyOnMove && listener != null) listener
                            .onProgressChanged(this, toAbsolute(normalizedValue));
                }
                break;
            case MotionEvent.ACTION_UP:

                // Whether or not a drag was under way, the value ends at the release x; a tap
                // briefly enters and leaves dragging so that `updateFromTouch` applies.
                if (dragging) {
                    updateFromTouch(event);
                    stopDragging();
                    setPressed(false);
                } else {
                    startDragging();
                    updateFromTouch(event);
                    stopDragging();
                }

                pressed = false;

                invalidate();
                if (listener != null) {
                    listener.onProgressChanged(this, toAbsolute(normalizedValue));
                    listener.onStopTrackingTouch(this);
                }

                break;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(event);
                invalidate();
                break;
            // A cancel keeps the last value and sends only the stop callback, with no progress
            // report.
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    stopDragging();
                    // ensure graphical consistency during disabling
                    setPressed(false);
                }
                if (listener != null) listener.onStopTrackingTouch(this);

                pressed = false;

                invalidate();
                break;
            default:
                break;
        }
        // Every event is consumed while the view is enabled, so the whole gesture stays with this
        // view.
        return true;
    }

    public void setDefaultBackgroundColor(int color) {
        defaultBackgroundColor = color;
    }

    public void setDefaultRangeColor(int color) {
        defaultRangeColor = color;
    }

    public void setLRPadding(int padding) {
        lrPadding = padding;
    }

    public void setLineHeight(int lineHeight) {
        // The argument is in dp and converted to px, unlike `setLRPadding`, which takes pixels.
        this.lineHeight = DisplayHelper.getInstance(getContext()).dpToPx(lineHeight);

    }

    protected void setNormalizedValue(double value) {
        // Clamps only at 0; the upper bound relies on callers, and `toNormalizedFromPixel` already
        // caps at 1.
        normalizedValue = Math.max(0, value);
        invalidate();
    }

    public void setOnSeekBarChangeListener(ValueChangeListener listener) {
        this.listener = listener;
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
    }

    public void setThumbString(String thumbString) {
        this.hasThumbString = true;
        this.thumbString = thumbString;
    }

    public void setValue(double value) {
        applyValue(value, false);
    }

    private void updateFromTouch(MotionEvent event) {
        int pointerIndex = event.findPointerIndex(activePointerId);
        float x = event.getX(pointerIndex);
        // Converts the active pointer's x to [0,1] and stores it, which also invalidates the view.
        setNormalizedValue(toNormalizedFromPixel(x));
    }

    private void disallowParentIntercept() {
        if ((getParent() != null)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Converts a normalized value to a value in the value space between
     * absolute minimum and maximum.
     */
    protected double toAbsolute(final double n) {
        // Linear map from [0,1] to the value range: n = 0.25 on -100..100 gives -50.
        double c = absoluteMinValue + (n * (absoluteMaxValue - absoluteMinValue));
        return c;
    }

    /**
     * Converts the given value to a normalized double.
     *
     * @param value The value to normalize.
     * @return The normalized double.
     */
    protected double toNormalized(double value) {
        double normalized;
        // An empty range (min equals max) maps every value to 0. Otherwise, on -100..100, the
        // value 0 maps to 0.5 and 100 maps to 1.
        if (0 == absoluteMaxValue - absoluteMinValue) {
            // prevent division by zero, simply return 0.
            normalized = 0d;
        } else {
            normalized = (value - absoluteMinValue) / (absoluteMaxValue - absoluteMinValue);
        }
        return normalized;
    }

    void stopDragging() {
        dragging = false;
    }

    private double toNormalizedFromPixel(final float screenCoord) {

        // With width 240 and padding 20, the usable span is 20 to 220, so x = 170 gives 150/200 =
        // 0.75, and x below 20 clamps to 0. A view no wider than twice the padding always yields
        // 0.
        float max = getWidth() - lrPadding;

        if (getWidth() <= lrPadding * 2) {
            return 0d;
        } else {
            double d = Math.min(1, Math.max(0, (screenCoord - lrPadding) / (max - lrPadding)));
            return d;
        }
    }

    public void applyValue(double value, boolean fireListenerEvent) {
        // Values outside [min, max] throw `IllegalArgumentException`; the listener hears about the
        // change only when `fireListenerEvent` is true, which `setValue` never passes.
        double normalizedValue = toNormalized(value);
        if (value > absoluteMaxValue || value < absoluteMinValue) {
            throw new IllegalArgumentException("Value should be in the middle of max and min value");
        }

        this.normalizedValue = normalizedValue;
        invalidate();
        if (fireListenerEvent && listener != null) {
            listener.onProgressChanged(this, toAbsolute(this.normalizedValue));
        }
    }

    void startDragging() {
        dragging = true;
    }

    protected float toPixel(double normalized) {
        // Inverse of `toNormalizedFromPixel`: with width 240 and padding 20, 0.5 maps to 120.
        return (float) (lrPadding + normalized * (getWidth() - 2 * lrPadding));
    }

    protected void drawThumb(float screenCoord, boolean pressed, Canvas canvas) {
        Bitmap buttonToDraw = pressed ? thumbPressedBitmap : thumbBitmap;
        // The thumb is centred horizontally on `screenCoord` and vertically on the view's middle.
        canvas.drawBitmap(buttonToDraw, screenCoord - thumbHalfWidth, (float) (getHeight()) * 0.5f - thumbHalfHeight, bitmapPaint);

        if (hasThumbString) {
            // The text starts at the thumb's left edge, with its baseline at 40% of the height
            // minus half the thumb height, placing it above the thumb.
            canvas.drawText(thumbString, screenCoord - thumbHalfWidth, (float) (getHeight()) * 0.4f - thumbHalfHeight, textPaint);
        }
    }
}
