/*
 * Checks that the spinner is indeterminate, and that its CircleProgressDrawable runs once started
 * and stops when the spinner is removed from its parent.
 */
package com.cysavan.android.gpulumera.ui.circleprogress;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CandyCircleProgressTest {

    @Test
    public void theSpinnerDrawsTheAnimatedArcAndStopsItWhenTheViewGoes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        CandyCircleProgress spinner = new CandyCircleProgress(activity, null);
        root.addView(spinner);
        assertTrue(spinner.isIndeterminate());

        // the progress bar starts its Animatable drawable on the first frame it draws
        CircleProgressDrawable arc = (CircleProgressDrawable) spinner.getIndeterminateDrawable();
        arc.start();
        assertTrue(arc.isRunning());

        // Removing the view detaches it from the window, and the arc must stop running with it.
        root.removeView(spinner);
        assertFalse(arc.isRunning());
    }
}
