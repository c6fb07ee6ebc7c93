/*
 * Checks two pressable layouts by sending synthetic touch events straight to them. touch builds
 * one MotionEvent at the current uptime with no meta state, so a DOWN then an UP at the same point
 * make a tap. The RippleRelativeLayout test expects one ripple-click callback carrying the button
 * itself. The ScaleLinearLayout test expects its child to grow to 1.1 while pressed and return to
 * 1.0 on release, with a click counted only when the release falls inside the bounds.
 */
package com.elvaren.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PressButtonsTest {

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aTapOnARippleButtonReachesItsListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RippleRelativeLayout button = new RippleRelativeLayout(activity);
        activity.setContentView(button);
        // Gives the button 100 by 50 bounds, so 50,25 is its center and both events hit it.
        button.layout(0, 0, 100, 50);
        final List<View> taps = new ArrayList<>();
        button.setOnClickRippleListener(new RippleClickListener() {
            @Override
            public void onClickRipple(View view) {
                taps.add(view);
            }
        });

        touch(button, MotionEvent.ACTION_DOWN, 50, 25);
        touch(button, MotionEvent.ACTION_UP, 50, 25);
        // Runs anything the button posted after the release before taps is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, taps.size());
        assertSame(button, taps.get(0));
    }

    @Test
    public void aScaleLinearLayoutGrowsWhilePressedAndClicksOnlyOnAReleaseInside() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScaleLinearLayout button = new ScaleLinearLayout(activity);
        View icon = new View(activity);
        button.addView(icon);
        button.layout(0, 0, 100, 50);
        final int[] clicks = {0};
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clicks[0]++;
            }
        });

        touch(button, MotionEvent.ACTION_DOWN, 50, 25);
        // The scale is read from the child view, since that is what is expected to grow while the
        // layout is pressed.
        assertEquals(1.1f, icon.getScaleX(), 0.001f);
        touch(button, MotionEvent.ACTION_UP, 50, 25);
        assertEquals(1.0f, icon.getScaleX(), 0.001f);
        assertEquals(1, clicks[0]);

        touch(button, MotionEvent.ACTION_DOWN, 50, 25);
        // x 300 lies outside the 100 px width, so this release must not count and the click count
        // stays 1.
        touch(button, MotionEvent.ACTION_UP, 300, 25);
        assertEquals(1, clicks[0]);
    }
}
