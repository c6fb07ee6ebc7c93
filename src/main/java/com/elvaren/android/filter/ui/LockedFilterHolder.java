/*
 * Holds a locked filter row with thumbnail, name, lock icon and selection dot. Thumbnail taps go
 * to the ItemEventListener given through setListener. A long press reports the pressed position as
 * a swap source with no target, provided the listener finds an item at that position.
 */
package com.elvaren.android.filter.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.base.util.FontManager;
import com.elvaren.android.pictail.sub1.R;

public class LockedFilterHolder extends RecyclerView.ViewHolder {
	public View rootView;

	public ImageView thumbView;
	public ImageView lockIcon;
	public TextView nameView;
	public View selectionView;

	private ItemEventListener listener = null;

	public LockedFilterHolder(View itemView, float thumbTransAmount) {
		super(itemView);

		rootView = itemView;
		thumbView = itemView.findViewById(R.id.img_filter);
		nameView = itemView.findViewById(R.id.tv_filter);
		nameView.setTypeface(FontManager.getTypeface(itemView.getContext()));
		lockIcon = itemView.findViewById(R.id.img_lock);
		selectionView = itemView.findViewById(R.id.v_sel);

		thumbView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(v, getAdapterPosition());
				}
			}
		});

		thumbView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (listener == null) {
					return false;
				}
				if (listener.getFilterItem(v, getAdapterPosition()) != null) {
					// The position is auto-boxed here, so -1 stays -1 rather than becoming null as
					// it would in FilterItemHolder.
					listener.onItemsSwapped(getAdapterPosition(), null);
				}
				// Always false, so the long press is never consumed and the click may still be
				// delivered when the finger lifts.
				return false;
			}
		});
	}

	public void setListener(ItemEventListener listener) {
		this.listener = listener;
	}
}
