/*
 * Lists filters in one RecyclerView in three parts: pinned items (data source category -2), then a
 * splitter row that exists only while pinned items do, then regular items (category 0). With p
 * pinned items, positions 0..p-1 are pinned, p is the splitter and p+1 onward are regular.
 * getItemCount, getItemViewType, getItemAt, isPinnedPosition and indexOfRegular all rely on this
 * layout. selectedPosition is an adapter position, kept in step when long presses pin or unpin an
 * item and when FilterManager navigation touches move it. The ItemEventListener handed to each
 * FilterViewHolder does this work and forwards events to an optional FilterCallback.
 */
package app.filter.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.elvaren.android.filter.ui.BadgeFilterAdapter;
import com.elvaren.android.filter.ui.FilterAdapter;
import com.elvaren.android.filter.ui.ItemEventListener;
import com.elvaren.android.pictail.sub1.R;

import java.util.ArrayList;

import app.config.BeautyFilterPresets;
import app.content.browse.ContentNavigator;
import app.display.DisplayHelper;
import app.ui.base.util.DebugLog;
import beauty.filter.FilterManager;
import sync.model.FilterVo;

public class FilterListAdapter extends BadgeFilterAdapter {
    private ArrayList<FilterVo> regularItems;
    private ArrayList<FilterVo> pinnedItems;
    private int selectedPosition = 0;
    private int splitterPosition = -1;
    private FilterAdapter.FilterCallback filterListener;
    private int textColor;
    private SelectionCallback selectionCallback;
    private boolean darkTheme = false;
    /**
     * Shared by every FilterViewHolder through getItemEventListener.
     */
    private ItemEventListener touchListener = new ItemEventListener() {
        @Override
        public FilterVo getFilterItem(View view, int position) {
            if (filterListener != null) {
                filterListener.getFilterItem(view, position);
            }

            // Toggles whether the pressed item is pinned. A synced item is removed from the data
            // source's selected list and any other item is added; the matching rows and
            // selectedPosition then shift to match.
            FilterVo selected = getItemAt(position);

            if (selected != null) {
                boolean shouldRegisterSelection = !selected.isSync();
                int regularPosition = -1;
                int pinnedPosition = position;

                // Finds the item's other copy. A pinned press looks up its regular row so that
                // row's liked icon can refresh, and a regular press looks up its pinned row to
                // remove.
                if (isPinnedPosition(position)) {
                    regularPosition = indexOfRegular(selected);
                } else {
                    pinnedPosition = indexOfPinned(selected);
                }

                if (!shouldRegisterSelection) {
                    if (regularPosition >= 0) {
                        notifyItemChanged(regularPosition);
                    }

                    dataSource.removeFromSelected(selected);

                    // Checked after removeFromSelected, so this branch means pinned items remain
                    // and only the one row goes.
                    if (hasPinnedItems()) {
                        if (pinnedPosition >= 0) {
                            notifyItemRemoved(pinnedPosition);

                            if (pinnedPosition <= selectedPosition) {
                                --selectedPosition;
                            }
                        }
                    } else {
                        // The last pinned item is gone, so its row and the splitter (positions 0
                        // and 1) both go. A later selection moves back by two, for example 3
                        // becomes 1, and is clamped at 0.
                        if (pinnedPosition <= selectedPosition) {
                            selectedPosition -= 2;

                            if (selectedPosition < 0) {
                                selectedPosition = 0;
                            }
                        }

                        notifyItemRangeRemoved(0, 2);
                    }
                } else {
                    // Checked before addToSelected. With pins already present, one row is added at
                    // the end of the pinned region, using the size read after the add.
                    if (hasPinnedItems()) {
                        dataSource.addToSelected(selected);
                        notifyItemInserted(pinnedItems.size() - 1);

                        if (pinnedItems.size() <= selectedPosition) {
                            ++selectedPosition;
                        }
                    } else {
                        // First pin: the new pinned row and the splitter appear at 0 and 1, so
                        // every existing position, including the selection, moves up by two.
                        dataSource.addToSelected(selected);
                        notifyItemRangeInserted(0, 2);
                        selectedPosition += 2;
                    }
                }

                vibrate();
            }

            return selected;
        }

        @Override
        public int getPrimaryPosition(int position) {
            return 0;
        }

        @Override
        public int getSecondaryPosition(int position) {
            return 0;
        }

        @Override
        public boolean isSelectable(int position) {
            // The callback is told, but the answer returned is only whether the position lies in
            // the pinned region. FilterViewHolder's long press uses it to choose its branch.
            if (filterListener != null) {
                filterListener.isSelectable(position);
            }

            return isPinnedPosition(position);
        }

        @Override
        public void onItemClick(View view, int position) {
            (FilterListAdapter.this).selectPosition(position);

            if (filterListener != null) {
                filterListener.onItemClick(view, position);
            }
        }

        @Override
        public void onItemsSwapped(Integer primaryPosition, Integer secondaryPosition) {
            // Only primaryPosition is forwarded, and it is null when the holder's synced-item
            // animation ends.
            if (filterListener != null) {
                filterListener.onItemDropped(primaryPosition);
            }
        }
    };

