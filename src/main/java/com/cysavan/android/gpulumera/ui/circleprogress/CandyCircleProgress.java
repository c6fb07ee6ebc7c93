/*
 * Indeterminate-style progress bar whose spinner is a CircleProgressDrawable, built in every
 * constructor with a stroke of 1.88 dp converted through BottomMenuStyle. The drawable is
 * installed as ProgressBar's indeterminate drawable, so ProgressBar starts and stops it as an
 * Animatable while the bar runs in indeterminate mode. Detaching from the window stops the
 * drawable's animators and drops the reference.
 */
package com.cysavan.android.gpulumera.ui.circleprogress;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.annotation.RequiresApi;

import app.filter.ui.BottomMenuStyle;

public class CandyCircleProgress extends ProgressBar {
    private CircleProgressDrawable circleDrawable;
    public CandyCircleProgress (Context context) {
        super(context);
        initDrawable(context.getApplicationContext());
    }

    /**
     * Receives the application context from every constructor, never the caller's own context.
     */
    private void initDrawable(Context context) {
        // The stroke width is 1.88 dp in pixels; it acts as the minimum stroke in
        // CircleProgressDrawable.onBoundsChange.
        circleDrawable = new CircleProgressDrawable(BottomMenuStyle.getInstance(context).dpToPixels(1.88f));
        setIndeterminateDrawable(circleDrawable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The null check makes a second detach skip the stop, since the field stays null
        // afterwards.
        if (null != circleDrawable) {
            circleDrawable.stop();
            circleDrawable = null;
        }
    }

    public CandyCircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawable(context.getApplicationContext());
    }

    public CandyCircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDrawable(context.getApplicationContext());
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CandyCircleProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDrawable(context.getApplicationContext());
    }
}
