/*
 * A LinearLayoutManager whose smooth scrolls stop with the target row centred in the list rather
 * than just brought into view. scrollToCenter and any direct smoothScrollToPosition call both use
 * the same centring scroller. Exceptions thrown while laying out children are logged instead of
 * reaching the RecyclerView.
 */
package com.elvaren.android.filter.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.base.util.DebugLog;

public class CenterScrollLinearLayoutManager extends LinearLayoutManager {
	public CenterScrollLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CenterScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}

	/**
	 * Glides the list until the row at position sits in its middle.
	 */
	public void scrollToCenter(int position, RecyclerView recyclerView) {
		// State is passed as null because the override below never reads it.
		smoothScrollToPosition(recyclerView, null, position);
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		try {
			super.onLayoutChildren(recycler, state);
		} catch (Exception exception) {
			DebugLog.Logger.log("DEV", "Exception : " + exception.toString());
		}
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
		// A new scroller is made for each call, and startSmoothScroll stops any smooth scroll
		// already running before starting this one.
		RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
		smoothScroller.setTargetPosition(position);
		startSmoothScroll(smoothScroller);
	}

	private class CenterSmoothScroller extends LinearSmoothScroller {

		private CenterSmoothScroller(Context context) {
			super(context);
		}

		@Override
		public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
			// Distance from the view's midpoint to the box's midpoint, ignoring snapPreference.
			// Example: box 0..1000 and view 800..900 give 500 - 850 = -350, so the row moves 350
			// px toward the start. Each half uses integer division and rounds down.
			return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
		}
	}
}
