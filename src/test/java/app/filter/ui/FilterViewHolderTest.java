/*
 * Builds a single filter cell from line_filter_zoo_item and drives its thumbnail with a recording
 * ItemEventListener, with no adapter or RecyclerView involved. A tap must report onItemClick. A
 * long press must fetch the filter through getFilterItem, which marks it synced, and report
 * onItemsSwapped. After a second of looper time the liked heart must be visible.
 */
package app.filter.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.FrameLayout;

import com.elvaren.android.filter.ui.ItemEventListener;
import com.elvaren.android.pictail.sub1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.display.DisplayHelper;
import app.ui.fragment.DisplayConstants;
import sync.model.FilterVo;

@RunWith(RobolectricTestRunner.class)
public class FilterViewHolderTest {

    /** A filter cell reports taps with its row, and a long press that likes a filter shows the heart. */
    @Test
    public void tapReportsTheRowAndLongPressLikesTheFilter() {
        Context context = RuntimeEnvironment.getApplication();
        DisplayConstants.screenSize = new Point(1080, 1920);
        // Static display values set before the holder is built, as in the adapter test.
        DisplayConstants.heightPx = 480;
        // Inflating against a throwaway FrameLayout with attachToRoot false gives the row layout
        // params without attaching it.
        View row = LayoutInflater.from(context).inflate(R.layout.line_filter_zoo_item, new FrameLayout(context), false);
        FilterViewHolder holder = new FilterViewHolder(row, DisplayHelper.getInstance(context), new AnticipateOvershootInterpolator());

        final FilterVo filter = new FilterVo();
        final List<String> events = new ArrayList<>();
        holder.setListener(new ItemEventListener() {
            @Override
            public FilterVo getFilterItem(View thumb, int position) {
                filter.setSync(true); // the list marks the filter liked here
                return filter;
            }

            @Override
            public void onItemClick(View v, int position) {
                // The row never sits in a RecyclerView, so the holder's position is NO_POSITION
                // and the tap is expected to report -1.
                events.add("click " + position);
            }

            @Override
            public void onItemsSwapped(Integer from, Integer to) {
                events.add("swapped " + from);
            }

            @Override
            public boolean isSelectable(int position) {
                return false;
            }

            @Override
            public int getPrimaryPosition(int position) {
                return 0;
            }

            @Override
            public int getSecondaryPosition(int position) {
                return 0;
            }
        });

        holder.thumbImage.performClick();
        // The click comes first, so the events list must show the click ahead of the swap.
        holder.thumbImage.performLongClick();
        // One second of main-looper time runs the work the long press posted before the heart is
        // checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(View.VISIBLE, holder.likedImage.getVisibility());
        // The swap is reported with a null from, which toString renders as null.
        assertEquals("[click -1, swapped null]", events.toString());
    }
}
