package com.elvaren.base.ui.adapter.items;

import com.elvaren.base.ui.adapter.viewholders.ItemViewHolder;

/**
 * Marks a row that heads a group of SectionableItems.
 */
public interface ViewHolderItem<VH extends ItemViewHolder> {
}
