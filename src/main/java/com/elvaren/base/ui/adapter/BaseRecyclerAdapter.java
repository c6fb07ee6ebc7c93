package com.elvaren.base.ui.adapter;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter whose rows report taps to an OnItemClickListener.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener {
        /**
         * @return true when the tap was handled
         */
        boolean onGridItemClick(int position);
    }

    protected OnItemClickListener itemClickListener;

    public boolean hasItemClickListener() {
        return itemClickListener != null;
    }

    /**
     * Called by the row holders with their adapter position.
     */
    public boolean performItemClick(int position) {
        return itemClickListener != null && itemClickListener.onGridItemClick(position);
    }
}
