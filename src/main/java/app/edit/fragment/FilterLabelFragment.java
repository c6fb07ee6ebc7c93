/*
 * Filter-edit panel that shows the current filter's name in a label and fades it out, keeps the
 * label's rotation and anchoring in step with scrollFactor, and shows or hides the strength seek
 * bar depending on whether the filter is locked. It works on the filter info and the manager
 * provided by BaseFilterPanel. initAnimators installs a fresh SyncRenderState, and onDestroy
 * releases it and clears the manager's adjust settings. showLabel and the fade animation listener
 * share keepLabelVisible to decide whether the label is hidden when the animation ends.
 */
package app.edit.fragment;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.StartPointSeekBar;

import app.display.DisplayHelper;
import app.filter.ui.FontLoader;
import app.filter.ui.panel.BaseFilterPanel;
import app.ui.fragment.DisplayConstants;
import sync.model.FilterVo;
import sync.model.SyncRenderState;

public class FilterLabelFragment extends BaseFilterPanel {

    protected LetterSpacingTextView labelView;

    public FilterLabelFragment() {
        new StartPointSeekBar.ValueChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar slider, double val) {
                if (getFilterInfo() != null) {
                    // A value of 0 hides the filter. Any other value shows it and sets its scale
                    // from interpolate, with the value passed in truncated to an int.
                    if (val == 0) {
                        getFilterInfo().setVisible(false);
                    } else {
                        getFilterInfo().setVisible(true);
                        getFilterInfo().setScale(interpolate((int) val, 0.0f, 1.0f));
                    }
                }

                if(getManager() != null) {
                    getManager().notifyFilterListeners();
                }
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar slider) {
                if (seekFinishedListener != null) {
                    seekFinishedListener.onFinished();
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar slider) {

            }
        };
    }

    /**
     * Rotates the label to scrollFactor and re-anchors it, but only when its rotation differs from
     * scrollFactor.
     */
    private void updateLabelLayout() {
        if (labelView == null) {
            return;
        }
        float curRot = labelView.getRotation();
        if (curRot == scrollFactor) {
            return;
        }
        labelView.setRotation(scrollFactor);
        // A rotation of 90 or -90 gives a non-zero remainder, so the label is centred vertically.
        // A rotation of 0 or 180 gives 0, so it is aligned to the parent's bottom.
        boolean isPortrait = Math.abs(scrollFactor) % 180.0f != 0;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) labelView.getLayoutParams();
        if (isPortrait) {
            // Passing 0 removes the opposite rule, so only one vertical anchor is ever active.
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            labelView.setLayoutParams(lp);
        } else {
            lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            labelView.setLayoutParams(lp);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(getManager() != null) {
            getManager().setAdjustSettings(null);
        }
        if (getFilterInfo() != null) {
            getFilterInfo().release();
            setFilterInfo(null);
        }

    }

    @Override
    protected float getTranslationDistance() {
        // The translation distance is half the offset set in initContent.
        return getOffset() / 2;
    }

    @Override
    protected void setupPanel() {
        // Padding and margin are changed only on scale-adjusted displays. The seek bar keeps its
        // existing bottom padding.
        if (displayHelper.isScaleAdjusted()){
            int hPad = (int) displayHelper.dimenToPx(R.dimen.activity_camera_seekbar_beauty_padding_lr);
            if (strengthSeekbar != null) {
                strengthSeekbar.setPadding(hPad,(int) displayHelper.dimenToPx(R.dimen.activity_camera_seekbar_beauty_padding_top),hPad,strengthSeekbar.getPaddingBottom());
                ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) strengthSeekbar.getLayoutParams();
                mp.bottomMargin = (int) displayHelper.dimenToPx(R.dimen.activity_camera_seekbar_strength_margin_bottom);
                strengthSeekbar.setLayoutParams(mp);
            }
        }
    }

    @Override
    protected void initContent() {
        // Offset is heightPx minus the density value, as raw numbers.
        setOffset(DisplayConstants.heightPx - DisplayConstants.density);
    }

    private Animation fadeInAnimation;

    @Override
    protected void initViews(View root) {
        super.initViews(root);

        labelView = root.findViewById(R.id.tv_filter_label);
        labelView.setCustomLetterSpacing(0.01f);
        // The container takes the screen height left over after heightPx.
        DisplayHelper.setViewHeight(DisplayConstants.screenSize.y - DisplayConstants.heightPx, root.findViewById(R.id.ly_view));
        RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) labelView.getLayoutParams();
        // The bottom margin is one seventh of the leftover height minus the label height. For
        // example, screen height 1920 and heightPx 1080 give 840 / 7 = 120, and a label 40 high
        // ends up with a margin of 80.
        if (strengthSeekbar.getHeight() > 0){
            labelParams.bottomMargin = ((DisplayConstants.screenSize.y - DisplayConstants.heightPx) / 7)  - labelParams.height + 0;
            labelView.setLayoutParams(labelParams);
        } else {
            // If the seek bar has not been laid out yet (height 0), the margin is applied after
            // the first global layout pass instead.
            RelativeLayout.LayoutParams finalLabelParams = labelParams;
            strengthSeekbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (strengthSeekbar != null){
                        finalLabelParams.bottomMargin = ((DisplayConstants.screenSize.y - DisplayConstants.heightPx) / 7)  - labelParams.height + 0;
                        labelView.setLayoutParams(finalLabelParams);
                        // The listener removes itself so the margin is set only once. Before
                        // JELLY_BEAN only the older removal method name exists.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            strengthSeekbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            strengthSeekbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                }
            });
        }

        displayHelper.applyTypeface(FontLoader.lightTypeface, R.dimen.di_23, new TextView[]{labelView});


        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_label);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Cleared on start, so the label hides when the animation ends unless showLabel
                // runs again and sets the flag in the meantime.
                keepLabelVisible = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The label is hidden and re-laid out only when no newer showLabel call has asked
                // to keep it visible.
                if (labelView != null && !keepLabelVisible) {
                    labelView.setVisibility(View.INVISIBLE);
                    updateLabelLayout();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    protected void initAnimators(Context context) {
        // The render state is installed before the superclass animator setup runs.
        setFilterInfo(new SyncRenderState());
        super.initAnimators(context);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_filter_edit;
    }

    @Override
    public void setScale(int pos, int length) {
        super.setScale(pos, length);
        // A scale change may change scrollFactor, so the label's rotation is brought back in line.
        updateLabelLayout();
    }

    @Override
    public boolean isFilterEnabled() {
        return false;
    }


    @Override
    public void applyFilter(FilterVo filterVo, boolean animated) {
        float alpha = 1.0f;

        // A locked filter hides the strength seek bar by setting its alpha to 0. An unlocked
        // filter shows it fully.
        if (filterVo.isLocked()) {
            alpha = 0.0f;
        }

        // The animated path fades the seek bar over 300 ms. Otherwise the alpha is applied at
        // once.
        if (animated) {
            if (strengthSeekbar != null) {
                strengthSeekbar.animate()
                        .setDuration(300L)
                        .alpha(alpha)
                        .start();
            }
        } else {
            if(strengthSeekbar!=null){
                strengthSeekbar.setAlpha(alpha);
            }
        }
    }

    private boolean keepLabelVisible = false;

    @Override
    protected int getAccentColor() {
        return -12237499;
    }

    public interface SeekFinishedListener {
        void onFinished();
    }

    public void setSeekFinishedListener(SeekFinishedListener seekFinishedListener) {
        this.seekFinishedListener = seekFinishedListener;
    }

    private SeekFinishedListener seekFinishedListener;

    /**
     * Only acts when animated is false and the label exists. A null filter is ignored.
     */
    public void showLabel(FilterVo showVo, boolean animated) {

        if (showVo == null) {
            return;
        }

        if (!animated && labelView != null) {
            labelView.setText(showVo.getName());
            labelView.setAlpha(1);
            labelView.setVisibility(View.VISIBLE);

            // Set before the old run is cancelled, so an end callback from that cancelled run
            // leaves the label shown; the new run's start callback then clears the flag again.
            keepLabelVisible = true;
            fadeInAnimation.cancel();
            labelView.clearAnimation();
            labelView.startAnimation(fadeInAnimation);
        }
    }

    @Override
    protected boolean shouldShowItems() {
        return true;
    }

    @Override
    protected boolean isCenterScroll() {
        return false;
    }

    @Override
    protected int getAnimDuration() {
        return 250;
    }
}
