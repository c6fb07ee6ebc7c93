/*
 * Adds a badge on top of the base filter row binding. Items in category -1 whose id is one of six
 * fixed values get a matching badge image, and every other item has the badge hidden. The base
 * bindFilterItem calls bindItem after it sets the selection dot and like icon, so the badge is
 * decided after those for each bound row.
 */
package com.elvaren.android.filter.ui;

import android.view.View;

import app.display.DisplayHelper;
import com.elvaren.android.pictail.sub1.R;
import sync.model.FilterVo;
import beauty.filter.FilterManager;

public class BadgeFilterAdapter extends FilterAdapter {
	public BadgeFilterAdapter(FilterManager source, DisplayHelper resourceHelper, int initCategory, boolean supportMinimum) {
		super(source, resourceHelper, initCategory, supportMinimum);
	}

	@Override
	protected void bindItem(FilterItemHolder holder, FilterVo item) {
		super.bindItem(holder, item);
		// The checks run after super.bindItem, so the base binding still happens even when this
		// layout has no badge view.
		if (holder == null || item == null || holder.pinkLadyBadge == null) {
			return;
		}

		// Starts as GONE and only a matching id sets it to VISIBLE, so a recycled holder that
		// showed a badge for an earlier item has it hidden again.
		int visibility = View.GONE;
		if (item.getCategory() == -1 && item.getId() != null) {
			if (item.getId().equals("PinkLady")) {
				holder.pinkLadyBadge.setImageResource(R.drawable.badge_pinklady);
				visibility = View.VISIBLE;
			} else if (item.getId().equals("pMojito")) {
				holder.pinkLadyBadge.setImageResource(R.drawable.badge_mojito);
				visibility = View.VISIBLE;
			} else if (item.getId().equals("ScrewDriver")) {
				holder.pinkLadyBadge.setImageResource(R.drawable.badge_screw);
				visibility = View.VISIBLE;
			} else if (item.getId().equals("pRainbow")) {
				holder.pinkLadyBadge.setImageResource(R.drawable.badge_rainbow);
				visibility = View.VISIBLE;
			} else if (item.getId().equals("BlueHawaii")) {
				holder.pinkLadyBadge.setImageResource(R.drawable.badge_bluehawaii);
				visibility = View.VISIBLE;
			} else if (item.getId().equals("LimitedEdition")) {
				holder.pinkLadyBadge.setImageResource(R.drawable.badge_limitededition);
				visibility = View.VISIBLE;
			}
		}

		// Applied once for every path: id "pMojito" in category 0 never enters the id checks and
		// ends up GONE.
		holder.pinkLadyBadge.setVisibility(visibility);
	}
}
