package com.cysavan.android.gpulumera.camera;

import app.config.BeautyFilterPresets;
import app.config.SaveImageManager;
import app.filter.ui.AppState;
import app.filter.ui.panel.BaseFilterPanel;
import lib.common.base.log.DebugLog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaren.android.engine.video.model.CollageValidator;
import com.elvaren.android.engine.video.model.ImageItem;
import com.elvaren.android.engine.video.model.Rotation;
import com.elvaren.android.engine.view.CameraPreview;
import com.elvaren.android.pictail.sub1.R;
import com.cysavan.android.gpulumera.ui.GuideOverlayView;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.ui.VerticalSeekBar;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.NumberSeekbar;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Marks API 17 use for lint only. It adds no runtime version check.
 */
@TargetApi(17)
public class ActivityCameraInternal extends CameraPreviewActivity implements SaveImageManager.SaveCallback, CameraPreview.CapturedImageListener {

    // collage layout modes used when preparing video output
    enum CollageSizeMode {
        FIT_IN_OUTSIZE, MULTIPLE_OF_OUTSIZE, MIN_SIZE
    }
        
    // ui panels and controls
    private RelativeLayout topBar;
    protected RelativeLayout bottomBar3;
    protected NumberSeekbar beautySeekbar;
    protected GuideOverlayView guideOverlay;
    protected ScaleRotateImageView beautyButton;
    protected ScaleRotateImageView modeButton;
    private ScaleRotateImageView pictailButton;
    private ScaleRotateImageView filterButton2;
    protected VerticalSeekBar exposureSeekbar;
    
    private boolean isSaving;

    private Queue<ImageItem> collageCommandQueue;

    /**
     * Static, so one layout is shared by all instances and survives activity recreation until the
     * next prepareVideoRecord.
     */
    private static CollageValidator encodeOptions;

    private BeautyFilterPresets cameraController;

    protected FilterCameraFragment cameraController2 = null;

    private View backgroundView;
    private ImageView albumButton;

    private ImageView filterButton;
    private ImageView beautyIcon;
    private LetterSpacingTextView bottomLabel;
    private TextView fxLabel;
    private TextView flashLabelView;
    private TextView countdownLabel;
    private TextView beautyLabel;
    
    /**
     * The chained assignment also sets the inherited lastMode to CAMERA.
     */
    protected CameraMode cameraMode = lastMode = CameraMode.CAMERA;

    private AnimatorSet hideAnimator = new AnimatorSet().setDuration(300);
    private AnimatorSet hideAnimator2 = new AnimatorSet().setDuration(300);
    private Interpolator overshootInterpolator = new OvershootInterpolator(1.7f);
    private Interpolator decelerateInterpolator = new DecelerateInterpolator(3f);

    /**
     * 1 is the single-cell layout in prepareVideoRecord.
     */
    private int aspectMode = 1;

    public void onVideoPathChanged(String path) {

    }

    /**
     * Each mode states whether it records video. Only VIDEO_FROM_CAMERA returns true.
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
     * Holds the original, processed and thumbnail bitmaps of one image. enabled starts as true.
     */
    private class BitmapSet {
        public Bitmap original;
        public Bitmap processed;
        public Bitmap thumbnail;
        public boolean enabled = true;

        public BitmapSet(Bitmap original, Bitmap processed, Bitmap thumbnail) {
            super();
            this.original = original;
            this.processed = processed;
            this.thumbnail = thumbnail;
        }
    }

