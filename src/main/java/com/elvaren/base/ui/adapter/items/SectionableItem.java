package com.elvaren.base.ui.adapter.items;

import com.elvaren.base.ui.adapter.viewholders.ItemViewHolder;

/**
 * A row that belongs to the group under a header row.
 */
public interface SectionableItem<VH extends ItemViewHolder, H extends ViewHolderItem> {

    H getHeader();

    void setHeader(H header);
}
