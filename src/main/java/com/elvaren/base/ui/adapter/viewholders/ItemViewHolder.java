package com.elvaren.base.ui.adapter.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.base.ui.adapter.ItemAdapter;

/**
 * The holder of one ItemAdapter row. When the adapter has an item click listener, a tap on the
 * row is reported to it with the row's position.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    protected final ItemAdapter adapter;

    public ItemViewHolder(View view, ItemAdapter adapter) {
        super(view);
        this.adapter = adapter;
        if (adapter != null && adapter.hasItemClickListener()) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Header rows pass stickyHeader true; headers here scroll with the list, so the flag changes
     * nothing.
     */
    public ItemViewHolder(View view, ItemAdapter adapter, boolean stickyHeader) {
        this(view, adapter);
    }

    public View getContentView() {
        return itemView;
    }

    @Override
    public void onClick(View view) {
        int position = getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            adapter.performItemClick(position);
        }
    }
}
