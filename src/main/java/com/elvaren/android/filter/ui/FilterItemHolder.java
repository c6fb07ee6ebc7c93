/*
 * Holds one filter row and turns taps on its thumbnail into ItemEventListener calls. A click
 * reports the adapter position. A long press asks the listener for the item, then plays one of
 * three animations depending on whether the position is selectable and whether the item is synced.
 * Each animation reports a move through onItemsSwapped. Until setListener is called, clicks are
 * ignored and long presses return false.
 */
package com.elvaren.android.filter.ui;

import android.animation.Animator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.base.animation.effect.AnimationType;
import app.ui.base.animation.effect.AnimatorFactory;
import app.display.DisplayHelper;
import app.ui.base.util.FontManager;
import com.elvaren.android.pictail.sub1.R;
import sync.model.SyncItem;

public class FilterItemHolder extends RecyclerView.ViewHolder {
	/**
	 * selectAnim plays for synced items at positions that are not selectable. removeAnim plays for
	 * unsynced items at such positions.
	 */
	public static final AnimationType selectAnim = AnimationType.BounceIn;
	public static final AnimationType removeAnim = AnimationType.ZoomOut;

	public View rootView;

	public ImageView thumbView;
	public ImageView likeIcon;
	public ImageView adjustIcon;
	public TextView nameView;
	public ImageView newBadge;
	public ImageView pinkLadyBadge;
	public View selectionView;

	private ItemEventListener listener = null;

	public FilterItemHolder(View itemView, DisplayHelper resourceHelper, final AnticipateOvershootInterpolator interpolator) {
		super(itemView);

		rootView = itemView;
		thumbView = itemView.findViewById(R.id.img_filter);
		likeIcon = itemView.findViewById(R.id.img_liked);
		adjustIcon = itemView.findViewById(R.id.img_adjust);
		nameView = itemView.findViewById(R.id.tv_filter);
		nameView.setTypeface(FontManager.getTypeface(itemView.getContext()));
		pinkLadyBadge = itemView.findViewById(R.id.img_pinklady);
		// Both badges start hidden, and BadgeFilterAdapter shows pinkLadyBadge per item.
		pinkLadyBadge.setVisibility(View.GONE);
		newBadge = itemView.findViewById(R.id.iv_new);
		newBadge.setVisibility(View.GONE);
		selectionView = itemView.findViewById(R.id.v_sel);


		// One animation instance per holder is reused by every long press. Its listener is
		// replaced on each press, so only the latest press's positions are reported.
		final Animation likeAnim = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.out_like);
		likeAnim.setDuration(300);

		thumbView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The raw adapter position is passed on, and the listener handles any header
					// offset.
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
				final int pos = getAdapterPosition();
				// When the position is selectable, the pressed position is primary and
				// getSecondaryPosition gives the other end. Otherwise getPrimaryPosition gives the
				// first end and the pressed position becomes secondary. Example: pressing row 3
				// when it is not selectable gives secondary 3.
				final boolean selectable = listener.isSelectable(pos);
				final int primary = selectable ? pos : listener.getPrimaryPosition(pos);
				final int secondary = selectable ? listener.getSecondaryPosition(pos) : pos;

				// The item is looked up before any animation starts. A null item leaves the press
				// unconsumed and returns false.
				SyncItem item = listener.getFilterItem(v, pos);
				if (item != null) {
					if (selectable) {
						likeAnim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								// Reported as the like animation starts, not when it ends.
								listener.onItemsSwapped(toNullablePosition(primary), toNullablePosition(secondary));
							}

							@Override
							public void onAnimationEnd(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}
						});
						rootView.startAnimation(likeAnim);
					} else if (!item.isSync()) {
						AnimatorFactory.Builder builder = AnimatorFactory.create(removeAnim);
						builder.setDuration(400);
						builder.setInterpolator(interpolator);
						builder.addListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {
								likeIcon.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								listener.onItemsSwapped(toNullablePosition(primary), toNullablePosition(secondary));
							}

							@Override
							public void onAnimationCancel(Animator animation) {
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}
						});
						builder.start(likeIcon);
					} else {
						AnimatorFactory.Builder builder = AnimatorFactory.create(selectAnim);
						builder.setDuration(300);
						builder.setInterpolator(interpolator);
						builder.addListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {
								likeIcon.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								// A synced item reports null as the source, and only the pressed
								// position as the target.
								listener.onItemsSwapped(null, Integer.valueOf(secondary));
							}

							@Override
							public void onAnimationCancel(Animator animation) {
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}
						});
						builder.start(likeIcon);
					}
					// Returning true consumes the long press, so no click follows when the finger
					// lifts.
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Negative positions, such as -1 from getAdapterPosition for an unbound holder, become null.
	 */
	private Integer toNullablePosition(int position) {
		if (position < 0) {
			return null;
		}

		return Integer.valueOf(position);
	}

	public void setListener(ItemEventListener listener) {
		this.listener = listener;
	}
}
