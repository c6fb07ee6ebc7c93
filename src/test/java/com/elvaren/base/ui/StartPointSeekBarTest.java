/*
 * Checks that StartPointSeekBar maps a touch position to a value in the 10..20 range set by the
 * minValue and maxValue attributes. It also checks that setValue takes a value inside that range.
 * The bar is 400 px wide with 20 px padding on each side, and the value from every progress
 * callback is collected.
 */
package com.elvaren.base.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.elvaren.android.pictail.sub1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartPointSeekBarTest {

    @Test
    public void aTouchOnTheTrackGivesTheValueAtThatPointOfTheRange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.minValue, "10")
                .addAttribute(R.attr.maxValue, "20")
                .build();
        StartPointSeekBar seekBar = new StartPointSeekBar(activity, attrs);
        seekBar.setLRPadding(20);
        seekBar.layout(0, 0, 400, 40);
        // DOWN and UP may each report a value, so every value is kept and only the last is
        // checked.
        final List<Double> values = new ArrayList<>();
        seekBar.setOnSeekBarChangeListener(new StartPointSeekBar.ValueChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar bar, double value) {
                values.add(value);
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar bar) {
            }
        });

        // the track runs from x 20 to 380: x 110 is a quarter of the way
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 110, 20, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 110, 20, 0));
        // Worked: 90 px into a 360 px track is 0.25, and 10 + 0.25 × (20 − 10) = 12.5.
        assertEquals(12.5, values.get(values.size() - 1), 0.001);

        // a value inside a range that does not hold 0..1 is taken
        seekBar.setValue(15);
        // getProgress gives back the value in range units, not as a 0..1 fraction.
        assertEquals(15, seekBar.getProgress());
    }
}
