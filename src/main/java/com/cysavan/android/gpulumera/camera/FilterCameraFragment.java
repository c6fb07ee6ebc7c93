/*
 * Sets up the shared filter panel for the live camera screen: a centred scrolling list with its
 * items hidden, and text colours matched to the preview ratio. Picking a flagged or locked filter
 * disables the panel, and the panel slides by half of an offset that is itself half the screen
 * height.
 */
package com.cysavan.android.gpulumera.camera;

import android.view.ViewGroup;

import com.elvaren.android.pictail.sub1.R;

import app.ui.fragment.DisplayConstants;
import sync.model.FilterVo;
import app.filter.ui.AppState;
import app.filter.ui.panel.BaseFilterPanel;

public class FilterCameraFragment extends BaseFilterPanel {

    @Override
    public boolean isCenterScroll() {
        return true;
    }

    @Override
    protected boolean shouldShowItems() {
        return false;
    }

    public void onProgressChanged(float value) {
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_filter_camera;
    }

    @Override
    protected int getAccentColor() {
        return 0xDDFFFFFF;
    }

    @Override
    protected int getAnimDuration() {
        return 300;
    }

    @Override
    protected void applyFilter(FilterVo item, boolean fromClick) {
        // Flagged or locked filters disable the panel and every other filter enables it; fromClick
        // is passed through unchanged.
        if (item.isFlagged() || item.isLocked()) {
            setEnabledState(false, fromClick);
        } else {
            setEnabledState(true, fromClick);
        }
    }

    @Override
    public void applyThemeColor(CameraPreviewActivity.PicRatio ratio) {
        super.applyThemeColor(ratio);
        // Square and 4:3 previews get dark grey text with the dark-theme flag set; the full-screen
        // preview gets translucent white text without it.
        switch (ratio) {
            case PIC_1X1:
            case PIC_4X3:
                getAdapter().setTextColor(0xFF454545);
                getAdapter().setDarkTheme(true);
                break;
            case PIC_FULL:
                getAdapter().setTextColor(0xDDFFFFFF);
                getAdapter().setDarkTheme(false);
                break;
        }
    }

    @Override
    public boolean isFilterEnabled() {
        return true;
    }

    @Override
    protected void setupPanel() {
        // The extra seekbar padding and bottom margin apply only when the display helper reports
        // an adjusted scale and the seekbar exists.
        if (displayHelper.isScaleAdjusted()) {
            int paddingLR = (int) displayHelper.dimenToPx(R.dimen.activity_camera_seekbar_beauty_padding_lr);
            if (strengthSeekbar != null) {
                strengthSeekbar.setPadding(paddingLR, (int) displayHelper.dimenToPx(R.dimen.activity_camera_seekbar_beauty_padding_top), paddingLR, strengthSeekbar.getPaddingBottom());
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) strengthSeekbar.getLayoutParams();
                params.bottomMargin = (int) displayHelper.dimenToPx(R.dimen.activity_camera_seekbar_beauty_margin_bottom);
                strengthSeekbar.setLayoutParams(params);
            }
        }
    }

    @Override
    protected float getTranslationDistance() {
        // Half the offset, negated: on a 1920 px screen the offset is 960, so the panel moves up
        // 480 px.
        return -(getOffset() / 2);
    }

    @Override
    protected void initContent() {
        boolean needsResize = AppState.needsResize;

        setOffset(DisplayConstants.heightPx / 2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getManager();
    }
}
