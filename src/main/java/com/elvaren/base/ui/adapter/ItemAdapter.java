package com.elvaren.base.ui.adapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.elvaren.base.ui.adapter.items.MediaItem;
import com.elvaren.base.ui.adapter.viewholders.ItemViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter over MediaItems. An item's layout is its view type: the item creates the holder for it
 * and binds itself. The adapter keeps its own copy of the rows, the selected positions, the
 * load-more trigger and the rows' fade-in on first show.
 */
public class ItemAdapter<T extends MediaItem> extends BaseRecyclerAdapter<ItemViewHolder> {

    private static final String KEY_SELECTED = "ItemAdapter.selectedPositions";
    private static final long ROW_ANIMATION_DURATION = 250L;

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private final List<T> items;
    private final Object listeners;
    // The last item seen for each view type creates the holders of that type.
    private final SparseArray<T> itemsByViewType = new SparseArray<>();
    private final ArrayList<Integer> selectedPositions = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean selectable = false;
    private boolean scrollAnimationEnabled = false;
    private boolean reverseScrollAnimationEnabled = false;
    private boolean dragEnabled = false;
    private boolean swipeEnabled = false;
    private int lastAnimatedPosition = -1;

    private boolean loadMoreEnabled = false;
    private boolean loading = false;
    private int loadMoreThreshold = 1;
    private OnLoadMoreListener loadMoreListener;
    private T progressItem;

    private float rotation = 0f;

    /**
     * @param listeners the host; if it is an OnItemClickListener, initialize() registers it for
     *                  row taps
     */
    public ItemAdapter(List<T> items, Object listeners) {
        this.items = items == null ? new ArrayList<T>() : new ArrayList<T>(items);
        this.listeners = listeners;
    }

    public void initialize() {
        itemClickListener = listeners instanceof OnItemClickListener ? (OnItemClickListener) listeners : null;
        lastAnimatedPosition = -1;
    }

    /**
     * Rebinds the shown rows so that settings changed after they appeared apply to them.
     */
    public void applySettings() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        T item = items.get(position);
        int viewType = item.getLayoutRes();
        itemsByViewType.put(viewType, item);
        return viewType;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return itemsByViewType.get(viewType).createViewHolder(this, LayoutInflater.from(parent.getContext()), parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position, @NonNull List<Object> payloads) {
        items.get(position).bindViewHolder(this, holder, position, payloads);
        animateRow(holder.itemView, position);
        checkLoadMore(position);
    }

    private void animateRow(View itemView, int position) {
        if (!scrollAnimationEnabled) {
            return;
        }
        // Rows fade in when they first come into view; scrolling back fades them in again only
        // with the reverse animation enabled.
        if (position > lastAnimatedPosition || reverseScrollAnimationEnabled) {
            itemView.setAlpha(0f);
            itemView.animate().alpha(1f).setDuration(ROW_ANIMATION_DURATION).start();
        }
        lastAnimatedPosition = Math.max(lastAnimatedPosition, position);
    }

    private void checkLoadMore(int position) {
        if (!loadMoreEnabled || loadMoreListener == null || loading
                || position < getItemCount() - loadMoreThreshold) {
            return;
        }
        // Posted, because the listener changes the rows and binding happens during layout.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!loading && loadMoreListener != null) {
                    loadMoreListener.onLoadMore();
                }
            }
        });
    }

    /**
     * Marks a load of further rows as under way: no more load-more calls until updateItems
     * hands over the rows. The progress item, if any, shows at the end meanwhile.
     */
    public void loadMore() {
        loading = true;
        if (progressItem != null && !items.contains(progressItem)) {
            items.add(progressItem);
            notifyItemInserted(items.size() - 1);
        }
    }

    /**
     * Replaces the rows with a copy of newItems.
     */
    public void updateItems(List<T> newItems) {
        items.clear();
        items.addAll(newItems);
        loading = false;
        notifyDataSetChanged();
    }

    public void addItems(int position, List<T> newItems) {
        items.addAll(position, newItems);
        notifyItemRangeInserted(position, newItems.size());
    }

    public void removeItem(int position) {
        items.remove(position);
        removeSelectedRange(position, 1);
        notifyItemRemoved(position);
    }

    public void removeRange(int start, int count) {
        items.subList(start, start + count).clear();
        removeSelectedRange(start, count);
        notifyItemRangeRemoved(start, count);
    }

    private void removeSelectedRange(int start, int count) {
        for (int i = selectedPositions.size() - 1; i >= 0; i--) {
            int selected = selectedPositions.get(i);
            if (selected >= start + count) {
                selectedPositions.set(i, selected - count);
            } else if (selected >= start) {
                selectedPositions.remove(i);
            }
        }
    }

    /**
     * The live rows; changes to the list show after a notify call.
     */
    public List<T> getItems() {
        return items;
    }

    /**
     * @return the row at position, or null when there is none
     */
    public T getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public int getPositionOf(T item) {
        return items.indexOf(item);
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelected(int position) {
        return selectedPositions.contains(position);
    }

    /**
     * Selects or unselects the row, when the adapter and the row are selectable.
     */
    public void toggleSelection(int position) {
        T item = getItem(position);
        if (!selectable || item == null || !item.isSelectable()) {
            return;
        }
        if (!selectedPositions.remove(Integer.valueOf(position))) {
            selectedPositions.add(position);
        }
        notifyItemChanged(position);
    }

    /**
     * Shows a row as selected or not; the row's layout draws the selected state.
     */
    public void applySelection(View itemView, int position, boolean selected) {
        itemView.setSelected(selected);
    }

    /**
     * Clears the selection and the pending load.
     */
    public void reset() {
        selectedPositions.clear();
        loading = false;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putIntegerArrayList(KEY_SELECTED, new ArrayList<>(selectedPositions));
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        ArrayList<Integer> saved = savedInstanceState.getIntegerArrayList(KEY_SELECTED);
        if (saved != null) {
            selectedPositions.clear();
            selectedPositions.addAll(saved);
            notifyDataSetChanged();
        }
    }

    public void setScrollAnimationEnabled(boolean enabled) {
        scrollAnimationEnabled = enabled;
    }

    public void setReverseScrollAnimationEnabled(boolean enabled) {
        reverseScrollAnimationEnabled = enabled;
    }

    /**
     * Rows cannot be dragged or swiped away here; these keep the requested state only.
     */
    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    public void setLoadMoreThreshold(int threshold) {
        loadMoreThreshold = threshold;
    }

    /**
     * @param progressItem a row shown at the end while more rows load, or null for none
     */
    public void setOnLoadMoreListener(OnLoadMoreListener listener, T progressItem) {
        loadMoreListener = listener;
        this.progressItem = progressItem;
    }

    /**
     * The rotation rows take when bound, so rows bound later match the rotated ones on screen.
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getRotation() {
        return rotation;
    }
}
