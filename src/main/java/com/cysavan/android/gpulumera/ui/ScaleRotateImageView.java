package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.elvaren.base.ui.ScaleImageView;

/**
 * A ScaleImageView button that the screens also turn with the device orientation.
 */
public class ScaleRotateImageView extends ScaleImageView {

    public ScaleRotateImageView(Context context) {
        super(context);
    }

    public ScaleRotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleRotateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Puts the button back at rest: normal size, not turned.
     */
    public void reset() {
        setScaleX(1.0f);
        setScaleY(1.0f);
        setRotation(0f);
    }
}
