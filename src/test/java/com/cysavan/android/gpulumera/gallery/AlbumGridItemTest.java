/*
 * Binds grid items through an ItemAdapter with no RecyclerView, creating and binding one holder
 * per position, and checks what each cell shows. The checks cover the new badge, the video length
 * and play icon, the cell width and the loading spinner. item builds entries; the test uses a
 * durationSeconds of -1 for a photo, a positive value for a video and an id of -1 for a
 * placeholder.
 */
package com.cysavan.android.gpulumera.gallery;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.adapter.ItemAdapter;
import com.elvaren.base.ui.adapter.items.MediaItem;
import com.elvaren.base.ui.adapter.viewholders.ItemViewHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.ui.fragment.DisplayConstants;

@RunWith(RobolectricTestRunner.class)
public class AlbumGridItemTest {

    @After
    public void tearDown() {
        Glide.tearDown(); // the thumbnails started Glide on this test's application
    }

    private static AlbumGridItem item(int id, long durationSeconds) {
        AlbumGridItem item = new AlbumGridItem(id);
        item.filePath = "/sdcard/DCIM/Pictail/" + id;
        item.dateModified = "1700000000";
        item.durationSeconds = durationSeconds;
        return item;
    }

    /**
     * Creates the holder for the position's own view type, so photos, videos and placeholders each
     * get their own layout.
     */
    private static View cell(ItemAdapter<MediaItem> adapter, FrameLayout parent, int position) {
        ItemViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void videoCellsShowTheirLengthNewItemsTheirBadgeAndPlaceholdersASpinner() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The width is derived from this static screen size, so it is set before binding: with
        // spacing s, the side is (1080 - 2s) / 3, three cells to a row.
        DisplayConstants.screenSize = new Point(1080, 1920);
        AlbumGridItem photo = item(1, -1);
        photo.isNew = true;
        ItemAdapter<MediaItem> adapter = new ItemAdapter<MediaItem>(Arrays.<MediaItem>asList(
                photo, item(2, 3725), item(3, 125), item(-1, -1)), null);
        FrameLayout parent = new FrameLayout(activity);

        View photoCell = cell(adapter, parent, 0);
        assertEquals(View.VISIBLE, photoCell.findViewById(R.id.iv_new).getVisibility());
        // A photo's layout has no duration view at all, so the lookup returns null.
        assertEquals(null, photoCell.findViewById(R.id.tv_video_duration));
        int side = (1080 - 2 * activity.getResources().getDimensionPixelSize(R.dimen.image_image_spacing)) / 3;
        assertEquals(side, photoCell.getLayoutParams().width);

        View longVideo = cell(adapter, parent, 1);
        // 3725 s is 1 h 2 min 5 s and shows with an hours field; 125 s is under an hour and shows
        // as 02:05 below.
        assertEquals("01:02:05", ((TextView) longVideo.findViewById(R.id.tv_video_duration)).getText().toString());
        assertEquals(View.VISIBLE, longVideo.findViewById(R.id.iv_video_play).getVisibility());
        assertEquals(View.GONE, longVideo.findViewById(R.id.iv_new).getVisibility());
        assertEquals("02:05", ((TextView) cell(adapter, parent, 2).findViewById(R.id.tv_video_duration)).getText().toString());

        View placeholder = cell(adapter, parent, 3);
        assertEquals(View.VISIBLE, placeholder.findViewById(R.id.pb_loading).getVisibility());
    }
}
