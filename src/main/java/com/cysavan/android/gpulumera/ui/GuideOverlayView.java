/*
 * Draws thin translucent guides chosen by setGuidelines, within a height that depends on
 * setIs16x9. Both setters only store the value and invalidate; all geometry is worked out in
 * onDraw from the current size.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Composition guides over the camera preview: 0 none, 1 a grid of thirds, 2 a circle with a
 * cross through its centre. In 16:9 the guides cover the whole view; otherwise they cover the
 * 3:4 preview area at its top.
 */
public class GuideOverlayView extends View {

    public static final int GUIDE_NONE = 0;
    public static final int GUIDE_LINES = 1;
    public static final int GUIDE_CIRCLE = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Values other than GUIDE_LINES and GUIDE_CIRCLE draw nothing.
     */
    private int guidelines = GUIDE_NONE;
    private boolean is16x9 = false;

    public GuideOverlayView(Context context) {
        this(context, null);
    }

    public GuideOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        paint.setColor(0x99FFFFFF);
    }

    public void setGuidelines(int guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setIs16x9(boolean is16x9) {
        this.is16x9 = is16x9;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        // Outside 16:9 the guide area is width*4/3 tall, capped at the view height; e.g. a 1080 px
        // wide view gives 1440 px, so the guides stop there even if the view is 1920 px tall.
        float h = is16x9 ? getHeight() : Math.min(getHeight(), w * 4 / 3);
        if (guidelines == GUIDE_LINES) {
            // i = 1 and 2 give the two vertical and two horizontal lines at thirds, e.g. x = 360
            // and 720 for a 1080 px width.
            for (int i = 1; i <= 2; i++) {
                canvas.drawLine(w * i / 3, 0, w * i / 3, h, paint);
                canvas.drawLine(0, h * i / 3, w, h * i / 3, paint);
            }
        } else if (guidelines == GUIDE_CIRCLE) {
            // The radius is a third of the shorter side, so the circle stays inside the guide
            // area.
            canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 3, paint);
            canvas.drawLine(w / 2, 0, w / 2, h, paint);
            canvas.drawLine(0, h / 2, w, h / 2, paint);
        }
    }
}
