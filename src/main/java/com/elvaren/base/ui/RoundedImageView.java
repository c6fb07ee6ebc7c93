/*
 * Keeps a requested scale type and rounding settings (corner radius, border width and colors,
 * oval, whether the background is rounded) and pushes them into the image and background drawables
 * whenever a drawable or a setting changes. Each image or background setter follows the same
 * order: it passes the drawable through RoundedImageDrawable, stores the result, runs
 * applyRoundingTo on it, and only then hands it to the base class. applyRoundingTo configures a
 * RoundedImageDrawable directly and walks the layers of a LayerDrawable. Any other drawable type
 * is left as it is. The base ImageView is given FIT_XY for every scale type except MATRIX, while
 * the requested type is kept here and passed to the drawables.
 */
package com.elvaren.base.ui;

import com.elvaren.android.pictail.sub1.R;

import app.ui.base.util.DebugLog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image, and optionally its background, with rounded corners,
 * a border or as an oval.
 */
public class RoundedImageView extends ImageView {

    /**
     * The integer read from android:scaleType is used directly as an index into this array. The
     * order must therefore follow that attribute's values, from 0 for MATRIX through 7 for
     * CENTER_INSIDE. The index is not range-checked.
     */
    private static final ScaleType[] SCALE_TYPES = {
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE
    };

    /**
     * Corner radius and border width are in pixels. The constructor turns a missing or negative
     * attribute into 0.
     */
    private int cornerRadius = 0;
    private int borderWidth = 0;
    /**
     * -16777216 is 0xFF000000, opaque black. It is the fallback wherever no border color is given.
     */
    private ColorStateList borderColors = ColorStateList.valueOf(-16777216);
    private boolean oval = false;
    /**
     * When false, the background still gets the scale type, border color and oval flag, but with
     * radius 0 and no border. See applyRoundingTo.
     */
    private boolean roundBackground = false;

    /**
     * These fields hold the drawables as stored after wrapping. Every later setting change is
     * re-applied to them, so callers don't have to set the drawables again.
     */
    private Drawable backgroundDrawable;
    private Drawable imageDrawable;
    /**
     * The scale type callers asked for, which getScaleType returns. It can differ from the type
     * the base class holds; see setScaleType.
     */
    private ScaleType scaleType;

    /**
     * Resource id of the current image. It is 0 when the image came from a bitmap or a drawable,
     * or when loading failed. setImageResource compares against it to skip reloading the same id.
     */
    private int imageResId;

