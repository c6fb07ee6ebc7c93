/*
 * Runs an abstract fragment that shows a horizontal filter list with a strength seekbar and keeps
 * it in step with the shared preset manager. onCreateView calls initAnimators, which builds the
 * animators, adapter and layout manager and registers with the manager, before initViews, which
 * binds views and needs those objects and displayHelper; then initContent runs and the panel is
 * hidden at once. onActivityCreated calls setupPanel and slides the panel in. Filter changes come
 * from list clicks or from the manager's onSelected callback, go to the subclass's applyFilter,
 * and the list then centres the selection. onDestroy undoes the manager registration and releases
 * the adapter and any cache helper this panel created.
 */
package app.filter.ui.panel;

import app.cache.CacheHelper;
import app.filter.ui.FilterListAdapter;
import app.filter.ui.FontLoader;
import app.config.BeautyFilterPresets;
import app.display.DisplayHelper;
import app.ui.fragment.DisplayConstants;
import app.ui.base.util.DebugLog;
import beauty.filter.FilterManager;
import app.content.browse.ContentNavigator;
import sync.model.FilterVo;
import sync.model.SyncRenderState;
import ui.fragment.ManagedFragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cysavan.android.gpulumera.camera.CameraPreviewActivity.PicRatio;
import com.elvaren.android.filter.ui.CenterScrollLinearLayoutManager;
import com.elvaren.android.filter.ui.FilterAdapter;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.CustomSeekbar;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.StartPointSeekBar;

/**
 * Subclasses supply the accent colour, theme flag, scroll mode, hide distance, animation duration,
 * content and how a chosen filter is applied.
 */
public abstract class BaseFilterPanel extends ManagedFragment
{
    private SharedPreferences preferences;

    private RecyclerView recyclerView; //필터 리스트 뷰
    private FilterListAdapter adapter;
    private CenterScrollLinearLayoutManager layoutManager;

    protected RelativeLayout sbWrapper;
    protected NumberSeekbar strengthSeekbar;
    /**
     * One animator is reused for every show slide; animateTranslation swaps its one-shot listener
     * and retargets it each time.
     */
    private ObjectAnimator translateAnimator; // 오브젝트 애니메이터
    protected DisplayHelper displayHelper;

    /**
     * initAnimators passes this to the manager through setAdjustSettings, so setFilterInfo only
     * reaches the manager there if it is called before onCreateView.
     */
    private SyncRenderState filterCallback;
    /**
     * Holds the last one-shot listener added to translateAnimator, so the next animateTranslation
     * can remove it first.
     */
    private Animator.AnimatorListener animatorListener;

    /**
     * True from start to end of translateAnimator, driven by animationListener.
     */
    private boolean isSliding;

    /**
     * The translation update listener reports this value minus the current translationY to
     * offsetListener.
     */
    private int scrollOffset = 0; // 오프셋 거리
    private CacheHelper cacheHelper;

    /**
     * True only when initAnimators created cacheHelper itself, so onDestroy releases only a helper
     * this panel owns.
     */
    private boolean needsRelease = false;

    protected float scrollFactor;

    /**
     * Computed in initAnimators from the screen width and used by handleAllGranted as the offset
     * of the selected item from the list start.
     */
    private int scrollPadding = 0;

    private PanelStateListener panelStateListener;

    protected LinearLayout filterLayout;
    private View wrapperView;

    /**
     * Set while the hide fade runs and during the show slide, read by isAnimatingPanel.
     */
    private boolean isAnimating;

    private OffsetListener offsetListener;
    private DismissListener dismissListener;
    private ReadyListener readyListener;

    /**
     * 애니메이션 리스너...
     */
    private SimpleAnimatorListener animationListener = new SimpleAnimatorListener()
    {
        @Override
        public void onAnimationEnd(final Animator animation)
        {
            isSliding = false;
        }

        @Override
        public void onAnimationStart(final Animator animation)
        {
            isSliding = true;
        }
    };

    /**
     * Re-centres the list whenever the adapter reports a new selection.
     */
    private FilterListAdapter.SelectionCallback adapterListener = new FilterListAdapter.SelectionCallback()
    {
        @Override
        public void onSelectionChanged()
        {
            centerOnSelected();
        }
    };

