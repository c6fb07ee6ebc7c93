package com.cysavan.android.gpulumera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config.BeautyFilterPresets;
import app.config.SaveImageManager;
import app.filter.res.config.AppFlags;
import app.filter.ui.AppState;
import app.filter.ui.panel.GuideFragment;
import app.render.RenderConfig;
import app.util.DebugLog;
import app.util.MemoryUtils;
import app.util.MessageHandler;
import app.ui.base.anim.BounceOvershoot;
import beauty.filter.FilterState;
import sync.model.FilterVo;
import com.cysavan.android.gpulumera.ui.ArcProgress;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.view.CapturedImageListener;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.RoundedImageView;
import com.elvaren.base.ui.ScaleLinearLayout;
import com.elvaren.base.ui.ScaleRelativeLayout;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ActivityCameraInternal extends CameraPreviewActivity
        implements SaveImageManager.SaveCallback, CapturedImageListener {
    protected VideoShutterView videoShutterView;

    private ArcProgress progressArc;
    private RoundedImageView saveStatusImage;

    private SeriesFragment cameraFragment;

    private TextView captureLabelView;

    private boolean isSaving;

    protected ScaleLinearLayout flashButton;

    protected ScaleRotateImageView modeButton;
    private ScaleRelativeLayout zoomLayout;
    private RelativeLayout controlPanel, bottomLayout2;
    protected ScaleRelativeLayout topPanel, bottomBar2;

    protected FilterCameraFragment cameraController2 = null;
    /**
     * The chained assignment also sets the inherited lastMode to CAMERA whenever an instance is
     * created.
     */
    protected CameraMode cameraMode = lastMode = CameraMode.CAMERA;

    /**
     * All fades played through this set last 300 ms.
     */
    private AnimatorSet fadeOutSet = new AnimatorSet().setDuration(300L);

    private boolean finishAfterSave;

    private BeautyFilterPresets cameraController;
    private boolean isFocusing;

    private boolean isCaptureDone = false;
    private boolean fromImageCapture;

    private boolean isBusy2 = false;

    @Override
    public void isPathWritable(final String absolutePath) {
        // Without camera permission this returns immediately, skipping the parent handling and the
        // error message.
        if (!hasAllPermissions(new String[]{"android.permission.CAMERA"})) return;

        super.isPathWritable(absolutePath);
        // In a normal launch the error toast stays up (duration -1) and the controls stay
        // disabled. When launched for an image capture or set to finish after saving, the activity
        // instead closes 2 seconds after a 2-second toast.
        if (!fromImageCapture && !finishAfterSave) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToastMessage(getString(R.string.error_camera), -1, false);
                    setControlsEnabled(false);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToastMessage(getString(R.string.error_camera), 2000, false);
                    setControlsEnabled(false);
                    new MessageHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000L);

                }
            });
        }
    }

    private class BitmapSet {
        public Bitmap original;
        public Bitmap processed;
        public Bitmap thumbnail;
        public boolean enabled = true;

        public BitmapSet(Bitmap original, Bitmap proceessed, Bitmap thumbnail) {
            this.original = original;
            this.processed = proceessed;
            this.thumbnail = thumbnail;
        }
    }

    void setRedHighlight(boolean on) {
        if (on) {
            // A color of 0 clears the highlight to transparent.
            captureLabelView.setBackgroundColor(0xFFFF0000);
        } else {
            captureLabelView.setBackgroundColor(0);
        }
    }


    void showEeaAlert(boolean on) {
        if (on) {
            captureLabelView.setBackgroundColor(0xFFFF00FF);
        } else {
            captureLabelView.setBackgroundColor(0);
        }
    }

    @Override
    protected void onFlashModesAvailable(List<String> modes, String defaultMode) {
        super.onFlashModesAvailable(modes, defaultMode);
        try {
            // A null list or a list holding only "off" means the device has no usable flash, so
            // the button is dimmed to half alpha and disabled.
            if (modes == null || (modes.size() == 1 && modes.get(0).equals("off"))) {
                flashButton.animate().setDuration(300).alpha(0.5f).start();
                flashButton.setEnabled(false);
            } else {
                DebugLog.Logger.log("FLASH_MODE  : " + flashMode + " - " + modes);
                // The button is re-enabled only when the current flash mode is supported and is
                // not "off". Any exception in this block is swallowed, leaving the button as it
                // was.
                if (modes.contains(flashMode)) {
                    updateFlashButton();
                    if (!flashMode.equals("off")) {
                        flashButton.animate().setDuration(300).alpha(1f).start();
                        flashButton.setEnabled(true);

                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected boolean onTapFocus(MotionEvent e) {
        // The return value tells the caller whether the tap is consumed. A touch lock consumes
        // every tap before any other check runs.
        if (isTouchLocked) {
            return true;
        }
        // While the guide panel is visible, a tap only advances the guide and never reaches focus
        // handling.
        if (isFilterPanelVisible()) {
            if (guideFragment.advanceStep()) {
                guideShown = false;
            }
            return false;
        }
        if (isPreviewPaused) {
            toggleControls();
            return false;
        } else if (canOpenSettings) {
            getTopInset();
            return false;
        } else if (isCameraPanelVisible()) {
            if (cameraController2.canSwipe()) {
                return true;
            } else {
                cameraController2.dismiss();
                if (cameraMode.isVideo() && previewView != null && previewView.isSurfaceReady()) {
                    if (previewView.isStarted()) {
                        animateFilterViews(true);
                    }
                }
                return false;
            }

        } else if (cameraEngineView.getCamera().getOrientation() == 1) {
            if (!manualFocusMode) {
                if (isCameraPanelVisible() && cameraController2.canSwipe()) {
                    return true;
                }

                if (cameraController != null) {
                    FilterVo item = (FilterVo) cameraController.getSelectedItem();

                    if (item != null && item.isFlagged()) {
                        return true;
                    }
                }

                // In video mode with a ready surface, the tap is handled without toggling the
                // controls.
                if (cameraMode.isVideo() && previewView != null && previewView.isSurfaceReady()) {
                    return false;
                }
                toggleControls();
                return false;
            }

            if (cameraMode.isVideo()) {
                // A tap starts the shutter only in video mode while the surface is not yet ready.
                // Other modes take a picture.
                if (previewView != null && !previewView.isSurfaceReady()) {
                    if (videoShutterView != null) {
                        videoShutterView.setMode(VideoShutterView.Mode.PAUSE);
                    }
                    handleShutter();
                }

            } else {
                takePicture();
            }
        }

        return super.onTapFocus(e);
    }

    @Override
    protected boolean onFlingGesture(MotionEvent e1, MotionEvent e2) {
        if (isTouchLocked)
            return false;
        try {

            // The dominant axis picks the gesture: a horizontal distance larger than the vertical
            // one is treated as a horizontal swipe. Movement must exceed SWIPE_DISTANCE on that
            // axis.
            if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                //swipe Horizontal

                if (previewView != null) {
                    // A surface that is ready but not started blocks filter swipes.
                    if (previewView.isSurfaceReady() && !previewView.isStarted()) {
                        return false;
                    }
                }

                if (e1.getX() - e2.getX() > SWIPE_DISTANCE) {
                    // move to left

                    if (isFilterPanelVisible()) {
                        if (guideFragment != null && guideFragment.getStep() != null) {
                            if (guideFragment.getStep() == GuideFragment.GuideStep.CAMERA_SWITCH_FILTER) {
                                guideFragment.setResultOk(true);
                            }

                            // A left swipe marks the guide step with STATE_SECOND and a right
                            // swipe with STATE_FIRST, before the guide advances.
                            guideFragment.getStep().setValue(GuideFragment.GuideStep.STATE_SECOND);

                            if (guideFragment.advanceStep()) {
                                guideShown = false;
                            }
                        }
                        return false;
                    }

                    // A left swipe selects the next filter and a right swipe selects the previous
                    // one.
                    if (cameraController != null) {
                        cameraController.setFilterState(FilterState.SWIPE);
                        cameraController.setSwipeNext(true);
                    }
                } else if (e2.getX() - e1.getX() > SWIPE_DISTANCE) {
                    // move to right

                    if (isFilterPanelVisible()) {
                        if (guideFragment != null && guideFragment.getStep() != null) {
                            if (guideFragment.getStep() == GuideFragment.GuideStep.CAMERA_SWITCH_FILTER) {
                                guideFragment.setResultOk(true);
                            }

                            guideFragment.getStep().setValue(GuideFragment.GuideStep.STATE_FIRST);

                            if (guideFragment.advanceStep()) {
                                guideShown = false;
                            }
                        }
                        return false;
                    }

                    if (cameraController != null) {
                        cameraController.setFilterState(FilterState.SWIPE);
                        cameraController.setSwipePrev(true);
                    }
                }

            } else {
                // Swipe Vertical

                if (e1.getY() - e2.getY() > SWIPE_DISTANCE) {
                    // move to top

                    if (previewView != null) {
                        if (previewView.isSurfaceReady() && !previewView.isStarted()) {
                            return false;
                        }
                    }

                    if (isFilterPanelVisible()) {
                        if (guideFragment != null && guideFragment.getStep() != null) {
                            if (guideFragment.getStep() == GuideFragment.GuideStep.CAMERA_SHOW_FILTER) {
                                guideFragment.setResultOk(true);
                            }

                            if (guideFragment.advanceStep()) {
                                guideShown = false;
                            }
                        }
                        return false;
                    }

                    // An upward swipe is ignored while message 112 is pending on the handler.
                    if (handler != null && handler.hasMessages(112)) {
                        return false;
                    }

                    if (isCameraPanelVisible() == false) {
                        showFragment("frag_filter", false);
                    }
                } else if (e2.getY() - e1.getY() > SWIPE_DISTANCE) {
                    // move to bottom

                    if (e1.getY() < 50) {
                        return false;
                    }

                    if (isFilterPanelVisible()) {
                        if (guideFragment != null && guideFragment.getStep() != null) {
                            if (guideFragment.getStep() == GuideFragment.GuideStep.CAMERA_CHANGE_CAMERA) {
                                guideFragment.setResultOk(true);
                            }

                            if (guideFragment.advanceStep()) {
                                guideShown = false;
                            }
                        }
                        return false;
                    }

                    // A downward swipe outside the guide behaves like the back button.
                    return handleBackPressed();
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    private void showCapturedThumbnail(final Bitmap capturedImage) {
        if (saveStatusImage != null && progressArc != null && AppFlags.animateProgress) {
            // NORMAL quality always shows the thumbnail unrotated. Otherwise the back camera turns
            // it by 90 and the front camera by 270, but only when settingsFragment exists.
            if (AppState.quality == AppState.Quality.NORMAL) {
                saveStatusImage.setRotation(0);
            } else if (cameraEngineView != null && cameraEngineView.getCamera() != null && cameraEngineView.getCamera().getParameters() != null) {
                if (cameraEngineView.getCamera().isFrontCamera()) {
                    if (AppFlags.mirrorFront) {
                        saveStatusImage.setRotation(settingsFragment != null ? 270 : 0);
                    } else {
                        saveStatusImage.setRotation(settingsFragment != null ? 270 : 0);
                    }
                } else {
                    saveStatusImage.setRotation(90);
                }
            } else {
                saveStatusImage.setRotation(0);
            }

            saveStatusImage.post(new Runnable() {
                @Override
                public void run() {
                    saveStatusImage.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).setInterpolator(new BounceOvershoot()).start();

                }
            });
            // Progress resets to 0 before the ring pops in, so each capture starts from an empty
            // ring.
            progressArc.setProgress(0);
            progressArc.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (progressArc != null) {
                        progressArc.setVisibility(View.VISIBLE);
                    }
                    // isBusy2 stays true only while the ring's pop-in animation is running.
                    isBusy2 = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // Once the pop-in animation ends, the ring advances to 60 while a capture is
                    // still running, otherwise to 20.
                    if (isCapturing) {
                        enableOrientation(60);
                    } else {
                        enableOrientation(20);
                    }
                    isBusy2 = false;
                }
            }).setInterpolator(new BounceInterpolator()).start();

            if (capturedImage != null && !capturedImage.isRecycled()) {

                // Scaled to the view's measured size, so the thumbnail must be shown after the
                // view has been laid out.
                Bitmap bitmap = Bitmap.createScaledBitmap(capturedImage, saveStatusImage.getMeasuredWidth(), saveStatusImage.getMeasuredHeight(), false);
                saveStatusImage.setImageBitmap(bitmap);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void onPictureSaved(Uri newUri, Bitmap thumbBitmap) {
        DebugLog.Logger.log("ON SAVED PIC " + isCaptureDone);

        // The cached thumbnail is dropped here only when progress animation is off.
        if (thumbBitmap != null && !AppFlags.animateProgress && SaveImageManager.getInstance() != null) {
            SaveImageManager.getInstance().getBitmapCache().remove(thumbBitmap);
        }

        MemoryUtils.release();
    }

    // Animates the save progress ring to the given value and hides it once it reaches 100
    private void enableOrientation(final int anim) {
        // Does nothing at all when progress animation is turned off.
        if (AppFlags.animateProgress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressArc != null) {

                        // Animates from the ring's current progress, so repeated calls continue
                        // from where the last one stopped instead of restarting at 0.
                        ObjectAnimator animator = ObjectAnimator.ofInt(progressArc, "progress", progressArc.getProgress(), anim);
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.setDuration(200);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                int changedValue = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                                // The ring only shrinks and hides when the animated value lands
                                // exactly on 100. ofInt ends on its target, so this happens only
                                // when anim is 100; calls with 20 or 60 leave the ring visible.
                                if (changedValue == 100) {
                                    if (saveStatusImage != null) {
                                        saveStatusImage.animate().scaleX(0.0f).scaleY(0.0f).setDuration(150).setInterpolator(null).start();
                                    }

                                    if (progressArc != null) {
                                        progressArc.animate().scaleX(0.0f).scaleY(0.0f).setDuration(150).setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                if (progressArc != null) {
                                                    progressArc.setVisibility(View.INVISIBLE);
                                                }
                                            }
                                        }).setInterpolator(null).start();
                                    }

                                }
                            }


                        });

                        animator.start();
                    }

                }
            });
        }

    }

    // Recycles the source bitmap when no result bitmap was produced
    public boolean checkBitmapResult(Bitmap source, Bitmap result) {
        if (result == null) {
            if (source != null && !source.isRecycled()) {
                source.recycle();
            }
            return false;
        }
        return true;
    }

    private Bitmap resizeBitmap(Bitmap bitmap) {
        if(bitmap == null)
            return null;

        DebugLog.Logger.log("GGGG checkNResizeBitmap resized bitmap before " + bitmap.getWidth() + " " + bitmap.getHeight() + " MAX PIC SIZE " + RenderConfig.maxTextureSize+" MAX_RESIZE_SIZE "+RenderConfig.maxBitmapSize);
        int MAX_RESIZE_SIZE = RenderConfig.maxBitmapSize;
        int width = bitmap.getWidth();
        int hegiht = bitmap.getHeight();

        // Resizing only happens when a side exceeds RenderConfig.maxBitmapSize, and the target is
        // scaled well below that limit. The ratio comes from the width whenever the width is over
        // the limit, otherwise from the height. With limit 4096 and a 5000x3000 input: newSize =
        // (int)(4096 * 0.703125) = 2880, ratio = 2880 / 5000 = 0.576, result 2880x1728.
        if (width > MAX_RESIZE_SIZE || hegiht > MAX_RESIZE_SIZE) {
            int newSize = (int) (MAX_RESIZE_SIZE * 0.703125f);
            float ratio = newSize / (float) (width > MAX_RESIZE_SIZE ? width : hegiht);

            float newWidth = width * ratio;
            float newHeight = hegiht * ratio;

            DebugLog.Logger.log("GGGG checkNResizeBitmap resized bitmap before " + width + " " + hegiht + " after : " + newWidth + " " + newHeight);

            ImageNativeLibrary imagelib = new ImageNativeLibrary(bitmap);

            // The input bitmap is recycled on this path, so callers must use only the returned
            // bitmap from here on. The returned bitmap can be null when the native library
            // produces no result.
            bitmap.recycle();

            MemoryUtils.release();

            imagelib.resize((int) newWidth, (int) newHeight, ImageNativeLibrary.Interpolation.BilinearInterpolation);
            Bitmap dest = imagelib.getBitmap();

            DebugLog.Logger.log("GGGG checkNResizeBitmap resized bitmap result " + (dest!=null));
            return dest;
        } else {
            // Bitmaps within the limit are returned as the same instance and are not recycled.
            return bitmap;
        }
    }

    @Override
    protected void onOverlayDenied() {
        super.onOverlayDenied();
        finish();
    }

    @Override
    public boolean isBackDisabled() {
        // With no preview view, back is always blocked.
        if (previewView == null){
            return true;
        }
        if (super.isBackDisabled()) {
            return true;
        } else if (isFilterPanelVisible()) {
            if (guideFragment.advanceStep()) {
                guideShown = false;
            }
            return true;
        } else if (isFragmentVisible()) {
            cameraFragment.fadeOut();
            // The fragment is cleared after fading out, so the next back press moves on to the
            // later checks.
            cameraFragment = null;
            return true;
        } else if (isPreviewPaused) {
            crossfadePanels(false, true);
            return true;
        } else if (canOpenSettings) {
            getTopInset();
            return true;
        } else if (isCameraPanelVisible()) {
            // The panel is not dismissed while it is animating or can still swipe.
            if (cameraController2.isAnimatingPanel()) {
                return true;
            }

            if (cameraController2.canSwipe()) {
                return true;
            } else {
                cameraController2.dismiss();
            }
        } else {
            // In video mode with a ready surface, back only toggles the bottom layout.
            if (cameraMode.isVideo() && previewView != null && previewView.isSurfaceReady()) {
                if (bottomLayout2 != null && bottomLayout2.getVisibility() == View.VISIBLE) {
                    animateBottomLayout(false);
                } else {
                    animateBottomLayout(true);
                }
                return true;
            }
            // A pending message 112 is cancelled instead of leaving the screen: the timer button
            // is refreshed and touch input is unlocked. In video mode the shutter is also
            // restored.
            if (handler.hasMessages(112)) {
                handler.removeMessages(112);
                refreshTimerButton();
                isTouchLocked = false;
                if (cameraMode.isVideo() && videoShutterView != null) {
                    videoShutterView.setMode(VideoShutterView.Mode.SHOW);
                    videoShutterView.setTouchAnimation(true);
                    isSaving = false;
                    isFocusing = false;
                }
            } else {
                // For an image-capture launch or finish-after-save, RESULT_CANCELED is set before
                // finishing.
                if (fromImageCapture) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                if (finishAfterSave) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                finish();
            }
        }


        // Every path reports back as handled, so the caller never runs its own default back
        // handling.
        return true;
    }

    // Moves the control panel and mode button; when increaseOnly-style flag is set only larger values are applied
    private void setBottomLayoutTranslationY(float translationY, boolean canMoveBeyond) {

        if (controlPanel != null) {
            float current = controlPanel.getTranslationY();
            // With canMoveBeyond true, only values larger than the current translation are
            // applied. With false, only smaller ones are applied. Equal values never move the
            // view.
            boolean canMove = canMoveBeyond ? current < translationY : current > translationY;
            if (canMove) {
                controlPanel.setTranslationY(translationY);
            }
        }

        if (modeButton != null) {
            float current2 = modeButton.getTranslationY();
            boolean canMove2 = canMoveBeyond ? current2 < translationY : current2 > translationY;
            if (canMove2) {
                modeButton.setTranslationY(translationY);
            }
        }

    }

    private void setLayoutsTranslationY(float translationY, boolean canMoveBeyond) {

        if (zoomLayout != null) {
            boolean canMove = canMoveBeyond ? zoomLayout.getScaleX() < translationY : zoomLayout.getTranslationY() > translationY;

            if (canMove) {
                zoomLayout.setTranslationY(translationY);
            }
        }

        if (topPanel != null) {
            float current = topPanel.getTranslationY();
            boolean canMove = canMoveBeyond ? current < translationY : current > translationY;
            if (canMove) {
                topPanel.setTranslationY(translationY);
            }
        }

        if (bottomBar2 != null) {
            float current = bottomBar2.getTranslationY();
            boolean canMove = canMoveBeyond ? current < translationY : current > translationY;
            if (canMove) {
                bottomBar2.setTranslationY(translationY);
            }
        }

    }
}
