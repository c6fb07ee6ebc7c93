/*
 * Draws a directional shadow as a linear gradient that fills the whole view, from a start colour
 * to an end colour along one of four directions chosen by `orientation` (read from the
 * `shadow_orientation` attribute, default 1). On its first size change, `onSizeChanged` records
 * the measured size, builds the gradient once into `shadowPaint`, and for orientations 1 and 2
 * collapses the view to a 1 px (or 0 px) line through `applySize`. After that collapse, `onDraw`
 * sees a height of at most 1 and paints the flat end-line colour instead of the gradient. The
 * colour and orientation setters only take effect if they are called before that first size
 * change, because the gradient is never rebuilt.
 */
package com.elvaren.base.ui;

import com.elvaren.android.pictail.sub1.R;


import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

public class ShadowView extends View {

    private final int defaultLineColor = Color.parseColor("#dedede");
    private final int defaultStartColor = Color.parseColor("#1f000000");
    private final int defaultEndColor = Color.parseColor("#00000000");

    private Paint shadowPaint;
    private LinearGradient gradient;
    private ConstraintSet constraintSet;

    /**
     * Selects the gradient direction: 0 runs bottom to top, 1 top to bottom, 2 left to right and 3
     * right to left; any other value draws nothing and builds no gradient.
     */
    private int orientation = 1;
    /**
     * Extent along the gradient axis (height for orientations 0 and 1, width for 2 and 3), set
     * only on the first size change while it is still negative.
     */
    private int length = -1;
    private int initialWidth = -1;
    private int initialHeight = -1;
    private boolean drawEndLine = true;
    private int endLineColor = defaultLineColor;

    private int startColor = defaultStartColor;
    private int endColor = defaultEndColor;

    /**
     * Guards the one-time resize so that the re-layout triggered by `applySize` does not call it
     * again.
     */
    private boolean sizeApplied = false;

    public ShadowView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {

        if (attrs != null) {
            orientation = context.obtainStyledAttributes(attrs, R.styleable.ShadowView).getInt(R.styleable.ShadowView_shadow_orientation, 1);
        }

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setDither(true);

        // Renders the view into a software layer using `shadowPaint`.
        setLayerType(View.LAYER_TYPE_SOFTWARE, shadowPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only orientations 0 to 3 are drawn
        if (orientation != 0
                && orientation != 1
                && orientation != 2
                && orientation != 3) {
            return;
        }

        // Once orientation 1 or 2 has collapsed the view to 1 px, this branch paints the solid end
        // line; with `drawEndLine` false the view is 0 px and nothing visible is drawn.
        if (canvas.getHeight() <= 1 && drawEndLine) {
            canvas.drawColor(endLineColor);
        } else {
            canvas.drawPaint(shadowPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The initial width, height and `length` are captured only on the first call, so later
        // size changes leave them unchanged.
        if (initialWidth < 0) {
            initialWidth = w;
        }
        if (initialHeight < 0) {
            initialHeight = h;
        }
        if (length < 0) {
            if (orientation == 0) {
                length = h;
            } else if (orientation == 1) {
                length = h;
            } else if (orientation == 2) {
                length = w;
            } else if (orientation == 3) {
                length = w;
            }
        }

        // The shader is built against the first `w` and `h` and kept; with `MIRROR` tiling, a
        // larger view later sees the gradient reflected rather than stretched.
        if (gradient == null) {
            if (orientation == 0) {
                gradient = new LinearGradient(
                        0, h, 0, 0,
                        startColor, endColor,
                        Shader.TileMode.MIRROR
                );
            } else if (orientation == 1) {
                gradient = new LinearGradient(
                        0, 0, 0, h,
                        startColor, endColor,
                        Shader.TileMode.MIRROR
                );
            } else if (orientation == 2) {
                gradient = new LinearGradient(
                        0, 0, w, 0,
                        startColor, endColor,
                        Shader.TileMode.MIRROR
                );
            } else if (orientation == 3) {
                gradient = new LinearGradient(
                        w, 0, 0, 0,
                        startColor, endColor,
                        Shader.TileMode.MIRROR
                );
            } else {
                return;
            }
            shadowPaint.setShader(gradient);
        }

        if (!sizeApplied) {
            // Set before `applySize`, because the new size it applies triggers another
            // `onSizeChanged`.
            sizeApplied = true;
            if (orientation == 1) {
                // Orientation 1 gets width 0 and height 1 (or 0); orientation 2 gets width 1 (or
                // 0) and height 0; orientations 0 and 3 keep their size.
                applySize(0, drawEndLine ? 1 : 0);
            } else if (orientation == 2) {
                applySize(drawEndLine ? 1 : 0, 0);
            }
        }
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
    }

    public void setEndLineColor(int endLineColor) {
        this.endLineColor = endLineColor;
    }

    public void setIsDrawEndLine(boolean isDrawEndLine) {
        this.drawEndLine = isDrawEndLine;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
    }

    private void applySize(int width, int height) {
        // Inside a `ConstraintLayout`, a dimension of 0 means match constraints, so the view keeps
        // its constrained span along the long axis; elsewhere 0 is written straight into the
        // layout params as zero pixels.
        if (getParent() instanceof ConstraintLayout) {
            if (constraintSet == null) {
                constraintSet = new ConstraintSet();
            }
            constraintSet.clone((ConstraintLayout) getParent());
            constraintSet.constrainWidth(getId(), width);
            constraintSet.constrainHeight(getId(), height);
            constraintSet.applyTo((ConstraintLayout) getParent());
            invalidate();
        } else {
            getLayoutParams().width = width;
            getLayoutParams().height = height;
            invalidate();
        }
    }
}
