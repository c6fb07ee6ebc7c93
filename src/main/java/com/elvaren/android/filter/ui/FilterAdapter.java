/*
 * Binds the rows of a filter strip to the current category bucket of a FilterManager. The view
 * type picks one of three bindings: a plain filter item, a locked filter item, or one of two fixed
 * button rows. init registers a listener on the manager so that selection changes redraw the
 * selected row, and release removes it again. Thumbnails load through Glide as circle crops.
 * Subclasses such as BadgeFilterAdapter add per-item extras through the bindItem hook.
 */
package com.elvaren.android.filter.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import app.display.DisplayHelper;
import app.lib.base.theme.ThemeConfig;
import com.elvaren.android.pictail.sub1.R;
import sync.model.FilterVo;
import beauty.filter.FilterManager;
import app.content.browse.ContentNavigator;

public class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	protected FilterCallback callback = null;

	public interface FilterCallback {
		boolean isSelectable(int childPosition);
		FilterVo getFilterItem(View thumb, int childPosition);
		void onItemClick(View v, int childPosition);
		void onItemDropped(Integer childPosition);
	}

	public interface ItemClickListener {
		void onItemSelected(int type);
	}

	/**
	 * Redraws only the bucket's current index on each selection event. A missing bucket or an
	 * index outside the item count notifies nothing.
	 */
	private ContentNavigator.ContentListener<FilterVo> dataChangeListener = new ContentNavigator.ContentListener<FilterVo>() {
		@Override
		public void onSelected(Object source, FilterVo item, int index) {
			if (selection != null && selection.getCurrentIndex() >= 0 && selection.getCurrentIndex() < getItemCount()) {
				notifyItemChanged(selection.getCurrentIndex());
			}
		}
	};

	/**
	 * Ripple colour given to each button holder when it is created.
	 */
	protected int viewMode = ThemeConfig.Mode.CAMERA.getColor();
	protected AnticipateOvershootInterpolator interpolator;
	protected ShapeDrawable dotDrawable;
	protected Paint paint;
	/**
	 * Despite the name, this holds a pixel size from dimenToPx, and it is passed to
	 * LockedFilterHolder as thumbTransAmount.
	 */
	protected float thumbAnimDuration;
	private Vibrator vibrator;
	protected FilterManager dataSource;
	protected DisplayHelper resourceHelper;
	/**
	 * Button holders created by onCreateViewHolder, kept so that release can drop them.
	 */
	protected ArrayList<FilterButtonHolder> holders;
	protected ContentNavigator.CategoryBucket selection;
	private ItemClickListener clickListener;

	public FilterAdapter(FilterManager source, DisplayHelper resourceHelper, int initCategory, boolean supportMinimum) {
		// This listener instance is created but never kept
		new ItemEventListener() {
			@Override
			public FilterVo getFilterItem(View thumb, int childPosition) {
				if (hasHeader()) {
					childPosition--;
				}

				if (callback != null) {
					FilterVo item = callback.getFilterItem(thumb, childPosition);
					if (item != null) {
						vibrate();
						return item;
					}
				}

				return null;
			}

			@Override
			public void onItemClick(View v, int childPosition) {
				int pos = selection.getCurrentIndex();
				if (callback != null) {
					callback.onItemClick(v, hasHeader() ? childPosition - 1 : childPosition);
				}

				try {
					notifyItemChanged(hasHeader() ? pos + 1 : pos);
					notifyItemChanged(childPosition);
				} catch (Exception e) {
				}
			}

			@Override
			public void onItemsSwapped(Integer from, Integer to) {
				if (hasHeader()) {
					if (from != null && callback != null) {
						callback.onItemDropped(from);
					}
				}
			}

			@Override
			public boolean isSelectable(int childPosition) {
				if (callback != null) {
					return callback.isSelectable(childPosition);
				}

				return (dataSource != null && dataSource.isCurrentCategory(Integer.valueOf(-2)));
			}

			@Override
			public int getPrimaryPosition(int childPosition) {
				return 0;
			}

			@Override
			public int getSecondaryPosition(int childPosition) {
				return 0;
			}
		};

		// init has to run first because it stores the manager and registers the listener. The
		// bucket for initCategory is then taken from that same manager.
		init(source, resourceHelper, supportMinimum);

		this.selection = source.getCategory(Integer.valueOf(initCategory));
	}

	/**
	 * Stores the manager and display helper, then builds the shared selection dot. The dot is an
	 * oval drawn at alpha 200 of 255.
	 */
	public void init(FilterManager source, DisplayHelper resourceHelper, boolean supportMinimum) {
		this.dataSource = source;

		this.resourceHelper = resourceHelper;

		this.interpolator = new AnticipateOvershootInterpolator();
		this.dotDrawable = new ShapeDrawable(new OvalShape());
		this.dotDrawable.setAlpha(200);
		// This is the drawable's own Paint, so a later setColor on it recolours dotDrawable
		// wherever that drawable is shown.
		this.paint = dotDrawable.getPaint();
		this.thumbAnimDuration = resourceHelper.dimenToPx(R.dimen.new_thumb_anim);

		this.holders = new ArrayList<>();
		// The vibrator service is taken from the manager's context, so vibrate works only after
		// init.
		this.vibrator = (Vibrator) source.getContext().getSystemService(Context.VIBRATOR_SERVICE);

		dataSource.addListener(dataChangeListener);
	}

	/**
	 * Returns null when there is no manager or nothing is selected, and the highlight code then
	 * treats no row as selected.
	 */
	protected String getSelectedKey() {
		return (dataSource == null || dataSource.getSelectedItem() == null) ? null : dataSource.getSelectedItem().getId();
	}

	protected void bindFilterItem(FilterItemHolder holder, FilterVo item) {
		// Highlighting selection
		if (getSelectedKey() != null && item.getId().equals(getSelectedKey())) {
			// Every selected row shares one dot drawable, tinted with that item's colour.
			paint.setColor(item.getColor());
			holder.selectionView.setBackgroundDrawable(dotDrawable);
			holder.selectionView.setVisibility(View.VISIBLE);
		} else {
			holder.selectionView.setVisibility(View.GONE);
		}

		if (item.isSync()) {
			holder.likeIcon.setVisibility(View.VISIBLE);
		} else {
			holder.likeIcon.setVisibility(View.GONE);
		}

		// The subclass hook runs after the selection dot and like icon are set and before the
		// thumbnail starts loading.
		bindItem(holder, item);

		// A positive position value becomes the Glide model; Glide treats an Integer model as a
		// resource id. Zero or a negative value falls back to the original-filter thumbnail.
		if (item.getPosition() > 0) {
			Glide.with(holder.thumbView.getContext())
					.applyDefaultRequestOptions(RequestOptions.circleCropTransform())
					.load(item.getPosition())
					.apply(new RequestOptions()
							.skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
							.circleCrop()
					)
					.into(holder.thumbView)
					.clearOnDetach()
					.waitForLayout();
		} else{
			Glide.with(holder.thumbView.getContext())
					.applyDefaultRequestOptions(RequestOptions.circleCropTransform())
					.load(R.drawable.filter_thumb_original)
					.apply(new RequestOptions()
							.skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
							.circleCrop()
					)
					.into(holder.thumbView)
					.clearOnDetach()
					.waitForLayout();
		}

		holder.nameView.setText(item.getName());
	}

	protected void bindItem(FilterItemHolder holder, FilterVo item) {
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// View types 3 and 4 are button rows, 1 is a filter item and 2 is a locked item. Any other
		// type binds nothing.
		int type = holder.getItemViewType();
		switch (type) {
			case 3:
			case 4:
			{
				if (type == 3) {
					if (holder instanceof FilterButtonHolder) {
						FilterButtonHolder bHolder = (FilterButtonHolder) holder;
						bindButton(bHolder, R.drawable.pic_btn_store, 0xFF59C3BD, R.string.sticker_store);
					}
				} else if (type == 4) {
					if (holder instanceof FilterButtonHolder) {
						FilterButtonHolder bHolder = (FilterButtonHolder) holder;
						bindButton(bHolder, R.drawable.pic_btn_setting_item, Color.GRAY, R.string.sticker_setting);
					}
				}

				break;
			}
			case 1:
			{
				if (holder instanceof FilterItemHolder) {
					// With a header in row 0, each adapter position is one past its item index, so
					// row 5 reads item 4.
					FilterVo item = (FilterVo) selection.getItems().get(hasHeader() ? position - 1 : position);
					// A null entry returns early, so the holder keeps whatever it showed for its
					// previous item.
					if (item == null) {
						return;
					}

					FilterItemHolder vHolder = (FilterItemHolder) holder;
					bindFilterItem(vHolder, item);
				}
				break;
			}
			case 2: {
				if (holder instanceof LockedFilterHolder) {
					bindLockedItem((LockedFilterHolder) holder, hasHeader() ? position - 1 : position);
				}
				break;
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		switch (type) {
			case 3:
			case 4:
			{
				FilterButtonHolder holder = new FilterButtonHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_button, parent, false));
				// The click reports the view type, 3 or 4, as the argument of onItemSelected, not
				// a row index.
				holder.bindClick(clickListener, type);
				holder.updateRippleColor(viewMode);
				if (holders != null) {
					holders.add(holder);
				}

				return holder;
			}

			case 1: {
				FilterItemHolder holder = new FilterItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_item, parent, false), resourceHelper, interpolator);
				// Item and locked holders both get the listener from getItemEventListener, so taps
				// on either kind of row reach the same handler.
				holder.setListener(getItemEventListener());
				return holder;
			}
			case 2: {
				LockedFilterHolder holder = new LockedFilterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_item_lock, parent, false), thumbAnimDuration);
				holder.setListener(getItemEventListener());
				return holder;
			}
		}

		// Unrecognised view types produce no holder.
		return null;
	}

	private void bindButton(FilterButtonHolder holder, @DrawableRes int imageRes, @ColorInt int textColor, @StringRes int textRes) {
		holder.titleView.setTextColor(textColor);
		// The icon goes in the top compound slot, so the image is drawn above the text.
		holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, imageRes, 0, 0);
		holder.titleView.setText(textRes);
	}

	/**
	 * Binds a locked row like bindFilterItem does, with the selection dot, thumbnail and name, but
	 * sets no like icon and does not call the bindItem hook. The caller has already corrected the
	 * position for the header.
	 */
	private void bindLockedItem(LockedFilterHolder holder, int position) {
		FilterVo item = (FilterVo) selection.getItems().get(position);
		if (item == null) {
			return;
		}

		// Highlighting selection
		if (item.getId().equals(getSelectedKey())) {
			paint.setColor(item.getColor());
			holder.selectionView.setBackgroundDrawable(dotDrawable);
			holder.selectionView.setVisibility(View.VISIBLE);
		} else {
			holder.selectionView.setVisibility(View.GONE);
		}


		if (item.getPosition() > 0) {
			Glide.with(holder.thumbView.getContext())
					.applyDefaultRequestOptions(RequestOptions.circleCropTransform())
					.load(item.getPosition())
					.apply(new RequestOptions()
							.skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
							.circleCrop()
					)
					.into(holder.thumbView)
					.clearOnDetach()
					.waitForLayout();
		} else{
			Glide.with(holder.thumbView.getContext())
					.applyDefaultRequestOptions(RequestOptions.circleCropTransform())
					.load(R.drawable.filter_thumb_original)
					.apply(new RequestOptions()
							.skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
							.circleCrop()
					)
					.into(holder.thumbView)
					.clearOnDetach()
					.waitForLayout();
		}

		holder.nameView.setText(item.getName());
	}

	// Not available in the base adapter
	protected ItemEventListener getItemEventListener() {
		throw null;
	}

	@Override
	public int getItemCount() {
		throw null;
	}

	/**
	 * Unregisters the selection listener and forgets the button holders. After this, selection
	 * changes in the manager no longer refresh rows.
	 */
	public void release() {
		if (dataSource != null) {
			dataSource.removeListener(dataChangeListener);
		}

		if (holders != null) {
			holders.clear();
		}
	}

	/**
	 * The base adapter has no header, so positions map one to one onto item indexes. A subclass
	 * that returns true shifts every item index down by one.
	 */
	public boolean hasHeader() {
		return false;
	}

	/**
	 * A 40 ms pulse. Nothing happens when no vibrator service was found.
	 */
	protected void vibrate() {
		if (vibrator != null) {
			vibrator.vibrate(40);
		}
	}
}
