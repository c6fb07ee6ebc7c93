package com.cysavan.android.gpulumera.camera;

import lib.app.camera.core.data.EventLogger;
import app.config.SaveImageManager;
import app.filter.ui.AppState;
import lib.engine.base.util.MemoryUtils;
import lib.engine.base.util.log.DebugLog;
import beauty.filter.FilterManager;
import sync.model.FilterVo;
import sync.model.SyncRenderState;
import lib.engine.render.gl.config.AppFlags;
import render.filter.FilterGroup;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import com.cysavan.android.gpulumera.ui.ArcProgress;
import com.cysavan.android.gpulumera.ui.GuideOverlayView;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.cysavan.android.gpulumera.ui.RotateTextView;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.ui.VerticalSeekBar;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.elvaren.android.engine.video.model.CollageValidator;
import com.elvaren.android.engine.video.encoder.VideoFrame;
import com.elvaren.android.engine.view.CameraPreview;
import com.elvaren.android.engine.view.GLTextureAll;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.RoundedImageView;
import com.elvaren.base.ui.ScaleLinearLayout;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.ui.StartPointSeekBar;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Queue;

@TargetApi(17)
public class ActivityCameraInternal extends CameraPreviewActivity implements SaveImageManager.SaveCallback, CameraPreview.CapturedImageListener {

    /**
     * Holds the stages of one capture. Any of the three bitmaps may be null; the decode path fills
     * only processed. enabled starts true.
     */
    private class BitmapSet {
        public Bitmap original;
        public Bitmap processed;
        public Bitmap thumbnail;
        public boolean enabled = true;

        public BitmapSet(Bitmap original, Bitmap processed, Bitmap thumbnail) {
            this.original = original;
            this.processed = processed;
            this.thumbnail = thumbnail;
        }
    }

    /**
     * Each mode states whether it records video. Code that branches on video uses isVideo() rather
     * than comparing constants.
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

    private static CollageValidator encodeOptions;
    private boolean permissionPending;
    private View bottomPanel;
    private boolean fromImageCapture;
    private RelativeLayout controlPanel;
    private RelativeLayout bottomLayout2;
    protected ScaleRotateImageView beautyButton;
    private ImageView fadeView;
    private AnimatorSet countdownAnimatorSet;
    private ScaleRotateImageView filterButton3;
    private AnimatorSet repeatAnimatorSet;
    private FilterTestFragment cameraHelper;
    private ObjectAnimator scaleXInAnimator;
    private CameraOptionHelper optionHelper;
    private ObjectAnimator scaleYInAnimator;
    private ObjectAnimator scaleXOutAnimator;
    private ObjectAnimator scaleYOutAnimator;
    private ObjectAnimator alphaInAnimator;
    protected NumberSeekbar beautySeekbar;
    private ObjectAnimator alphaOutAnimator;
    private TextView popupTitleText;
    protected GuideOverlayView guideOverlay;
    protected VideoShutterView videoShutterView;
    private ProgressBar recordProgress;
    private View backgroundView;
    private TextView recordText;
    protected RelativeLayout bottomControlLayout;
    private long recordStartTime;
    private Bitmap cachedBitmap;
    protected ScaleLinearLayout timerButton;
    private long recordElapsedTime;
    private Bitmap previewBitmap;
    protected RotateImageView timerButton2;
    private Date recordDate;
    private Bitmap thumbnailBitmap;
    protected TextView timerLabel;
    private SimpleDateFormat recordTimeFormat;
    protected ScaleLinearLayout flashButton;
    private int videoWidth;
    protected RotateImageView flashButton2;
    private int videoHeight;
    protected LetterSpacingTextView labelText;
    protected TextView flashLabel;
    private String lastVideoPath;
    private Animation alphaAnim;
    protected ScaleLinearLayout gridButton;
    private String lastImagePath;
    protected RotateImageView gridButton2;
    private int frameCount;
    private EventLogger eventLogger;
    protected TextView gridLabel;
    private Queue<VideoFrame> videoFrameQueue;
    protected VerticalSeekBar exposureSeekbar;
    protected ScaleLinearLayout ratioContainer;
    protected RotateImageView ratioButton2;
    private ObjectAnimator focusAnim;
    private SyncRenderState beautyController;
    protected TextView ratioLabel;
    private int orientation;
    protected ScaleLinearLayout flipButton;
    private boolean videoRecording;
    protected RotateImageView flipButton2;
    private boolean recording;
    protected TextView flipLabel;
    private TextView countdownLabel;
    protected ScaleRelativeLayout topPanel;
    private ImageView albumButton;
    protected ScaleRelativeLayout bottomContainer;
    private boolean isFragmentPending;
    private ImageView beautyIcon;
    private boolean isCaptureDone;
    private TextView beautyLabel;
    private FilterVo lastFilter;
    private ImageView filterIcon;
    private TextView fxLabel;
    private RoundedImageView albumThumbnail;
    // timer length in seconds (0 = off)
    private int focusMode;
    private ArcProgress progressArc;
    protected RelativeLayout bottomLayout;
    private View bottomTriangle;
    private RelativeLayout bottomBar;
    private ScaleRotateImageView ox;
    private RelativeLayout topBar;
    private ScaleRelativeLayout shutterContainer;
    protected RelativeLayout bottomBar2;
    private ImageView filterButton;
    protected ScaleRotateImageView modeButton;
    private LetterSpacingTextView bottomLabel;
    protected ScaleRotateImageView filterButton2;
    private RelativeLayout bottomTopLayout;
    protected RotateTextView countdownText;
    private RelativeLayout bottomLayout3;
    private ImageView overlayImage;
    private RelativeLayout bottomOxLayout;
    private int deviceOrientation;
    private TextView captureLabelView;
    private ScaleRelativeLayout leftPanel;
    private boolean animating;
    private ScaleRelativeLayout rightPanel;
    /**
     * Duration passed to showToastMessage for error toasts.
     */
    private int errorToastDuration = 2000;
    protected FilterCameraFragment cameraController2 = null;
    private boolean hasPendingSave = false;
    protected CameraMode lastMode;
    /**
     * Both fields start as CAMERA, so lastMode never begins null.
     */
    protected CameraMode cameraMode = lastMode = CameraMode.CAMERA;
    private boolean controlVisible = true;
    private int aspectMode = 1;
    private int lastOrientation = 0;
    private float bottomOffset = 0.0F;

