/*
 * Binds one filter row's views and turns taps and long presses into ItemEventListener calls. The
 * constructor looks up the views, applies FontLoader.bodyTypeface, hides the badge, and sizes the
 * row and a square thumbnail from DisplayConstants. BottomMenuStyle.computeLayoutSizes must
 * therefore have filled screenSize and heightPx before any holder is built. A tap reports
 * onItemClick; a long press pins or unpins through getFilterItem, then reports onItemsSwapped
 * either at once or after an animation on the liked icon. The listener arrives later through
 * setListener, and both handlers do nothing until it is set.
 */
package app.filter.ui;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.android.filter.ui.FilterItemHolder;
import com.elvaren.android.filter.ui.ItemEventListener;
import com.elvaren.android.pictail.sub1.R;

import app.ui.base.animation.effect.AnimatorFactory;
import app.display.DisplayHelper;
import app.ui.fragment.DisplayConstants;
import app.ui.base.util.DebugLog;
import sync.model.SyncItem;

public class FilterViewHolder extends RecyclerView.ViewHolder {
    public ImageView thumbImage;
    public RelativeLayout thumbContainer;
    public TextView nameText;
    public ImageView badgeImage;
    public ImageView likedImage;
    public View selectionView;
    public View rootView;
    /**
     * Side of the square thumbnail in pixels, computed once in the constructor.
     */
    public int thumbWidth;
    private ItemEventListener listener;

    public FilterViewHolder(View view, DisplayHelper displayHelper, final AnticipateOvershootInterpolator anticipateOvershoot) {
        super(view);

        this.thumbWidth = 0;
        this.listener = null;
        this.rootView = view;
        this.thumbContainer = (RelativeLayout) view.findViewById(R.id.line_filter_item);
        this.thumbContainer.setHapticFeedbackEnabled(false);
        this.thumbImage = (ImageView) view.findViewById(R.id.img_filter);
        this.nameText = (TextView) view.findViewById(R.id.tv_filter);
        this.nameText.setTypeface(FontLoader.bodyTypeface);
        this.badgeImage = (ImageView) view.findViewById(R.id.iv_badge);
        this.badgeImage.setVisibility(View.GONE);
        this.likedImage = (ImageView) view.findViewById(R.id.img_liked);
        this.selectionView = view.findViewById(R.id.v_sel);

        final Animation selectionAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.out_like);
        selectionAnim.setDuration(300L);

        this.thumbImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FilterViewHolder.this.listener != null) {
                    // The position is read at click time, so it reflects the current adapter
                    // state. It can be RecyclerView.NO_POSITION (-1) while a layout is pending.
                    FilterViewHolder.this.listener.onItemClick(view, FilterViewHolder.this.getAdapterPosition());
                }
            }
        });
        this.thumbImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (FilterViewHolder.this.listener != null) {
                    // The position and isSelectable are read before getFilterItem, because that
                    // call adds or removes rows and shifts positions. The animation callbacks
                    // reuse this captured pos.
                    final int pos = FilterViewHolder.this.getAdapterPosition();
                    boolean isPinned = FilterViewHolder.this.listener.isSelectable(pos);
                    final SyncItem selectedItem = FilterViewHolder.this.listener.getFilterItem(view, pos);

                    if (selectedItem != null) {
                        // A press inside the pinned region reports right away, with no animation.
                        if (isPinned) {
                            FilterViewHolder.this.listener.onItemsSwapped(pos, pos);
                        } else if (!selectedItem.isSync()) {
                            // Reached when the item's isSync() is false after getFilterItem has
                            // run. The 400 ms remove animation plays on the liked icon before
                            // reporting, while the synced case below uses the 300 ms select
                            // animation and reports null positions.
                            DebugLog.logEvent("KL", "Call2");
                            AnimatorFactory.AnimationBuilder builder = AnimatorFactory.create(FilterItemHolder.removeAnim);
                            builder.setDuration(400L);
                            builder.setInterpolator(anticipateOvershoot);
                            builder.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    FilterViewHolder.this.likedImage.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    FilterViewHolder.this.listener.onItemsSwapped(pos, pos);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                            builder.start(FilterViewHolder.this.likedImage);
                        } else {
                            DebugLog.logEvent("KL", "Call3");
                            AnimatorFactory.AnimationBuilder builder = AnimatorFactory.create(FilterItemHolder.selectAnim);
                            builder.setDuration(300L);
                            builder.setInterpolator(anticipateOvershoot);
                            builder.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    FilterViewHolder.this.likedImage.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    FilterViewHolder.this.listener.onItemsSwapped(null, null);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                            builder.start(FilterViewHolder.this.likedImage);
                        }

                        // Returning true consumes the long press so no click follows. False is
                        // returned when no listener is set or no item was found.
                        return true;
                    }
                }

                return false;
            }
        });
        // Each row is one sixth of the screen width and half the bottom bar height; for example,
        // widths of 1080 and a bar of 613 give 180 by 306.
        DisplayHelper.setViewSize(DisplayConstants.screenSize.x / 6, DisplayConstants.heightPx / 2, this.rootView);

        if (displayHelper == null) {
            displayHelper = DisplayHelper.getInstance(view.getContext());
        }

        // thumbWidth was zeroed above, so this block runs for every new holder.
        if (this.thumbWidth <= 0) {
            int textHeight;

            if (this.nameText != null && this.nameText.getPaint() != null && this.nameText.getPaint().getFontMetricsInt() != null) {
                // ascent is negative, so descent minus ascent is the full line height. 8 dp is the
                // fallback when no metrics are available.
                textHeight = this.nameText.getPaint().getFontMetricsInt().descent - this.nameText.getPaint().getFontMetricsInt().ascent;
            } else {
                textHeight = displayHelper.dpToPx(8);
            }

            int considerHeight = (int)displayHelper.dimenToPx(R.dimen.filter_thumb_margin);
            int considerMaxHeight = (int)displayHelper.dimenToPx(R.dimen.filter_thumb_size);
            // The thumbnail fills what is left of half the bar height after the margin and one
            // text line, capped at filter_thumb_size; for example, 306 - 12 - 40 = 254.
            this.thumbWidth = Math.min(DisplayConstants.heightPx / 2 - considerHeight - textHeight, considerMaxHeight);
            this.thumbContainer.getLayoutParams().width = this.thumbWidth;
            this.thumbContainer.getLayoutParams().height = this.thumbWidth;

            // On scaled-down displays the name block's top margin is set to the thumbnail margin.
            if (displayHelper.getScaleRatio() < 1f) {
                View layoutName = view.findViewById(R.id.ly_filter_name);

                if (layoutName != null) {
                    ViewGroup.MarginLayoutParams nameParams = (ViewGroup.MarginLayoutParams) layoutName.getLayoutParams();
                    nameParams.topMargin = (int) displayHelper.dimenToPx(R.dimen.filter_thumb_margin);
                    layoutName.setLayoutParams(nameParams);
                }
            }
        }
    }

    public void setListener(ItemEventListener listener) {
        this.listener = listener;
    }
}
