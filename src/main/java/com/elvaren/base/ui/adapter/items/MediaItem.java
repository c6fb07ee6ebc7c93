package com.elvaren.base.ui.adapter.items;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elvaren.base.ui.adapter.ItemAdapter;
import com.elvaren.base.ui.adapter.viewholders.ItemViewHolder;

import java.util.List;

/**
 * One row of an ItemAdapter: it names its layout (which is also its view type), creates the
 * holder for that layout and binds itself to it.
 */
public abstract class MediaItem<VH extends ItemViewHolder> {

    private boolean selectable = true;
    private boolean draggable = false;
    private boolean swipeable = false;

    public abstract int getLayoutRes();

    public abstract VH createViewHolder(ItemAdapter adapter, LayoutInflater inflater, ViewGroup parent);

    public abstract void bindViewHolder(ItemAdapter adapter, VH holder, int position, List payloads);

    /**
     * False for a row that only stands in for content, such as a trailing progress row.
     */
    public boolean hasContent() {
        return true;
    }

    /**
     * False once the media behind the row can no longer be shown.
     */
    public boolean isAvailable() {
        return true;
    }

    /**
     * Frees what the row holds; the base row holds nothing.
     */
    public void release() {
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }
}
