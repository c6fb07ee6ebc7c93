package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A progress ring whose progress is given in degrees, 0 to 360.
 */
public class ProgressWheel extends ArcProgress {

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs, 360);
    }
}
