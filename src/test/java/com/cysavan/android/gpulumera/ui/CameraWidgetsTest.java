/*
 * Checks two custom camera widgets by feeding them synthetic touch events. The first is a
 * ViewPagerWithLock, which must ignore a swipe while locked and turn a page once unlocked. The
 * second is a VerticalSeekBar, whose progress comes from the vertical touch position. touch
 * builds, dispatches and recycles one event per call, and swipeLeft strings these events into a
 * right-to-left drag.
 */
package com.cysavan.android.gpulumera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraWidgetsTest {

    /**
     * Each event uses the current uptime as both down time and event time, and the event is
     * recycled once dispatched.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void swipeLeft(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 380, 100);
        // A down at 380, then nine moves from 340 to 20 in 40 px steps, so the drag covers 360 px
        // of a 400 px page.
        for (int x = 340; x >= 20; x -= 40) {
            touch(view, MotionEvent.ACTION_MOVE, x, 100);
        }
        touch(view, MotionEvent.ACTION_UP, 20, 100);
    }

    @Test
    public void lockedPagerRefusesASwipeAndUnlockedPagerTurnsThePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPagerWithLock pager = new ViewPagerWithLock(activity);
        // Three plain pages, so a page 1 exists to the right of page 0 for the swipe to reach.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        activity.setContentView(pager);
        // Measured and laid out at 400x200 by hand, so the pager has a page width without waiting
        // for a layout pass.
        pager.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 400, 200);

        // While locked, the full drag must leave the pager on page 0.
        pager.lock();
        swipeLeft(pager);
        assertEquals(0, pager.getCurrentItem());

        // The same drag after unlock must move it on by exactly one page.
        pager.unlock();
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void verticalSeekBarTakesItsProgressFromTheTouchHeight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VerticalSeekBar seekBar = new VerticalSeekBar(activity);
        final List<String> calls = new ArrayList<>();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                calls.add("changed " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                calls.add("start");
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                calls.add("stop");
            }
        });
        // Zero padding makes the whole 200 px height the track, so the touch height maps straight
        // onto progress.
        seekBar.setPadding(0, 0, 0, 0);
        seekBar.layout(0, 0, 40, 200);

        // a quarter of the way down from the top of a 0..100 bar
        touch(seekBar, MotionEvent.ACTION_DOWN, 20, 50);
        touch(seekBar, MotionEvent.ACTION_UP, 20, 50);

        // y = 50 on a 200 px bar is 25% from the top, and the bar counts up from the bottom, so
        // the progress is 100 - 25 = 75.
        assertEquals(75, seekBar.getProgress());
        // Listener order: start tracking comes first, a change to 75 somewhere in between, and
        // stop comes last.
        assertEquals("start", calls.get(0));
        assertTrue(calls.contains("changed 75"));
        assertEquals("stop", calls.get(calls.size() - 1));
    }
}
