/*
 * Holds a button row made of a ripple layout with a title text. The title gets the app typeface
 * and a fixed text size at creation. bindClick forwards ripple clicks to the adapter's listener
 * with a fixed value, and updateRippleColor keeps the ripple colour in step with the view mode.
 */
package com.elvaren.android.filter.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.base.ui.RippleClickListener;
import com.elvaren.base.ui.RippleRelativeLayout;

import app.display.DisplayHelper;
import app.ui.base.util.FontManager;
import com.elvaren.android.pictail.sub1.R;

public class FilterButtonHolder extends RecyclerView.ViewHolder {
	public TextView titleView;
	public RippleRelativeLayout rippleLayout;

	public FilterButtonHolder(View view) {
		super(view);
		rippleLayout = (RippleRelativeLayout) view.findViewById(R.id.btn_line_filter);
		titleView = (TextView) view.findViewById(R.id.tv_btn_filter);

		// rippleLayout is used here without a null check, unlike in the methods below, so the
		// layout must contain btn_line_filter.
		DisplayHelper.getInstance(view.getContext())
				.applyTypeface(FontManager.getTypeface(view.getContext()), R.dimen.filter_setting_font_size,
						new TextView[]{(TextView) rippleLayout.findViewById(R.id.tv_btn_filter)});
	}

	/**
	 * The value passed as position is reported unchanged on every click. With a null listener,
	 * clicks do nothing.
	 */
	public void bindClick(final FilterAdapter.ItemClickListener listener, final int position) {
		if (rippleLayout != null) {
			rippleLayout.setOnClickRippleListener(new RippleClickListener() {
				@Override
				public void onClickRipple(View view) {
					if (listener != null) {
						listener.onItemSelected(position);
					}
				}
			});
		}
	}

	public void updateRippleColor(int viewMode) {
		// The colour is set only when it differs from the current ripple colour.
		if (rippleLayout != null && rippleLayout.getRippleColor() != viewMode) {
			rippleLayout.setRippleColor(viewMode);
		}
	}
}
