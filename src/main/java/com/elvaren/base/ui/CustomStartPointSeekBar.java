package com.elvaren.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.elvaren.android.pictail.sub1.R;
import app.display.DisplayHelper;
import app.ui.base.util.FontManager;

/**
 * Seek bar whose highlighted range grows from value 0 toward the thumb in either direction.
 * Normalized 0..1 maps linearly onto minValue..maxValue, over a track inset by paddingLR on each
 * side.
 */
public class CustomStartPointSeekBar extends View {

    /**
     * One Paint is shared by every instance, so its colour is always set right before each draw
     * call.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Values collected from the XML
    private Drawable thumb;
    private double minValue;
    private double maxValue;
    private int trackColor;
    private int rangeColor;

    // Internal variables
    private double normalizedValue = 0;
    protected ValueChangeListener listener;
    private boolean notifyOnMove = true;
    private boolean showThumbString = false;

    /**
     * Placeholder until ACTION_DOWN records the real pointer id.
     */
    private int activePointerId = 255;
    private float lastTouchX;
    private int touchSlop;
    private boolean dragging;
    private boolean touching;

    protected static final int DEFAULT_RANGE_COLOR = Color.parseColor("#77cdc9");
    protected static final int DEFAULT_TRACK_COLOR = Color.parseColor("#dddddd");

    static {
        Color.parseColor("#f7a8a8");
        Color.parseColor("#dddddd");
    }

    // Calculations
    private float thumbWidth;
    private float thumbHeight;

    private float thumbHalfWidth;
    private float thumbHalfHeight;
    private float lineHeight;
    private float paddingLR;

    private boolean roundedTrack = false;

    private TextPaint thumbTextPaint;
    private Path textPath;
    private float textWidth;
    private String thumbString;
    private int wrapHeight;

