/*
 * Represents a non-interactive title row in the settings list. The item is built with selection,
 * dragging and swiping turned off, and it draws its title into a header layout. createViewHolder
 * applies the typeface and font size once per holder, and adds a fixed height and top margin when
 * the style reports a scale adjustment. bindViewHolder then only sets the title text for each
 * position.
 */
package com.cysavan.android.gpulumera.camera.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.filter.ui.BottomMenuStyle;
import app.filter.ui.FontLoader;
import app.display.DisplayHelper;

import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.adapter.ItemAdapter;
import com.elvaren.base.ui.adapter.items.AbstractItem;
import com.elvaren.base.ui.adapter.items.ViewHolderItem;
import com.elvaren.base.ui.adapter.viewholders.ItemViewHolder;

import java.util.List;

/**
 * Title header for a group of setting items.
 */

public class SettingHeaderItem extends AbstractItem<SettingHeaderItem.HeaderViewHolder, SettingItemFactory> implements ViewHolderItem<SettingHeaderItem.HeaderViewHolder> {

    /**
     * Stays null when the no-argument constructor is used, in which case bindViewHolder sets a
     * null text.
     */
    private String title = null;
    public SettingHeaderItem() {
        super();
        setSelectable(false);
        setDraggable(false);
        setSwipeable(false);
    }

    /**
     * Chains to the no-argument constructor first, so the selectable, draggable and swipeable
     * flags are set before the title.
     */
    public SettingHeaderItem(String titleStr) {
        this();
        title = titleStr;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.line_setting_header;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof SettingHeaderItem))
            return false;

        String otherTitle = ((SettingHeaderItem)o).title;
        // Two headers are equal only when both titles are non-null and match. For example, two
        // headers with the same title string are equal, while a header with a null title equals no
        // header.
        if (otherTitle == null || !otherTitle.equals(title)) {
            return  false;
        }

        return true;
    }

    @Override
    public HeaderViewHolder createViewHolder(ItemAdapter adapter, LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // Inflates without attaching to viewGroup, which is used only to supply layout parameters.
        return new SettingHeaderItem.HeaderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(getLayoutRes(), viewGroup, false), adapter);
    }

    @Override
    public void bindViewHolder(ItemAdapter adapter, HeaderViewHolder viewHolder, int position, List list) {
        viewHolder.titleView.setText(title);
    }

    /**
     * Finds the title inside the header layout once per holder and styles it; bindViewHolder
     * reuses that view for every title it shows.
     */
    public class HeaderViewHolder extends ItemViewHolder {

        protected TextView titleView;

        public HeaderViewHolder(View view, ItemAdapter _data) {
            super(view, _data, true);

            RelativeLayout headerLayout = view.findViewById(R.id.ly_navigation_header);

            titleView = headerLayout.findViewById(R.id.tv_navi_head_title);

            final DisplayHelper bottomMenuStyle = BottomMenuStyle.getInstance(view.getContext());

            bottomMenuStyle.applyTypeface(FontLoader.bodyTypeface, R.dimen.main_page_setting_header_font_size, new TextView[]{titleView});

            titleView.setTypeface(FontLoader.bodyTypeface);

            if (bottomMenuStyle.isScaleAdjusted()) {
                // The cast needs margin-capable layout params because topMargin is set below.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
                params.height = (int) bottomMenuStyle.dimenToPx(R.dimen.main_page_setting_header_height);
                params.topMargin = (int) bottomMenuStyle.dimenToPx(R.dimen.main_page_navigation_header_margin_top);
                titleView.setLayoutParams(params);

            }
        }
    }
}
