package com.cysavan.android.gpulumera.camera;

import app.config.BeautyFilterPresets;
import app.config.SaveImageManager;
import app.filter.ui.AppState;
import app.filter.ui.panel.GuideFragment;
import base.analytics.TrackingManager;
import base.util.DebugLog;
import base.util.MemoryUtils;
import beauty.filter.FilterManager;
import engine.config.AppFlags;
import sync.model.FilterVo;
import sync.model.SyncRenderState;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.ui.VerticalSeekBar;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.cysavan.android.gpulumera.util.Util;
import com.elvaren.android.engine.view.CameraPreview;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleLinearLayout;
import com.elvaren.base.ui.ScaleRelativeLayout;

@TargetApi(17)
public class ActivityCameraInternal extends CameraPreviewActivity implements SaveImageManager.SaveCallback, CameraPreview.CapturedImageListener {

    /**
     * isVideo is abstract, so every new mode must state whether it records video.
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

    protected FilterCameraFragment cameraController2 = null;
    /**
     * This also initialises the inherited lastMode, so both fields start as CAMERA.
     */
    protected CameraMode cameraMode = lastMode = CameraMode.CAMERA;
    protected ScaleRelativeLayout bottomBar2;
    protected ScaleRotateImageView shutterButton;
    protected NumberSeekbar beautySeekbar;
    protected VerticalSeekBar exposureSeekbar;
    protected VideoShutterView videoShutterView;
    protected ScaleLinearLayout ratioContainer;
    protected ScaleLinearLayout bottomLayout;
    protected ScaleLinearLayout timerButton;
    protected ScaleLinearLayout gridButton;
    protected ScaleLinearLayout flashButton;
    protected LetterSpacingTextView labelText;
    protected RelativeLayout bottomControlLayout;
    private BeautyFilterPresets cameraController;
    private ScaleRelativeLayout bottomContainer;
    private TextView countdownLabel;
    private ImageView overlayImage2;
    private boolean fromImageCapture;
    private boolean finishAfterSave;
    private FilterVo beautyListener;
    private boolean permissionPending;
    private SeriesFragment cameraFragment;
    private Bitmap cachedBitmap;
    private Bitmap pendingFilterBitmap;
    private int deviceOrientation;
    private Bitmap pendingPreviewBitmap;

    private boolean autoPreviewEnabled = true;
    private boolean hasPendingSave = false;

    private SyncRenderState beautyController;

    /**
     * setDuration returns Animator, hence the cast. On an AnimatorSet the 300 ms duration applies
     * to every child animation.
     */
    private AnimatorSet fadeInSet = (AnimatorSet) new AnimatorSet().setDuration(300);
    private AnimatorSet fadeOutSet = (AnimatorSet) new AnimatorSet().setDuration(300);

    private AnimatorSet hideAnimator = (AnimatorSet) new AnimatorSet().setDuration(300);
    private AnimatorSet hideAnimator2 = (AnimatorSet) new AnimatorSet().setDuration(300);

    private Interpolator overshootInterpolator = new OvershootInterpolator(1.7f);

    private boolean isBusy2 = false;

    @Override
    protected void applyPreviewRatio() {

        super.applyPreviewRatio();
    }

    @Override
    protected void resetBusyState() {
        super.resetBusyState();

        // Preview is restarted every time the busy state is reset.
        startPreview();
    }

