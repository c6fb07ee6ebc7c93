/*
 * Puts a FolderAdapter in a RecyclerView that is measured and laid out at 1080x1920 by hand. It
 * checks that the folder named as current is drawn in the active color and the other folder in the
 * inactive one. It also checks that touching a row hands the listener the very LabelItem that row
 * was built from.
 */
package com.cysavan.android.gpulumera.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.android.pictail.sub1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import app.data.model.LabelItem;

@RunWith(RobolectricTestRunner.class)
public class FolderAdapterTest {

    private static LabelItem folder(String label, int position) {
        LabelItem item = new LabelItem();
        item.setLabel(label);
        item.position = position;
        return item;
    }

    @Test
    public void theCurrentFolderIsMarkedAndATapReportsTheTappedFolder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LabelItem camera = folder("Camera", 7);
        // The third argument names the current folder and is matched against the labels, so the
        // Pictail row must be the active one; false is passed as is.
        FolderAdapter adapter = new FolderAdapter(activity,
                new ArrayList<>(Arrays.asList(folder("Pictail", 3), camera)), "Pictail", false);
        final LabelItem[] picked = new LabelItem[1];
        adapter.setItemClickListener(new FolderAdapter.OnFolderClickListener() {
            @Override
            public void onItemClick(int position, LabelItem item) {
                picked[0] = item;
            }
        });
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // Measuring and laying out by hand makes the RecyclerView create both rows even though it
        // is never attached to a window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        assertEquals(2, list.getChildCount());
        TextView first = list.getChildAt(0).findViewById(R.id.tv_folder);
        TextView second = list.getChildAt(1).findViewById(R.id.tv_folder);
        assertEquals("Camera", second.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.album_folder_color_active), first.getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.album_folder_color_inactive), second.getCurrentTextColor());

        View row = list.getChildAt(1).findViewById(R.id.btn_background);
        // A down and up at the same point with no movement counts as a click on the row's
        // background view.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        // assertSame checks identity: the listener must get the camera object itself, not an equal
        // copy.
        assertSame(camera, picked[0]);
    }
}