    private StartPointSeekBar.ValueChangeListener beautySeekBarListener = new StartPointSeekBar.ValueChangeListener() {
        @Override
        public void onProgressChanged(StartPointSeekBar paramStartPointSeekBar, double progress) {
            if (paramStartPointSeekBar.getId() == R.id.sb_beauty && beautyController != null) {
                // Progress 0 hides the beauty effect instead of applying a zero scale.
                if (progress == 0.0D) {
                    beautyController.setVisible(false);
                } else {
                    beautyController.setVisible(true);
                    beautyController.setScale(lerp((int) progress, 0.0F, 1.0F));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(StartPointSeekBar paramStartPointSeekBar) {
            // A pending 91001 message is dropped while the user drags, so it cannot fire mid-drag.
            // onStopTrackingTouch schedules it again one second after release.
            if (handler != null && handler.hasMessages(91001)) {
                handler.removeMessages(91001);
            }
        }

        @Override
        public void onStopTrackingTouch(StartPointSeekBar paramStartPointSeekBar) {
            if (handler != null) {
                handler.sendEmptyMessageDelayed(91001, 1000L);
            }
            if (preferencesEditor != null) {
                if (paramStartPointSeekBar.getId() == R.id.sb_beauty && beautySeekbar != null && preferencesEditor != null) {
                    try {
                        // The level is stored per camera: "beautyLevel" for front,
                        // "beautyLevelBack" for back. If the camera cannot be queried, it falls
                        // back to the front key.
                        if (cameraEngineView.getController().isFrontCamera()) {
                            preferencesEditor.putInt("beautyLevel", beautySeekbar.getProgress());
                        } else {
                            preferencesEditor.putInt("beautyLevelBack", beautySeekbar.getProgress());
                        }
                    } catch (Exception ee) {
                        preferencesEditor.putInt("beautyLevel", beautySeekbar.getProgress());
                    }
                }
                // apply() runs even when the seekbar is not sb_beauty, which then writes nothing
                // new.
                preferencesEditor.apply();
            }
        }
    };
    private boolean isSeekbarTouched = false;

    private Observer<Object> shutterRxObserver = new Observer<Object>() {
        @Override
        public void onSubscribe(Disposable d) {
            // The shutter callback fires as soon as this observer is subscribed, not when an item
            // arrives.
            DebugLog.log("camdev capture shutter callback ");
            if (shutterCallback != null)
                shutterCallback.onShutter();
        }

        @Override
        public void onNext(Object objects) {
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onComplete() {
        }
    };
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            fadeInOverlay();
        }
    };
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {

            DebugLog.log("onPictureTaken");
            // With no data or no camera, zoom is restored, the preview is paused and isProcessing
            // is cleared. No result observer runs in this case, so nothing else resets the capture
            // state.
            if (data == null || camera == null) {
                applyDefaultZoom();

                if (cameraEngineView != null) {
                    cameraEngineView.pausePreview();
                }

                isProcessing = false;
                return;
            }

            // The preview is paused before decoding only when the flag is set. The null-data
            // branch above always pauses.
            if (AppFlags.shouldPausePreview && cameraEngineView != null) {
                cameraEngineView.pausePreview();
            }

            Observable.create(new ObservableOnSubscribe<byte[]>() {
                @Override
                public void subscribe(ObservableEmitter<byte[]> emitter) throws Exception {
                    DebugLog.log("camdev 유음 create " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
                    if (data == null || data.length == 0)
                        emitter.onNext(null);
                    else
                        emitter.onNext(data);
                }
            }).map(new Function<byte[], BitmapSet>() {
                @Override
                public BitmapSet apply(byte[] bytes) throws Exception {
                    DebugLog.log("camdev 유음 change bytes -> bitmap " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
                    try {
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The decoded bitmap is requested as mutable.
                        options.inMutable = true;
                        Bitmap cameraImage = BitmapFactory.decodeStream(inputStream, null, options);

                        checkMemory(cameraImage.getWidth(), cameraImage.getHeight(), 4);

                        // A failed check is turned into an exception so it reaches the result
                        // observer's onError instead of emitting a bitmap.
                        if (!checkResultBitmaps(null, cameraImage)) {
                            throw new NullPointerException();
                        }

                        BitmapSet set = new BitmapSet(null, cameraImage, null);
                        // enabled is cleared on the input set and again on the result, because
                        // cropBitmaps may return a different set.
                        set.enabled = false;
                        BitmapSet cropped = cropBitmaps(set);
                        cropped.enabled = false;
                        return cropped;
                    } catch (Exception e) {
                        throw e;
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(createResultObserver());
        }
    };

    private Observer<Bitmap> jpegObserver = new Observer<Bitmap>() {
        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onNext(Bitmap bitmap) {

        }

        @Override
        public void onError(Throwable e) {
            // A failed save only shows a toast. Zoom and the capture flags are not reset on this
            // path.
            showToastMessage(getString(R.string.not_saved_filter_error), errorToastDuration, false);
            DebugLog.log("camdev onBitmapThreadJPEG onError " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " / " + e.getLocalizedMessage());

        }

        @Override
        public void onComplete() {
            DebugLog.log("camdev onBitmapThreadJPEG onComplete " + (Looper.getMainLooper().getThread() == Thread.currentThread()));

            applyDefaultZoom();

            // In portrait, isProcessing is left set here. Only isCapturing is always cleared on
            // completion.
            if (!AppState.isPortrait) {
                isProcessing = false;
            }

            isCapturing = false;

            // Memory is trimmed after each completed save because full-size capture bitmaps were
            // just released.
            MemoryUtils.trimMemory();
        }
    };
    private boolean setFilterImmediately = false;
    private boolean isSaving = false;

    private VideoShutterView.TouchGate videoShutterListener = new VideoShutterView.TouchGate() {
        @Override
        public boolean isTouchAllowed() {
            // Shutter touches are accepted only when a preview exists, the mode is video and the
            // preview is rendering.
            if (previewView == null)
                return false;
            else if (!cameraMode.isVideo())
                return false;
            else if (!previewView.isRendering())
                return false;

            return true;
        }
    };
    private boolean isFilterNameShown = false;

    private FilterManager.FilterChangeListener filterChangeListener = new FilterManager.FilterChangeListener() {
        @Override
        public void onFilterReset() {
            // previewView is read once into a local so the null check and the call use the same
            // reference.
            GLTextureAll view = previewView;
            if (view != null) {
                view.resetFilter();
            }
        }

        @Override
        public void onFilterChanged(FilterGroup filter, FilterVo filterVo, boolean silent) {
            GLTextureAll view = previewView;
            if (view != null) {
                view.setShader(filter);
                // Analytics are sent only when a preview view exists and eventLogger is set.
                if (eventLogger != null) {
                    CameraMode mode = cameraMode;
                    String modeName = mode == null ? "Unknown" : mode.isVideo() ? "Video" : "Camera";
                    sendShotAnalytics(modeName);
                }
            }
            if (isCameraPanelVisible()) {
                crossfadePanels(false, true);
            }
            // Silent changes skip both the on-screen filter name and the saved last filter.
            if (filterVo != null && !silent) {
                TextView label = labelText;
                if (label != null) {
                    label.setText(filterVo.getDisplayName());
                    labelText.setAlpha(1.0F);
                    labelText.setVisibility(View.VISIBLE);
                    isFilterNameShown = true;
                    // The fade is cancelled and cleared before restarting so the name always
                    // starts again from full alpha.
                    alphaAnim.cancel();
                    labelText.clearAnimation();
                    labelText.startAnimation(alphaAnim);
                }
                // remembers the last filter per beauty category
                String key = null;
                switch (filterVo.getCategory()) {
                    case 0:
                        key = "lastBeautyFilterNameClassic";
                        break;
                    case 1:
                        key = "lastBeautyFilterNameSelfie";
                        break;
                    case 2:
                        key = "lastBeautyFilterNameUnique";
                        break;
                }
                // Categories other than 0, 1 and 2 leave no key. Then neither the category nor the
                // filter name is saved.
                if (key != null && preferencesEditor != null) {
                    preferencesEditor.putInt("BEAUTY_FILTER_CATE_MODE", filterVo.getCategory());
                    preferencesEditor.putString(key, filterVo.getName());
                    preferencesEditor.apply();
                }
            }
        }
    };

    /**
     * All four crop transition sets share a 300 ms duration.
     */
    private AnimatorSet animInL2Pcrop = new AnimatorSet().setDuration(300L);
    private AnimatorSet animInP2Lcrop = new AnimatorSet().setDuration(300L);
    private AnimatorSet animOutL2Pcrop = new AnimatorSet().setDuration(300L);
    private AnimatorSet animOutP2Lcrop = new AnimatorSet().setDuration(300L);
    private Interpolator overshootInterpolator = new OvershootInterpolator(1.7F);
    private Interpolator decelerateInterpolator = new DecelerateInterpolator(3.0F);
    private Interpolator softDecelerateInterpolator = new DecelerateInterpolator();
    private boolean panelAnimating = false;

    private void updateFlashButton() {
        // A null or empty flashMode leaves the button as it is, and so does any mode other than
        // auto, off or torch. Off is shown dimmed at half alpha.
        if (flashMode != null && !flashMode.isEmpty()) {
            if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                flashButton.setAlpha(1f);
                flashButton2.setImageResource(R.drawable.camera_btn_flash_auto);
            } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                flashButton.setAlpha(0.5f);
                flashButton2.setImageResource(R.drawable.camera_btn_flash);
            } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                flashButton.setAlpha(1f);
                flashButton2.setImageResource(R.drawable.camera_btn_flash_torch);
            }
        }
    }

    // grid modes: -1 = off, 0 = line grid, 1 = circular grid
    private void updateGridButton() {
        // A value outside -1, 0 and 1 changes nothing. Case 0 does not set gridLabel.
        switch (AppState.lastSelection) {
            case 0:
                gridButton.setAlpha(1f);
                gridButton2.setImageResource(R.drawable.camera_btn_grid);
                guideOverlay.setGuidelines(1);
                guideOverlay.setVisibility(View.VISIBLE);
                break;
            case 1:
                gridButton.setAlpha(1f);
                gridButton2.setImageResource(R.drawable.camera_btn_grid_circle);
                if (gridLabel != null)
                    gridLabel.setText(getString(R.string.text_circular_grid));
                guideOverlay.setGuidelines(2);
                guideOverlay.setVisibility(View.VISIBLE);
                break;
            case -1:
                gridButton.setAlpha(0.5f);
                gridButton2.setImageResource(R.drawable.camera_btn_grid);
                if (gridLabel != null) {
                    gridLabel.setText(getString(R.string.text_grid));
                }
                guideOverlay.setGuidelines(0);
                guideOverlay.setVisibility(View.GONE);
                break;
        }
    }

    private void applyCaptureSettings() {
        deviceOrientation = lastCameraId;
        AppFlags.previewWidth = AppState.previewWidth;
    }

    // cycles the timer through 0 -> 3 -> 5 -> 10 -> 0 seconds
    private void cycleTimerMode() {
        // A focusMode other than 0, 3, 5 or 10 matches no case and stays as it is. It is then
        // saved unchanged.
        switch (focusMode) {
            case 0:
                focusMode = 3;
                break;
            case 3:
                focusMode = 5;
                break;
            case 5:
                focusMode = 10;
                break;
            case 10:
                focusMode = 0;
                break;
        }

        // Runs before the preference write on purpose: outside CAMERA mode refreshTimerButton
        // turns a 10-second timer back to 0, so 0 is what gets saved, not 10.
        refreshTimerButton();

        if (preferencesEditor != null) {
            preferencesEditor.putInt("timer", focusMode);
            preferencesEditor.apply();
        }
    }

    private void refreshTimerButton() {
        // Both animator sets are cancelled, stripped of listeners and dropped before the countdown
        // text changes. Otherwise a running countdown could overwrite the new value or fire its
        // end listener later.
        if (countdownAnimatorSet != null) {
            if (countdownAnimatorSet.isRunning() || countdownAnimatorSet.isStarted()) {
                countdownAnimatorSet.cancel();
            }
            countdownAnimatorSet.removeAllListeners();
            countdownAnimatorSet = null;
        }
        if (repeatAnimatorSet != null) {
            if (repeatAnimatorSet.isRunning() || repeatAnimatorSet.isStarted()) {
                repeatAnimatorSet.cancel();
            }
            repeatAnimatorSet.removeAllListeners();
            repeatAnimatorSet = null;
        }
        // Alpha and scale are reset because a cancelled countdown animation can leave the text
        // faded or scaled. If countdownText is null, the timer buttons are not updated either.
        if (countdownText != null) {
            countdownText.setAlpha(1);
            countdownText.setScaleX(1);
            countdownText.setScaleY(1);
            if (focusMode != 0) {
                switch (focusMode) {
                    case 3:
                        timerButton.setAlpha(1f);
                        if (timerLabel != null)
                            timerLabel.setText(getString(R.string.text_3_sec));
                        timerButton2.setImageResource(R.drawable.camera_btn_timer_3s);
                        countdownText.setVisibility(View.VISIBLE);
                        countdownText.setText(" 3 ");
                        break;
                    case 5:
                        timerButton.setAlpha(1f);
                        if (timerLabel != null)
                            timerLabel.setText(getString(R.string.text_5_sec));
                        timerButton2.setImageResource(R.drawable.camera_btn_timer_5s);
                        countdownText.setVisibility(View.VISIBLE);
                        countdownText.setText(" 5 ");
                        break;
                    case 10:
                        // The 10-second timer is kept only in CAMERA mode. Any other mode falls
                        // back to timer off and rewrites focusMode to 0.
                        if (cameraMode == CameraMode.CAMERA) {
                            timerButton.setAlpha(1f);
                            if (timerLabel != null)
                                timerLabel.setText(getString(R.string.text_10_sec));
                            timerButton2.setImageResource(R.drawable.camera_btn_timer_10s);
                            countdownText.setVisibility(View.VISIBLE);
                            countdownText.setText(" 10 ");
                        } else {
                            focusMode = 0;
                            timerButton.setAlpha(0.5f);
                            if (timerLabel != null)
                                timerLabel.setText(getString(R.string.text_timer));
                            timerButton2.setImageResource(R.drawable.camera_btn_timer);
                            countdownText.setVisibility(View.GONE);
                        }
                        break;
                }
            } else {
                timerButton.setAlpha(0.5f);
                if (timerLabel != null)
                    timerLabel.setText(getString(R.string.text_timer));
                timerButton2.setImageResource(R.drawable.camera_btn_timer);
                countdownText.setVisibility(View.GONE);
            }
        }
    }

}