    public RoundedImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);

        // A missing android:scaleType reads as -1, which selects FIT_CENTER.
        int index = a.getInt(R.styleable.RoundedImageView_android_scaleType, -1);
        if (index >= 0) {
            setScaleType(SCALE_TYPES[index]);
        } else {
            setScaleType(ScaleType.FIT_CENTER);
        }

        // -1 is used as the default so that a missing attribute ends up as 0, the same as a
        // negative one, after the checks below.
        cornerRadius = a.getDimensionPixelSize(R.styleable.RoundedImageView_corner_radius, -1);
        borderWidth = a.getDimensionPixelSize(R.styleable.RoundedImageView_border_width, -1);

        if (cornerRadius < 0) {
            cornerRadius = 0;
        }
        if (borderWidth < 0) {
            borderWidth = 0;
        }

        // A missing border_color gives null here, which falls back to opaque black.
        borderColors = a.getColorStateList(R.styleable.RoundedImageView_border_color);
        if (borderColors == null) {
            borderColors = ColorStateList.valueOf(-16777216);
        }

        roundBackground = a.getBoolean(R.styleable.RoundedImageView_round_background, false);
        oval = a.getBoolean(R.styleable.RoundedImageView_is_oval, false);

        // Any image or background set while the base constructors ran was configured with earlier
        // field values. Both are re-applied here with the attributes read above.
        updateImageDrawable();
        updateBackgroundDrawable();

        a.recycle();
    }

    /**
     * Looks up imageResId through Resources and passes the result to
     * RoundedImageDrawable.wrapDrawable. It passes null instead when the id is 0 or the lookup
     * throws, and returns null directly when no Resources are available.
     */
    private Drawable loadImageResource() {
        Resources res = getResources();
        if (res == null) {
            return null;
        }

        Drawable drawable = null;

        if (imageResId != 0) {
            try {
                drawable = res.getDrawable(imageResId);
            } catch (Exception e) {
                // Any exception from the lookup is logged. Resetting the id below also means a
                // later setImageResource with this same id is not skipped as unchanged.
                DebugLog.Logger.error("Unable to find resource: " + imageResId, e);
                // Don't try again.
                imageResId = 0;
            }
        }
        return RoundedImageDrawable.wrapDrawable(drawable);
    }

    /**
     * The background and image paths differ only in the background flag. That flag lets
     * applyRoundingTo drop the radius and border from the background while roundBackground is
     * false.
     */
    private void updateBackgroundDrawable() {
        applyRoundingTo(backgroundDrawable, true);
    }

    private void updateImageDrawable() {
        applyRoundingTo(imageDrawable, false);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws after every state change, such as pressed, so that anything depending on state,
        // like a ColorStateList border color, is drawn for the new state.
        invalidate();
    }

    public int getBorderColor() {
        // Returns only the list's default color, not the color for the current state.
        return borderColors.getDefaultColor();
    }

    public ColorStateList getBorderColors() {
        return borderColors;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    @Override
    public ScaleType getScaleType() {
        return scaleType;
    }

    @Override
    @SuppressLint("Override")
    public void setBackground(Drawable background) {
        // Routed through setBackgroundDrawable so that both entry points wrap and round the
        // background in the same way.
        setBackgroundDrawable(background);
    }

    @Override
    @Deprecated
    public void setBackgroundDrawable(Drawable background) {
        // Wraps, stores, rounds, then hands the drawable to the base class. The stored drawable is
        // the one that later setting changes act on.
        backgroundDrawable = RoundedImageDrawable.wrapDrawable(background);
        updateBackgroundDrawable();
        super.setBackgroundDrawable(backgroundDrawable);
    }

    /**
     * Set the color of the border.
     *
     * @param color The desired ARGB color.
     * @attr ref R.styleable#RoundedImageView_border_color
     */
    public void setBorderColor(int color) {
        setBorderColors(ColorStateList.valueOf(color));
    }

    /**
     * Set the colors of the border.
     *
     * @param colors The desired border colors; null resets them to black.
     * @attr ref R.styleable#RoundedImageView_border_color
     */
    public void setBorderColors (ColorStateList colors) {
        // Passing the current list returns early. null never equals the current list, so a null
        // argument always continues and resets the colors to black.
        if (borderColors.equals(colors)) {
            return;
        }

        borderColors = (colors != null) ? colors : ColorStateList.valueOf(-16777216);
        // Both drawables receive the new colors even while the border width is 0, so they are
        // already up to date if a width is set later.
        updateImageDrawable();
        updateBackgroundDrawable();
        if (borderWidth > 0) {
            invalidate();
        }
    }

    /**
     * Set the width of the border.
     *
     * @param width The desired width in pixel.
     * @attr ref R.styleable#RoundedImageView_border_width
     */
    public void setBorderWidth(int width) {
        if (borderWidth == width) {
            return;
        }

        // Unlike the constructor, this setter does no clamping. The value reaches the drawables
        // exactly as given.
        borderWidth = width;
        updateImageDrawable();
        updateBackgroundDrawable();
        invalidate();
    }

    /**
     * Set the corner radius.
     *
     * @param radius The corner radius of the image in pixel.
     * @attr ref R.styleable#RoundedImageView_corner_radius
     */
    public void setCornerRadius(int radius) {
        if (cornerRadius == radius) {
            return;
        }

        // Both drawables get the new radius, but the background stays at radius 0 while
        // roundBackground is false.
        cornerRadius = radius;
        updateImageDrawable();
        updateBackgroundDrawable();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Clearing the id makes a later setImageResource with the previous id load it again
        // instead of being skipped.
        imageResId = 0;
        // A bitmap goes through fromBitmap rather than wrapDrawable. After that, the path is the
        // same as in setImageDrawable.
        imageDrawable = RoundedImageDrawable.fromBitmap(bm);
        updateImageDrawable();
        super.setImageDrawable(imageDrawable);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        imageResId = 0;
        imageDrawable = RoundedImageDrawable.wrapDrawable(drawable);
        updateImageDrawable();
        super.setImageDrawable(imageDrawable);
    }

    @Override
    public void setImageResource(int resId) {
        // Passing the current id does nothing, so each resource is looked up once per change.
        // setImageBitmap, setImageDrawable and a failed load reset the id to 0, which allows a
        // reload.
        if (imageResId != resId) {
            imageResId = resId;
            imageDrawable = loadImageResource();
            updateImageDrawable();
            super.setImageDrawable(imageDrawable);
        }
    }

    /**
     * Control whether the RoundedImageView should be oval rather than rounded rect.
     * @param oval If the view should be oval rather than rounded rect.
     * @attr ref R.styleable#RoundedImageView_is_oval
     */
    public void setOval(boolean oval) {
        // There is no equality check here: every call re-applies both drawables and redraws. The
        // oval flag is applied to the background regardless of roundBackground.
        this.oval = oval;
        updateImageDrawable();
        updateBackgroundDrawable();
        invalidate();
    }

    /**
     * Control whether the background of the RoundedImageView should be affected by the rounding
     * settings.
     * @param round If the background should match the rounding settings.
     * @attr ref R.styleable#RoundedImageView_round_background
     */
    public void setRoundBackground(boolean round) {
        if (roundBackground == round) {
            return;
        }

        roundBackground = round;
        // Only the background depends on this flag, so the image drawable is left untouched.
        updateBackgroundDrawable();
        invalidate();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // null is rejected before any state changes.
        if (scaleType == null) {
            throw new NullPointerException();
        }

        if (this.scaleType != scaleType) {
            this.scaleType = scaleType;
            // Every type except MATRIX sets the base class to FIT_XY, so the drawable is stretched
            // over the whole view. The requested type reaches the rounded drawables through
            // applyRoundingTo. MATRIX is passed through to the base class unchanged.
            switch (scaleType) {
                case CENTER:
                case CENTER_CROP:
                case CENTER_INSIDE:
                case FIT_CENTER:
                case FIT_START:
                case FIT_END:
                case FIT_XY:
                    super.setScaleType(ScaleType.FIT_XY);
                    break;
                default:
                    super.setScaleType(scaleType);
                    break;
            }
            updateImageDrawable();
            updateBackgroundDrawable();
            invalidate();
        }
    }

    /**
     * Ignores null. A RoundedImageDrawable receives every setting. A LayerDrawable is walked layer
     * by layer, recursing into nested layers with the same background flag. Any other drawable is
     * left unrounded.
     */
    private void applyRoundingTo(Drawable drawable, boolean background) {
        if (drawable == null) {
            return;
        }
        if (drawable instanceof RoundedImageDrawable) {
            RoundedImageDrawable rounded = (RoundedImageDrawable) drawable;
            rounded.setScaleType(scaleType);
            // For a background while roundBackground is false, the radius and border width drop to
            // 0. For example, with radius 12 and border 2, the image gets radius 12 and border 2,
            // while the background gets radius 0 and border 0.
            rounded.setCornerRadius(background && !roundBackground ? 0.0f : cornerRadius);
            rounded.setBorderWidth(background && !roundBackground ? 0 : borderWidth);
            rounded.setBorderColor(borderColors);
            rounded.setCircle(oval);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int i = 0, layerCount = layers.getNumberOfLayers(); i < layerCount; i++) {
                applyRoundingTo(layers.getDrawable(i), background);
            }
        }
    }

}