    public FilterListAdapter(BeautyFilterPresets dataSource, DisplayHelper displayHelper, int filterSize, boolean hasBg) {
        super(dataSource, displayHelper, filterSize, hasBg);
        refreshSelection();
    }

    @Override
    public int getItemCount() {
        // Example: 3 pinned and 10 regular give 3 + 10 + 1 splitter = 14 rows. With no pins, the
        // count is just the regular items.
        int regular = this.regularItems != null ? this.regularItems.size() : 0;
        int pinned = this.pinnedItems != null ? this.pinnedItems.size() : 0;
        int splitter = hasPinnedItems() ? 1 : 0;

        return regular + pinned + splitter;
    }

    @Override
    public int getItemViewType(int position) {
        // the splitter sits right after the pinned items
        if (hasPinnedItems() && position == pinnedItems.size()) {
            return 5;
        }

        // 1 is a filter row and 5 the splitter. onCreateViewHolder and onBindViewHolder switch on
        // the same two values.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemViewType = holder.getItemViewType();

        if (itemViewType == 1) {
            if (holder instanceof FilterViewHolder) {
                FilterVo itemHolder = getItemAt(position);
                this.bindFilterItem((FilterViewHolder)holder, itemHolder, position);
            }
        } else if (itemViewType == 5) {
            this.bindSplitter((SplitterViewHolder)holder);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == 1) {
            View initializer = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_zoo_item, parent, false);
            viewHolder = new FilterViewHolder(initializer, this.resourceHelper, this.interpolator);
            ((FilterViewHolder) viewHolder).setListener(this.getItemEventListener());
        } else if (viewType == 5) {
            View initializer = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_splitter, parent, false);
            viewHolder = new SplitterViewHolder(initializer);

