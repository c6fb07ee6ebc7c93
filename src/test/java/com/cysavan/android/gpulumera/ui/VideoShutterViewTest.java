/*
 * Checks two gates of VideoShutterView. First, a mode change requested while another is still
 * animating is dropped, not queued. Second, a tap reaches the click listener only when the shutter
 * listener allows it and at least 300 ms of wall-clock time have passed since the last click. A
 * refused tap doesn't start that window, since the allowed tap right after it clicks.
 */
package com.cysavan.android.gpulumera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoShutterViewTest {

    private static void touch(View root, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 50, 50, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View root) {
        touch(root, MotionEvent.ACTION_DOWN);
        touch(root, MotionEvent.ACTION_UP);
    }

    @Test
    public void aModeChangeRunsToItsEndBeforeTheNextIsTaken() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoShutterView shutter = new VideoShutterView(activity, null);

        // SHOW takes effect at once and starts an animation.
        shutter.setMode(VideoShutterView.Mode.SHOW);
        assertEquals(VideoShutterView.Mode.SHOW, shutter.getMode());
        assertTrue(shutter.isAnimating());

        // Requested while SHOW is still animating, so the mode must stay SHOW.
        shutter.setMode(VideoShutterView.Mode.PAUSE);
        assertEquals(VideoShutterView.Mode.SHOW, shutter.getMode());

        // One second of looper time lets the animation end, after which the same PAUSE request is
        // accepted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(shutter.isAnimating());
        shutter.setMode(VideoShutterView.Mode.PAUSE);
        assertEquals(VideoShutterView.Mode.PAUSE, shutter.getMode());
    }

    @Test
    public void aTouchTheGateRefusesOrThatFollowsWithin300MsMakesNoClick() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        VideoShutterView shutter = new VideoShutterView(activity, null);
        // Sized and laid out inside a root, so touches at (50,50) on the root land inside the
        // shutter.
        root.addView(shutter, new FrameLayout.LayoutParams(200, 200));
        activity.setContentView(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 200, 200);

        int[] clicks = {0};
        boolean[] allowed = {false};
        shutter.setOnClickListener(v -> clicks[0]++);
        // The shutter listener is consulted before a click; it reads allowed, so the test can flip
        // the answer between taps.
        shutter.setOnVideoShutterListener(() -> allowed[0]);

        tap(root);
        assertEquals(0, clicks[0]);

        allowed[0] = true;
        tap(root);
        assertEquals(1, clicks[0]);
        // This tap follows the accepted one immediately, inside 300 ms, so no click is counted.
        tap(root);
        assertEquals(1, clicks[0]);

        Thread.sleep(350); // the view times touches by the wall clock
        tap(root);
        assertEquals(2, clicks[0]);
    }
}