    /**
     * Picks the collage grid from aspectMode. Modes 1, 4 and 16 give 1, 4 and 16 cells (1x1, 2x2,
     * 4x4). Modes 2 and 3 give two cells, and the two grid counts swap between CW_0 and CW_90.
     * Those two modes set a layout only for those two rotations. Any other mode or rotation leaves
     * the static encodeOptions as it was. Returns false if validation or the first queued command
     * fails.
     */
    private boolean prepareVideoRecord(Rotation rotation, boolean hasBorder) {

        // create recinfo
        if (aspectMode == 1) {
            encodeOptions = buildCollageOutput(rotation, 1, 1, hasBorder, CollageSizeMode.MULTIPLE_OF_OUTSIZE);
        } else if (aspectMode == 2) {

            if (rotation == Rotation.CW_0) {
                encodeOptions = buildCollageOutput(rotation, 2, 1, hasBorder, CollageSizeMode.MULTIPLE_OF_OUTSIZE);
            } else if (rotation == Rotation.CW_90) {
                encodeOptions = buildCollageOutput(rotation, 1, 2, hasBorder, CollageSizeMode.MULTIPLE_OF_OUTSIZE);
            }
        } else if (aspectMode == 3) {

            if (rotation == Rotation.CW_0) {
                encodeOptions = buildCollageOutput(rotation, 1, 2, hasBorder, CollageSizeMode.MULTIPLE_OF_OUTSIZE);
            } else if (rotation == Rotation.CW_90) {
                encodeOptions = buildCollageOutput(rotation, 2, 1, hasBorder, CollageSizeMode.MULTIPLE_OF_OUTSIZE);
            }
        } else if (aspectMode == 4) {

            encodeOptions = buildCollageOutput(rotation, 2, 2, hasBorder, CollageSizeMode.MIN_SIZE);
        } else if (aspectMode == 16) {

            encodeOptions = buildCollageOutput(rotation, 4, 4, hasBorder, CollageSizeMode.FIT_IN_OUTSIZE);
        }

        // If validation fails, the method returns before the queue is rebuilt, so the earlier
        // queue stays in place.
        if (!encodeOptions.validate()) {
            DebugLog.Logger.error("mRecInfo.checkCoordinateIntegrity() failed");
            Toast.makeText(ActivityCameraInternal.this, "콜라주 좌표가 잘못 설정되었습니다. 녹화를 중지합니다", Toast.LENGTH_SHORT).show();
            return false;
        }

        // The queue is rebuilt on every call, so earlier commands never carry over. Items keep the
        // order of encodeOptions.items.
        this.collageCommandQueue = new ArrayDeque<ImageItem>();
        for (int i = 0; i < encodeOptions.items.size(); i++) {

            DebugLog.Logger.debug("command:add:videoPath:" + encodeOptions.items.get(i).name);
            collageCommandQueue.add(encodeOptions.items.get(i));
        }

        getDebugInfo();

        // Starts the first queued item right away. Its result decides whether recording goes
        // ahead.
        if (!consumeCollageCommand()) {
            return false;
        }

        return true;
    }

    /**
     * Shows the new drawable, then fades it from opaque to invisible over 300 ms and hides it with
     * GONE. The result is a brief flash. clearAnimation drops any fade still running so the new
     * one starts from full alpha. A null view does nothing.
     */
    private void setImageWithFade(int res_id, final ImageView imageView) {

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(300);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationStart(Animation arg0) {
                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        });

