package com.cysavan.android.gpulumera.gallery;

import com.elvaren.base.ui.adapter.items.MediaItem;
import com.elvaren.base.ui.adapter.viewholders.ItemViewHolder;

/**
 * A section header row among the album's grid items: the delete task drops the header of the
 * group whose last item goes. No header rows are made here, so this only names what the delete
 * task reads of one.
 */
public abstract class AlbumHeaderItem extends MediaItem<ItemViewHolder> {

    /**
     * The group of grid items (AlbumGridItem.getAlbumId()) this header stands over; 0 for any.
     */
    public abstract int getGroupId();

    public abstract boolean isHeaderItem();
}
