package com.cysavan.android.gpulumera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import sync.model.FilterVo;
import app.ui.fragment.DisplayConstants;
import app.common.util.log.DebugLog;
import app.common.util.tracking.TrackingManager;
import app.display.DisplayHelper;
import app.filter.ui.AppState;
import app.filter.ui.FontLoader;
import app.content.browse.ContentNavigator;
import app.config.SaveImageManager;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.ui.VerticalSeekBar;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.elvaren.android.engine.view.CameraPreview;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleRelativeLayout;

/**
 * TargetApi only silences lint for API 17 calls and does no runtime version check.
 */
@TargetApi(17)
public class ActivityCameraInternal extends CameraPreviewActivity implements SaveImageManager.SaveCallback,
        CameraPreview.CapturedImageListener {

    protected FilterCameraFragment cameraController2 = null;

    private TextView flashLabelView;

    private TextView fxLabel;

    private ScaleRotateImageView filterButton2;

    protected ScaleRotateImageView shutterButton;

    protected VideoShutterView videoShutterView;

    protected ScaleRotateImageView modeButton;

    private View bottomPanel;

    protected RelativeLayout bottomTopLayout;

    private LetterSpacingTextView bottomLabel;

    protected RelativeLayout bottomControlLayout;

    private ScaleRelativeLayout zoomLayout;

    private RelativeLayout controlPanel;

    private RelativeLayout topBar;

    protected LetterSpacingTextView labelText;

    protected RelativeLayout bottomBar3;

    private RelativeLayout bottomBar;

    protected VerticalSeekBar exposureSeekbar;

    protected ScaleRelativeLayout topPanel;

    private ImageView overlayImage2;

    protected ScaleRelativeLayout bottomBar2;

    private View bottomSpacer;

    private RelativeLayout bottomBar4;

    /**
     * isVideo is defined on each constant, so a new mode must state whether it records video.
     */
    public enum CameraMode {
        CAMERA {
            @Override
            public boolean isVideo() {
                return false;
            }
        },
        VIDEO_FROM_CAMERA {
            @Override
            public boolean isVideo() {
                return true;
            }
        };

        public abstract boolean isVideo();
    }

    /**
     * The chained assignment also sets lastMode to CAMERA, so both start in the same mode.
     */
    protected CameraMode cameraMode = lastMode = CameraMode.CAMERA;
    private ContentNavigator cameraController;

    protected NumberSeekbar beautySeekbar;

    protected ScaleRotateImageView beautyButton;

    private ScaleRotateImageView pictailButton;

    /**
     * This stays 0 until applyPreviewSize has run without throwing.
     */
    private float bottomOffset = 0;

    /**
     * Lays out the bottom controls after the superclass has sized the preview. Every step is
     * inside one try, so an exception (a null view or a params cast) stops the remaining steps,
     * keeps the changes already made, and is only logged.
     */
    @Override
    protected void applyPreviewSize(final int w, final int h, boolean isFullPicture, final int px, final int py) {
        super.applyPreviewSize(w, h, isFullPicture, px, py);
        try {
            bottomBar3.setVisibility(View.VISIBLE);
            bottomTopLayout.setVisibility(View.VISIBLE);
            DisplayHelper.setViewHeight(AppState.statusBarHeight, bottomPanel);
            // Without a resize, bar 3 sits above dummy_softkey. With a resize, it is pinned to the
            // parent bottom and bottomBar4 takes the status bar height.
            if (!AppState.needsResize) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomBar3.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ABOVE, R.id.dummy_softkey);
                bottomBar3.setLayoutParams(layoutParams);
            } else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomBar3.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                bottomBar3.setLayoutParams(layoutParams);
                bottomBar4.getLayoutParams().height = AppState.statusBarHeight;
            }
            // This changes the params object in place, without setLayoutParams, so it takes effect
            // on the next layout pass.
            bottomBar3.getLayoutParams().height = DisplayConstants.heightPx;
            boolean isSmall = false;
            if (topPanel != null) {
                // topPanel counts as small when it is taller than half of heightPx, for example
                // more than 200 for heightPx 400. Only when it is not small is bottomTopLayout
                // forced to that half height.
                if (topPanel.getHeight() > DisplayConstants.heightPx / 2) {
                    isSmall = true;
                }
                DebugLog.Logger.log("jayden isSmall ??? : " + isSmall);
                if (!isSmall) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomTopLayout.getLayoutParams();
                    layoutParams.height = DisplayConstants.heightPx / 2;
                    bottomTopLayout.setLayoutParams(layoutParams);
                }

            }
            ViewGroup.MarginLayoutParams fragmentLayoutParams = (ViewGroup.MarginLayoutParams) this.findViewById(
                    R.id.ly_filter_fragment).getLayoutParams();
            // For example, a status bar of 24 and heightPx of 400 give 24 + 400 / 2 = 224.
            fragmentLayoutParams.bottomMargin = (AppState.needsResize
                    ? AppState.statusBarHeight + DisplayConstants.heightPx / 2 : AppState.statusBarHeight + DisplayConstants.heightPx / 2);
            this.findViewById(R.id.ly_filter_fragment).setLayoutParams(fragmentLayoutParams);
            controlPanel.getLayoutParams().height = DisplayConstants.heightPx / 2;
            // The shutter is measured by hand because it may not be laid out yet. Without this,
            // getMeasuredWidth would return 0.
            shutterButton.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int imageSize = shutterButton.getMeasuredWidth();

            // A quarter of the width left beside the shutter, used as the side panel width. For
            // example, (1080 - 200) / 4 = 220.
            int spacerSize = (int) ((DisplayConstants.screenSize.x - imageSize) / 4f);

            DisplayHelper.setViewsWidth(spacerSize, topPanel, bottomBar2, zoomLayout);

            cameraSettings.applyTypeface(FontLoader.lightTypeface, R.dimen.di_23, labelText);
            // On scale-adjusted screens the margins and padding of the shutter, labels and corner
            // buttons are replaced with smaller dimens.
            if (cameraSettings.isScaleAdjusted()) {
                DebugLog.Logger.log("jayden is need resize");
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) shutterButton.getLayoutParams();
                int marginSize = (int) cameraSettings.dimenToPx(R.dimen.di_5);
                layoutParams.setMargins(marginSize, marginSize, marginSize, marginSize);
                shutterButton.setLayoutParams(layoutParams);

                ViewGroup.MarginLayoutParams vslayoutParams = (ViewGroup.MarginLayoutParams) videoShutterView.getLayoutParams();
                int vsmarginSize = (int) cameraSettings.dimenToPx(R.dimen.di_5);
                vslayoutParams.setMargins(vsmarginSize, vsmarginSize, vsmarginSize, vsmarginSize);
                videoShutterView.setLayoutParams(vslayoutParams);

                ViewGroup.MarginLayoutParams flashLabelParams = (ViewGroup.MarginLayoutParams) flashLabelView.getLayoutParams();
                int labelTopMargin = (int) cameraSettings.dimenToPx(R.dimen.di_6);
                flashLabelParams.topMargin = labelTopMargin;
                flashLabelView.setLayoutParams(flashLabelParams);
                ViewGroup.MarginLayoutParams fxLabelParams = (ViewGroup.MarginLayoutParams) fxLabel.getLayoutParams();
                fxLabelParams.topMargin = labelTopMargin;
                fxLabel.setLayoutParams(fxLabelParams);

                ViewGroup.MarginLayoutParams bottomLabelParams = (ViewGroup.MarginLayoutParams) bottomLabel.getLayoutParams();
                bottomLabelParams.topMargin = labelTopMargin;
                bottomLabel.setLayoutParams(bottomLabelParams);

                ViewGroup.MarginLayoutParams cameraButtonParams = (ViewGroup.MarginLayoutParams) cameraButton.getLayoutParams();
                cameraButtonParams.topMargin = (int) cameraSettings.dimenToPx(R.dimen.di_2);
                cameraButtonParams.leftMargin = (int) cameraSettings.dimenToPx(R.dimen.di_2);
                cameraButton.setLayoutParams(cameraButtonParams);

                int padding = (int) cameraSettings.dimenToPx(R.dimen.di_10);
                cameraButton.setPadding(padding, padding, padding, padding);

                ViewGroup.MarginLayoutParams filterButton2Params = (ViewGroup.MarginLayoutParams) filterButton2.getLayoutParams();
                filterButton2Params.topMargin = (int) cameraSettings.dimenToPx(R.dimen.di_2);
                filterButton2Params.leftMargin = (int) cameraSettings.dimenToPx(R.dimen.di_2);
                filterButton2.setLayoutParams(filterButton2Params);

                filterButton2.setPadding(padding, padding, padding, padding);

                ViewGroup.MarginLayoutParams plusIconParams = (ViewGroup.MarginLayoutParams) bottomControlLayout.getLayoutParams();
                plusIconParams.leftMargin = (int) cameraSettings.dimenToPx(R.dimen.di_6);
                bottomControlLayout.setLayoutParams(plusIconParams);

                ViewGroup.MarginLayoutParams ratioIconParams = (ViewGroup.MarginLayoutParams) ratioButton.getLayoutParams();
                ratioIconParams.topMargin = (int) cameraSettings.dimenToPx(R.dimen.di_2);
                ratioButton.setLayoutParams(ratioIconParams);
                ratioButton.setPadding(padding, padding, padding, padding);

                ViewGroup.MarginLayoutParams camIconParams = (ViewGroup.MarginLayoutParams) switchCamButton.getLayoutParams();
                camIconParams.topMargin = (int) cameraSettings.dimenToPx(R.dimen.di_2);
                camIconParams.rightMargin = (int) cameraSettings.dimenToPx(R.dimen.di_2);
                switchCamButton.setLayoutParams(camIconParams);
                switchCamButton.setPadding(padding, padding, padding, padding);

                int leftMargin = (int) cameraSettings.dimenToPx(R.dimen.bottom_btn_margin_lr);
                int topMargin = (int) cameraSettings.dimenToPx(R.dimen.di_2);

                topPanel.setPadding(leftMargin, topMargin, topPanel.getPaddingRight(), topPanel.getPaddingBottom());
                bottomBar2.setPadding(bottomBar2.getPaddingLeft(), topMargin, leftMargin, bottomBar2.getPaddingBottom());

                flashLabelView.setPadding(flashLabelView.getPaddingLeft(), flashLabelView.getPaddingTop(), flashLabelView.getPaddingRight(), topMargin);
                fxLabel.setPadding(fxLabel.getPaddingLeft(), fxLabel.getPaddingTop(), fxLabel.getPaddingRight(), topMargin);
                zoomLayout.setPadding(leftMargin, topMargin, zoomLayout.getPaddingRight(), zoomLayout.getPaddingBottom());
                bottomLabel.setPadding(bottomLabel.getPaddingLeft(), bottomLabel.getPaddingTop(), bottomLabel.getPaddingRight(), topMargin);
            }

            // The preview height is the larger of the spacer width minus topPanel's horizontal
            // padding and heightPx minus density. For example, with spacer 220 and padding 20 + 20
            // you get 180, and with heightPx 400 and density 3 you get 397, so the result is 397.
            float realPreviewHeight = Math.max(spacerSize - topPanel.getPaddingLeft() - topPanel.getPaddingRight(),
                    DisplayConstants.heightPx - DisplayConstants.density);
            // The space left below the preview. With screen height 1920 this is 1920 - 397 - 3 =
            // 1520, and it is cut to an int when applied to bottomSpacer.
            bottomOffset = DisplayConstants.screenSize.y - realPreviewHeight - DisplayConstants.density;
            DisplayHelper.setViewHeight((int) bottomOffset, bottomSpacer);
            DisplayHelper.setViewHeight((int) cameraSettings.dimenToPx(R.dimen.fragment_filter_seekbar_exposure_height), exposureSeekbar);

        } catch (Exception e) {
            DebugLog.Logger.log("adjust layout e : " + e.toString());
        }
    }

    /**
     * All four sets default to 300 ms. hideBottomControls changes the duration of fadeOutSet and
     * hideAnimator2 to 0 ms for an immediate hide.
     */
    private AnimatorSet fadeInSet = new AnimatorSet().setDuration(300L);
    private AnimatorSet fadeOutSet = new AnimatorSet().setDuration(300L);

    private AnimatorSet hideAnimator = new AnimatorSet().setDuration(300L);
    private AnimatorSet hideAnimator2 = new AnimatorSet().setDuration(300L);

    /**
     * Does nothing unless canOpenSettings is true. The flag is cleared at once, so repeated calls
     * are ignored until it is set to true again. immediately uses a duration of 0.
     */
    private void hideBottomControls(boolean immediately) {

        if (canOpenSettings) {
            canOpenSettings = false;
            hideAnimator2.setDuration(immediately ? 0L : 300L);
            // A listener is added on every call. removeAllListeners in onAnimationEnd stops them
            // from piling up, and it also removes any other listener on hideAnimator2.
            hideAnimator2.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (bottomControlLayout != null) {
                        // Each child is hidden before the layout itself, so the children stay GONE
                        // if the layout is shown again.
                        for (int i = 0; i < bottomControlLayout.getChildCount(); i++) {
                            View v = bottomControlLayout.getChildAt(i);
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                        }
                        bottomControlLayout.setVisibility(View.GONE);
                    }
                    animation.removeAllListeners();
                }
            });
            hideAnimator2.start();

            // The opposite animations are cancelled so they do not fight the fade-out over the
            // same properties.
            hideAnimator.cancel();
            fadeOutSet.setDuration(immediately ? 0L : 300L);
            fadeOutSet.start();
            fadeInSet.cancel();
            if (bottomControlLayout != null) {
                // The layout is disabled at once, so it ignores taps while it fades out.
                bottomControlLayout.setEnabled(false);
            }
        }
    }

    /**
     * True from the start of a crossfade set until it ends or is cancelled.
     */
    private boolean animating;

    /**
     * The icon follows the cameraMode field, not the mode argument. The _w drawables are used for
     * PIC_FULL and the _b ones for other ratios. mode only chooses between saving the mode and
     * checking video support.
     */
    private void updateShutterIcon(final CameraMode mode) {
        if (picRatio == PicRatio.PIC_FULL) {
            modeButton.setImageResource(cameraMode == CameraMode.CAMERA ? R.drawable.camera_btn_camera_w : R.drawable.camera_btn_video_w);
        } else {
            modeButton.setImageResource(cameraMode == CameraMode.CAMERA ? R.drawable.camera_btn_camera_b : R.drawable.camera_btn_video_b);
        }

        if (mode == CameraMode.CAMERA) {
            saveCameraMode();
        } else if (mode == CameraMode.VIDEO_FROM_CAMERA) {
            checkVideoSupport();
        }
    }

    /**
     * Swaps between the camera controls (bottomBar) and the top bar. isPreviewPaused is set to
     * showCamera before anything else. showCamera fades bottomBar to 1 and topBar to 0, and the
     * other case does the reverse. While the camera panel is visible, only bottomBar is faded and
     * topBar keeps its alpha. With animate false, the final alpha and enabled states are applied
     * at once.
     */
    private void crossfadePanels(final boolean showCamera, boolean animate) {
        isPreviewPaused = showCamera;
        if (showCamera) {

            if (animate) {
                // The fade starts from the current alpha, not from 0, so calling this again in the
                // middle of a fade goes on from where the view is and does not jump.
                ValueAnimator bottomAlphaAnimator = ValueAnimator.ofFloat(bottomBar.getAlpha(), 1);
                bottomAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        if (bottomBar != null) {
                            float value = (float) animation.getAnimatedValue();
                            bottomBar.setAlpha(value);
                        }
                    }
                });

                ValueAnimator controlAlphaAnimator = ValueAnimator.ofFloat(topBar.getAlpha(), 0);
                controlAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        if (topBar != null) {
                            float value = (float) animation.getAnimatedValue();
                            topBar.setAlpha(value);
                        }
                    }
                });

                if (bottomAlphaAnimator != null && controlAlphaAnimator != null) {

                    AnimatorSet fadeSet = new AnimatorSet();
                    fadeSet.setDuration(250L);
                    // The set runs for 250 ms. The showing branch enables bottomBar on end or
                    // cancel, and disables the beauty and pictail buttons as it starts.
                    if (isCameraPanelVisible()) {
                        fadeSet.playTogether(bottomAlphaAnimator);
                    } else {
                        if (controlAlphaAnimator != null) {
                            fadeSet.playTogether(bottomAlphaAnimator, controlAlphaAnimator);
                        } else {
                            fadeSet.playTogether(bottomAlphaAnimator);
                        }
                    }

                    fadeSet.setInterpolator(new AccelerateDecelerateInterpolator());
                    fadeSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationCancel(final Animator animation) {
                            super.onAnimationCancel(animation);
                            if (bottomBar != null) {
                                bottomBar.setEnabled(true);
                            }
                            animating = false;
                        }

                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            super.onAnimationEnd(animation);
                            if (bottomBar != null) {
                                bottomBar.setEnabled(true);
                            }
                            animating = false;
                        }

                        @Override
                        public void onAnimationStart(final Animator animation) {
                            super.onAnimationStart(animation);
                            animating = true;
                            if (beautyButton != null) {
                                beautyButton.setEnabled(false);
                            }
                            if (pictailButton != null) {
                                pictailButton.setEnabled(false);
                            }

                        }
                    });
                    fadeSet.start();
                }
            } else {
                if (topBar != null) {
                    topBar.setAlpha(0);
                }
                if (bottomBar != null) {
                    bottomBar.setAlpha(1);
                }
                if (bottomBar != null) {
                    bottomBar.setEnabled(true);
                }
                if (beautyButton != null) {
                    beautyButton.setEnabled(false);
                }
                if (pictailButton != null) {
                    pictailButton.setEnabled(false);
                }
            }

        } else {
            if (animate) {
                ValueAnimator bottomAlphaAnimator = ValueAnimator.ofFloat(bottomBar.getAlpha(), 0);
                bottomAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        if (bottomBar != null) {
                            float value = (float) animation.getAnimatedValue();
                            bottomBar.setAlpha(value);
                        }
                    }
                });

                ValueAnimator controlAlphaAnimator = ValueAnimator.ofFloat(topBar.getAlpha(), 1);
                controlAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        if (topBar != null) {
                            float value = (float) animation.getAnimatedValue();
                            topBar.setAlpha(value);
                        }
                    }
                });

                if (bottomAlphaAnimator != null) {
                    AnimatorSet fadeSet = new AnimatorSet();
                    fadeSet.setDuration(250L);
                    if (isCameraPanelVisible()) {
                        fadeSet.playTogether(bottomAlphaAnimator);
                    } else {
                        if (controlAlphaAnimator != null) {
                            fadeSet.playTogether(bottomAlphaAnimator, controlAlphaAnimator);
                        } else {
                            fadeSet.playTogether(bottomAlphaAnimator);
                        }
                    }

                    fadeSet.setInterpolator(new AccelerateDecelerateInterpolator());
                    fadeSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationCancel(final Animator animation) {
                            super.onAnimationCancel(animation);
                            // The beauty and pictail buttons are enabled again only when the
                            // camera panel is not visible. A cancel is handled like an end, so the
                            // buttons never stay disabled after an interrupted fade.
                            if (!isCameraPanelVisible()) {
                                if (beautyButton != null) {
                                    beautyButton.setEnabled(true);
                                }
                                if (pictailButton != null) {
                                    pictailButton.setEnabled(true);
                                }
                            }
                            animating = false;
                        }

                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            super.onAnimationEnd(animation);
                            if (!isCameraPanelVisible()) {
                                if (beautyButton != null) {
                                    beautyButton.setEnabled(true);
                                }
                                if (pictailButton != null) {
                                    pictailButton.setEnabled(true);
                                }
                            }
                            animating = false;
                        }

                        @Override
                        public void onAnimationStart(final Animator animation) {
                            super.onAnimationStart(animation);
                            animating = true;
                            if (bottomBar != null) {
                                bottomBar.setEnabled(false);
                            }
                        }
                    });
                    fadeSet.start();
                }
            } else {
                if (bottomBar != null) {
                    bottomBar.setEnabled(false);
                }

                if (beautyButton != null) {
                    beautyButton.setEnabled(true);
                }
                if (pictailButton != null) {
                    pictailButton.setEnabled(true);
                }

                if (bottomBar != null) {
                    bottomBar.setAlpha(0);
                }
                if (topBar != null) {
                    topBar.setAlpha(1);
                }
            }
        }

        // The panel is only toggled when the selected filter is not locked
        if (isCameraPanelVisible()) {
            if (cameraController != null) {
                FilterVo vo = (FilterVo) cameraController.getSelectedItem();
                if (vo != null && !vo.isLocked()) {
                    // The panel is switched only when there is a selected item that is not locked.
                    // Showing the camera turns the panel off, and hiding it turns the panel on.
                    cameraController2.setPanelEnabled(!showCamera, true);
                }
            }
        }

        // Status text is shown only when the camera is being hidden while the camera panel is not
        // visible. The second argument follows animate.
        if (animate) {
            if (showCamera) {
                updateStatusText(false, true);
            } else {
                if (isCameraPanelVisible()) {
                    updateStatusText(false, true);
                } else {
                    if (!isCameraPanelVisible()) {
                        updateStatusText(true, true);
                    }
                }
            }
        } else {
            if (showCamera) {
                updateStatusText(false, false);
            } else {
                if (isCameraPanelVisible()) {
                    updateStatusText(false, false);
                } else {
                    if (!isCameraPanelVisible()) {
                        updateStatusText(true, false);
                    }
                }
            }
        }

        // Any pending 91001 message is dropped on every call. It is posted again only when
        // showCamera is true, 400 * 1000 = 400000 ms (400 s) later.
        if (handler != null && handler.hasMessages(91001)) {
            handler.removeMessages(91001);
        }

        if (showCamera) {
            if (handler != null) {
                handler.sendEmptyMessageDelayed(91001, 400 * 1000);
            }
        }

    }

    /**
     * Each missing source is reported as "Unknown". Quality gives "0" for HIGH, "1" for MEDIUM and
     * "2" for anything else. The ratio is "Full", "1:1", or "3:4" for any other value. Any
     * exception, including a null camera, is only logged and never reaches the caller.
     */
    private void sendShotAnalytics(boolean isVideo) {
        try {
            TrackingManager.getInstance(this).sendEvent(
                    "Shot",
                    "Filter",
                    "shot",
                    cameraController != null && cameraController.getCurrentItem() != null ? cameraController.getCurrentItem().getId() : "Unknown",
                    "Value1", cameraEngineView != null ? (cameraEngineView.getCamera().isFrontCamera() ? "front" : "rear") : "Unknown",
                    "Value2", beautySeekbar == null ? "Unknown" : "" + beautySeekbar.getProgress(),
                    "Value3",
                    AppState.quality == AppState.Quality.HIGH ? "0" : (AppState.quality == AppState.Quality.MEDIUM ? "1"
                                                                                                                   : "2"),
                    "Value4", cameraController != null ? "" + cameraController.getCurrentIndex() : "Unknown",
                    "Value5", picRatio == PicRatio.PIC_FULL ? "Full" : (picRatio == PicRatio.PIC_1X1 ? "1:1"
                                                                                                     : "3:4"),
                    "Value6", isVideo ? "Video" : "Camera"
            );
        } catch (Exception e) {
            DebugLog.Logger.log("sendFirebaseAnalytics error");
        }
    }

}
