/*
 * Tests ItemAdapter in a RecyclerView with a one-column SmoothScrollGridLayoutManager, laid out at
 * 300 by 2000 px so every row is on screen. Each Row picks its own layout and builds and binds its
 * own ItemViewHolder. Host records grid clicks and load-more calls and answers each load-more
 * through the adapter. Each test calls initialize before showing the adapter, then checks view
 * types and click routing, drawn and restored selection, selection moving with a removed row, and
 * load-more firing once per growth of the list.
 */
package com.elvaren.base.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.base.ui.adapter.items.MediaItem;
import com.elvaren.base.ui.adapter.viewholders.ItemViewHolder;
import com.elvaren.base.ui.flexibleadapter.common.SmoothScrollGridLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemAdapterTest {

    /** A row whose layout (view type) is android's text row or two-line row. */
    static class Row extends MediaItem<ItemViewHolder> {
        final String text;
        final int layout;

        Row(String text, int layout) {
            this.text = text;
            this.layout = layout;
        }

        /**
         * The layout resource also serves as the view type, which is how getItemViewType tells the
         * two rows apart.
         */
        @Override
        public int getLayoutRes() {
            return layout;
        }

        @Override
        public ItemViewHolder createViewHolder(ItemAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            // Inflated with attachToRoot false, since the RecyclerView attaches row views itself.
            return new ItemViewHolder(inflater.inflate(layout, parent, false), adapter);
        }

        @Override
        public void bindViewHolder(ItemAdapter adapter, ItemViewHolder holder, int position, List payloads) {
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(text);
            // Selection is applied on every bind, so a rebound row's isSelected follows the
            // adapter.
            adapter.applySelection(holder.itemView, position, adapter.isSelected(position));
        }
    }

    static class Host implements BaseRecyclerAdapter.OnItemClickListener, ItemAdapter.OnLoadMoreListener {
        final List<Integer> clicks = new ArrayList<>();
        int loadMoreCalls;
        ItemAdapter<Row> adapter;

        @Override
        public boolean onGridItemClick(int position) {
            clicks.add(position);
            return true;
        }

        @Override
        public void onLoadMore() {
            loadMoreCalls++;
            // Hands straight back to adapter.loadMore; loadMoreCalls counts how often the adapter
            // asks.
            adapter.loadMore();
        }
    }

    /**
     * Attaches the adapter and runs a full layout pass, so rows exist before any assertion.
     */
    private static RecyclerView show(Activity activity, ItemAdapter<Row> adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new SmoothScrollGridLayoutManager(activity, 1));
        list.setAdapter(adapter);
        relayout(list);
        return list;
    }

    /**
     * Exact measure specs fix the list at 300 by 2000 px whatever its parent, and idling the main
     * looper runs work posted during layout before the caller asserts.
     */
    private static void relayout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 2000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowsAreBuiltByTheirItemsAndATapReachesTheHost() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Host host = new Host();
        ItemAdapter<Row> adapter = new ItemAdapter<>(Arrays.asList(
                new Row("photo", android.R.layout.simple_list_item_1),
                new Row("video", android.R.layout.simple_list_item_2)), host);
        adapter.initialize();
        RecyclerView list = show(activity, adapter);

        // Both rows fit in 2000 px, so both get child views.
        assertEquals(2, list.getChildCount());
        assertEquals("video", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        assertEquals(android.R.layout.simple_list_item_2, adapter.getItemViewType(1));

        // A click on the second row's view is expected to reach the host as adapter position 1.
        list.getChildAt(1).performClick();
        assertEquals(Arrays.asList(1), host.clicks);
    }

    @Test
    public void selectionIsDrawnAndSurvivesARecreation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Row unselectable = new Row("header", android.R.layout.simple_list_item_1);
        // This row opts out, so toggling it must leave it unselected even with selection enabled
        // on the adapter.
        unselectable.setSelectable(false);
        ItemAdapter<Row> adapter = new ItemAdapter<>(Arrays.asList(
                unselectable, new Row("photo", android.R.layout.simple_list_item_1)), null);
        adapter.initialize();
        adapter.setSelectable(true);
        RecyclerView list = show(activity, adapter);

        adapter.toggleSelection(0);
        adapter.toggleSelection(1);
        // Relayout lets the toggles reach the bound views before the drawn state is checked.
        relayout(list);
        assertFalse(adapter.isSelected(0));
        assertTrue(adapter.isSelected(1));
        assertTrue(list.getChildAt(1).isSelected());

        // The saved Bundle carries the selected positions; a new adapter over the same items
        // restores position 1 from it without ever being shown.
        Bundle state = new Bundle();
        adapter.onSaveInstanceState(state);
        ItemAdapter<Row> recreated = new ItemAdapter<>(adapter.getItems(), null);
        recreated.onRestoreInstanceState(state);
        assertTrue(recreated.isSelected(1));
    }

    @Test
    public void removingARowAboveTheSelectedOneKeepsThatRowSelected() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ItemAdapter<Row> adapter = new ItemAdapter<>(Arrays.asList(
                new Row("gone", android.R.layout.simple_list_item_1),
                new Row("picked", android.R.layout.simple_list_item_1)), null);
        adapter.initialize();
        adapter.setSelectable(true);
        RecyclerView list = show(activity, adapter);
        adapter.toggleSelection(1);

        // Removing row 0 moves "picked" from position 1 to 0, and its selection must move with it,
        // both in the adapter and on the drawn view.
        adapter.removeItem(0);
        relayout(list);

        assertTrue(adapter.isSelected(0));
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.isSelected());
    }

    @Test
    public void reachingTheEndAsksForMoreOnceUntilTheRowsArrive() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Host host = new Host();
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            rows.add(new Row("row " + i, android.R.layout.simple_list_item_1));
        }
        ItemAdapter<Row> adapter = new ItemAdapter<>(rows, host);
        host.adapter = adapter;
        adapter.initialize();
        adapter.setLoadMoreEnabled(true);
        adapter.setOnLoadMoreListener(host, null);
        // With threshold 1 and three rows that all fit on screen, the first layout already reaches
        // the end, so one call is expected straight away.
        adapter.setLoadMoreThreshold(1);
        RecyclerView list = show(activity, adapter);
        assertEquals(1, host.loadMoreCalls);

        // A rebind that adds no rows must not ask again, so the count stays 1.
        adapter.notifyDataSetChanged();
        relayout(list);
        assertEquals(1, host.loadMoreCalls);

        rows.add(new Row("row 3", android.R.layout.simple_list_item_1));
        // A fourth row through updateItems is the new data; once it shows, the end is reached
        // again and a second call is expected.
        adapter.updateItems(rows);
        relayout(list);
        assertEquals(4, list.getChildCount());
        assertEquals(2, host.loadMoreCalls);
    }
}