        if (imageView != null) {
            imageView.setImageDrawable(getResources().getDrawable(res_id));
            imageView.clearAnimation();
            imageView.startAnimation(fadeOut);
        }
    }

    /**
     * PIC_FULL uses white icons and labels over a transparent background. PIC_4X3 and PIC_1X1
     * mostly use dark or accent colours over white, with some choices depending on AppState flags.
     * The bottom bar, guide overlay and controller updates at the end run for every ratio.
     */
    @Override
    protected void updateRatioIcon(PicRatio ratio) {
        super.updateRatioIcon(ratio);

        if (PicRatio.PIC_FULL == ratio) {
            if (albumButton != null) {
                albumButton.setImageResource(R.drawable.camera_btn_album_w);
            }

            if (switchCamButton != null) {
                switchCamButton.setImageResource(R.drawable.camera_btn_switch_w);
            }

            if (beautyButton != null) {
                beautyButton.setImageResource(R.drawable.camera_btn_beauty_w);
            }

            if (pictailButton != null) {
                pictailButton.setImageResource(R.drawable.camera_btn_pictail_w);
            }

            if (filterButton != null) {
                filterButton.setImageResource(R.drawable.camera_btn_filter_w);
            }

            if (cameraButton != null) {
                cameraButton.setImageResource(R.drawable.camera_btn_more_w);
            }

            if (backgroundView != null) {
                backgroundView.setBackgroundColor(Color.TRANSPARENT);
            }

            if (countdownLabel != null) {
                countdownLabel.setTextColor(Color.WHITE);
            }

            if (fxLabel != null) {
                fxLabel.setTextColor(Color.WHITE);
            }

            if (flashLabelView != null) {
                flashLabelView.setTextColor(Color.WHITE);
            }

            // Video
            if (modeButton != null) {
                modeButton.setImageResource(this.cameraMode == CameraMode.CAMERA ? R.drawable.camera_btn_video_w : R.drawable.camera_btn_camera_w);
            }

            if (this.beautyIcon != null) {
                this.beautyIcon.setImageResource(R.drawable.video_btn_save_w);
            }

            if (this.filterButton2 != null) {
                this.filterButton2.setImageResource(R.drawable.video_btn_cancel_w);
            }

            if(this.bottomLabel != null) {
                this.bottomLabel.setTextColor(Color.WHITE);
            }

            if (this.beautyLabel != null) {
                this.beautyLabel.setTextColor(Color.WHITE);
            }

            applySeekbarColor(BaseFilterPanel.ThemeMode.WHITE);

        } else if (PicRatio.PIC_4X3 == ratio) {
            if (albumButton != null) {
                albumButton.setImageResource(R.drawable.camera_btn_album_b);
            }
            
            if (switchCamButton != null) {
                switchCamButton.setImageResource(R.drawable.camera_btn_switch_w);
            }

            if (beautyButton != null) {
                // In 4:3, the beauty and pictail icons switch to the white variant when
                // AppState.useBottomInset is set.
                beautyButton.setImageResource(!AppState.useBottomInset ? R.drawable.camera_btn_beauty_b : R.drawable.camera_btn_beauty_w);
            }

            if (pictailButton != null) {
                pictailButton.setImageResource(AppState.useBottomInset ? R.drawable.camera_btn_pictail_w : R.drawable.camera_btn_pictail_b); 
            }

            if (filterButton != null) {
                filterButton.setImageResource(R.drawable.camera_btn_filter_b);
            }

            if (cameraButton != null) {
                cameraButton.setImageResource(R.drawable.camera_btn_more_w);
            }

            if (backgroundView != null) {
                backgroundView.setBackgroundColor(Color.WHITE);
            }

            if (countdownLabel != null) {
                countdownLabel.setTextColor(Color.WHITE);
            }

            if (fxLabel != null) {
                fxLabel.setTextColor(AppState.accentColor);
            }

            if (flashLabelView != null) {
                flashLabelView.setTextColor(Color.BLACK);
            }

            if (modeButton != null) {
                modeButton.setImageResource(this.cameraMode == CameraMode.CAMERA ? R.drawable.camera_btn_video_b : R.drawable.camera_btn_camera_b);
            }

            if (this.beautyIcon != null) {
                this.beautyIcon.setImageResource(R.drawable.video_btn_save_b);
            }

            if (this.filterButton2 != null) {
                this.filterButton2.setImageResource(R.drawable.video_btn_cancel_w);
            }

            if (this.bottomLabel != null) {
                this.bottomLabel.setTextColor(AppState.accentColor);
            }

            if (this.beautyLabel != null) {
                // The label and the seekbar theme switch together on AppState.needsResize, so they
                // stay matched.
                this.beautyLabel.setTextColor(AppState.needsResize ? Color.BLACK : Color.WHITE);
            }

            applySeekbarColor(AppState.needsResize ? BaseFilterPanel.ThemeMode.GRAY : BaseFilterPanel.ThemeMode.WHITE);

        } else if (PicRatio.PIC_1X1 == ratio) {
            if (albumButton != null) {
                albumButton.setImageResource(R.drawable.camera_btn_album_b);
            }

            if (switchCamButton != null) {
                switchCamButton.setImageResource(R.drawable.camera_btn_switch_b);
            }

            if (beautyButton != null) {
                beautyButton.setImageResource(R.drawable.camera_btn_beauty_b);
            }

            if (pictailButton != null) {
                pictailButton.setImageResource(R.drawable.camera_btn_pictail_b);
            }

            if (filterButton != null) {
                filterButton.setImageResource(R.drawable.camera_btn_filter_b);
            }

            if (cameraButton != null) {
                cameraButton.setImageResource(R.drawable.camera_btn_more_b);
            }

            if (backgroundView != null) {
                backgroundView.setBackgroundColor(Color.WHITE);
            }
            
            if (countdownLabel != null) {
                countdownLabel.setTextColor(AppState.accentColor);
            }

            if (fxLabel != null) {
                fxLabel.setTextColor(AppState.accentColor);
            }

            if (flashLabelView != null) {
                flashLabelView.setTextColor(AppState.accentColor);
            }

            if (modeButton != null) {
                modeButton.setImageResource(this.cameraMode == CameraMode.CAMERA ? R.drawable.camera_btn_video_b : R.drawable.camera_btn_camera_b);
            }

            if (this.beautyIcon != null) {
                this.beautyIcon.setImageResource(R.drawable.video_btn_save_b);
            }

            if (this.filterButton2 != null) {
                this.filterButton2.setImageResource(R.drawable.video_btn_cancel_b);
            }

            if (this.bottomLabel != null) {
                this.bottomLabel.setTextColor(AppState.accentColor);
            }

            if (this.beautyLabel != null) {
                this.beautyLabel.setTextColor(AppState.useBottomInset ? Color.WHITE : AppState.accentColor);
            }

            // The seekbar theme follows AppState.useBottomInset, the same flag as beautyLabel
            // above.
            applySeekbarColor(AppState.useBottomInset ? BaseFilterPanel.ThemeMode.WHITE : BaseFilterPanel.ThemeMode.GRAY);
        }

        if (bottomBar3 != null) {
            // fully transparent white for the full-screen ratio
            bottomBar3.setBackgroundColor(picRatio == PicRatio.PIC_FULL ? 0x00FFFFFF : Color.WHITE);
        }

        if (guideOverlay != null) {
            // Only PIC_FULL counts as 16:9 for the guide overlay.
            guideOverlay.setIs16x9(ratio == PicRatio.PIC_FULL);
        }

        if (cameraController != null) {
            cameraController.logSquareState(ratio == PicRatio.PIC_1X1);
        }
    }

    /**
     * WHITE clears any tint on the thumb drawables. GRAY tints them with SRC_ATOP, which recolours
     * the thumb but keeps its own transparency. The track background is the same colour at lower
     * alpha: 0x77 is about 47% and 0x4D about 30%.
     */
    private void applySeekbarColor(BaseFilterPanel.ThemeMode mode) {
        if (beautySeekbar != null) {
            Drawable thumb = beautySeekbar.getThumb();
            Drawable peekThumb = beautySeekbar.getPeekDrawable();

            switch (mode) {
                case WHITE:
                    beautySeekbar.setBackgroundColor(0x77FFFFFF);
                    beautySeekbar.setRangeColor(0xFFFFFFFF);
                    
                    if (thumb != null) {
                        thumb.clearColorFilter();
                    }

                    if (peekThumb != null) {
                        peekThumb.clearColorFilter();
                    }

                    break;
                case GRAY:
                    beautySeekbar.setBackgroundColor(0x4D454545);
                    beautySeekbar.setRangeColor(0xFF454545);

                    if (thumb != null) {
                        thumb.setColorFilter(0xFF454545, PorterDuff.Mode.SRC_ATOP);
                    }

                    if (peekThumb != null) {
                        peekThumb.setColorFilter(0xFF454545, PorterDuff.Mode.SRC_ATOP);
                    }

                    break;
            }

            // Redraws the bar so the colour changes show right away.
            beautySeekbar.invalidate();
        }

        // Runs even when beautySeekbar is null, so the visible camera panel always gets the
        // current ratio.
        if (isCameraPanelVisible()) {
            cameraController2.setPicRatio(picRatio);
        }
    }

    /**
     * With upperValue true, each view's alpha is only ever lowered to alphaTarget. With false, it
     * is only ever raised to it. Views already on the right side of the target are left alone.
     */
    private void applyOverlayAlpha(float alphaTarget, boolean upperValue) {
        if (topBar != null) {
            if (upperValue ? topBar.getAlpha() > alphaTarget : topBar.getAlpha() < alphaTarget) {
                topBar.setAlpha(alphaTarget);
            }
        }

        // The flash and fx labels are adjusted only when their tag holds true. A tag that is set
        // must be a Boolean, or the cast throws.
        boolean flashVisible = flashLabelView != null && flashLabelView.getTag() != null ? (boolean) flashLabelView.getTag() : false;

        if (flashVisible) {
            float currentAlpha = flashLabelView.getAlpha();
            if (upperValue ? currentAlpha > alphaTarget : currentAlpha < alphaTarget) {
                flashLabelView.setAlpha(alphaTarget);
            }
        }

        if (bottomLabel != null) {
            float currentAlpha = bottomLabel.getAlpha();

            if (upperValue ? currentAlpha > alphaTarget : currentAlpha < alphaTarget) {
                bottomLabel.setAlpha(alphaTarget);
            }
        }

        boolean fxVisible = fxLabel != null && fxLabel.getTag() != null ? (boolean) fxLabel.getTag() : false;

        if (fxVisible) {
            float currentAlpha = fxLabel.getAlpha();

            if (upperValue ? currentAlpha > alphaTarget : currentAlpha < alphaTarget) {
                fxLabel.setAlpha(alphaTarget);
            }
        }
        
        if (modeButton != null) {
            if (upperValue ? modeButton.getAlpha() > alphaTarget : modeButton.getAlpha() < alphaTarget) {
                modeButton.setAlpha(alphaTarget);
            }
        }
    }

    /**
     * Registers two moves on the same property. hideAnimator2 slides the view from 0 to fromValue
     * with deceleration. hideAnimator brings it back from fromValue to 0 with overshoot. Each call
     * adds to the shared sets, so every view registered so far moves together when a set starts.
     * Both sets run for 300 ms.
     */
    private void animateTranslationY(View target, float fromValue) {
        ObjectAnimator tranAnimator = new ObjectAnimator();
        ObjectAnimator dimAnimator = new ObjectAnimator();

        tranAnimator.setInterpolator(overshootInterpolator);
        dimAnimator.setInterpolator(decelerateInterpolator);

        dimAnimator.setProperty(View.TRANSLATION_Y);
        tranAnimator.setProperty(View.TRANSLATION_Y);
        dimAnimator.setTarget(target);
        tranAnimator.setTarget(target);
        dimAnimator.setFloatValues(0, fromValue);
        tranAnimator.setFloatValues(fromValue, 0);

        addLayerTypeListener(tranAnimator, target);
        addLayerTypeListener(dimAnimator, target);

        hideAnimator2.play(dimAnimator);
        hideAnimator.play(tranAnimator);
    }

    /**
     * Keeps the view on a hardware layer only while it animates. Animator reports end after a
     * cancel too, so the layer type is always reset.
     */
    private void addLayerTypeListener(Animator animator, final View target) {
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                target.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                target.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
    }

    // crops the bitmap around its center to at most the target size
    private Bitmap cropCenter(Bitmap original, int targetWidth, int targetHeight) {

        if (original == null) {
            return null;
        }

        int w = original.getWidth();
        int h = original.getHeight();

        if (w < targetWidth && h < targetHeight) {
            return original;
        }

        int x = (w > targetWidth) ? (w - targetWidth) / 2 : 0;
        int y = (h > targetHeight) ? (h - targetHeight) / 2 : 0;
        int oW = (targetWidth > w) ? w : targetWidth;
        int oH = (targetHeight > h) ? h : targetHeight;

        return Bitmap.createBitmap(original, x, y, oW, oH);
    }

    @Override
    public void onUriSaved(Uri uri) {

    }

    /**
     * Steps from start to end in fifths. With lerp(2, 0f, 1f), factor 0 gives start, 5 gives end,
     * and 2 gives 0.4. Factors outside 0..5 are not clamped and go past the ends.
     */
    protected float lerp(int factor, float start, float end) {
        return start + factor * (end - start) / 5.0f;
    }
}
