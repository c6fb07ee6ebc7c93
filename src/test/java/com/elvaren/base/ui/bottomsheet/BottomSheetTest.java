/*
 * Robolectric tests that show a BaseBottomSheetDialog subclass inside a BottomSheetLayout through
 * a fragment transaction. They check the sheet's position, that a tap on the content dismisses it,
 * and that its fragment is removed. They also check that an open sheet survives activity
 * recreation and that a sheet shown during the previous one's dismissal stays. Each test advances
 * the main looper with idle() after showing or dismissing and before asserting, so the posted work
 * has run.
 */
package com.elvaren.base.ui.bottomsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BottomSheetTest {

    /**
     * Smallest possible sheet: its view is a TextView, so getView() is non-null and can be
     * compared by identity with the layout's sheet view.
     */
    public static class FolderSheet extends BaseBottomSheetDialog {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            TextView view = new TextView(inflater.getContext());
            view.setText("folders");
            return view;
        }
    }

    /**
     * Uses the fixed id android.R.id.list rather than a generated one, so the layout built after
     * recreation carries the same id the sheet fragment was shown into.
     */
    public static class SheetActivity extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            BottomSheetLayout layout = new BottomSheetLayout(this);
            layout.setId(android.R.id.list);
            setContentView(layout);
        }
    }

    private static void idle() {
        // Moves the main looper's clock one second ahead, which runs the committed transactions
        // and any animation steps posted within that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aSheetShowsOverTheContentAndATouchOnTheContentDismissesIt() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BottomSheetLayout layout = new BottomSheetLayout(activity);
        layout.setId(View.generateViewId());
        // Content child under the sheet; the later tap lands on it, not on the sheet.
        layout.addView(new View(activity));
        activity.setContentView(layout);
        // With interception on, the test expects a tap on the content to dismiss the sheet rather
        // than reach the child.
        layout.setInterceptContentTouch(true);
        layout.setPeekSheetTranslation(300);
        // One-element array so the anonymous listener can count calls; the test expects exactly
        // one.
        final int[] dismissed = {0};
        layout.addOnSheetDismissedListener(new OnSheetDismissedListener() {
            @Override
            public void onDismissed(BottomSheetLayout sheetLayout) {
                dismissed[0]++;
            }
        });

        FolderSheet sheet = new FolderSheet();
        sheet.showInContainer(activity.getSupportFragmentManager().beginTransaction(), layout.getId());
        idle();
        assertTrue(layout.isSheetShowing());
        assertSame(sheet.getView(), layout.getSheetView());
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 1000);
        // Worked number: a 1000-pixel-high layout with a peek translation of 300 puts the sheet's
        // top at 1000 - 300 = 700.
        assertEquals(700, sheet.getView().getTop());

        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time form a tap at y = 100, well above the
        // sheet's top at 700.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 100, 0));
        idle();

        assertFalse(layout.isSheetShowing());
        assertEquals(1, dismissed[0]);
        assertFalse(sheet.isAdded());
        // The container id as a string is the tag looked up; after dismissal no fragment is left
        // under it.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(layout.getId())));
    }

    @Test
    public void anOpenSheetShowsAgainWhenTheScreenIsRecreated() {
        ActivityController<SheetActivity> controller = Robolectric.buildActivity(SheetActivity.class).setup();
        new FolderSheet().showInContainer(controller.get().getSupportFragmentManager().beginTransaction(), android.R.id.list);
        idle();

        // Destroys and rebuilds the activity; the sheet fragment is restored by the fragment
        // manager into the new layout with the same id.
        controller.recreate();
        idle();

        assertTrue(((BottomSheetLayout) controller.get().findViewById(android.R.id.list)).isSheetShowing());
    }

    @Test
    public void aSheetShownWhileThePreviousOneSlidesDownStays() {
        FragmentActivity activity = Robolectric.buildActivity(SheetActivity.class).setup().get();
        FolderSheet first = new FolderSheet();
        first.showInContainer(activity.getSupportFragmentManager().beginTransaction(), android.R.id.list);
        idle();

        // No idle() between dismiss and the second show, so the second sheet arrives while the
        // first is still being dismissed.
        first.dismiss();
        FolderSheet second = new FolderSheet();
        second.showInContainer(activity.getSupportFragmentManager().beginTransaction(), android.R.id.list);
        idle();

        BottomSheetLayout layout = activity.findViewById(android.R.id.list);
        assertSame(second.getView(), layout.getSheetView());
        assertTrue(second.isAdded());
        assertFalse(first.isAdded());
    }
}