    @Override
    protected void onFocusFinished() {
        super.onFocusFinished();

        // The pending flag is cleared before capturing, so a second focus callback cannot fire a
        // second shot.
        if (manualFocusMode && pendingManualFocus) {
            pendingManualFocus = false;

            // In video mode the shutter is put into PAUSE before handleShutter, and only while the
            // preview surface is not ready.
            if (cameraMode.isVideo()) {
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
    }

    @Override
    protected void onFrameAvailable() {

        // The guide advances only from the camera-change step.
        if (guideFragment != null) {
            if (guideFragment.getStep() == GuideFragment.GuideStep.CAMERA_CHANGE_CAMERA) {
                guideFragment.advanceStep();
            }
        }

        if (cameraMode != null && cameraMode.isVideo()) {
            if (videoShutterView != null) {
                videoShutterView.setTouchAnimation(true);
            }
        }
    }

    @Override
    protected void onPreviewReady() {
        super.onPreviewReady();

        if (cameraController != null) {
            // The filter state is reset to NONE unless it is already START, and then the filter is
            // switched.
            cameraController.setStartCallback(new FilterManager.StartListener() {
                @Override
                public void onStart() {
                    if (cameraController.getFilterState() != FilterManager.FilterState.START) {
                        cameraController.setFilterState(FilterManager.FilterState.NONE);
                    }
                    cameraController.switchFilter(true, true);
                }
            });
        }
        // The flag is cleared even when there is no handler, so the delayed reopen is attempted at
        // most once per pending save. A failed reopen is only logged.
        if (hasPendingSave) {
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cameraEngineView.ensureOpened();
                        } catch (Exception e) {
                            DebugLog.Logger.log("isFromVideo and open camera error : " + e.getLocalizedMessage());
                        }
                    }
                }, 200);
            }
            hasPendingSave = false;
        }
    }

    @Override
    protected void startPreviewIfReady() {

        // Nothing starts while a captured image is shown or the surface is already ready.
        if (previewView != null && !previewView.isCapturedImage()) {
            if (!previewView.isSurfaceReady()) {
                super.startPreviewIfReady();
            }
        }
    }

    @Override
    protected void onCameraSwitched() {
        super.onCameraSwitched();

        // for beauty
        if (cameraEngineView != null && cameraEngineView.getCamera() != null && cameraEngineView.getCamera().isBackCamera()) {
            // The back camera defaults to level 0 and the front camera to 3. Level 0 hides the
            // beauty effect and keeps the seekbar in sync.
            int level = preferences.getInt("beautyLevelBack", 0);
            if (!preferences.contains("beautyLevelBack")) {
                level = 0;
            }
            if (level == 0) {
                beautyController.setVisible(false);
            } else {
                beautyController.setVisible(true);
                beautyController.setScale(lerp(level, 0f, 1f));
            }
            beautySeekbar.setValue(level, true);
        } else if (cameraEngineView != null && !cameraEngineView.getCamera().isBackCamera()) {
            int level = preferences.getInt("beautyLevel", 3);
            if (level == 0) {
                beautyController.setVisible(false);
            } else {
                beautyController.setVisible(true);
                beautyController.setScale(lerp(level, 0f, 1f));
            }
            beautySeekbar.setValue(level, true);
        }
        crossfadePanels(false, true);
    }

    @Override
    public void openCamera() {
        super.openCamera();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setControlsEnabled(true);
            }
        });
    }

    @Override
    protected void onRatioClicked() {
        super.onRatioClicked();
        if (isCameraPanelVisible()) {
            cameraController2.dismiss();
        }

        // Ratio cycle: 1x1 goes to 4x3; 4x3 goes to FULL on the first camera open and otherwise to
        // 1x1; FULL goes to 1x1. Any other ratio is left unchanged.
        switch (picRatio) {

            case PIC_1X1:
                setPicRatio(PicRatio.PIC_4X3);
                break;

            case PIC_4X3:
                if (isFirstCameraOpen) {
                    setPicRatio(PicRatio.PIC_FULL);
                } else {
                    setPicRatio(PicRatio.PIC_1X1);
                }
                break;

            case PIC_FULL:
                setPicRatio(PicRatio.PIC_1X1);
                break;
        }
    }

    public void getTopInset() {
        hideBottomControls(false);
    }

    public void hideBottomControls() {
        hideBottomControls(true);
    }

    /**
     * This runs once per collapsed state, because canOpenSettings is set true before anything else
     * and a second call does nothing.
     */
    public void expandPanel() {
        if (!canOpenSettings) {
            canOpenSettings = true;
            // The opposing animator is cancelled first so the two sets do not run at once on the
            // same views.
            hideAnimator2.cancel();
            // The listener removes itself (and any others) as soon as the animation starts, so
            // repeated expands do not stack listeners on the shared hideAnimator.
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (null != bottomControlLayout) {
                        bottomControlLayout.setVisibility(View.VISIBLE);
                        for (int i = 0; i < bottomControlLayout.getChildCount(); i++) {
                            View child = bottomControlLayout.getChildAt(i);
                            if (null != child) {
                                child.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    animation.removeAllListeners();
                }
            });
            hideAnimator.start();
            fadeOutSet.cancel();
            fadeInSet.start();

            if (null != bottomControlLayout) {
                bottomControlLayout.setEnabled(true);
            }
        }
    }

    public CameraMode getCameraMode() {
        return cameraMode;
    }

    protected int getCameraId() {
        // Camera 0 is used when there are no preferences or no stored id.
        return preferences != null ? preferences.getInt("cameraId", 0) : 0;
    }

    protected void hideLabel() {
        if (labelText != null) {
            labelText.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isCapturing() {
        return takingPicture;
    }

    protected boolean isCameraPanelVisible() {

        return cameraController2 != null && cameraController2.isVisible();
    }

    protected boolean isFragmentVisible() {
        return cameraFragment != null && cameraFragment.isVisible();
    }

    /**
     * Checks run in priority order, and the first one that matches consumes the press. True is
     * returned only when the camera panel handles its own back step. With nothing else pending,
     * the press shows the overlay and switches camera.
     */
    protected boolean handleBackPressed() {
        if (handler != null && handler.hasMessages(112)) {
            return false;
        }
        if (isCapturing()) {
            return false;
        }

        if (isFinishing()) {
            return false;
        }

        if (showInsufficientStorageAlert()) {
            // guideShown is cleared only when the guide reports that it advanced.
            if (guideFragment.advanceStep()) {
                guideShown = false;
            }
            return false;
        }

        if (isPreviewPaused) {
            crossfadePanels(false, true);
            return false;
        }

        if (isCameraPanelVisible()) {
            if (cameraController2.canGoBack()) {
                return true;
            }
            cameraController2.dismiss();
            return false;
        }

        if (cameraMode.isVideo()) {
            if (previewView != null && previewView.isSurfaceReady()) {
                return false;
            }
        }

        if (switchCooldown) {
            return false;
        }

        setOverlayVisible(true);

        switchCamera();

        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void startPreview() {

        // No preview runs while a captured image is displayed.
        if (previewView == null || previewView.isCapturedImage()) {
            return;
        }

        DebugLog.Logger.log("comm startPreview " + surfaceReady);

        if (surfaceReady) {
            if (cameraEngineView != null && !cameraEngineView.isPreviewing()) {
                try {
                    // Failures here are swallowed so that the flags below are always reset and a
                    // new capture is accepted.
                    cameraEngineView.resumeIfOpened();
                } catch (Exception e) {
                }
            }
        }

        refreshTimerButton();
        this.autoFocusing = false;
        this.takingPicture = false;

    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void capturePicture() {

        // This guard only works because takingPicture is set true before any async work starts, so
        // repeated shutter taps return here. startPreview is what clears it.
        if (this.takingPicture) {
            return;
        }

        if (cameraEngineView == null || cameraEngineView.getCamera() == null) {
            return;
        }

        if (cameraEngineView.getCamera().getCameraDevice() == null) {
            return;
        }

        if (isCameraPanelVisible()) {
            cameraController2.dismiss();
        }

        isCapturing = false;
        this.takingPicture = true;
        if (AppState.lastRotation != this.screenRotation) {
            lastCameraId = this.screenRotation;
            AppState.lastRotation = this.screenRotation;
        }

        DebugLog.Logger.log(" !! pic go : ");
        MemoryUtils.logMemory();

        if (handler != null) {
            // Queued messages of these two kinds are dropped before a new capture starts.
            handler.removeMessages(5861);
            handler.removeMessages(5862);
        }

        // The rendered preview frame is captured instead of a camera picture when forced, when the
        // frame-capture level is above its threshold, or when quality is NORMAL.
        boolean isFromVideo = false;
        if (AppState.forceFrameCapture || AppState.frameCaptureLevel > AppState.frameCaptureThreshold || AppState.quality == AppState.Quality.NORMAL)
            isFromVideo = true;

        // If the device check throws, the decision made above stands.
        try {
            if (cameraEngineView.getCamera().isBackCamera() && Util.isSolPrimeDevice()) {

                isFromVideo = true;

            }
        } catch (Exception e) {
        }

        // Capture settings are applied before either path, so both paths capture with the same
        // settings.
        applyCaptureSettings();

        if (isFromVideo) {
            // capture from the rendered preview frame
            c.b.e_2.a(new c.b.g<Object>() {
                @Override
                public void a(c.b.f<Object> e) {

                    // Flash is used only on the back camera. If the camera query throws, flash
                    // stays off.
                    boolean isFlash = false;

                    try {
                        if (cameraEngineView.getCamera().isBackCamera()) {
                            isFlash = AppFlags.useFlash;
                        }
                    } catch (Exception e1) {
                    }

                    DebugLog.Logger.log("tarn capture start " + cameraEngineView.getCamera().getCameraId() + " " + deviceOrientation + " " + isFlash);
                    cameraEngineView.captureImage(ActivityCameraInternal.this, AppState.captureSize, AppFlags.captureMirror, cameraEngineView.getCamera().isBackCamera(), isFlash);

                }
            }).b(c.b.r.a_2.a())
                    .a(c.b.k.b.a_2.a()).a(shutterRxObserver);
        } else {
            c.b.e_2.a(new c.b.g<Object>() {
                @Override
                public void a(c.b.f<Object> e) {
                    cameraEngineView.takePicture(ActivityCameraInternal.this, pictureCallback);
                }
            }).b(c.b.r.a_2.a())
                    .a(c.b.k.b.a_2.a()).a(shutterRxObserver);
        }
    }

    /**
     * When canOpenSettings is true this takes the collapse path through getTopInset; otherwise it
     * expands.
     */
    public void togglePanel() {
        if (canOpenSettings) {
            getTopInset();
        } else {
            expandPanel();
        }
    }

    @Override
    protected void onPreDrawReady() {
        super.onPreDrawReady();

        DebugLog.Logger.flush();
        try {
            TrackingManager.from(ActivityCameraInternal.this).sendEvent("APP_OPEN", "App", "Open", "normal");
        } catch (Exception e1) {
        }

        // Date seeding runs only when both storage permissions are held.
        if (hasAllPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            c.b.e_2.a(new c.b.g<Object>() {
                @Override
                public void a(c.b.f<Object> e) {

                    if (preferences != null) {
                        DebugLog.Logger.log("get album new data start " + (Thread.currentThread() == Looper.getMainLooper().getThread()));

                        // defDate2 is written once, when no last image or video date is stored and
                        // it is still unset. It holds seconds, and integer division truncates,
                        // e.g. 5,250 ms becomes 5.
                        long lastImageDate = preferences.getLong("lastImageDate2", -1);
                        long lastVideoDate = preferences.getLong("lastVideoDate2", -1);

                        if (lastImageDate == -1 && preferences.getLong("defDate2", -1) == -1) {
                            long currentDate = System.currentTimeMillis() / 1000;
                            preferencesEditor.putLong("defDate2", currentDate).apply();
                        }

                        if (lastVideoDate == -1 && preferences.getLong("defDate2", -1) == -1) {
                            long currentDate = System.currentTimeMillis() / 1000;
                            preferencesEditor.putLong("defDate2", currentDate).apply();
                        }

                    }

                    e.a(new Object());
                }
            }).b(c.b.r.a_2.a())
                    .a(c.b.k.b.a_2.a()).a();
        }

        setupFadeAnimators();

        // Each control gets the vertical distance from its own y to the camera button's y. For
        // example, a control at y=100 with the camera button at y=400 gets 300.
        animateTranslationY(flashButton, cameraButton.getY() - flashButton.getY());
        animateTranslationY(gridButton, cameraButton.getY() - gridButton.getY());
        animateTranslationY(timerButton, cameraButton.getY() - timerButton.getY());
        animateTranslationY(bottomLayout, cameraButton.getY() - bottomLayout.getY());
        animateTranslationY(ratioContainer, cameraButton.getY() - ratioContainer.getY());
        animateTranslationY(settingContainer, cameraButton.getY() - settingContainer.getY());

        // This runs after the offsets are applied, so the controls are hidden from their aligned
        // positions.
        hideBottomControls();

        switchPreviewMode(autoPreviewEnabled, false);

        disableTouchOverlay();

    }

    @Override
    protected void onRemoteConfigReady() {
        super.onRemoteConfigReady();

        DebugLog.Logger.logWithTag("Robin", "onFirebaseRemoteConfigLoadComplete!! " + guideEnabled + " / " + fromImageCapture + " / " + finishAfterSave);

        if (cameraController != null) {
            cameraController.updateForceShowCount();
        }
    }

    @Override
    protected boolean checkMediaAndStorage() {
        // A ready preview surface bypasses the base media and storage check.
        if (previewView != null && previewView.isSurfaceReady()) {
            return true;
        }
        return super.checkMediaAndStorage();
    }

    /**
     * With notheme the label fades in and out, otherwise visibility changes instantly. Everything
     * is limited to video mode with a ready surface, and only the notheme show path skips the
     * isStarted check.
     */
    private void crossfadeCountdown(boolean show, boolean notheme) {
        if (notheme) {
            if (show) {
                if (cameraMode.isVideo()) {
                    if (previewView != null && previewView.isSurfaceReady()) {
                        if (countdownLabel != null && countdownLabel.getVisibility() != View.VISIBLE) {
                            countdownLabel.setVisibility(View.VISIBLE);
                            countdownLabel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                        }
                    }
                }
            } else {
                if (cameraMode.isVideo()) {
                    if (previewView != null && previewView.isSurfaceReady() && previewView.isStarted()) {
                        if (countdownLabel != null && countdownLabel.getVisibility() == View.VISIBLE) {
                            countdownLabel.setVisibility(View.INVISIBLE);
                            countdownLabel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                        }
                    }
                }
            }
        } else {
            if (show) {
                if (cameraMode.isVideo()) {
                    if (previewView != null && previewView.isSurfaceReady() && previewView.isStarted()) {
                        if (countdownLabel != null && countdownLabel.getVisibility() != View.VISIBLE) {
                            countdownLabel.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                if (cameraMode.isVideo()) {
                    if (previewView != null && previewView.isSurfaceReady() && previewView.isStarted()) {
                        if (countdownLabel != null && countdownLabel.getVisibility() == View.VISIBLE) {
                            countdownLabel.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }
    }

    public void setControlsEnabled(boolean enabled) {
        if (switchCamButton != null) {
            switchCamButton.setEnabled(enabled);
        }
        if (beautySeekbar != null) {
            beautySeekbar.setEnabled(enabled);
        }
        if (timerButton != null) {
            timerButton.setEnabled(enabled);
        }
        if (gridButton != null) {
            gridButton.setEnabled(enabled);
        }
        if (flashButton != null) {
            flashButton.setEnabled(enabled);
        }
        if (shutterButton != null) {
            shutterButton.setEnabled(enabled);
        }
        if (videoShutterView != null) {
            videoShutterView.setEnabled(enabled);
        }
        if (bottomBar2 != null) {
            bottomBar2.setEnabled(enabled);
            // Disabled controls are dimmed to 30% opacity, and enabling restores them to full
            // opacity.
            bottomBar2.setAlpha(enabled ? 1f : 0.3f);
        }
        if (exposureSeekbar != null) {
            exposureSeekbar.setEnabled(enabled);
        }
    }

    @Override
    protected void onPermissionsGranted(int requestCode) {
        super.onPermissionsGranted(requestCode);

        permissionPending = false;

        if (requestCode == 11) {
            DebugLog.Logger.log("moss permission FILE all granted2");

            c.b.e_2.a(new c.b.g<Object>() {
                @Override
                public void a(c.b.f<Object> e) {
                    // The bitmap references are dropped after the attempt whether saving succeeded
                    // or not, so they are never saved twice.
                    if (saveBitmaps(cachedBitmap, pendingFilterBitmap, pendingPreviewBitmap, ActivityCameraInternal.this)) {
                        e.onComplete();
                    } else {
                        e.a(null);
                    }
                    cachedBitmap = null;
                    pendingFilterBitmap = null;
                    pendingPreviewBitmap = null;
                }
            }).b(c.b.r.a_2.b())
                    .a(c.b.k.b.a_2.a()).a(jpegObserver);

        } else if (requestCode == 12) {
            openGallery(false);
        } else if (requestCode == 10) {
            resumeAfterPermission();
        } else if (requestCode == 3) {
            clearFirstRunFlag();
        } else if (requestCode == 4) {
            // After this permission, recording is unpaused and the shutter is shown in PAUSE mode.
            togglePause(false);
            if (videoShutterView != null) {
                videoShutterView.setTouchAnimation(true);
                videoShutterView.setMode(VideoShutterView.Mode.PAUSE);
            }
        }
    }
}
