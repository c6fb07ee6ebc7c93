package com.elvaren.base.ui.adapter.items;

import com.elvaren.base.ui.adapter.viewholders.ItemViewHolder;

/**
 * A header row over rows of type S.
 */
public abstract class AbstractItem<VH extends ItemViewHolder, S extends SectionableItem> extends MediaItem<VH> {
}
