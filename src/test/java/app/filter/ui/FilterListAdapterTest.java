/*
 * Checks FilterListAdapter over a newly built BeautyFilterPresets catalogue. openList clears the
 * static catalogue, starts a new one and waits for it with FilterManagerTest.awaitStart. It then
 * attaches the adapter to a horizontal RecyclerView laid out at 4000x480, so enough rows get view
 * holders for thumb to reach them. One test taps a thumbnail and checks the selection and the
 * click callback. The other long-presses two filters and checks that they are pinned, in order,
 * ahead of a splitter row.
 */
package app.filter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elvaren.android.filter.ui.FilterAdapter;
import com.elvaren.android.pictail.sub1.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.config.BaseBeautyFilters;
import app.config.BeautyFilterPresets;
import app.display.DisplayHelper;
import app.ui.fragment.DisplayConstants;
import beauty.filter.FilterManagerTest;
import sync.model.FilterVo;

@RunWith(RobolectricTestRunner.class)
public class FilterListAdapterTest {

    /**
     * Shared by openList, layout and thumb; reassigned on each openList call.
     */
    private RecyclerView list;

    @After
    public void tearDown() {
        Glide.tearDown(); // the thumbnails started Glide on this test's application
    }

    /**
     * callback may be null; the pinning test passes null and relies on the adapter's own
     * long-press handling.
     */
    private FilterListAdapter openList(FilterAdapter.FilterCallback callback) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // These static values are set before the catalogue and the holders are built; the label
        // matches the preferences file FilterManagerTest writes.
        DisplayConstants.label = "pictail_pref";
        DisplayConstants.screenSize = new Point(1080, 1920);
        DisplayConstants.heightPx = 480;
        // a fresh catalogue, as at a new start of the app
        java.lang.reflect.Field shared = BaseBeautyFilters.class.getDeclaredField("presetsInstance");
        shared.setAccessible(true);
        // Setting the static presetsInstance to null via reflection keeps catalogue state from an
        // earlier test in this JVM out of this one.
        shared.set(null, null);
        BeautyFilterPresets presets = BeautyFilterPresets.initialize(context);
        // Blocks until the catalogue reports its start, so the adapter below is built over loaded
        // filters.
        FilterManagerTest.awaitStart(presets);

        FilterListAdapter adapter = new FilterListAdapter(presets, DisplayHelper.getInstance(context), 0, false);
        adapter.setFilterListener(callback);
        list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        // View holders exist only after measure and layout, and thumb reads them.
        layout();
        return adapter;
    }

    private void layout() {
        // The EXACTLY 4000 px width makes room for several rows at once; the pinning test reaches
        // position 4.
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 480);
        // Runs work the adapter posted during layout, such as rebinds after a change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View thumb(int position) {
        return ((FilterViewHolder) list.findViewHolderForAdapterPosition(position)).thumbImage;
    }

    /** Tapping a thumbnail selects its row and tells the panel which row it was. */
    @Test
    public void tapSelectsTheRow() throws Exception {
        final List<Integer> clicked = new ArrayList<>();
        FilterListAdapter adapter = openList(new FilterAdapter.FilterCallback() {
            @Override
            public boolean isSelectable(int position) {
                // Returning false here still leaves position 1 selected below, so the adapter
                // keeps its own selection whatever this answers.
                return false;
            }

            @Override
            public FilterVo getFilterItem(View thumb, int position) {
                return null;
            }

            @Override
            public void onItemClick(View v, int position) {
                clicked.add(position);
            }

            @Override
            public void onItemDropped(Integer position) {
            }
        });

        // Row 1 is tapped, and the assertions expect both the adapter's selection and the
        // callback's recorded position to be 1.
        thumb(1).performClick();

        assertEquals(1, adapter.getSelectedPosition());
        assertEquals("[1]", clicked.toString());
    }

    /** Long-pressing filters pins them, in order, ahead of a splitter row. */
    @Test
    public void longPressPinsFiltersBeforeTheSplitter() throws Exception {
        FilterListAdapter adapter = openList(null);
        int rows = adapter.getItemCount();
        // Rows 1 and 2 are captured before any pinning, to check identity afterwards.
        FilterVo first = adapter.getItemAt(1);
        FilterVo second = adapter.getItemAt(2);

        thumb(1).performLongClick();
        // Lays out again so the rows shifted by the pin get view holders at their new positions.
        layout();
        // the second filter has moved two rows down, behind the pinned one and the splitter
        thumb(4).performLongClick();
        layout();

        // Count trace: N rows become N + 2 after the first pin (the pinned row plus the splitter),
        // then N + 3 after the second. The originals stay in the list.
        assertEquals(rows + 3, adapter.getItemCount());
        assertSame(first, adapter.getItemAt(0));
        // The pinned rows hold the same FilterVo instances as the rows that were long-pressed.
        assertSame(second, adapter.getItemAt(1));
        // Position 2, right after the two pinned filters, has view type 5, which is the splitter.
        assertEquals(5, adapter.getItemViewType(2));
        assertTrue(second.isSync());
        // Reads the rebound row 1 to check it shows the second filter's name.
        TextView name = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_filter);
        assertEquals(second.getName(), name.getText().toString());
    }
}
