/*
 * Callbacks a filter row holder makes to its adapter: item lookup, clicks, swap reports whose ends
 * may be null, and position mapping for long presses.
 */
package com.elvaren.android.filter.ui;

import android.view.View;

import sync.model.FilterVo;

public interface ItemEventListener {
	FilterVo getFilterItem(View thumb, int childPosition);
	void onItemClick(View v, int childPosition);
	void onItemsSwapped(Integer from, Integer to);
	boolean isSelectable(int childPosition);
	int getPrimaryPosition(int childPosition);
	int getSecondaryPosition(int childPosition);
}