    public CustomStartPointSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomStartPointSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Initialize values from XML
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StartPointSeekBar, defStyleAttr, 0);
        thumb = a.getDrawable(R.styleable.StartPointSeekBar_thumbDrawable);
        if (thumb == null) {
            thumb = getResources().getDrawable(R.drawable.thumb_zoom);
        }
        if (a.getDrawable(R.styleable.StartPointSeekBar_thumbPressedDrawable) == null) {
            getResources().getDrawable(R.drawable.thumb_zoom_sel);
        }
        // The defaults give a range of -100..100, which puts value 0 at normalized 0.5.
        minValue = a.getFloat(R.styleable.StartPointSeekBar_minValue, -100);
        maxValue = a.getFloat(R.styleable.StartPointSeekBar_maxValue, 100);
        trackColor = a.getColor(R.styleable.StartPointSeekBar_defaultBackgroundColor, DEFAULT_TRACK_COLOR);
        rangeColor = a.getColor(R.styleable.StartPointSeekBar_defaultBackgroundRangeColor, DEFAULT_RANGE_COLOR);

        a.recycle();

        // Calculate all other properties
        thumbWidth = thumb.getIntrinsicWidth();
        thumbHeight = thumb.getIntrinsicHeight();

        thumbHalfWidth = thumbWidth * 0.5f;
        thumbHalfHeight = thumb.getIntrinsicHeight() * 0.5f;
        lineHeight = DisplayHelper.getInstance(getContext()).dpToPx(1);
        // A half-thumb inset keeps the thumb fully inside the view at both ends.
        paddingLR = thumbHalfWidth;

        // Initialize remaining controls
        setFocusable(true);
        setFocusableInTouchMode(true);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        thumbTextPaint = new TextPaint();
        thumbTextPaint.setTextSize(DisplayHelper.getInstance(getContext()).dpToPx(8));
        thumbTextPaint.setTypeface(FontManager.getTypeface(getContext()));
        thumbTextPaint.setColor(Color.parseColor("#454545"));
        textPath = new Path();
        wrapHeight = (int) DisplayHelper.getInstance(getContext()).dimenToPx(R.dimen.start_point_seekbar_wrap_height);
    }

    private void handlePointerUp(MotionEvent ev) {

        // Index of the pointer that went up, taken from the action bits.
        int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        if (ev.getPointerId(pointerIndex) == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastTouchX = ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * Reads the value determined by the touch position and sets it to the "selected value" variable.
     *
     * @param event Touch event
     */
    private void setValueFromTouch(MotionEvent event) {
        // Reads the active pointer's x rather than index 0, so a second finger can take over the
        // drag.
        setNormalizedValue(positionToNormalized(event.getX(event.findPointerIndex(activePointerId))));
    }

    /**
     * Tells the parent views not to alter the touch event.
     */
    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void updateHeight() {
        if (thumbTextPaint != null) {
            final ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
            // Height fits the thumb plus one line of thumb text. Layout params must already be
            // set.
            layoutParams.height = (int) (thumbHeight + thumbTextPaint.getTextSize());
            setLayoutParams(layoutParams);
        }
    }

    /**
     * @return The absolute maximum value of the range that has been set at runtime or through the XML
     */
    public int getMax() {
        // Sum of the absolute limits. For example, -100..100 gives 200 and 10..50 gives 60.
        return (int) (Math.abs(maxValue) + Math.abs(minValue));
    }

    /**
     * Get the current value in normalized units (possible values in range 0..1).
     *
     * @return Current value
     */
    protected double getNormalizedThumbValue() {
        return normalizedValue;
    }

    public int getProgress() {
        // The cast truncates toward zero, so -2.7 becomes -2.
        return (int) normalizedToValue(normalizedValue);
    }

    public Drawable getThumb() {
        return thumb;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The track band is lineHeight tall, centred vertically and inset by paddingLR on both
        // sides.
        RectF trackRect = new RectF(paddingLR, (getHeight() - lineHeight) * 0.5f, getWidth() - paddingLR, (getHeight() + lineHeight) * 0.5f);

        paint.setColor(trackColor);
        if (roundedTrack) {
            // The corner radius is a fixed 20 px.
            canvas.drawRoundRect(trackRect, 20, 20, paint);
        } else {
            canvas.drawRect(trackRect, paint);
        }

        // The ends are swapped when the thumb is left of zero, so the rect always keeps left <=
        // right.
        if (normalizedToPosition(valueToNormalized(0)) < normalizedToPosition(normalizedValue)) {

            trackRect.left = normalizedToPosition(valueToNormalized(0));
            trackRect.right = normalizedToPosition(normalizedValue);
        } else {
            trackRect.right = normalizedToPosition(valueToNormalized(0));
            trackRect.left = normalizedToPosition(normalizedValue);
        }

        paint.setColor(rangeColor);
        if (roundedTrack) {
            canvas.drawRoundRect(trackRect, 20, 20, paint);
        } else {
            canvas.drawRect(trackRect, paint);
        }
        float thumbPosition = normalizedToPosition(normalizedValue);
        drawThumb(thumbPosition, canvas);

        if (showThumbString) {
            drawThumbText(thumbPosition, canvas);
        }
    }

    @Override
    protected synchronized void onMeasure(
        int widthMeasureSpec, int heightMeasureSpec) {

        // Falls back to 200 px wide when the parent sets no width limit.
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        int finalHeight = height;
        // For wrap_content (AT_MOST), the fixed wrap height from dimens replaces the offered size.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            finalHeight = wrapHeight;
        }
        setMeasuredDimension(width, finalHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!isEnabled()) {
            return false;
        }

        final int action = event.getAction();
        int pointerIndex;

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The last pointer in the event becomes the active one.
                activePointerId = event.getPointerId(event.getPointerCount() - 1);
                pointerIndex = event.findPointerIndex(activePointerId);
                lastTouchX = event.getX(pointerIndex);
                touching = true;
                setPressed(true);
                invalidate();
                startDrag();
                // The value jumps to the touch point on down, and parents stop intercepting so a
                // scrolling container cannot take the gesture.
                setValueFromTouch(event);
                disallowParentIntercept();
                if (listener != null) {
                    // Listeners get the value before onStartTrackingTouch.
                    listener.onValueChanged(this, normalizedToValue(normalizedValue));
                    listener.onStartTrackingTouch(this);
                }

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A new finger becomes the active pointer, so the thumb follows the most recent
                // finger.
                pointerIndex = event.getPointerCount() - 1;
                lastTouchX = event.getX(pointerIndex);
                activePointerId = event.getPointerId(pointerIndex);
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(event);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The final position is applied on up whether or not the slop was exceeded.
                if (dragging) {
                    setValueFromTouch(event);
                    endDrag();
                    setPressed(false);
                } else {
                    // Touch up when we never crossed the touch slop threshold
                    // should be interpreted as a tap-seek to that location.
                    startDrag();
                    setValueFromTouch(event);
                    endDrag();
                }

                touching = false;
                invalidate();
                if (listener != null) {
                    listener.onValueChanged(this, normalizedToValue(normalizedValue));
                    listener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touching) {
                    if (dragging) {
                        // Scroll to follow the motion event
                        setValueFromTouch(event);
                    } else {
                        // Check if the fling was big enough to count as a drag
                        final float x = event.getX(event.findPointerIndex(activePointerId));
                        // Movement within the touch slop leaves the value unchanged. With
                        // notifyOnMove set, onValueChanged still fires below with that unchanged
                        // value.
                        if (Math.abs(x - lastTouchX) > touchSlop) {
                            // Scroll to follow the motion event
                            setPressed(true);
                            invalidate();
                            startDrag();
                            setValueFromTouch(event);
                            disallowParentIntercept();
                        }
                    }
                    if (notifyOnMove && listener != null) {
                        listener.onValueChanged(this, normalizedToValue(normalizedValue));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel keeps the last value: it sends only onStopTrackingTouch, with no
                // onValueChanged.
                if (dragging) {
                    endDrag();
                    setPressed(false);
                }
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }

                invalidate();
                break;
        }
        return true;
    }

    public void setFontSize(int px) {
        thumbTextPaint.setTextSize(px);
    }

    public void setLRPadding(int padding) {
        // Applied on the next draw or touch; this setter does not invalidate.
        paddingLR = padding;
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
        invalidate();
    }

    /**
     * Set the value in normalized coords (range 0..1).
     *
     * @param normalized Normalized value
     */
    protected void setNormalizedValue(double normalized) {
        // Clamped only at 0. Touch input is already capped at 1 by positionToNormalized.
        normalizedValue = Math.max(0, normalized);

        invalidate();
    }

    public void setOnSeekBarChangeListener(ValueChangeListener listener) {
        this.listener = listener;
    }

    public void setRangeColor(int rangeColor) {
        this.rangeColor = rangeColor;
    }

    public void setThumb(Drawable drawable) {
        this.thumb = drawable;
        thumbWidth = thumb.getIntrinsicWidth();
        thumbHeight = thumb.getIntrinsicHeight();
        thumbHalfWidth = thumbWidth * 0.5f;
        thumbHalfHeight = thumb.getIntrinsicHeight() * 0.5f;
        paddingLR = thumbHalfWidth;
        updateHeight();
    }

    public void setThumbString(String string) {
        if (thumbTextPaint != null) {
            showThumbString = true;
            thumbString = string;
            textWidth = thumbTextPaint.measureText(string);
        }
    }

    public void setThumbStringColor(int color) {
        thumbTextPaint.setColor(color);
    }

    public void setTrackColor(int rangeColor) {
        this.trackColor = rangeColor;
    }

    /**
     * Sets whether the track is drawn with rounded corners.
     *
     * @param isRect Use rounded corners for the track
     */
    public void setTrackRoundedRectUse(boolean isRect) {
        this.roundedTrack = isRect;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        thumbTextPaint.setTypeface(typeface);
    }

    public void setValue(double value) {
        setValueNotify(value, false);
    }

    protected double valueToNormalized(double value) {
        if (0.0 == maxValue - minValue) {
            // prevent division by zero
            // this will result in the init value of the bar being
            // out-of-range in a corner case - but that is ok.
            // Better than crashing!
            return 0.0;
        }
        // With -100..100, value 0 gives 0.5 and value 50 gives 0.75.
        return (value - minValue) / (maxValue - minValue);
    }


    /**
     * Converts a normalized value to a value in the space between absolute minimum and maximum.
     */
    protected double normalizedToValue(double normalized) {
        // Inverse of valueToNormalized: 0.25 on -100..100 gives -50.
        double v = minValue + normalized * (maxValue - minValue);
        return v;
    }

    void endDrag() {
        dragging = false;
    }

    /**
     * Converts a screen position to a normalized value (range 0..1).
     *
     * @param screenCoord Position on screen
     * @return Normalized value of the given position
     */
    private double positionToNormalized(float screenCoord) {
        // When the view is no wider than both paddings there is no track, so every touch maps to
        // 0.
        if (getWidth() <= paddingLR * 2) {
            return 0d;
        } else {

            // remove thumb's padding from calculation
            double result = (screenCoord - paddingLR) / (getWidth() - 2f * paddingLR);

            // normalize to min/max range
            return Math.min(1d, Math.max(0d, result));
        }
    }

    private void drawThumbText(float thumbPosition, Canvas canvas) {
        if (textPath != null) {
            if (thumbTextPaint != null) {
                textPath.reset();
                // The text follows a horizontal path centred on the thumb, with its baseline one
                // text size from the top.
                textPath.moveTo(thumbPosition - textWidth / 2, thumbTextPaint.getTextSize());
                textPath.lineTo(thumbPosition + textWidth / 2, thumbTextPaint.getTextSize());
                canvas.drawTextOnPath(thumbString, textPath, 0, 0, thumbTextPaint);
            }
        }
    }

    public void setValueNotify(double value, boolean notify) {
        final double normalized = valueToNormalized(value);
        if (value > maxValue
            || value < minValue) {
            throw new IllegalArgumentException("Value should be in the middle of max and min value");

        }
        // The field is assigned directly, so an override of setNormalizedValue is not invoked
        // here.
        normalizedValue = normalized;
        invalidate();
        if (notify) {
            if (listener != null) {
                listener.onValueChanged(this, normalizedToValue(normalizedValue));
            }

        }
    }

    void startDrag() {
        dragging = true;
    }

    /**
     * Converts a normalized value into screen space.
     */
    protected float normalizedToPosition(double normalizedThumbValue) {
        // With width 540 and padding 20, normalized 0.5 gives 20 + 0.5 * 500 = 270.
        return (float) (paddingLR + normalizedThumbValue * (getWidth() - 2f * paddingLR));
    }

    protected void drawThumb(float normalizedThumbValue, Canvas canvas) {
        if (thumb != null) {
            // The thumb is centred on x horizontally and on the view's middle vertically.
            thumb.setBounds((int) (normalizedThumbValue - thumbHalfWidth), (int) (getHeight() * 0.5f - thumbHalfHeight), (int) (normalizedThumbValue + thumbHalfWidth),
                (int) (getHeight() * 0.5f + thumbHalfHeight));
            thumb.draw(canvas);
        }
    }

    /**
     * A callback that notifies clients when the current value
     * has changed. This includes when the user
     * starts a touch gesture, when the user stops a touch gesture,
     * and when changes to the value occur.
     */
    public interface ValueChangeListener {
        /**
         * Notification that the touch gesture has started.
         *
         * @param variableBar SeekBar in which the touch gesture began
         */
        void onStartTrackingTouch(CustomStartPointSeekBar variableBar);

        /**
         * Called when the value has changed.
         *
         * @param variableBar SeekBar whose value has changed
         * @param value       The current value of the SeekBar
         */
        void onValueChanged(CustomStartPointSeekBar variableBar, double value);

        /**
         * Notification that the touch gesture has ended.
         *
         * @param variableBar SeekBar in which the touch gesture began.
         */
        void onStopTrackingTouch(CustomStartPointSeekBar variableBar);
    }

}
