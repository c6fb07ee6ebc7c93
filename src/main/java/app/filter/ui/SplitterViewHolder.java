/*
 * Holds the divider row shown between pinned and regular filters.
 */
package app.filter.ui;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.android.pictail.sub1.R;

import app.display.DisplayHelper;

public class SplitterViewHolder extends RecyclerView.ViewHolder {
    public ImageView splitterView;

    public SplitterViewHolder(View view) {
        super(view);
        splitterView = (ImageView)view.findViewById(R.id.iv_splitter);
    }

    /**
     * The value given is applied as the row's height in pixels.
     */
    public void bindSize(int splitterWidth) {
        DisplayHelper.setViewHeight(splitterWidth, this.itemView);
    }
}