    /**
     * Jumps without a smooth scroll so the selected item sits centred; setPanelVisible calls this
     * as the slide-in starts.
     */
    protected void scrollToCurrent() {
        //리스트의 선택된(현재) 필터 포지션에 따라... 센터에 위치시킨다...
        Integer selectedItem = getSelectedPosition();
        if (null != selectedItem) {
            handleAllGranted(selectedItem);
        }
    }

    /**
     * Smooth centring through the custom layout manager; it does nothing before initAnimators has
     * created layoutManager.
     */
    protected void centerOnSelected() {
        //리스트의 선택된(현재) 필터 포지션에 따라... 센터에 위치시킨다...
        Integer selectedItem = getSelectedPosition();
        if (null != selectedItem && null != layoutManager) {
            layoutManager.scrollToCenter(selectedItem, recyclerView);
        }
    }

    /**
     * The splitter is always set to half of DisplayConstants.heightPx; the argument only changes
     * scrollOffset.
     */
    protected void setOffset(int offset)
    {
        scrollOffset = offset;
        if ( null != getAdapter())
            getAdapter().setSplitterPosition(DisplayConstants.heightPx / 2);
    }

    /**
     * Dismiss this panel.
     */
    public void dismiss()
    {
        // Fades the panel out and removes the fragment when the fade ends; dismiss and close
        // callbacks fire straight away inside hidePanel.
        hidePanel(true, HideMode.DETACH);
    }

    protected FilterListAdapter getAdapter()
    {
        return adapter;
    }

    /**
     * Gives -1 when there is no adapter or the adapter's position is outside 0 to itemCount-1;
     * with 5 items, a position of 5 or -3 both come back as -1.
     */
    protected Integer getSelectedPosition() {
        Integer selectedPosition = -1;
        if ( null != getAdapter()) {
            selectedPosition = getAdapter().getSelectedPosition();
            if ( 0 > selectedPosition || selectedPosition >= getAdapter().getItemCount() )
                return -1;
        }
        return selectedPosition;
    }

    public SyncRenderState getFilterInfo() {
        return filterCallback;
    }

    /**
     * The manager's current filter is applied here only when a ready listener is set, and that
     * listener hears onReady before the filter is applied.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupPanel();
        setPanelVisible(true);
        if ( null != readyListener ) {
            readyListener.onReady();
            if ( null != getManager() ) {
                FilterVo initialFilter = getManager().getSelectedItem();
                if (null != initialFilter)
                    applyFilter(initialFilter, isFilterEnabled());
            }
        }
    }

    /**
     * Order matters: initViews needs displayHelper, layoutManager and adapter from initAnimators,
     * and the silent NONE hide moves the panel off-screen without telling any listener.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View layout = super.onCreateView(inflater, container, savedInstanceState);
        initAnimators(getContext());
        initViews(layout);
        initContent();
        hidePanel(false, HideMode.NONE);
        return layout;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Pairs with the addListener call in initAnimators, so the manager stops calling back into
        // this destroyed fragment.
        if ( null != getManager() )
            getManager().removeListener(dataChangeListener);

        if ( null != adapter )
            adapter.release();

        if (null != cacheHelper) {
            if (needsRelease) {
                cacheHelper.release();
                DebugLog.d("FilterPanel", "need inside destroy");
            } else {
                DebugLog.d("FilterPanel", "need set outside destroy");
            }
        }
    }

    public int getOffset()
    {
        return scrollOffset;
    }

    public boolean isAnimatingPanel()
    {
        return isAnimating;
    }

    public void notifyAdapterChanged() {
        if ( null != adapter ) adapter.notifyDataSetChanged();
    }

    /**
     * Each call goes through BeautyFilterPresets.initialize with the current context, and callers
     * still null-check the result.
     */
    @Override
    protected BeautyFilterPresets getManager() {
        return BeautyFilterPresets.initialize(getContext());
    }

    public boolean canSwipe()
    {
        // The base panel never allows swiping; subclasses can override this.
        return false;
    }

    /**
     * Puts item pos scrollPadding pixels from the list's left edge; with items a sixth of the
     * screen wide, that centres the item.
     */
    protected void handleAllGranted(final int pos)
    {
        if (null != layoutManager)
            layoutManager.scrollToPositionWithOffset(pos, scrollPadding);
    }

