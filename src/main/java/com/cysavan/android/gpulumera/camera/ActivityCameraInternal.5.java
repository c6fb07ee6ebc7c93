package com.cysavan.android.gpulumera.camera;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.ui.ArcProgress;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.ui.VerticalSeekBar;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.elvaren.android.engine.video.model.RecordConfig;
import com.elvaren.android.engine.video.model.StopMode;
import com.elvaren.android.engine.view.CameraPreview;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.ScaleLinearLayout;
import com.elvaren.base.ui.ScaleRelativeLayout;
import app.filter.ui.AppState;
import app.filter.ui.FontLoader;
import lib.app.core.common.manager.BeautyFilterManager;
import app.config.SaveImageManager;
import lib.engine.camera.common.config.AppFlags;
import app.gpu.DeviceInfo;
import beauty.filter.FilterManager;
import sync.model.SyncItem;
import sync.model.SyncRenderState;
import lib.engine.util.anim.builder.AnimationType;
import lib.engine.util.anim.builder.AnimatorFactory;
import lib.engine.util.common.MemoryUtils;
import lib.engine.util.common.log.DebugLog;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ActivityCameraInternal extends CameraPreviewActivity implements SaveImageManager.SaveCallback, CameraPreview.CapturedImageListener {
    protected ScaleLinearLayout bottomLayout;
    protected VerticalSeekBar exposureSeekbar;
    private ProgressBar proc;
    protected FilterCameraFragment cameraController2 = null;
    private ArcProgress progress;
    private TextView tvRecording;
    private ScaleRelativeLayout zoomLayout;

    protected CameraMode lastMode = CameraMode.CAMERA;
    protected CameraMode cameraMode = CameraMode.CAMERA;

    private BeautyFilterManager cameraController;
    private SyncRenderState beautyController;
    private FilterTestFragment cameraHelper;
    private SyncItem beautyListener;

    private ImageView fadeView;
    private ImageView overlayImage;
    protected ScaleRotateImageView modeButton;
    protected ScaleRelativeLayout topPanel;
    protected LetterSpacingTextView labelText;
    protected RelativeLayout bottomControlLayout;
    private TextView popupTitleText;
    private Animation fadeInLabelAnimation;

    private ImageView overlayImage2;

    protected VideoShutterView videoShutterView;
    private int jpegQuality = 0;

    private boolean hasPendingSave = false;
    private boolean isSaving;
    private boolean isFilterNameShowing = false;
    private boolean filterVisible;

    private boolean finishAfterSave;
    private boolean fromImageCapture;

    private AnimatorSet fadeInSet = new AnimatorSet().setDuration(300);
    private AnimatorSet fadeOutSet = new AnimatorSet().setDuration(300);
    private AnimatorSet hideAnimator = new AnimatorSet().setDuration(300);
    private Interpolator decelerateInterpolator = new DecelerateInterpolator(3);
    private Interpolator decelerateInterpolator2 = new DecelerateInterpolator();

    private int focusMode;

    // Three bitmaps kept together
    private class BitmapTriple {
        public boolean available = true;
        public Bitmap first;
        public Bitmap second;
        public Bitmap third;

        public BitmapTriple(Bitmap first, Bitmap second, Bitmap third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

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
     * Reads saved settings into AppState, AppFlags and fields. Unknown or missing preference
     * values fall back to the defaults passed to each getter.
     */
    private void loadSettings() {
        // settings
        guideEnabled = this.preferences.getBoolean("isCameraFirst", true);
        AppState.pictailDirPath = this.preferences.getString("imageSavePath", AppState.pictailDir);
        AppFlags.isSaveEnabled = true;
        AppState.isFilterMode = true;
        AppState.isFlashOn = this.preferences.getBoolean("isSaveOrig", false);
        AppState.isLocationEnabled = this.preferences.getBoolean("isGeoTag", false); // Location tag: on / off
        // The default for "isFlipLeft" depends on AppState.isAutoSave, so that flag must be set
        // before this runs. A stored value always wins over either default.
        if (AppState.isAutoSave) {
            AppFlags.isFlipLeft = this.preferences.getBoolean("isFlipLeft", true);
        } else {
            AppFlags.isFlipLeft = this.preferences.getBoolean("isFlipLeft", false);
        }

        // The stored value is an enum ordinal, so reordering AppState.Quality changes what
        // existing preferences mean.
        int qualMode = this.preferences.getInt("isPicQuality", AppState.Quality.NORMAL.ordinal());
        if (qualMode == AppState.Quality.HIGH.ordinal()) {
            // On devices DeviceInfo flags here, HIGH is downgraded to NORMAL. The downgrade is
            // written back so later loads read NORMAL directly.
            if (DeviceInfo.isSamsungG850Family() == false) {
                AppState.quality = AppState.Quality.HIGH;
            } else {
                AppState.quality = AppState.Quality.NORMAL;
                this.preferencesEditor.putInt("isPicQuality", AppState.Quality.NORMAL.ordinal()).apply();
            }
        } else if (qualMode == AppState.Quality.MEDIUM.ordinal()) {
            if (DeviceInfo.isSamsungG850Family() == false) {
                AppState.quality = AppState.Quality.MEDIUM;
            } else {
                AppState.quality = AppState.Quality.NORMAL;
                this.preferencesEditor.putInt("isPicQuality", AppState.Quality.NORMAL.ordinal()).apply();
            }
        } else {
            AppState.quality = AppState.Quality.NORMAL;
        }

        AppState.pendingCount = this.preferences.getInt("isPreviewBlur", -1);
        AppState.lastSelection = this.preferences.getInt("mGridType", -1);
        this.focusMode = this.preferences.getInt("timer", 0);
        AppState.isTablet = this.preferences.getBoolean("bright", false);

        // When finishAfterSave is set, both modes are left as they are. Otherwise lastMode is
        // always reset to CAMERA, and cameraMode only keeps whether it was video.
        if(finishAfterSave == false) {
            if (cameraMode.isVideo() == false) {
                cameraMode = CameraMode.CAMERA;
                lastMode = CameraMode.CAMERA;
            } else {
                cameraMode = CameraMode.VIDEO_FROM_CAMERA;
                lastMode = CameraMode.CAMERA;
            }
        }
    }

    /**
     * Runs its setup only while cameraController is null, so repeated calls do nothing.
     * restartFocusManager clears the field to force a rebuild.
     */
    private void initFadeLabel() {
        if (cameraController == null) {
            beautyController = new SyncRenderState();
            cameraController = BeautyFilterManager.initialize(this);
            cameraController.setAdjustSettings(beautyController);
            cameraController.setAutoApply(true);
            cameraController.setFilterListener(filterChangeListener);
            fadeInLabelAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_label);
            // The flag is cleared when the fade starts. The label is hidden at the end only if
            // nothing set isFilterNameShowing during the fade, so a name shown mid-fade stays
            // visible.
            fadeInLabelAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isFilterNameShowing = false;
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    if(labelText != null && !isFilterNameShowing)
                        labelText.setVisibility(View.INVISIBLE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }
    /**
     * Both animators target bottomControlLayout and take their 300 ms duration from their sets.
     * The fade-out uses the factor-3 decelerator, so it drops faster at the start than the fade-in
     * rises.
     */
    private void setupFadeAnimators() {
        ObjectAnimator o1 = new ObjectAnimator();
        ObjectAnimator o2 = new ObjectAnimator();
        o1.setInterpolator(decelerateInterpolator2);
        o2.setInterpolator(decelerateInterpolator);
        o2.setProperty(View.ALPHA);
        o2.setFloatValues(1, 0);

        o1.setProperty(View.ALPHA);
        o1.setFloatValues(0, 1);

        o2.setTarget(bottomControlLayout);
        o1.setTarget(bottomControlLayout);
        fadeOutSet.play(o2);
        fadeInSet.play(o1);
    }


    /**
     * Output paths are only rebuilt when RecordConfig.hasStoragePaths is true. For example, the
     * video goes to the files dir + "/pictail.mp4".
     */
    private void initRecordingViews() {
        if (RecordConfig.hasStoragePaths == true) {
            RecordConfig.outputDir = getFilesDir().getAbsolutePath();
            RecordConfig.videoPath = RecordConfig.outputDir + "/pictail.mp4";
            RecordConfig.pcmPath = RecordConfig.outputDir + "/pictail.pcm";
            RecordConfig.pngDir = RecordConfig.outputDir + "/png";
            RecordConfig.tempAudioPath = RecordConfig.outputDir + "/temp_audio.mp4";
            RecordConfig.bgmDir = RecordConfig.outputDir + "/bgm";
        }

        tvRecording = (TextView) findViewById(R.id.tv_recording_infinite);
        tvRecording.setVisibility(View.INVISIBLE);
        fontManager.applyTextSize(FontLoader.bodyTypeface, R.dimen.activity_video_record_timer_font_size,
                new TextView[]{tvRecording});
        RecordConfig.duration = RecordConfig.defaultDuration;

        proc = (ProgressBar) findViewById(R.id.pb_recoding);
        proc.setProgress(0);
        proc.setVisibility(View.INVISIBLE);

        // If any of these three permissions is missing, the shutter's touch animation is turned
        // off.
        if(hasAllPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"}) == false) {
            DebugLog.log("viddddk 0");
            videoShutterView.setTouchAnimation(false);
        }

        videoShutterView.setVisibility(View.INVISIBLE);
    }

    private void finishEditing() {
        stopRecordingUi(true);
    }

    private void fadeOutIndicator() {
        // An already hidden indicator is not animated again.
        if (fadeView.getVisibility() != View.VISIBLE) return;
        AnimatorFactory.AnimatorBuilder b = AnimatorFactory.create(AnimationType.FadeOut);
        b.setDuration(80);
        b.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Clears any running view animation so it cannot fight the 80 ms fade-out.
                if (fadeView != null) {
                    fadeView.clearAnimation();
                }
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                if (fadeView != null) {
                    fadeView.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        b.start(fadeView);
    }

    private void disableTouchOverlay() {
        // Only for image-capture or finish-after-save launches. The top panel is dimmed to 0.2
        // alpha and blocks touches.
        if (fromImageCapture || finishAfterSave) {
            if (topPanel == null)
                return;
            topPanel.setEnabled(false);
            topPanel.setClickable(false);
            topPanel.setAlpha(0.2f);
            topPanel.setBlockInterceptEvent(true);
        }
    }

    private void restartFocusManager() {
        DebugLog.log("robin loading");
        // cameraController is nulled right after this so that initFadeLabel builds a fresh
        // manager. The helper then gets the new instance.
        cameraController.switchFilter(false, true);
        BeautyFilterManager.warmUp(this);
        cameraController = null;
        initFadeLabel();
        if (cameraHelper != null) {
            cameraHelper.setFilter(cameraController);
        }
    }

    /**
     * When the controls are hidden, the seekbar is also disabled so the transparent bar takes no
     * input. The alpha change animates over 250 ms.
     */
    private void updateBrightControls() {
        if (AppState.isTablet) {
            bottomLayout.setAlpha(1.0f);
            exposureSeekbar.animate().setDuration(250).alpha(1.0f).start();
            exposureSeekbar.setEnabled(true);
        } else {
            bottomLayout.setAlpha(0.5f);
            exposureSeekbar.animate().setDuration(250).alpha(0.0f).start();
            exposureSeekbar.setEnabled(false);
        }
    }

    /**
     * Does nothing without a camera or its parameters. A mode the camera does not list as
     * supported is never set.
     */
    private void applyFlashMode() {
        if (cameraEngineView.getCamera() == null) {
            return;
        }
        if (cameraEngineView.getCamera().getParameters() == null) {
            return;
        }
        if (cameraEngineView.getCamera().getSupportedFlashModes().contains(flashMode)) {
            cameraEngineView.getCamera().setFlashMode(flashMode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On success, the "timer" extra replaces focusMode and keeps the current value if it is
        // absent. Any other result closes the activity.
        if (requestCode == 3848) {
            if (resultCode == RESULT_OK) {
                if(data != null)
                    this.focusMode = data.getIntExtra("timer", this.focusMode);
                resetRecordingUi();
                hasPendingSave = true;
                if(settingsFragment != null)
                    settingsFragment.onPolicyWithdrawn();
            } else {
                finish();
            }
        } else if (requestCode == 56) {
            // Clears saved state, then reattaches the listener and restores the last selection
            // before switchFilter re-applies it.
            jpegQuality = 0;
            if (AppState.recentPaths != null)
                AppState.recentPaths.clear();
            if (cameraController != null) {
                cameraController.setFilterState(FilterManager.FilterState.NONE);
                cameraController.setFilterListener(filterChangeListener);
                if (beautyListener != null) {
                    cameraController.setCategoryId(beautyListener.getCategory());
                    cameraController.selectItem(beautyListener);
                }
                cameraController.setAutoApply(true);
                cameraController.setSquareMode(picRatio == PicRatio.PIC_1X1);
                cameraController.setAdjustSettingsLazy(beautyController);
                cameraController.switchFilter(true, true);
                // Intensity is taken from the seekbar's current progress, so the filter matches
                // what the bar shows.
                if (exposureSeekbar != null) {
                    cameraController.setIntensity(exposureSeekbar.getProgress());
                }
            }
            if (cameraEngineView != null) {
                // Preview is re-enabled before the reopen check. The camera is reopened and
                // preview restarted only if it was closed.
                cameraEngineView.setDisablePreview(false);
                try {
                    if (cameraEngineView.isCameraOpened() == false) {
                        DebugLog.log("need to reopen camera and start preview");
                        cameraEngineView.ensureOpened();
                        cameraEngineView.startPreviewDefault();
                    }
                } catch (Exception e) {
                }
            }
            MemoryUtils.releaseMemory();
        } else if (requestCode == 1989) {
            if (cameraController != null) {
                cameraController.setFilterListener(filterChangeListener);
                cameraController.setAutoApply(true);
                cameraController.setSquareMode(picRatio == PicRatio.PIC_1X1);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClickView(View v) {
        super.onClickView(v);
        DebugLog.log("modek test0");
        // Guards run in order: click lock, visible progress, then the storage alert. Any of them
        // ends handling before the switch.
        if (clickLocked) {
            return;
        }

        if(progress != null && progress.getVisibility() == View.VISIBLE)
            return;

        if (showInsufficientStorageAlert()) {
            // When the storage alert fires while the guide is showing, guideShown is reset.
            if(guideFragment.isShowing() == true) {
                guideShown = false;
            }
            return;
        }

        switch (v.getId()) {
            case R.id.btn_mode_switcher: {// 영상/사진
                if (modeButton != null) {
                    // Disabled for 600 ms so a quick second tap cannot start another mode switch.
                    modeButton.setEnabled(false);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            modeButton.setEnabled(true);
                        }
                    }, 600);
                }

                if (cameraMode == CameraMode.CAMERA) {
                    setCameraMode(CameraMode.VIDEO_FROM_CAMERA);
                    break;

                } else if (cameraMode == CameraMode.VIDEO_FROM_CAMERA) {
                    setCameraMode(CameraMode.CAMERA);
                    break;
                }
                break;
            }

            case R.id.btn_shot: {//사진 녹화
                // Stills are only taken in photo mode with an available surface.
                if(cameraMode.isVideo())
                    return;

                if (this.surfaceAvailable == false)
                    return;

                if (this.isCameraPanelVisible() && filterVisible) {
                    cameraController2.hide();
                }
                if (canOpenSettings)
                    getTopInset();

                hideLabel();

                pauseCamera();

                // take picture
                if (previewView.isCapturedImage() == false) {
                    takePicture();
                }
                break;
            }

            case R.id.btn_menu: {
                // Ignored while a message with what 112 is queued on the handler.
                if(handler != null && handler.hasMessages(112))
                    return;
                if(cameraMode.isVideo() && previewView != null && previewView.isSurfaceReady())
                    return;
                togglePanel();
                break;
            }

            case R.id.btn_fx: {
                if(cameraMode.isVideo() && previewView != null && previewView.isSurfaceReady() && !previewView.isStarted())
                    return;
                if(handler != null && handler.hasMessages(112))
                    return;

                // open FilterCameraFragment if get touched
                if (isCameraPanelVisible() == false) {
                    showFragment("frag_filter", false);
                } else {
                    cameraController2.hide();
                }

                break;
            }

            case R.id.btn_beauty: {
                toggleControls();
                break;
            }

            case R.id.btn_edit_cancel: {
                animateBottomLayout(false);
                break;
            }

            case R.id.btn_edit_ok: {
                animateBottomLayout(false);
                if (this.focusMode > 0) {
                    refreshTimerButton();
                }
                finishEditing();
                break;
            }

            case R.id.btn_flash : { // flash
                if(cameraMode.isVideo() && previewView != null && previewView.isSurfaceReady())
                    return;
                if (cameraEngineView == null) {
                    return;
                }
                // Exceptions from the camera calls are caught, so a failed toggle leaves the click
                // handled with no change.
                try {
                    // Camera id 1 cycles only OFF and TORCH. Other cameras cycle OFF, AUTO, TORCH.
                    // Any other current value is left unchanged.
                    if (cameraEngineView.getCamera().getCameraId() == 1) {
                        if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                            flashMode = Camera.Parameters.FLASH_MODE_TORCH;
                        } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                            flashMode = Camera.Parameters.FLASH_MODE_OFF;
                        }
                    } else {
                        if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                            flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                        } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                            flashMode = Camera.Parameters.FLASH_MODE_TORCH;
                        } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                            flashMode = Camera.Parameters.FLASH_MODE_OFF;
                        }
                    }
                    updateFlashButton();
                    applyFlashMode();

                    if (preferencesEditor != null) {
                        // Stored per camera id, for example "flash_0" or "flash_1", so each camera
                        // keeps its own flash mode.
                        preferencesEditor.putString("flash_" + cameraEngineView.getCamera().getCameraId(), flashMode);
                        preferencesEditor.apply();
                    }
                } catch (Exception e) {

                }
                break;
            }

            case R.id.btn_timer : { // timer
                if(cameraMode.isVideo() && previewView != null && previewView.isSurfaceReady())
                    return;
                if(handler != null && handler.hasMessages(112))
                    return;
                cycleTimerMode();
                break;
            }

            case R.id.btn_bright : {// brightness
                if (cameraMode.isVideo() && previewView != null && previewView.isSurfaceReady())
                    return;
                // The brightness toggle is stored in AppState.isTablet and saved under "bright",
                // which loadSettings reads back.
                AppState.isTablet = !AppState.isTablet;
                updateBrightControls();

                if (preferencesEditor != null) {
                    preferencesEditor.putBoolean("bright", AppState.isTablet);
                    preferencesEditor.apply();
                }
                break;
            }

            case R.id.btn_grid : { // grid
                if(cameraMode.isVideo() && previewView != null && previewView.isSurfaceReady())
                    return;

                // cycles -1 -> 0 -> 1 -> -1
                switch (AppState.lastSelection) {
                    case -1:
                        AppState.lastSelection = 0;
                        break;

                    case 0:
                        AppState.lastSelection = 1;
                        break;

                    case 1:
                        AppState.lastSelection = -1;
                        break;
                }

                updateGridButton();

                if(preferencesEditor != null) {
                    preferencesEditor.putInt("mGridType", AppState.lastSelection);
                    preferencesEditor.apply();
                }
                break;
            }

            case R.id.btn_gallery : { // gallery
                if(isCameraPanelVisible() == true && filterVisible == true) {
                    cameraController2.hide();
                }
                openGallery(true);
                break;
            }

            case R.id.btn_tutorial: {
                restartCamera();
                break;
            }

            case R.id.btn_video_shot: {
                if (this.isCameraPanelVisible() && filterVisible) {
                    cameraController2.hide();
                }

                if (canOpenSettings)
                    getTopInset();

                togglePause(true);
                break;
            }

            case R.id.btn_video_cancel: {// 비디오 영상 취소
                // Cancel is ignored in video mode until the preview surface is ready.
                if (cameraMode.isVideo() && previewView != null && !previewView.isSurfaceReady())
                    return;
                finishEditing();
                break;
            }

            case R.id.btn_video_save : {//비디오 영상 저장
                DebugLog.log("robin click : " + zoomLayout.isEnabled());
                if (this.surfaceAvailable == false) {
                    return;
                }
                // Finishing only happens while the surface is ready and the camera is previewing.
                // Otherwise the click does nothing and isSaving stays unchanged.
                if(previewView.isSurfaceReady() && cameraEngineView != null && cameraEngineView.isPreviewing()) {
                    previewView.setRecordState(StopMode.FINISH);
                    if(tvRecording != null && tvRecording.getVisibility() == View.VISIBLE) {
                        tvRecording.setVisibility(View.INVISIBLE);
                        tvRecording.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                    }
                    // The filter views and controls are only animated when AppFlags.isSaveEnabled
                    // is true, which loadSettings always sets.
                    if (AppFlags.isSaveEnabled == true) {
                        animateFilterViews(false);
                        animateControls(true);
                    }
                    if (videoShutterView != null)
                        videoShutterView.setTouchAnimation(false);

                    isSaving = true;
                }
                break;
            }

            case R.id.btn_series : {
                if(overlayImage != null) {
                    if(overlayImage.getVisibility() == View.VISIBLE) {
                        overlayImage.setVisibility(View.GONE);
                    }
                }
                if(preferencesEditor != null) {
                    // Clears "seriesUpdate" and hides the overlay. SeriesFragment.loaded is reset
                    // before the fragment is shown.
                    preferencesEditor.putBoolean("seriesUpdate", false);
                    preferencesEditor.apply();
                }
                SeriesFragment.loaded = false;
                showFragment("frag_series", false);
                break;
            }

            default:
                break;
        }
    }

}