            // The default -1 keeps the layout's own height. A positive value set through
            // setSplitterPosition becomes the row height in pixels.
            if (splitterPosition > 0) {
                ((SplitterViewHolder)viewHolder).bindSize(splitterPosition);
            }
        } else {
            viewHolder = super.onCreateViewHolder(parent, viewType);
        }

        return viewHolder;
    }

    private void restoreSelection() {
        if (dataSource != null) {
            FilterVo selectedItem = dataSource.getSelectedItem();
            // Category -2 is the list loaded as pinnedItems in init, so the saved selection is
            // looked up there or among the regular rows. The result is -1 when the item is not
            // found.
            boolean comparelsSelected = dataSource.getCurrentCategory().equals(-2);

            if (comparelsSelected) {
                selectedPosition = indexOfPinned(selectedItem);
            } else {
                selectedPosition = indexOfRegular(selectedItem);
            }
        }
    }

    private boolean hasPinnedItems() {
        return this.pinnedItems != null && this.pinnedItems.size() > 0;
    }

    public void selectPosition(int position) {
        int previousPosition = this.selectedPosition;
        this.selectedPosition = position;
        // Both the old and new rows are rebound so the selection dot moves.
        notifyItemChanged(previousPosition);
        notifyItemChanged(this.selectedPosition);
        DebugLog.logSelection();
    }

    public void setTextColor(@ColorInt int color) {
        this.textColor = color;
    }

    public void refreshSelection() {
        this.restoreSelection();
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public void notifySelectionChanged() {
        if (this.selectionCallback != null) {
            this.selectionCallback.onSelectionChanged();
        }
    }

    public boolean isPinnedPosition(int position) {
        return hasPinnedItems() && position >= 0 && position < this.pinnedItems.size();
    }

    public void setSplitterPosition(int position) {
        this.splitterPosition = position;
    }

    @Override
    public void init(FilterManager dataSource, DisplayHelper displayHelper, boolean useTint) {
        super.init(dataSource, displayHelper, useTint);
        // Alpha 127 of 255 draws the selection dot at about half opacity.
        this.dotDrawable.setAlpha(127);
        this.regularItems = this.dataSource.getItems(0);
        this.pinnedItems = this.dataSource.getItems(-2);
        this.dataSource.addTouchListener(new FilterManager.TouchListener() {
            @Override
            public void onTouch(ContentNavigator.MoveResult moveResult, int moveDegree, int selectedIndex, boolean isLeft) {
                int previousPosition = selectedPosition;

                // isLeft moves the selection forward, otherwise back. Both affected rows are then
                // rebound and the SelectionCallback is told.
                if (isLeft) {
                    moveSelectionForward(moveResult);
                } else {
                    moveSelectionBack(moveResult);
                }

                notifyItemChanged(previousPosition);
                notifyItemChanged(selectedPosition);
                notifySelectionChanged();
            }
        });
    }

    public void setDarkTheme(boolean useDarkTheme) {
        this.darkTheme = useDarkTheme;
    }

    public FilterVo getItemAt(int position) {
        FilterVo holder = null;

        if (position >= 0) {
            // pinnedIndex is the offset into regularItems. With 3 pinned, position 2 is pinned[2],
            // position 3 is the splitter and gives null, and position 4 is regularItems[0].
            int pinnedIndex = position - (hasPinnedItems() ? pinnedItems.size() + 1 : 0);

            if (position < this.pinnedItems.size()) {
                holder = pinnedItems.get(position);
            } else {
                if (pinnedIndex >= 0 && pinnedIndex < regularItems.size()) {
                    holder = regularItems.get(position - (hasPinnedItems() ? pinnedItems.size() + 1 : 0));
                }
            }
        }

        return holder;
    }

    @Override
    protected ItemEventListener getItemEventListener() {
        return touchListener;
    }

    protected void bindSplitter(SplitterViewHolder holder) {
        int resId = darkTheme ? R.drawable.draw_filter_splitter_dot_b : R.drawable.draw_filter_splitter_dot_w;

        holder.splitterView.setImageResource(resId);
    }

    protected void bindFilterItem(FilterViewHolder holder, FilterVo itemHolder, int position) {
        if (itemHolder != null) {
            // The selected row shows the dot and the item's own color on its name. Other rows hide
            // the dot and use textColor from setTextColor.
            if (this.selectedPosition == position) {
                this.paint.setColor(itemHolder.getColor());
                holder.selectionView.setBackgroundDrawable(this.dotDrawable);
                holder.selectionView.setVisibility(View.VISIBLE);
                holder.nameText.setTextColor(itemHolder.getColor());
            } else {
                holder.selectionView.setVisibility(View.GONE);
                holder.nameText.setTextColor(this.textColor);
            }

            if (itemHolder.isSync()) {
                holder.likedImage.setVisibility(View.VISIBLE);
            } else {
                holder.likedImage.setVisibility(View.GONE);
            }

            // Loads the model from getPosition() with a circle crop, skipping the memory cache and
            // keeping only the transformed result on disk.
            Glide.with(holder.thumbImage.getContext()).applyDefaultRequestOptions(RequestOptions.circleCropTransform()).load(itemHolder.getPosition()).apply(new RequestOptions().circleCrop().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESOURCE)).into(holder.thumbImage);
            holder.nameText.setText(itemHolder.getName());
        }
    }

    public void moveSelectionBack(ContentNavigator.MoveResult result) {
        // A category move from the first regular row (p+1) jumps to the last pinned row. Any other
        // category move goes to the very last row.
        if (result != null && result == ContentNavigator.MoveResult.MoveCategory) {
            if (hasPinnedItems() && selectedPosition == pinnedItems.size() + 1) {
                selectedPosition = pinnedItems.size() - 1;
            } else {
                selectedPosition = getItemCount() - 1;
            }
        } else {
            // A plain step back wraps to the last regular row only when there are no pins.
            --selectedPosition;

            if (!hasPinnedItems() && regularItems != null && selectedPosition < 0) {
                selectedPosition = regularItems.size() - 1;
            }
        }
    }

    private int indexOfPinned(FilterVo itemHolder) {
        int index = -1;

        if (pinnedItems != null) {
            // indexOf matches by equals and returns -1 when the item is absent.
            index = this.pinnedItems.indexOf(itemHolder);
        }

        return index;
    }

    public void moveSelectionForward(ContentNavigator.MoveResult result) {
        // A category move from the last pinned row jumps over the splitter to p+1, and any other
        // category move goes to 0. A plain step wraps to 0 only when there are no pins.
        if (result != null && result == ContentNavigator.MoveResult.MoveCategory) {
            if (hasPinnedItems() && selectedPosition == pinnedItems.size() - 1) {
                selectedPosition = pinnedItems.size() + 1;
            } else {
                selectedPosition = 0;
            }
        } else {
            ++selectedPosition;

            if (!hasPinnedItems() && regularItems != null && regularItems.size() <= selectedPosition) {
                selectedPosition = 0;
            }
        }
    }

    public void setFilterListener(FilterAdapter.FilterCallback listener) {
        this.filterListener = listener;
    }

    private int indexOfRegular(FilterVo itemHolder) {
        int index = -1;

        if (this.regularItems != null) {
            index = this.regularItems.indexOf(itemHolder);
            if (index >= 0) {
                // Turns the list index into an adapter position by skipping the pinned rows and
                // the splitter; for example, index 0 with 3 pins gives 4.
                index += (hasPinnedItems() ? pinnedItems.size() + 1 : 0);
            }
        }

        return index;
    }

    public void setSelectionCallback(SelectionCallback callback) {
        this.selectionCallback = callback;
    }

    public interface SelectionCallback {
        void onSelectionChanged();
    }
}