    public void setOffsetListener(OffsetListener l)
    {
        offsetListener = l;
    }

    protected void setPanelVisible(boolean animate)
    {
        // The fragment must be shown before the slide, otherwise the animation would run on a
        // hidden view.
        if ( !isVisible() ) showFragment(); // 패널이 보이도록 하고...
        // 만약에 애니매이션 하라면
        if (animate) {
            // Slides filterLayout from its current translationY to 0; onShown and the centring
            // scroll happen at the start, and onOpen happens at the end.
            animateTranslation(0, new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    isAnimating = false;
                    if (null != panelStateListener) panelStateListener.onOpen();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    isAnimating = true;
                    scrollToCurrent(); // 포지션에 따라 중앙으로 이동
                    if (null != panelStateListener) panelStateListener.onShown();
                }
            });

            // 시크바 애니메이션(화면에 나타나는..) 연출
            if (sbWrapper != null)
            {
                sbWrapper.setVisibility(View.VISIBLE);
                sbWrapper.animate().setDuration(300).alpha(1).setListener(null).start();
            }
        } else { // 애니매이션 없이.
            // Without animation nothing is sent to panelStateListener, and filterLayout is put
            // straight back at translation 0.
            if (filterLayout != null) filterLayout.setTranslationY(0);
            if (sbWrapper != null)
            {
                sbWrapper.setAlpha(1f);
                sbWrapper.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setDismissListener(DismissListener l)
    {
        dismissListener = l;
    }

    public void setPanelStateListener(PanelStateListener l)
    {
        panelStateListener = l;
    }

    public void setReadyListener(ReadyListener l)
    {
        readyListener = l;
    }

    /**
     * With animation it fades filterLayout's alpha for getAnimDuration and, when the fade ends,
     * acts on mode; without animation it hides the seekbar and moves filterLayout to
     * getTranslationDistance with no fragment change.
     */
    protected void hidePanel(boolean animate, final HideMode mode)
    {
        if (animate) {
            isAnimating = true;
            if ( filterLayout != null) {
                filterLayout.animate().setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation){
                        isAnimating = false;
                        switch (mode) {
                            case DETACH:
                                removeFragment();
                                if (null != panelStateListener) panelStateListener.onHidden();
                                break;
                            case VISIBLE_CHANGE:
                                hideFragment();
                                if (null != panelStateListener) panelStateListener.onHidden();
                                break;
                            // NONE falls through to default and leaves the fragment attached and
                            // shown.
                            case NONE:
                                // don't do something.
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        if (null != panelStateListener) panelStateListener.onAnimating();
                    }
                }).setDuration(getAnimDuration()).alpha(0).start();
            }
            if (sbWrapper != null)
            {
                sbWrapper.animate().alpha(0).setListener(null).setDuration(300).start();
            }
        } else {
            if (sbWrapper != null) {
                sbWrapper.setVisibility(View.GONE);
                sbWrapper.setAlpha(0);
            }
            if ( filterLayout != null)
                filterLayout.setTranslationY(getTranslationDistance());
        }
        // These run when hidePanel is called, not when the fade ends, so listeners hear of the
        // dismissal before the panel is gone; NONE sends nothing.
        if (null != dismissListener && mode != HideMode.NONE) dismissListener.onDismiss();
        if (null != panelStateListener && mode != HideMode.NONE) panelStateListener.onClose();
    }

    @ColorInt
    protected abstract int getAccentColor();

    /**
     * Passed to the adapter's setDarkTheme in initAnimators.
     */
    protected abstract boolean shouldShowItems();

    /**
     * Passed to the adapter's constructor and to the manager's switchFilter after a click.
     */
    protected abstract boolean isCenterScroll();

    protected abstract void setupPanel();

    /**
     * The translationY that a hide without animation gives filterLayout.
     */
    protected abstract float getTranslationDistance();

    /**
     * Read once in initAnimators for the slide animator, and again on each animated hide for the
     * fade.
     */
    protected abstract int getAnimDuration();

    protected void onViewInflated(View view) {}

    /**
     * Expects the layout to contain every id looked up here, and initAnimators must already have
     * run.
     */
    protected void initViews(View v)
    {
        filterLayout = v.findViewById(R.id.ly_filter);

        // don't do anything.
        filterLayout.setOnClickListener(emptyClickListener);

        sbWrapper = v.findViewById(R.id.ly_sb_wrapper);

        strengthSeekbar = v.findViewById(R.id.sb_strength);

        strengthSeekbar.setTypeface(FontLoader.bodyTypeface);
        strengthSeekbar.setFontSize(40);

        strengthSeekbar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.draw_sb_thumb));
        // This second font-size call, 11dp converted to pixels, replaces the 40 set just above.
        strengthSeekbar.setFontSize(displayHelper.dpToPixels(11f));
        strengthSeekbar.setSuffix("%");
        strengthSeekbar.setMagnetic(false);

        // Starts with the PIC_4X3 colours until a caller passes another ratio.
        applyThemeColor(PicRatio.PIC_4X3);

        //강도 시크바 조정...
        strengthSeekbar.setOnSeekBarChangeListener(new StartPointSeekBar.ValueChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                if ( null != getManager() ) {
                    CustomSeekbar seekbar = strengthSeekbar;
                    if (seekbar != null)
                        seekbar.applyValue(getManager().roundStrength((int) progress), false);
                    getManager().applyStrength((int) progress, false);
                }
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                if ( null != getManager() )
                    getManager().applyStrength(strengthSeekbar.getProgress(), true);
            }
        });
        // A locked filter keeps the seekbar's current value instead of its own strength.
        if ( null != strengthSeekbar && null != getManager() ) {
            FilterVo value = getManager().getSelectedItem();
            if (null != value && !value.isLocked()) {
                strengthSeekbar.setValue(value.getStrength());
            }
        }

        wrapperView = v.findViewById(R.id.ly_filter_wrapper);
        recyclerView = v.findViewById(R.id.rv_filter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        preferences = getActivity().getSharedPreferences(DisplayConstants.label, 0);
        preferences.edit();
    }

    protected abstract void initContent();

    private void animateTranslation(float y, final Animator.AnimatorListener l)
    {
        // Removing the previous one-shot listener first keeps listeners from piling up over
        // repeated shows.
        translateAnimator.removeListener(animatorListener);
        animatorListener = l;

        if (l != null)
            translateAnimator.addListener(l);

        // Starting from the current translationY lets a slide begin from wherever an earlier move
        // left the panel.
        translateAnimator.setFloatValues(filterLayout.getTranslationY(), y);
        translateAnimator.setTarget(filterLayout);
        translateAnimator.start();
    }

    protected void initAnimators(final Context c)
    {
        // With no context nothing is built, so the animators, adapter and layout manager stay
        // null.
        if (c == null)
            return;

        displayHelper = DisplayHelper.getInstance(c);
        translateAnimator = new ObjectAnimator();
        translateAnimator.setDuration(getAnimDuration());
        translateAnimator.setPropertyName("translationY");
        translateAnimator.addListener(animationListener);
        translateAnimator.addUpdateListener(updateListener);

        // Resets the manager to category 0, gives it filterCallback, and subscribes
        // dataChangeListener, which onDestroy removes.
        getManager().setCurrentCategory(0);
        getManager().setAdjustSettings(filterCallback);
        getManager().addListener(dataChangeListener);

        // A helper set beforehand is kept and not owned; only one created here is marked for
        // release.
        if (null == cacheHelper) {
            needsRelease = true;
            cacheHelper = new CacheHelper(getContext());
        }
        // 뷰 사이즈 변경 애니매이터...
        sizeAnimator = ValueAnimator.ofInt();
        sizeAnimator.setDuration(300);
        sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation)
            {
                int value = (int) animation.getAnimatedValue();
                DisplayHelper.setViewHeight(value, filterLayout);

                if (null != offsetListener)
                    offsetListener.onOffsetChanged(value);
            }
        });
        sizeAnimator.addListener(new SimpleAnimatorListener()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if ( null != panelStateListener )
                    panelStateListener.onClose();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if ( null != panelStateListener )
                    panelStateListener.onClose();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                if ( null != panelStateListener )
                    panelStateListener.onLoaded();
            }
        });

        adapter = new FilterListAdapter(getManager(), displayHelper, 0, isCenterScroll());

        adapter.setDarkTheme(shouldShowItems());
        adapter.setFilterListener(itemClickListener);
        adapter.setTextColor(getAccentColor());
        adapter.setSelectionCallback(adapterListener);

        layoutManager = new CenterScrollLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        // 항목 폭을 화면의 1/6로 보고 중앙에 오도록 하는 오프셋
        final int width = DisplayConstants.screenSize.x;
        // For a 1080 px wide screen: 540 - 180/2 = 450, so a 180 px item placed at 450 spans 450
        // to 630 and is centred on 540.
        scrollPadding = (int) (((float) width / 2) - (((float)width / 6) / 2));
    }

    /**
     * Enabling makes the wrapper visible before any fade so the fade-in shows; an animated disable
     * only fades alpha to 0 and leaves it VISIBLE, while an instant one sets GONE.
     */
    public void setEnabledState(boolean enabled, boolean animate)
    {
        if (strengthSeekbar != null)
            strengthSeekbar.setEnabled(enabled);
        if (sbWrapper != null)
        {
            if (enabled)
            {
                if (sbWrapper.getVisibility() != View.VISIBLE)
                    sbWrapper.setVisibility(View.VISIBLE);
            }
            float nextAlpha = enabled ? 1f: 0f;
            if (animate)
            {
                sbWrapper.animate().alpha(nextAlpha).setListener(null).setDuration(300).start();
            }
            else
            {
                sbWrapper.setVisibility(enabled ? View.VISIBLE : View.GONE);
                sbWrapper.setAlpha(nextAlpha);
            }
        }
    }

    public abstract boolean isFilterEnabled();

    public void setFilterInfo(SyncRenderState filterCallbackVal) {
        this.filterCallback = filterCallbackVal;
    }

    /**
     * PIC_4X3 and PIC_1X1 get the same colours and a thumb tint, PIC_FULL clears the thumb tint,
     * and any other ratio leaves the colours as they were.
     */
    public void applyThemeColor(PicRatio ratio)
    {

        if ( null != strengthSeekbar) {
            Drawable thumb = strengthSeekbar.getThumb();
            switch (ratio) {
                case PIC_FULL:
                    sbWrapper.setBackgroundColor(0x00000000);
                    strengthSeekbar.setBackgroundColor(0x77ffffff);

                    strengthSeekbar.setRangeColor(Color.WHITE);
                    if (null != thumb) thumb.clearColorFilter();
                    break;
                case PIC_4X3:
                    sbWrapper.setBackgroundColor(0x99ffffff);
                    strengthSeekbar.setBackgroundColor(0x4D454545);

                    strengthSeekbar.setRangeColor(0xff454545);
                    if (null != thumb) thumb.setColorFilter(0xff454545, PorterDuff.Mode.SRC_ATOP);
                    break;
                case PIC_1X1:
                    sbWrapper.setBackgroundColor(0x99ffffff);
                    strengthSeekbar.setBackgroundColor(0x4D454545);

                    strengthSeekbar.setRangeColor(0xff454545);
                    if (null != thumb) thumb.setColorFilter(0xff454545, PorterDuff.Mode.SRC_ATOP);
                    break;
                default:
                    break;
            }

            if (strengthSeekbar != null) {
                strengthSeekbar.invalidate();
            }
        }

    }

    public void setScale(int vW, int ivW) {
        // Only vW is stored; ivW is not read.
        scrollFactor = vW;
    }

    public void onPanelToggle(final boolean enable, final boolean animate) {
    }

    /**
     * Selects the filter with this id, as the camera does when its panel opens; scroll brings it
     * to the centre.
     */
    public void selectFilter(String id, boolean scroll) {
        // Compares ids in adapter order and stops at the first match; if nothing matches, the
        // selection and scroll stay as they were.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            FilterVo item = adapter.getItemAt(i);
            if (item != null && id.equals(item.getId())) {
                adapter.selectPosition(i);
                if (scroll) {
                    layoutManager.scrollToCenter(i, recyclerView);
                }
                return;
            }
        }
    }

    /**
     * Turns the thumbnails to the device orientation, as the camera turns its buttons.
     */
    public void rotate(int degrees, int duration) {
        // Only child views attached right now are rotated; items bound later keep their own
        // rotation.
        for (int i = 0; recyclerView != null && i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).animate().setDuration(duration).rotation(degrees).start();
        }
    }

    public enum ThemeMode
    {
        WHITE, GRAY
    }

    /**
     * onAnimating comes at the start of a hide fade and onHidden at its end for DETACH or
     * VISIBLE_CHANGE; onShown and onOpen mark the start and end of the show slide; onClose comes
     * from hidePanel and from the size animator, which also sends onLoaded.
     */
    public interface PanelStateListener
    {
        void onAnimating();
        void onHidden();
        void onShown();
        void onOpen();
        void onClose();

        void onLoaded();
    }

    /**
     * NONE only changes views, VISIBLE_CHANGE hides the fragment after the fade, DETACH removes
     * it.
     */
    protected enum HideMode
    {
        NONE, VISIBLE_CHANGE, DETACH
    }

    public interface OffsetListener
    {
        void onOffsetChanged(int offset);
    }

    public interface DismissListener
    {
        void onDismiss();
    }

    public interface ReadyListener
    {
        void onReady();
    }

    /**
     * Empty callbacks, so each user overrides only the events it needs.
     */
    protected class SimpleAnimatorListener implements Animator.AnimatorListener
    {
        @Override
        public void onAnimationCancel(Animator animation){}

        @Override
        public void onAnimationEnd(Animator animation){}

        @Override
        public void onAnimationRepeat(Animator animation){}

        @Override
        public void onAnimationStart(Animator animation){}
    }

    /**
     * The null initializer runs at construction, before onCreateView lets initAnimators assign it.
     */
    private ValueAnimator sizeAnimator = null;

    /**
     * Linear over 20 steps: with a=0, b=100 and progress=5 it gives 0 + 100*5/20 = 25; progress 20
     * gives b, and larger values go past it.
     */
    protected float interpolate(final int progress, final float a, final float b)
    {
        float d = b - a;
        return a + d * (float) progress / 20.0f;
    }

    /**
     * When the manager reports a selection, the seekbar takes an unlocked filter's strength and
     * the filter is applied with progress true.
     */
    private ContentNavigator.ContentListener<FilterVo> dataChangeListener = new ContentNavigator.ContentListener<FilterVo>() {
        @Override
        public void onSelected(Object holder, FilterVo filterVo, int position) {

            if ( null != filterVo ) {
                if (strengthSeekbar != null && !filterVo.isLocked()) {
                    strengthSeekbar.setValue(filterVo.getStrength());
                }
                applyFilter(filterVo, true);
            }
        }
    };

    /**
     * A list click can pass null here when the adapter has no item at the clicked position.
     */
    protected abstract void applyFilter(FilterVo p, boolean progress);

    private ValueAnimator.AnimatorUpdateListener updateListener = new  ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(final ValueAnimator animation)
        {
            // The value is translateAnimator's current translationY; with scrollOffset 300 and
            // translationY 120, offsetListener gets 180.
            final float alpha = (float) animation.getAnimatedValue();
            if ( null != offsetListener) {
                offsetListener.onOffsetChanged((int) (scrollOffset - alpha));
            }
        }
    };

    private FilterAdapter.FilterCallback itemClickListener = new FilterAdapter.FilterCallback()
    {
        @Override
        public void onItemClick(final View view, final int position) {
            // The state is set to SELECT on every click, even when the item is already selected.
            if (null != getManager()) {
                FilterVo value = getAdapter().getItemAt(position);
                getManager().setFilterState(FilterManager.FilterState.SELECT);
                // Applying, category change, saving and switching only happen when the clicked
                // item differs from the manager's selection or is null.
                if (null == value || value != getManager().getSelectedItem()) {
                    applyFilter(value, true);
                    // Pinned positions set category -2 and all others 0.
                    getManager().setCurrentCategory((getAdapter().isPinnedPosition(position) ? -2 : 0));
                    getManager().containsItem(value);
                    getManager().persistOptions();
                    getManager().switchFilter(false, isCenterScroll());
                }

                // Runs on every click, so clicking the current item still centres it.
                centerOnSelected(); // 포지션에 따라 중앙으로 이동
            }
        }

        @Override
        public void onItemDropped(Integer index) {

        }

        @Override
        public boolean isSelectable(int position) {
            return false;
        }

        @Override
        public FilterVo getFilterItem(View view, int position) {
            return null;
        }
    };

    /**
     * Default empty listener, used to keep clicks from propagating.
     */
    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // this is empty...
        }
    };
}
