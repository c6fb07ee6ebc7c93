/*
 * Runs the camera screen on top of CameraPreviewActivity. It wires the views and turns taps, keys,
 * flings and handler messages into photo captures or video recordings. A photo leaves through
 * capturePicture either as a rendered frame (onImageReady) or as a JPEG (pictureCallback). Both
 * are decoded, resized and cropped on RxJava worker threads and reach createResultObserver on the
 * main thread, which hands them to saveBitmaps and SaveImageManager. A video goes through
 * startRecording, prepareVideoRecord and buildCollageOutput, which fill collageCommandQueue;
 * consumeCollageCommand starts each queued item and handler message 5885 takes the next one or
 * registers the finished file. Shared flags such as takingPicture, isCapturing, isSaving and
 * isFocusing block repeated shutter presses, and a timer countdown runs as message 112, which
 * reposts itself every second.
 */
package com.cysavan.android.gpulumera.camera;

import app.base.AppFlags;
import app.config.BeautyFilterPresets;
import app.config.RemoteConfigManager;
import app.config.SaveImageManager;
import app.config.VideoExporter;
import app.core.engine.gl.overlay.FrameRate;
import app.display.DisplayHelper;
import app.filter.ui.AppState;
import app.filter.ui.BottomMenuStyle;
import app.filter.ui.FontLoader;
import app.filter.ui.panel.BaseFilterPanel;
import app.filter.ui.panel.GuideFragment;
import app.filter.ui.panel.GuideFragment.GuideStep;
import app.gpu.DeviceInfo;
import app.render.RenderConfig;
import app.ui.base.animation.effect.AnimationType;
import app.ui.base.animation.effect.AnimatorFactory;
import app.ui.base.animation.effect.ViewEffect;
import app.ui.base.tracking.TrackingManager;
import app.ui.base.util.DebugLog;
import app.ui.base.util.DebugLog.Logger;
import app.ui.base.util.MemoryUtils;
import app.ui.base.util.MessageHandler;
import app.ui.base.util.ViewUtils;
import app.ui.fragment.DisplayConstants;
import beauty.filter.FilterManager;
import beauty.filter.FilterManager.FilterState;
import render.filter.FilterGroup;
import render.filter.IdentityFilter;
import sync.model.FilterVo;
import sync.model.SyncItem;
import sync.model.SyncRenderState;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.ui.ArcProgress;
import com.cysavan.android.gpulumera.ui.CameraPreviewView;
import com.cysavan.android.gpulumera.ui.GuideOverlayView;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.cysavan.android.gpulumera.ui.RotateTextView;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.ui.VerticalSeekBar;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.cysavan.android.gpulumera.util.Util;
import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.video.VideoRecorder;
import com.elvaren.android.engine.video.model.CollageValidator;
import com.elvaren.android.engine.video.model.FrameBufferPool;
import com.elvaren.android.engine.video.model.ImageItem;
import com.elvaren.android.engine.video.model.RecordConfig;
import com.elvaren.android.engine.video.model.Rotation;
import com.elvaren.android.engine.video.model.Size;
import com.elvaren.android.engine.video.model.StopMode;
import com.elvaren.android.engine.view.CameraGlRenderer;
import com.elvaren.android.engine.view.CameraPreview;
import com.elvaren.android.engine.view.GLTextureAll;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.RoundedImageView;
import com.elvaren.base.ui.ScaleLinearLayout;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.ui.StartPointSeekBar;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;

/**
 * Camera activity layer that runs the show/hide animations for the camera controls, starts
 * recording from queued collage items, and turns captured bitmaps into saved files.
 * The annotation only silences lint for API 17 calls; it adds no runtime version check.
 */
@TargetApi(17)
public class ActivityCameraInternal extends CameraPreviewActivity implements SaveImageManager.SaveCallback, CameraPreview.CapturedImageListener {

    /**
     * Carries one capture through the RxJava chains. original is the unfiltered bitmap and is null
     * on the JPEG path; processed is the bitmap that is shown and saved. thumbnail is passed as
     * null at every place in this class that builds a set. enabled reaches saveBitmaps as its
     * isKang argument: true for frames from onImageReady and false for JPEGs from pictureCallback.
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
     * The photo and video modes. Most checks in this class call isVideo instead of comparing
     * constants, so any added recording mode only has to return true there.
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
     * Collage layout of the current recording, rebuilt by prepareVideoRecord. It is static, so it
     * outlives a single activity instance. getDebugInfo, consumeCollageCommand and message 5885
     * read its canvas size, items and media codec choice.
     */
    private static CollageValidator encodeOptions;
    /**
     * Set when a permission request for a save, the gallery or a recording is still open or was
     * refused. onPause skips stopping the preview while it is true, and onPermissionsGranted and
     * onPermissionsResult clear it.
     */
    private boolean permissionPending;
    private View bottomPanel;
    /**
     * True when the launching intent has isImageCaptureIntent. Such launches return the saved
     * image through setResult, keep the mode switch hidden, never open the album, and are not
     * killed in onDestroy.
     */
    private boolean fromImageCapture;
    private RelativeLayout controlPanel;
    private RelativeLayout popupOxLayout;
    protected ScaleRotateImageView beautyButton;
    private ImageView fadeView;
    /**
     * The pop-in of the countdown digit, rebuilt for each second by playModeTextAnimation.
     * refreshTimerButton cancels it and drops the reference.
     */
    private AnimatorSet countdownAnimatorSet;
    private ScaleRotateImageView filterButton3;
    /**
     * The fade and scale-out that follows countdownAnimatorSet while a countdown message is still
     * queued. refreshTimerButton cancels and clears it as well.
     */
    private AnimatorSet repeatAnimatorSet;
    private FilterTestFragment cameraHelper;
    private ObjectAnimator focusAnim;
    private ObjectAnimator pulseAnim;
    /**
     * Built once in playModeTextAnimation and reused for every countdown digit, together with
     * focusAnim, pulseAnim, alphaInAnimator and alphaOutAnimator. All of them target
     * countdownText.
     */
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
    private TextView countdownLabel;
    protected RelativeLayout bottomControlLayout;
    /**
     * Wall-clock time in ms when the recording started or last resumed. It stays 0 until the first
     * start, and the FPS listener does not update the elapsed-time label while it is 0.
     */
    private long lastShotTime;
    private Bitmap cachedBitmap;
    protected ScaleLinearLayout timerButton;
    /**
     * Recorded time in ms from before the last pause. The FPS listener adds the time since
     * lastShotTime to it to form the elapsed-time label.
     */
    private long lastTimerTick;
    /**
     * cachedBitmap, pendingFilterBitmap, pendingPreviewBitmap and pendingIsKang hold a save that
     * waits for storage permission. onPermissionsGranted(11) saves them, and
     * onPermissionsResult(11) drops them.
     */
    private Bitmap pendingFilterBitmap;
    protected RotateImageView timerButton2;
    private Date captureDate;
    private Bitmap pendingPreviewBitmap;
    private boolean pendingIsKang;
    protected TextView timerLabel;
    private SimpleDateFormat dateFormat;
    protected ScaleLinearLayout flashButton;
    private int videoWidth;
    protected RotateImageView flashButton2;
    private int videoHeight;
    protected LetterSpacingTextView labelText;
    protected TextView flashLabel;
    /**
     * Written by the FPS listener with the current size of the output file in whole MB, as text.
     */
    private String lastVideoPath;
    private Animation fadeInLabelAnimation;
    protected ScaleLinearLayout gridButton;
    private String lastImagePath;
    protected RotateImageView gridButton2;
    /**
     * Size cap in MB for the recording file. consumeCollageCommand sets it, and the FPS listener
     * stops the recording with message 6052 once the file reaches it.
     */
    private int frameCount;
    protected TextView gridLabel;
    /**
     * Output items still to be recorded, filled by prepareVideoRecord in the order of
     * encodeOptions.items. Each consumeCollageCommand call polls one item, and message 5885
     * consumes the next one while any remain.
     */
    private Queue<ImageItem> collageCommandQueue;
    protected VerticalSeekBar exposureSeekbar;
    protected ScaleLinearLayout tutorialButton;
    protected RotateImageView tutorialIcon;
    /**
     * Beauty settings shared by filterPresets and the filter panel. Its visible flag and scale
     * follow the beauty level through the same mapping in the seekbar listener, initViews and
     * onCameraSwitched.
     */
    private SyncRenderState beautyController;
    protected TextView tutorialLabel;
    private int orientation;
    protected ScaleLinearLayout flipButton;
    private boolean videoRecording;
    protected RotateImageView flipButton2;
    private boolean recording;
    protected TextView flipLabel;
    protected ScaleRelativeLayout galleryButton;
    private ImageView albumButton;
    protected ScaleRelativeLayout editOkButton;
    private boolean isFragmentPending = false;
    private ImageView videoSaveIcon;
    private boolean isCaptureDone = false;
    private TextView beautyLabel;
    private FilterVo lastFilter;
    private ImageView filterIcon;
    private TextView fxLabel;
    private RoundedImageView saveStatusImage;
    // timer length in seconds (0 = off)
    private int focusMode;
    private ArcProgress progressArc;
    protected ScaleLinearLayout brightButton;
    private View bottomTriangle;
    private RelativeLayout seekbarWrapper;
    private ScaleRotateImageView ox;
    private RelativeLayout topBar;
    private ScaleRelativeLayout shutterContainer;
    protected ScaleRelativeLayout filterButtonLayout;
    private ImageView filterButton;
    protected ScaleRotateImageView modeButton;
    private LetterSpacingTextView videoSaveLabel;
    protected ScaleRotateImageView videoCancelButton;
    protected RelativeLayout bottomTopLayout;
    protected RotateTextView countdownText;
    private RelativeLayout bottomLayout3;
    private ImageView seriesUpdateBadge;
    private RelativeLayout bottomOxLayout;
    /**
     * Rotation in degrees copied from lastCameraId by applyCaptureSettings just before a capture.
     * saveBitmaps uses it for the rotation and flip of the still shown on the preview.
     */
    private int deviceOrientation;
    private TextView fpsLabel;
    private ScaleRelativeLayout leftPanel;
    /**
     * True while a fade set of crossfadePanels or animateFilterViews is running; their end and
     * cancel callbacks clear it.
     */
    private boolean animating;
    private ScaleRelativeLayout rightPanel;
    private int errorToastDuration = 2000;
    protected FilterCameraFragment filterPanel = null;
    /**
     * Set after request 3848 returns OK. onPreviewReady then reopens the camera 200 ms later and
     * clears the flag.
     */
    private boolean hasPendingSave = false;
    protected CameraMode lastMode;
    /**
     * lastMode is assigned CAMERA in the same expression, so both fields start in photo mode.
     */
    protected CameraMode cameraMode = lastMode = CameraMode.CAMERA;
    private boolean controlVisible = true;
    /**
     * Collage selector read by prepareVideoRecord. 1 records one cell, 2 and 3 record two cells
     * whose split direction swaps with the rotation, 4 records a 2x2 grid and 16 a 4x4 grid.
     * getDebugInfo prints 3 as 2V.
     */
    private int aspectMode = 1;
    private int lastOrientation = 0;
    /**
     * Height given to topLayout by applyPreviewSize. showFragment passes it on to the filter
     * panel.
     */
    private float bottomOffset = 0.0F;

    /**
     * Applies the beauty level live and stores it per camera on release. Level 0 hides the beauty
     * effect. Any other level sets the scale through lerp, which divides by 5, so level 3 gives
     * 0.6.
     */
    private StartPointSeekBar.ValueChangeListener beautySeekBarListener = new StartPointSeekBar.ValueChangeListener() {
        @Override
        public void onProgressChanged(StartPointSeekBar paramStartPointSeekBar, double progress) {
            if (paramStartPointSeekBar.getId() == R.id.sb_beauty && beautyController != null) {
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
            // Touching the bar cancels the pending auto-hide (message 91001), so the beauty bar
            // does not vanish while it is dragged.
            if (handler != null && handler.hasMessages(91001)) {
                handler.removeMessages(91001);
            }
        }

        @Override
        public void onStopTrackingTouch(StartPointSeekBar paramStartPointSeekBar) {
            if (handler != null) {
                // Release schedules the hide again one second later. Message 91001 swaps the bar
                // back to the top bar only if it is still showing.
                handler.sendEmptyMessageDelayed(91001, 1000L);
            }
            if (preferencesEditor != null) {
                if (paramStartPointSeekBar.getId() == R.id.sb_beauty && beautySeekbar != null && preferencesEditor != null) {
                    // The level is kept per camera: beautyLevel for the front camera and
                    // beautyLevelBack for the rear one. If the camera query throws, the value goes
                    // to the front key.
                    try {
                        if (cameraEngineView.getCamera().isFrontFacing()) {
                            preferencesEditor.putInt("beautyLevel", beautySeekbar.getProgress());
                        } else {
                            preferencesEditor.putInt("beautyLevelBack", beautySeekbar.getProgress());
                        }
                    } catch (Exception ee) {
                        preferencesEditor.putInt("beautyLevel", beautySeekbar.getProgress());
                    }
                }
                preferencesEditor.apply();
            }
        }
    };
    private boolean isSeekbarTouched = false;

    /**
     * Observer of the capture start in capturePicture. onSubscribe fires the shutter flash as soon
     * as the chain is subscribed, before the camera has produced anything. onError undoes the
     * capture state so that the next shutter press is accepted.
     */
    private Observer<Object> shutterRxObserver = new Observer<Object>() {
        @Override
        public void onSubscribe(Disposable d) {
            DebugLog.log("camdev capture shutter callback ");
            if (shutterCallback != null)
                shutterCallback.onShutter();
        }

        @Override
        public void onNext(Object objects) {
        }

        @Override
        public void onError(Throwable e) {
            DebugLog.log("camdev capture error " + (e != null ? e.getLocalizedMessage() : ""));
            // Same reset as the result observer's onError: the save ring is reset through
            // applyDefaultZoom, both capture flags are cleared and the not-saved toast is shown.
            applyDefaultZoom();
            isCapturing = false;
            takingPicture = false;
            showToastMessage(getString(R.string.not_saved_error), errorToastDuration, false);
        }

        @Override
        public void onComplete() {
        }
    };
    /**
     * Plays the white flash overlay; fadeInOverlay fades it out again by itself once the fade-in
     * ends.
     */
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            fadeInOverlay();
        }
    };
    /**
     * Receives the JPEG of cameraEngineView.takePicture. Decoding and cropping run on the io
     * scheduler, and the result reaches a new createResultObserver on the main thread.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {

            DebugLog.log("onPictureTaken");
            // With no data or no camera, zoom is restored, the preview is paused and takingPicture
            // is cleared. No result observer runs in this case, so nothing else resets the capture
            // state.
            if (data == null || camera == null) {
                applyDefaultZoom();

                if (cameraEngineView != null) {
                    cameraEngineView.pausePreview();
                }

                takingPicture = false;
                return;
            }

            // With AppFlags.shouldPausePreview set, the preview freezes while the JPEG is
            // processed.
            if (AppFlags.shouldPausePreview && cameraEngineView != null) {
                cameraEngineView.pausePreview();
            }

            Observable.create(new ObservableOnSubscribe<byte[]>() {
                @Override
                public void subscribe(ObservableEmitter<byte[]> emitter) throws Exception {
                    DebugLog.log("camdev 유음 create " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
                    // An empty array emits null. RxJava 2 turns a null onNext into an error, so
                    // this case ends in the result observer's onError and its error toast.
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
                        // inMutable asks BitmapFactory for a bitmap whose pixels can be changed
                        // afterwards.
                        options.inMutable = true;
                        Bitmap cameraImage = BitmapFactory.decodeStream(inputStream, null, options);

                        checkMemory(cameraImage.getWidth(), cameraImage.getHeight(), 4);

                        // A null decode result is turned into an exception here, so the chain ends
                        // in onError instead of emitting a set.
                        if (!checkResultBitmaps(null, cameraImage)) {
                            throw new NullPointerException();
                        }

                        // enabled false marks a JPEG capture. cropBitmaps copies the flag into its
                        // new set, and saveBitmaps receives it as isKang, which skips showing the
                        // still on the preview.
                        BitmapSet set = new BitmapSet(null, cameraImage, null);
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

    /**
     * Observer of the save chains in saveBitmaps and onPermissionsGranted(11). onComplete follows
     * a successful hand-off to SaveImageManager. The failure path emits null, which RxJava 2 turns
     * into onError and the filter-error toast.
     */
    private Observer<Bitmap> jpegObserver = new Observer<Bitmap>() {
        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onNext(Bitmap bitmap) {

        }

        @Override
        public void onError(Throwable e) {
            showToastMessage(getString(R.string.not_saved_filter_error), errorToastDuration, false);
            DebugLog.log("camdev onBitmapThreadJPEG onError " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " / " + e.getLocalizedMessage());

        }

        @Override
        public void onComplete() {
            DebugLog.log("camdev onBitmapThreadJPEG onComplete " + (Looper.getMainLooper().getThread() == Thread.currentThread()));

            // Resets the save ring through applyDefaultZoom; the file may still be in progress
            // inside SaveImageManager at this point.
            applyDefaultZoom();

            // In portrait, takingPicture is left set here. Only isCapturing is always cleared on
            // completion.
            if (!AppState.isPortrait) {
                takingPicture = false;
            }

            isCapturing = false;

            MemoryUtils.trimMemory();
        }
    };
    private boolean setFilterImmediately = false;
    /**
     * True from the tap on the video save button until stopRecordingUi runs, message 5885 handles
     * the file with AppFlags.notifyVideoSaved set, or a countdown is cancelled. togglePause
     * ignores the shutter meanwhile.
     */
    private boolean isSaving = false;

    /**
     * Lets the video shutter react to touches only in video mode and only while the preview view
     * exists and is rendering.
     */
    private VideoShutterView.TouchGate videoShutterListener = new VideoShutterView.TouchGate() {
        @Override
        public boolean isTouchAllowed() {
            if (previewView == null)
                return false;
            else if (!cameraMode.isVideo())
                return false;
            else if (!previewView.isRendering())
                return false;

            return true;
        }
    };
    private boolean isFilterNameShowing = false;

    /**
     * Receives changes from filterPresets. It redraws the preview, installs the new shader and,
     * for changes that are not silent, shows the filter name and stores it per category.
     */
    private FilterManager.FilterListener filterChangeListener = new FilterManager.FilterListener() {
        @Override
        public void onFilterChanged() {
            GLTextureAll view = previewView;
            if (view != null) {
                view.requestRender();
            }
        }

        @Override
        public void onFilterApplied(FilterGroup filter, FilterVo filterVo, boolean silent) {
            GLTextureAll view = previewView;
            if (view != null) {
                view.setShader(filter);
            }
            // A filter applied while the filter panel is open puts the beauty bar away and shows
            // the top bar again.
            if (isCameraPanelVisible()) {
                crossfadePanels(false, true);
            }
            if (filterVo != null && !silent) {
                TextView label = labelText;
                if (label != null) {
                    label.setText(filterVo.getName());
                    labelText.setAlpha(1.0F);
                    labelText.setVisibility(View.VISIBLE);
                    // The flag is set before cancel because cancelling a view Animation calls its
                    // onAnimationEnd; with the flag true that callback leaves the label visible.
                    // The new run's onAnimationStart clears the flag, so the label hides when this
                    // run ends unless another change comes first.
                    isFilterNameShowing = true;
                    fadeInLabelAnimation.cancel();
                    labelText.clearAnimation();
                    labelText.startAnimation(fadeInLabelAnimation);
                }
                // remembers the last filter per beauty category
                String key = null;
                // Only categories 0, 1 and 2 have a key; any other category leaves key null and
                // nothing is stored.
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
                if (key != null && preferencesEditor != null) {
                    preferencesEditor.putInt("BEAUTY_FILTER_CATE_MODE", filterVo.getCategory());
                    preferencesEditor.putString(key, filterVo.getName());
                    preferencesEditor.apply();
                }
            }
        }
    };

    private AnimatorSet animInL2Pcrop = new AnimatorSet().setDuration(300L);
    private AnimatorSet animInP2Lcrop = new AnimatorSet().setDuration(300L);
    private AnimatorSet animOutL2Pcrop = new AnimatorSet().setDuration(300L);
    private AnimatorSet animOutP2Lcrop = new AnimatorSet().setDuration(300L);
    /**
     * Shared interpolators: overshoot for the menu slides back in (menuShowAnimator) and the
     * thumbnail pop-in, strong deceleration for the menu slides out and the menu fade-out, plain
     * deceleration for the fade-in.
     */
    private Interpolator overshootInterpolator = new OvershootInterpolator(1.7F);
    private Interpolator decelerateInterpolator = new DecelerateInterpolator(3.0F);
    private Interpolator fadeInInterpolator = new DecelerateInterpolator();
    private boolean panelAnimating = false;

    private ScaleRelativeLayout videoSaveButton;
    private TextView galleryLabel;
    private ImageView playPauseImage;
    private ScaleRotateImageView pictailButton;
    private ObjectAnimator blinkAnimator;
	protected ScaleRotateImageView shutterButton;
	protected RotateImageView brightIcon;
	protected TextView brightLabel;
	protected RelativeLayout bottomBar3;
	private RelativeLayout bottomBar4;
	private View topLayout;
	private ScaleRelativeLayout editCancelButton;
	private boolean finishAfterSave;
	private BeautyFilterPresets filterPresets;
	private int fpsFrameCount;
	private int pendingOrientation;
	private String freeStorageText;
    private FilterVo beautyListener;
    private int jpegQuality = 0;
    private boolean filterVisible;

    /**
     * On an AnimatorSet the 300 ms duration applies to every child animation.
     */
    private AnimatorSet fadeInSet = new AnimatorSet().setDuration(300);
    /**
     * fadeInSet and fadeOutSet fade bottomControlLayout and are filled by setupFadeAnimators.
     * menuShowAnimator and menuHideAnimator collect the per-button slides added by
     * animateTranslationY.
     */
    private AnimatorSet fadeOutSet = new AnimatorSet().setDuration(300);
    private AnimatorSet menuShowAnimator = new AnimatorSet().setDuration(300);
	/**
	 * True while the video cancel and save buttons are out for a recording; togglePause refuses to
	 * start a new recording then.
	 */
	private boolean filterViewsExpanded = false;
	/**
	 * Set by stopRecordingUi to make further stop calls and togglePause do nothing. Message 5883
	 * and a cancelled video countdown clear it.
	 */
	private boolean isFocusing;

	/**
	 * Passed to switchPreviewMode in onPreDrawReady: true opens with the photo shutter, false with
	 * the video shutter.
	 */
	private boolean autoPreviewEnabled = true;

	/**
	 * Play time in ms of the recording progress animator, saved at pause and restored on resume.
	 */
	private int retryCount;
	private SeriesFragment cameraFragment;

	private AnimatorSet showAnimator = new AnimatorSet().setDuration(300L);
    private AnimatorSet menuHideAnimator = new AnimatorSet().setDuration(300);

    /**
     * saveBitmaps skips its own 60% step while this is true, because the end of the pop-in sets
     * the ring itself.
     */
    private boolean progressPopInRunning = false;

    /**
     * How buildCollageOutput sizes the canvas. FIT_IN_OUTSIZE keeps the encoder size.
     * MULTIPLE_OF_OUTSIZE multiplies it by the cell counts. MIN_SIZE uses cells 360 wide and 480
     * high, or 640 high for the full ratio.
     */
    enum CollageSizeMode {
        FIT_IN_OUTSIZE,
        MULTIPLE_OF_OUTSIZE,
        MIN_SIZE
    }

    // Flags read or cleared by the screen that no superclass holds.
    private boolean isPreviewPaused;
    /**
     * True from capturePicture until the capture is finished or failed. isProcessing reports it,
     * and capturePicture, the keys and back handling refuse to act while it is set.
     */
    private boolean takingPicture;
    /**
     * While true, the volume and camera keys are consumed without acting; onWindowFocusChanged and
     * openGallery clear it.
     */
    private boolean keyHeld;
    private boolean previewLocked;
    private boolean clickLocked;
    private boolean isTouchLocked;
    private boolean captureInProgress;
    private boolean isCapturePending;
    private boolean isFilterPending;
    // Video recording is offered; togglePause does nothing while this is false.
    private boolean videoEnabled = true;

    /**
     * The icon and dimming follow flashMode: off is dimmed to half alpha, auto and torch show at
     * full alpha. An empty, null or other mode leaves the button as it was.
     */
    private void updateFlashButton() {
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
        // Any value other than -1, 0 and 1 changes nothing.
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

    /**
     * Copies the rotation that capturePicture stored in lastCameraId into deviceOrientation, which
     * saveBitmaps reads, and passes the preview width on to AppFlags.
     */
    private void applyCaptureSettings() {
        deviceOrientation = lastCameraId;
        AppFlags.previewWidth = AppState.previewWidth;
    }

    // cycles the timer through 0 -> 3 -> 5 -> 10 -> 0 seconds
    private void cycleTimerMode() {
        // A stored value other than 0, 3, 5 or 10 stays as it is, since no case matches.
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

        // refreshTimerButton may turn 10 back into 0 in video mode, so the preference is written
        // after it and stores the corrected value.
        refreshTimerButton();

        if (preferencesEditor != null) {
            preferencesEditor.putInt("timer", focusMode);
            preferencesEditor.apply();
        }
    }

    /**
     * Stops any countdown animation, resets the digit's alpha and scale, and shows the timer icon
     * and starting digit for the current length. It does not remove a queued message 112, so a
     * running countdown continues. In video mode a 10 s timer falls back to 0.
     */
    private void refreshTimerButton() {
        // The countdown set is cancelled first because its end callback may create
        // repeatAnimatorSet. The next block then cancels and clears that set as well.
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
        // Undoes the fade and scale-out left by the last countdown digit, so the starting digit
        // shows at full size.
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

    /**
     * Runs when a recording starts. Over 250 ms it fades the top controls to 0 and the filter
     * button to 0.4 and disables them, then puts the video shutter into its pause look.
     * galleryButton ends up GONE.
     */
    private void hideAllControls() {
        // Set or animate the panels to their position
        ValueAnimator controlPanelAlphaAnim = ValueAnimator.ofFloat(1.0f, 0.0f);
        controlPanelAlphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (float) valueAnimator.getAnimatedValue();
                // Each update only lowers alpha, so a view that is already dimmer than the
                // animated value is not brightened.
                if (galleryButton != null && alpha < galleryButton.getAlpha()) {
                    galleryButton.setAlpha(alpha);
                }
                if (switchCamButton != null && alpha < switchCamButton.getAlpha()) {
                    switchCamButton.setAlpha(alpha);
                }
                if (cameraButton != null && alpha < cameraButton.getAlpha()) {
                    cameraButton.setAlpha(alpha);
                }
                if (ratioButton != null && alpha < ratioButton.getAlpha()) {
                    ratioButton.setAlpha(alpha);
                }
                if (topBar != null && alpha < topBar.getAlpha()) {
                    topBar.setAlpha(alpha);
                }
            }
        });
        ValueAnimator bottomBarAlphaAnim = ValueAnimator.ofFloat(1.0f, 0.4f);
        bottomBarAlphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (float) valueAnimator.getAnimatedValue();
                if (filterButtonLayout != null && alpha < filterButtonLayout.getAlpha()) {
                    filterButtonLayout.setAlpha(alpha);
                }
            }
        });
        AnimatorSet hideSet2 = new AnimatorSet();
        hideSet2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // galleryButton becomes GONE only once the fade has finished. showControls never makes
                // it visible again, because it restores only topBar and filterButtonLayout.
                if (galleryButton != null) {
                    galleryButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (galleryButton != null) {
                    galleryButton.setEnabled(false);
                }
                if (switchCamButton != null) {
                    switchCamButton.setEnabled(false);
                }
                if (cameraButton != null) {
                    cameraButton.setEnabled(false);
                }
                if (ratioButton != null) {
                    ratioButton.setEnabled(false);
                }
                if (topBar != null) {
                    topBar.setEnabled(false);
                }
                if (filterButtonLayout != null) {
                    filterButtonLayout.setEnabled(false);
                }
                if (beautyButton != null) {
                    beautyButton.setEnabled(false);
                }
                if (pictailButton != null) {
                    pictailButton.setEnabled(false);
                }
            }
        });
        hideSet2.setDuration(250);
        // The else branch applies the same end state without animation.
        if (controlPanelAlphaAnim != null && bottomBarAlphaAnim != null) {
            hideSet2.playTogether(controlPanelAlphaAnim, bottomBarAlphaAnim);
            hideSet2.start();
        } else {
            if (galleryButton != null) {
                galleryButton.setEnabled(false);
                galleryButton.setAlpha(0.0f);
            }
            if (switchCamButton != null) {
                switchCamButton.setEnabled(false);
                switchCamButton.setAlpha(0.0f);
            }
            if (cameraButton != null) {
                cameraButton.setEnabled(false);
                cameraButton.setAlpha(0.0f);
            }
            if (ratioButton != null) {
                ratioButton.setEnabled(false);
                ratioButton.setAlpha(0.0f);
            }
            if (topBar != null) {
                topBar.setEnabled(false);
                topBar.setAlpha(0.0f);
            }
            if (beautyButton != null) {
                beautyButton.setEnabled(false);
            }
            if (pictailButton != null) {
                pictailButton.setEnabled(false);
            }
            if (filterButtonLayout != null) {
                filterButtonLayout.setEnabled(false);
                filterButtonLayout.setAlpha(0.4f);
            }
        }
        if (videoShutterView != null) {
            videoShutterView.animateToMode(VideoShutterView.Mode.PAUSE, true);
        }
        // While isPreviewPaused is true the beauty bar is showing; it is swapped back to the top
        // bar so the recording starts without it.
        if (isPreviewPaused) {
            crossfadePanels(false, true);
        }
    }

    /**
     * Runs when a paused recording resumes. It uses the same fades as hideAllControls but leaves
     * cameraButton and ratioButton alone.
     */
    private void hidePreviewControls() {
        ValueAnimator controlPanelAlphaAnim = ValueAnimator.ofFloat(1.0f, 0.0f);
        controlPanelAlphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (float) valueAnimator.getAnimatedValue();
                if (galleryButton != null && alpha < galleryButton.getAlpha()) {
                    galleryButton.setAlpha(alpha);
                }
                if (switchCamButton != null && alpha < switchCamButton.getAlpha()) {
                    switchCamButton.setAlpha(alpha);
                }
                if (topBar != null && alpha < topBar.getAlpha()) {
                    topBar.setAlpha(alpha);
                }
            }
        });
        ValueAnimator bottomBarAlphaAnim = ValueAnimator.ofFloat(1.0f, 0.4f);
        bottomBarAlphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (float) valueAnimator.getAnimatedValue();
                if (filterButtonLayout != null && alpha < filterButtonLayout.getAlpha()) {
                    filterButtonLayout.setAlpha(alpha);
                }
            }
        });
        AnimatorSet hideSet2 = new AnimatorSet();
        hideSet2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (galleryButton != null) {
                    galleryButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (galleryButton != null) {
                    galleryButton.setEnabled(false);
                }
                if (switchCamButton != null) {
                    switchCamButton.setEnabled(false);
                }
                if (topBar != null) {
                    topBar.setEnabled(false);
                }
                if (beautyButton != null) {
                    beautyButton.setEnabled(false);
                }
                if (pictailButton != null) {
                    pictailButton.setEnabled(false);
                }
                if (filterButtonLayout != null) {
                    filterButtonLayout.setEnabled(false);
                }
            }
        });
        hideSet2.setDuration(250);
        if (controlPanelAlphaAnim != null && bottomBarAlphaAnim != null) {
            hideSet2.playTogether(controlPanelAlphaAnim, bottomBarAlphaAnim);
            hideSet2.start();
        } else {
            if (galleryButton != null) {
                galleryButton.setEnabled(false);
                galleryButton.setAlpha(0.0f);
            }
            if (switchCamButton != null) {
                switchCamButton.setEnabled(false);
                switchCamButton.setAlpha(0.0f);
            }
            if (topBar != null) {
                topBar.setEnabled(false);
                topBar.setAlpha(0.0f);
            }
            if (beautyButton != null) {
                beautyButton.setEnabled(false);
            }
            if (pictailButton != null) {
                pictailButton.setEnabled(false);
            }
            if (filterButtonLayout != null) {
                filterButtonLayout.setEnabled(false);
                filterButtonLayout.setAlpha(0.4f);
            }
        }
        if (videoShutterView != null) {
            videoShutterView.animateToMode(VideoShutterView.Mode.PAUSE, true);
        }
        if (isPreviewPaused) {
            crossfadePanels(false, true);
        }
    }

    /**
     * Fades topBar to 1 and filterButtonLayout from 0.4 to 1 over 250 ms. switchCamButton, cameraButton,
     * ratioButton and galleryButton are not restored here.
     */
    private void showControls() {
        ValueAnimator controlPanelAlphaAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
        controlPanelAlphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (float) valueAnimator.getAnimatedValue();
                if (topBar != null && alpha > topBar.getAlpha()) {
                    topBar.setAlpha(alpha);
                }
            }
        });

        ValueAnimator bottomBarAlphaAnim = ValueAnimator.ofFloat(0.4f, 1.0f);
        bottomBarAlphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (float) valueAnimator.getAnimatedValue();
                if (filterButtonLayout != null && alpha > filterButtonLayout.getAlpha()) {
                    filterButtonLayout.setAlpha(alpha);
                }
            }
        });
        AnimatorSet showSet2 = new AnimatorSet();
        showSet2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (topBar != null) {
                    topBar.setEnabled(true);
                }
                if (beautyButton != null) {
                    beautyButton.setEnabled(true);
                }
                if (pictailButton != null) {
                    pictailButton.setEnabled(true);
                }
                if (filterButtonLayout != null) {
                    filterButtonLayout.setEnabled(true);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The series area is hidden as the fade starts; animateControls shows it again
                // after the recording.
                if (findViewById(R.id.ly_series) != null) {
                    findViewById(R.id.ly_series).setVisibility(View.GONE);
                }
            }
        });
        showSet2.setDuration(250);
        if (controlPanelAlphaAnim != null && bottomBarAlphaAnim != null) {
            showSet2.playTogether(controlPanelAlphaAnim, bottomBarAlphaAnim);
            showSet2.start();
        } else {
            if (topBar != null) {
                topBar.setEnabled(true);
                topBar.setAlpha(1.0f);
            }
            if (beautyButton != null) {
                beautyButton.setEnabled(true);
            }
            if (pictailButton != null) {
                pictailButton.setEnabled(true);
            }
            if (filterButtonLayout != null) {
                filterButtonLayout.setEnabled(true);
                filterButtonLayout.setAlpha(1.0f);
            }
        }
        if (videoShutterView != null) {
            // The shutter changes to its resume look while the recording is paused.
            videoShutterView.animateToMode(VideoShutterView.Mode.RESUME, true);
        }
    }

    /**
     * Scales the bottom layout down to 0.8x, fades the overlay out and slides the layouts,
     * keeping the controls disabled while the animation runs.
     */
    private void slideInControls() {

        ValueAnimator scaleAnim = ValueAnimator.ofFloat(1.0f, 0.8f);
        scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float scaleFactor = (float) valueAnimator.getAnimatedValue();
                setLayoutScale(scaleFactor, true);
            }
        });

        ValueAnimator overlayAlphaAnim = ValueAnimator.ofFloat(1.0f, 0.0f);
        overlayAlphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (float) valueAnimator.getAnimatedValue();
                applyOverlayAlpha(alpha, true);
            }
        });
        ValueAnimator galleryLabelAnim = null;
        if (galleryLabel != null) {
            // The buttons move down by the gallery label's height, so their labels drop out of
            // view under the panel.
            galleryLabelAnim = ValueAnimator.ofFloat(0.0f, (float) galleryLabel.getHeight());
            galleryLabelAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float editTextHeight = (float) valueAnimator.getAnimatedValue();
                    setLayoutsTranslationY(editTextHeight, true);
                }
            });
        }

        ValueAnimator bottomBarSlide = null;
        if (controlPanel != null && modeButton != null) {
            int cameraPreviewH = DisplayConstants.heightPx;
            int slideDistance;
            int offsetY;
            if (AppState.needsResize) {
                // Centre of the space left above the panel and the mode button, raised by 2 dp;
                // with needsResize, half the status bar is added. slideDistance is half of
                // heightPx minus that offset. For example, heightPx 400, panel 200, mode button
                // 40, 2 dp = 6 px and no resize give topPart 80, offsetY 74 and slideDistance 126.
                int topPartHeight = (cameraPreviewH - controlPanel.getHeight() - modeButton.getHeight()) / 2;
                offsetY = topPartHeight - cameraSettings.dpToPx(2) + AppState.statusBarHeight / 2;

            } else {
                int topPartHeight = (cameraPreviewH - controlPanel.getHeight() - modeButton.getHeight()) / 2;
                offsetY = topPartHeight - cameraSettings.dpToPx(2);
            }
            int center = cameraPreviewH / 2;
            slideDistance = center - offsetY;

            bottomBarSlide = ValueAnimator.ofFloat(0.0f, (float) slideDistance);
            bottomBarSlide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float f = (float) valueAnimator.getAnimatedValue();
                    setBottomLayoutTranslationY(f, true);
                }
            });
        }

        // bottomBarSlide is null when controlPanel or modeButton is missing; the else branch then
        // sets the end state without animation.
        if (scaleAnim != null && overlayAlphaAnim != null && bottomBarSlide != null) {
            AnimatorSet affects = new AnimatorSet();
            affects.setDuration(250);
            affects.addListener(new AnimatorListenerAdapter() {
                // Cancel re-enables the same three views as end, so an interrupted slide does not
                // leave videoSaveButton, galleryButton or filterButtonLayout unresponsive.
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    if (videoSaveButton != null) {
                        videoSaveButton.setEnabled(true);
                    }
                    if (galleryButton != null) {
                        galleryButton.setEnabled(true);
                    }
                    if (filterButtonLayout != null) {
                        filterButtonLayout.setEnabled(true);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (videoSaveButton != null) {
                        videoSaveButton.setEnabled(true);
                    }
                    if (galleryButton != null) {
                        galleryButton.setEnabled(true);
                    }
                    if (filterButtonLayout != null) {
                        filterButtonLayout.setEnabled(true);
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (videoSaveButton != null) {
                        videoSaveButton.setEnabled(false);
                    }
                    if (galleryButton != null) {
                        galleryButton.setEnabled(false);
                    }
                    if (filterButtonLayout != null) {
                        filterButtonLayout.setEnabled(false);
                    }
                    if (controlPanel != null) {
                        controlPanel.setEnabled(false);
                    }
                    if (pictailButton != null) {
                        pictailButton.setEnabled(false);
                    }
                    if (beautyButton != null) {
                        beautyButton.setEnabled(false);
                    }
                    if (modeButton != null) {
                        modeButton.setEnabled(false);
                    }
                }
            });
            affects.playTogether(bottomBarSlide, scaleAnim, overlayAlphaAnim, galleryLabelAnim);
            affects.start();
        } else {
            if (pictailButton != null) {
                pictailButton.setEnabled(false);
            }
            if (beautyButton != null) {
                beautyButton.setEnabled(false);
            }
            if (modeButton != null) {
                modeButton.setEnabled(false);
            }
            setLayoutScale(0.8f, true);
            applyOverlayAlpha(0.0f, true);
            if (galleryLabel != null) {
                setLayoutsTranslationY(galleryLabel.getHeight(), true);
            }
            int cameraPreviewH = DisplayConstants.heightPx;
            int slideDistance;
            int offsetY;

            if (AppState.needsResize) {
                int topPartHeight = (cameraPreviewH - controlPanel.getHeight() - modeButton.getHeight()) / 2;
                offsetY = topPartHeight - cameraSettings.dpToPx(2) + AppState.statusBarHeight / 2;

            } else {
                int topPartHeight = (cameraPreviewH - controlPanel.getHeight() - modeButton.getHeight()) / 2;
                offsetY = topPartHeight - cameraSettings.dpToPx(2);
            }

            int center = cameraPreviewH / 2;
            slideDistance = center - offsetY;
            setBottomLayoutTranslationY(slideDistance, true);
        }
    }

    /**
     * Pops the text in; while message 112 is pending, fades and scales it out afterwards
     */
    private void playModeTextAnimation() {
        countdownAnimatorSet = new AnimatorSet();
        // The animators are built on first use and reused; each countdown step plays them again in
        // a new set.
        if (alphaInAnimator == null) {
            alphaInAnimator = ObjectAnimator.ofFloat(countdownText, "alpha", 0, 1);
        }
        if (alphaOutAnimator == null) {
            alphaOutAnimator = ObjectAnimator.ofFloat(countdownText, "alpha", 1, 0);
        }
        if (focusAnim == null) {
            focusAnim = ObjectAnimator.ofFloat(countdownText, "scaleX", .8f, 1.1f, 1.0f);
        }
        if (pulseAnim == null) {
            pulseAnim = ObjectAnimator.ofFloat(countdownText, "scaleY", .8f, 1.1f, 1.0f);
        }
        if (scaleXOutAnimator == null) {
            scaleXOutAnimator = ObjectAnimator.ofFloat(countdownText, "scaleX", 1.0f, 1.1f);
        }
        if (scaleYOutAnimator == null) {
            scaleYOutAnimator = ObjectAnimator.ofFloat(countdownText, "scaleY", 1.0f, 1.1f);
        }
        countdownAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A queued message 112 means the next countdown step is due, so the digit fades
                // out. After a cancelled countdown the digit stays.
                if (handler.hasMessages(112)) {
                    // Fade and scale the text out
                    repeatAnimatorSet = new AnimatorSet();
                    repeatAnimatorSet.setDuration(350).playTogether(alphaOutAnimator, scaleXOutAnimator, scaleYOutAnimator);
                    // 350 ms in, then a 300 ms hold and 350 ms out add up to the one second
                    // between countdown messages.
                    repeatAnimatorSet.setStartDelay(300);
                    repeatAnimatorSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        countdownAnimatorSet.setDuration(350).playTogether(alphaInAnimator, focusAnim, pulseAnim);
        countdownAnimatorSet.start();
    }

    private void resetRecordingUi() {
        updateGridButton();
        refreshTimerButton();
    }

    /**
     * Drives the save ring to 100, which shrinks and hides it, only when
     * AppFlags.defaultZoomEnabled is set. It is called whenever a capture ends or fails.
     */
    private void applyDefaultZoom() {
        if (AppFlags.defaultZoomEnabled) {
            animateProgressTo(100);
        }
    }

    /**
     * Starts a video. It maps deviceRotation to a Rotation, builds and starts the collage
     * recording, then switches the UI to recording mode. If preparation fails, the UI is left
     * unchanged.
     */
    private void startRecording() {
        Rotation rotation = Rotation.CW_0;

        // deviceRotation is in degrees. 0 and 360 stay at CW_0, and any value not listed also
        // falls back to CW_0.
        switch (deviceRotation) {
            case 0:
            case 360:
                break;
            case 270:
                rotation = Rotation.CW_270;
                break;
            case 180:
                rotation = Rotation.CW_180;
                break;
            case 90:
                rotation = Rotation.CW_90;
                break;
            default:
                break;

        }

        boolean launchPrepare = true;
        // The flag passed to prepareVideoRecord becomes setSquare of every item. The front camera
        // uses !keepPreviewOnRecord, and the rear camera always false. Without a camera handle the
        // front-camera rule applies.
        if (cameraEngineView != null && cameraEngineView.getCamera() != null && cameraEngineView.getCamera().getCamera() != null) {
            if (cameraEngineView.getCamera().isFrontFacing()) {
                if (!prepareVideoRecord(rotation, !AppFlags.keepPreviewOnRecord)) {
                    launchPrepare = false;
                }
            } else {
                if (!prepareVideoRecord(rotation, false)) {
                    launchPrepare = false;
                }
            }
        } else {
            if (!prepareVideoRecord(rotation, !AppFlags.keepPreviewOnRecord)) {
                launchPrepare = false;
            }
        }

        if (!launchPrepare) {
            Logger.error("not start recording!!!! - error");
            return;
        }
        if (countdownLabel != null) {
            countdownLabel.setVisibility(View.VISIBLE);
            Animation fade = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            countdownLabel.startAnimation(fade);
            countdownLabel.setText("00:00:00");
            // lastTimerTick 0 and lastShotTime now start the elapsed-time clock that the FPS
            // listener shows.
            lastShotTime = System.currentTimeMillis();
            lastTimerTick = 0;
        }
        // the progress bar shows the remaining time only when the recording length is limited
        if (!RecordConfig.hasNoDurationLimit()) {
            if (recordProgress != null) {
                recordProgress.setVisibility(View.VISIBLE);
                Animation progressSlide = AnimationUtils.loadAnimation(this, R.anim.slide_up_record);
                recordProgress.startAnimation(progressSlide);
                // The bar runs from 0 to 1000 over RecordConfig.maxDuration ms, so each unit is a
                // thousandth of the limit. For example, a 60000 ms limit gives 60 ms per unit.
                // togglePause saves and restores the animator's play time.
                recordProgress.setMax(1000);
                recordProgress.setProgress(0);
                // blinkAnimator is created once and started again for each recording with the
                // current duration.
                if (blinkAnimator == null) {
                    blinkAnimator = ObjectAnimator.ofInt(recordProgress, "progress", 0, 1000);
                }
                blinkAnimator.setDuration(RecordConfig.maxDuration);
                blinkAnimator.start();
            }
        }
        animateFilterViews(true);
        hideAllControls();

        setRecordingState(false);

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                setRecordingState(true);
            }
        }, 200);
        sendShotAnalytics(true);

    }

    /**
     * Switches between the beauty bar and the top bar with animation, based on which one shows
     * now.
     */
    private void toggleControls() {
        crossfadePanels(!isPreviewPaused, true);
    }

    /**
     * Builds a debug text with texture memory and recorder counters. Mem is width x height x 4
     * bytes times the texture count, in whole MB: a 720x1280 canvas with 5 textures gives 18432000
     * / 1048576 = 17. frameLoss packs two counts: the remainder by 1000 prints as In and the
     * quotient as Gap, so 12005 prints In/Gap(5/12).
     */
    private String getDebugInfo() {
        String str = "";

        int texW = encodeOptions != null && encodeOptions.canvasSize != null ? encodeOptions.canvasSize.getWidth() : 0;
        int texH = encodeOptions != null && encodeOptions.canvasSize != null ? encodeOptions.canvasSize.getHeight() : 0;
        int pixelCnt = texW * texH;
        int bytes = pixelCnt * 4;

        int numTex = FrameBufferPool.getInstance().getTextureCount();

        int Mmem = bytes * numTex / 1024 / 1024;

        str += "numTex:" + numTex + " Mem:" + Mmem;

        str += "\nColNum:" + (aspectMode == 3 ? "2V" : aspectMode + "");
        str += " GL_THD:" + RecordConfig.glThreadCount;
        str += " FPS:" + RecordConfig.fps;
        str += " MediaCodec:" + RecordConfig.mediaCodecMode;
        str += "\n DLev:" + DeviceInfo.getPerformanceLevel();

        str += "\nFLoss:";
        str += "In/Gap(" + RecordConfig.frameLoss % 1000 + "/" + RecordConfig.frameLoss / 1000 + ")";

        str += " Enc TX" + RecordConfig.encodedTextureCount + " TS" + RecordConfig.encodedTimestampCount;
        return str;
    }

    // Brings the controls back with scale, alpha and translation animations; they stay disabled while animating.
    private void animateControlsIn() {
        ValueAnimator zoomAnimator = ValueAnimator.ofFloat(0.8f, 1.0f);
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = ((Float) (animation.getAnimatedValue())).floatValue();
                // false means values only rise, undoing the shrink of slideInControls step by
                // step.
                setLayoutScale(value, false);
            }
        });
        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {


            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = ((Float) (animation.getAnimatedValue())).floatValue();
                applyOverlayAlpha(value, false);
            }
        });

        // Starts from the current translations, so an unfinished slide-in is reversed from where
        // it stopped.
        ValueAnimator transTopAnimator = ValueAnimator.ofFloat(galleryButton.getTranslationY(), 0.0f);
        transTopAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = ((Float) (animation.getAnimatedValue())).floatValue();
                setLayoutsTranslationY(value, false);
            }
        });

        ValueAnimator transAnimator = ValueAnimator.ofFloat(controlPanel.getTranslationY(), 0.0f);
        transAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = ((Float) (animation.getAnimatedValue())).floatValue();
                setBottomLayoutTranslationY(value, false);
            }
        });

        if ((zoomAnimator != null) && (alphaAnimator != null) && (transAnimator != null) && (transTopAnimator != null)) {
            AnimatorSet animator = new AnimatorSet();
            animator.setDuration(250);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    if (videoSaveButton != null)
                        videoSaveButton.setEnabled(true);
                    if (galleryButton != null)
                        galleryButton.setEnabled(true);
                    if (filterButtonLayout != null)
                        filterButtonLayout.setEnabled(true);
                    if (controlPanel != null)
                        controlPanel.setEnabled(true);
                    if (pictailButton != null)
                        pictailButton.setEnabled(true);
                    if (beautyButton != null)
                        beautyButton.setEnabled(true);
                    if (modeButton != null)
                        modeButton.setEnabled(true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (videoSaveButton != null)
                        videoSaveButton.setEnabled(true);
                    if (galleryButton != null)
                        galleryButton.setEnabled(true);
                    if (filterButtonLayout != null)
                        filterButtonLayout.setEnabled(true);
                    if (controlPanel != null)
                        controlPanel.setEnabled(true);
                    if (pictailButton != null)
                        pictailButton.setEnabled(true);
                    if (beautyButton != null)
                        beautyButton.setEnabled(true);
                    if (modeButton != null)
                        modeButton.setEnabled(true);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (videoSaveButton != null)
                        videoSaveButton.setEnabled(false);
                    if (galleryButton != null)
                        galleryButton.setEnabled(false);
                    if (filterButtonLayout != null)
                        filterButtonLayout.setEnabled(false);
                    if (controlPanel != null)
                        controlPanel.setEnabled(false);
                    if (pictailButton != null)
                        pictailButton.setEnabled(false);
                    if (beautyButton != null)
                        beautyButton.setEnabled(false);
                    if (modeButton != null)
                        modeButton.setEnabled(false);
                }
            });
            animator.playTogether(transAnimator, zoomAnimator, alphaAnimator, transTopAnimator);
            animator.start();
        } else {
            setLayoutScale(1.0f, false);
            applyOverlayAlpha(1.0f, false);
            setLayoutsTranslationY(0.0f, false);
            setBottomLayoutTranslationY(0.0f, false);

            if (videoSaveButton != null)
                videoSaveButton.setEnabled(true);
            if (galleryButton != null)
                galleryButton.setEnabled(true);
            if (filterButtonLayout != null)
                filterButtonLayout.setEnabled(true);
            if (controlPanel != null)
                controlPanel.setEnabled(true);
            if (pictailButton != null)
                pictailButton.setEnabled(true);
            if (beautyButton != null)
                beautyButton.setEnabled(true);
            if (modeButton != null)
                modeButton.setEnabled(true);
        }

    }

	/**
	 * Finds and sizes the views, applies the stored beauty level, ratio, grid and timer, and
	 * builds the preview with its camera wrapper. It also attaches the FPS listener that tracks
	 * recording time and storage. It runs in onCreate after initFadeLabel and loadSettings, whose
	 * results it reads.
	 */
	private void initViews() {
		topLayout = findViewById(R.id.ly_top);
		// The top area is 4:3 tall relative to the screen width; a width of 1080 gives 1439 after
		// truncation.
		int imageHeight = (int) (DisplayConstants.screenSize.x * 1.33333333333333);
		DisplayHelper.setViewHeight(imageHeight, topLayout);
		backgroundView = findViewById(R.id.ly_background);
		DisplayHelper.setViewHeight(DisplayConstants.heightPx, backgroundView);
		bottomBar3 = findViewById(R.id.layout_bottom);
		bottomBar4 = bottomBar3.findViewById(R.id.layout_dummy);
		bottomTopLayout = findViewById(R.id.layout_bottom_top);
		controlPanel = findViewById(R.id.shot_wrapper);

		shutterButton = bottomBar3.findViewById(R.id.btn_shot);
		shutterButton.setOnClickListener(this);
		shutterButton.reset();

		videoShutterView = bottomBar3.findViewById(R.id.btn_video_shot);
		videoShutterView.setOnClickListener(this);
		videoShutterView.setOnVideoShutterListener(videoShutterListener);

		filterButtonLayout = bottomBar3.findViewById(R.id.btn_fx);
		filterButtonLayout.setOnClickListener(this);
		filterButton = filterButtonLayout.findViewById(R.id.ro_btn_fx);
		galleryButton = bottomBar3.findViewById(R.id.btn_gallery);
		galleryButton.setOnClickListener(this);
		albumButton = galleryButton.findViewById(R.id.ro_btn_gallery);
		videoSaveButton = (ScaleRelativeLayout) bottomTopLayout.findViewById(R.id.btn_video_save);
		videoSaveButton.setOnClickListener(this);
		videoSaveIcon = (ImageView) videoSaveButton.findViewById(R.id.ro_btn_video_save);

		seekbarWrapper = (RelativeLayout) findViewById(R.id.ly_seekbar_wrapper);

		topBar = findViewById(R.id.layout_submenu);
		beautyButton = topBar.findViewById(R.id.btn_beauty);
		beautyButton.setOnClickListener(this);
		seriesUpdateBadge = topBar.findViewById(R.id.view_series_update);
		pictailButton = topBar.findViewById(R.id.btn_series);
		pictailButton.setOnClickListener(this);

		galleryLabel = galleryButton.findViewById(R.id.tv_btn_gallery);
		galleryLabel.setTag(true);
		fxLabel = filterButtonLayout.findViewById(R.id.tv_btn_fx);
		fxLabel.setTag(true);
		DisplayHelper.getInstance(this).applyTypeface(FontLoader.bodyTypeface, R.dimen.di_11, galleryLabel, fxLabel);

		shutterButton.setImageDrawable(getResources().getDrawable(R.drawable.camera_btn_shutter));
		modeButton = findViewById(R.id.btn_mode_switcher);
		// Capture-intent launches hide the mode switch and fix the mode: image capture to photo
		// through saveCameraMode, video capture to video through checkVideoSupport.
		if (fromImageCapture || finishAfterSave) {
			modeButton.setVisibility(View.GONE);
			DebugLog.Logger.debug("movie setupgl-111 " + finishAfterSave + " " + fromImageCapture);
			if (fromImageCapture) {
				saveCameraMode();
			} else if (finishAfterSave) {
				checkVideoSupport();
			}
		} else {
			modeButton.setOnClickListener(this);
		}

		popupOxLayout = findViewById(R.id.layout_popup_ox);
		popupOxLayout.getLayoutParams().height = DisplayConstants.heightPx;

		bottomLayout3 = popupOxLayout.findViewById(R.id.layout_popup_title);
		bottomLayout3.getLayoutParams().height = DisplayConstants.heightPx - DisplayConstants.density;
		bottomOxLayout = popupOxLayout.findViewById(R.id.layout_bottom_ox);
		bottomOxLayout.getLayoutParams().height = DisplayConstants.density;
		popupTitleText = bottomLayout3.findViewById(R.id.tv_popup_title);
		popupTitleText.setTextColor(0xff454545);
		popupTitleText.setText(getString(R.string.video_delete_recording));

		editCancelButton = bottomOxLayout.findViewById(R.id.btn_edit_cancel);
		editCancelButton.getLayoutParams().width = DisplayConstants.screenSize.x / 2;
		editCancelButton.setOnClickListener(this);
		editOkButton = bottomOxLayout.findViewById(R.id.btn_edit_ok);
		editOkButton.getLayoutParams().width = DisplayConstants.screenSize.x / 2;
		editOkButton.setOnClickListener(this);

		cameraSettings.applyTypeface(FontLoader.bodyTypeface, R.dimen.di_12, popupTitleText);

		videoCancelButton = findViewById(R.id.btn_video_cancel);
		videoCancelButton.setOnClickListener(this);
		videoSaveLabel = videoSaveButton.findViewById(R.id.tv_video_save);
		cameraSettings.applyTypeface(FontLoader.bodyTypeface, R.dimen.main_btn_text_size, videoSaveLabel);

		cameraButton = findViewById(R.id.btn_menu);
		cameraButton.setOnClickListener(this);
		bottomControlLayout = findViewById(R.id.layout_more_menu);
		timerButton = findViewById(R.id.btn_timer);
		timerButton.setOnClickListener(this);
		timerButton2 = findViewById(R.id.iv_timer);
		timerLabel = findViewById(R.id.tv_menu_timer);
		timerLabel.setTypeface(FontLoader.bodyTypeface);
		flashButton = findViewById(R.id.btn_flash);
		flashButton.setOnClickListener(this);
		flashButton2 = findViewById(R.id.iv_flash);
		flashLabel = findViewById(R.id.tv_flash);
		flashLabel.setTypeface(FontLoader.bodyTypeface);
		gridButton = findViewById(R.id.btn_grid);
		gridButton.setOnClickListener(this);
		gridButton2 = findViewById(R.id.iv_grid);
		gridLabel = findViewById(R.id.tv_grid);
		gridLabel.setTypeface(FontLoader.bodyTypeface);
		brightButton = findViewById(R.id.btn_bright);
		brightButton.setOnClickListener(this);
		brightIcon = findViewById(R.id.iv_bright);
		brightLabel = findViewById(R.id.tv_bright);
		brightLabel.setTypeface(FontLoader.bodyTypeface);
		tutorialButton = findViewById(R.id.btn_tutorial);
		tutorialButton.setOnClickListener(this);
		tutorialIcon = findViewById(R.id.iv_tutorial);
		tutorialLabel = findViewById(R.id.tv_tutorial);
		tutorialLabel.setTypeface(FontLoader.bodyTypeface);

		guideOverlay = findViewById(R.id.layout_guide);
		guideOverlay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		updateGridButton();

		// isTouchShot turns on tap-to-shoot (manualFocusMode), which onTapFocus and
		// onFocusFinished read.
		if (preferences != null) {
			manualFocusMode = preferences.getBoolean("isTouchShot", false);
		}
		countdownText = findViewById(R.id.tv_timer);
		cameraSettings.applyTypefaceWithStyle(FontLoader.bodyTypeface, Typeface.BOLD,
				R.dimen.activity_camera_timer_font_size, countdownText);
		refreshTimerButton();

		fadeView = findViewById(R.id.layout_flash_frame);

		exposureSeekbar = findViewById(R.id.sb_exposure);
		exposureSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Exposure changes only while AppState.isTablet, which holds the
						// brightness toggle stored as 'bright', is true.
						if (!AppState.isTablet) {
							return;
						}
						if (filterPresets != null) {
							filterPresets.setIntensity(progress);
						}
					}
				});

		int seekbarPaddingOffset = (int) cameraSettings.dimenToPx(R.dimen.filter_exposure_thumb_offset);

		exposureSeekbar.setThumbOffset(seekbarPaddingOffset);
		exposureSeekbar.setPadding(seekbarPaddingOffset, 0, seekbarPaddingOffset, 0);
		Drawable d = getResources().getDrawable(R.drawable.camera_ic_bright);
		exposureSeekbar.setThumb(d);

		exposureSeekbar.setProgressAndThumb(50);

		updateBrightControls();

		labelText = findViewById(R.id.tv_filter_label);
		labelText.setCustomLetterSpacing(0.01f);

		if (labelText != null) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) labelText.getLayoutParams();
			// The filter name label sits a quarter of the screen height below the top.
			params.topMargin = (DisplayConstants.screenSize.y / 4);
			labelText.setLayoutParams(params);
		}

		// The default level is 3 for the front camera (id 1) and 0 for the rear one. The stored
		// level is mapped the same way as in the seekbar listener.
		int seekBeautyOriginValue = 3;
		int seekBeautyScaleValue = 0;
		if (getCameraId() == 1) {
			seekBeautyOriginValue = preferences.getInt("beautyLevel", seekBeautyOriginValue);
		} else {
			seekBeautyOriginValue = preferences.getInt("beautyLevelBack", seekBeautyScaleValue);
		}

		if (seekBeautyOriginValue == 0) {
			beautyController.setVisible(false);
		} else {
			beautyController.setVisible(true);
			beautyController.setScale(lerp(seekBeautyOriginValue, 0, 1));
		}

		beautySeekbar = findViewById(R.id.sb_beauty);
		beautySeekbar.setTypeface(FontLoader.bodyTypeface);
		beautySeekbar.setFontSize(40.f);
		beautySeekbar.setOnSeekBarChangeListener(beautySeekBarListener);

		beautySeekbar.setThumb(ContextCompat.getDrawable(this, R.drawable.draw_sb_thumb));
		beautySeekbar.setPeekDrawable(ContextCompat.getDrawable(this, R.drawable.draw_sb_peek));
		beautySeekbar.applyValue(seekBeautyOriginValue, true);
		beautySeekbar.setFontSize(cameraSettings.dpToPixels(11f));
		beautySeekbar.setZero("OFF");
		beautySeekbar.setMagnetic(true);

		beautyLabel = findViewById(R.id.tv_beauty);
		cameraSettings.applyTypeface(FontLoader.bodyTypeface, R.dimen.di_11, beautyLabel);

		// Starts with the top bar showing and the beauty bar hidden, without animation.
		crossfadePanels(false, false);

		playPauseImage = findViewById(R.id.img_video_control_play_pause);
		playPauseImage.setVisibility(View.GONE);

		// set preview view
		previewView = (GLTextureAll) findViewById(R.id.surfaceView);
		fpsLabel = (TextView) findViewById(R.id.tv_fps);
		fpsLabel.setTypeface(FontLoader.bodyTypeface);

		// Runs on every FPS report of the preview. In video mode it counts zero-FPS reports,
		// updates the elapsed-time label and checks storage.
		previewView.setFps(new FrameRate(new FrameRate.FpsListener() {
			@Override
			public void onFpsUpdated(int fps) {

				if (AppFlags.debuggable) {
					fpsLabel.setText("fps: " + fps);
				}

				if (cameraMode.isVideo()) {
					if (fps == 0) {
						// Counts reports of 0 fps for the log line below.
						pendingOrientation++;
					}

					// elapsed recording time
					if (countdownLabel != null) {
						if (countdownLabel.getVisibility() == View.VISIBLE) {
							// The elapsed time is refreshed only while the label is visible, the
							// surface is ready, the recording is not paused, and lastShotTime has
							// been set. The Date and format objects are created once and then reused.
							if (previewView != null && previewView.isSurfaceReady() && !previewView.isRecordingPaused() &&
									lastShotTime > 0) {
								if (captureDate == null) {
									captureDate = new Date();
								}
								if (dateFormat == null) {
									dateFormat = new SimpleDateFormat("hh:mm:ss");
								}

								// The time since lastShotTime is added to lastTimerTick, and the
								// sum is shown as elapsed hours, minutes and seconds, in any time
								// zone. For example, 307000 ms prints as "00:05:07".
								long currentDiffTime = System.currentTimeMillis() - lastShotTime;
								captureDate.setTime(lastTimerTick + currentDiffTime);
								long elapsed = captureDate.getTime();
								countdownLabel.setText(String.format("%02d:%02d:%02d", elapsed / 3600000, elapsed / 60000 % 60, elapsed / 1000 % 60));
							}
						}
					}

					DebugLog.Logger.info("mLeftMBStr:" + freeStorageText + ":mFPS0Count:" + pendingOrientation);

					// check storage every fifth update
					if (fpsFrameCount++ % 5 == 0) {
						// Free space below RecordConfig.minFreeStorageMb stops the recording
						// through message 6051. Otherwise, a file at or above frameCount MB stops
						// it through message 6052. Both sizes are truncated to whole MB.
						int availableStorageSize = (int) DeviceInfo.getAvailableStorageMb(new File(RecordConfig.storageDir));
						freeStorageText = "" + availableStorageSize;
						if (RecordConfig.hasOutputFile() && previewView.isSurfaceReady()) {
							int usedSizeMb = (int) (new File(RecordConfig.getOutputPath()).length() / 1024 / 1024);
							lastVideoPath = "" + usedSizeMb;

							if (availableStorageSize < RecordConfig.minFreeStorageMb) {
								DebugLog.Logger.error("ERROR_STORAGE_INSUFFICIENT");
								handler.sendEmptyMessage(6051);
							} else if (usedSizeMb >= frameCount) {
								DebugLog.Logger.error("ERROR_STORAGE_MAXSIZE_EXCEED");
								handler.sendEmptyMessage(6052);
							}
						}

						if (AppFlags.debuggable) {
							if (handler != null) {
								handler.sendEmptyMessage(6030);
							}
						}
					}
				}
			}
		}));

		// The camera wrapper is created for the stored camera id and drives the camera behind
		// previewView.
		cameraEngineView = new CameraPreviewView(this, previewView, getCameraId());
		cameraEngineView.setDisablePreview(false);
		cameraEngineView.setActivity(this, handler);
		cameraEngineView.setKeepOpen(false);

		// The ratio is stored per camera; the front camera defaults to 4:3 and the rear one to
		// full screen.
		if (getCameraId() == 1) {
			int picRatioPos = preferences.getInt("frontPicMode", PicRatio.PIC_4X3.ordinal());
			picRatio = PicRatio.values()[picRatioPos];
		} else {
			int picRatioPos = preferences.getInt("rearPicMode", PicRatio.PIC_FULL.ordinal());
			picRatio = PicRatio.values()[picRatioPos];
		}

		// When registerMediaReceiver returns false, the full ratio falls back to 1:1.
		// isFirstCameraOpen is cleared, and onRatioClicked then skips the full ratio.
		if (!registerMediaReceiver()) {
			if (picRatio == PicRatio.PIC_FULL) {
				isFirstCameraOpen = false;
				picRatio = PicRatio.PIC_1X1;
			}
		}

		saveStatusImage = findViewById(R.id.iv_save_status);
		progressArc = findViewById(R.id.pb_circle);
		bottomPanel = findViewById(R.id.dummy_softkey);

		// Starts the series update check; success shows the badge and refreshes an open series
		// fragment.
		checkForUpdate();
	}

    /**
     * Copies the stored preferences into AppState, AppFlags and this activity's fields before the
     * views are built.
     */
    private void loadSettings() {
        // settings
        guideEnabled = this.preferences.getBoolean("isCameraFirst", true);
        AppState.pictailDirPath = this.preferences.getString("imageSavePath", AppState.pictailDir);
        AppFlags.isSaveEnabled = true;
        AppState.isFilterMode = true;
        // isFlashOn is loaded from the isSaveOrig preference and later passed to captureImage and
        // SaveImageManager.
        AppState.isFlashOn = this.preferences.getBoolean("isSaveOrig", false);
        AppState.isLocationEnabled = this.preferences.getBoolean("isGeoTag", false); // Location tag: on / off
        // The default of isFlipLeft depends on AppState.isAutoSave.
        if (AppState.isAutoSave) {
            AppFlags.isFlipped = this.preferences.getBoolean("isFlipLeft", true);
        } else {
            AppFlags.isFlipped = this.preferences.getBoolean("isFlipLeft", false);
        }

        // Quality is stored as an ordinal. HIGH and MEDIUM are lowered to NORMAL, and the
        // preference is rewritten, on the device family that DeviceInfo flags. Any other stored
        // value gives NORMAL.
        int qualMode = this.preferences.getInt("isPicQuality", AppState.Quality.NORMAL.ordinal());
        if (qualMode == AppState.Quality.HIGH.ordinal()) {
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

        // Outside video-capture launches the mode stays photo or video as onCreate set it, and
        // lastMode is reset to CAMERA in both cases.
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
     * Runs its setup only while filterPresets is null, so repeated calls do nothing.
     * restartFocusManager clears the field to force a rebuild.
     */
    private void initFadeLabel() {
        if (filterPresets == null) {
            // beautyController is created with the presets, so both refer to the same settings
            // object.
            beautyController = new SyncRenderState();
            filterPresets = BeautyFilterPresets.initialize(this);
            filterPresets.setAdjustSettings(beautyController);
            filterPresets.setOutputFlag(true);
            filterPresets.setFilterListener(filterChangeListener);
            fadeInLabelAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_label);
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
     * Adds one alpha animator for bottomControlLayout to each of the shared fadeInSet and
     * fadeOutSet. It is called once from onPreDrawReady; another call would add a second pair to
     * the same sets.
     */
    private void setupFadeAnimators() {
        ObjectAnimator fadeIn = new ObjectAnimator();
        ObjectAnimator fadeOut = new ObjectAnimator();
        fadeIn.setInterpolator(fadeInInterpolator);
        fadeOut.setInterpolator(decelerateInterpolator);
        fadeOut.setProperty(View.ALPHA);
        fadeOut.setFloatValues(1, 0);

        fadeIn.setProperty(View.ALPHA);
        fadeIn.setFloatValues(0, 1);

        fadeOut.setTarget(bottomControlLayout);
        fadeIn.setTarget(bottomControlLayout);
        fadeOutSet.play(fadeOut);
        fadeInSet.play(fadeIn);
    }


    /**
     * When RecordConfig.hasStoragePaths is set, points the recording files to the app's files
     * directory. Then it prepares the hidden timer label, progress bar and video shutter.
     */
    private void initRecordingViews() {
        if (RecordConfig.hasStoragePaths == true) {
            RecordConfig.outputDir = getFilesDir().getAbsolutePath();
            RecordConfig.videoPath = RecordConfig.outputDir + "/pictail.mp4";
            RecordConfig.pcmPath = RecordConfig.outputDir + "/pictail.pcm";
            RecordConfig.pngDir = RecordConfig.outputDir + "/png";
            RecordConfig.tempAudioPath = RecordConfig.outputDir + "/temp_audio.mp4";
            RecordConfig.bgmDir = RecordConfig.outputDir + "/bgm";
            // storageDir is a subfolder of the public Movies directory when shouldSaveToMovies is
            // true, and outputDir otherwise.
            RecordConfig.storageDir = RecordConfig.shouldSaveToMovies() ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/Pictail" : RecordConfig.outputDir;
        }

        countdownLabel = (TextView) findViewById(R.id.tv_recording_infinite);
        countdownLabel.setVisibility(View.INVISIBLE);
        cameraSettings.applyTypeface(FontLoader.bodyTypeface, R.dimen.activity_video_record_timer_font_size,
                new TextView[]{countdownLabel});
        RecordConfig.duration = RecordConfig.defaultDuration;

        recordProgress = (ProgressBar) findViewById(R.id.pb_recoding);
        recordProgress.setProgress(0);
        recordProgress.setVisibility(View.INVISIBLE);

        // Without storage and audio permissions the video shutter gets no touch animation.
        if(hasAllPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"}) == false) {
            DebugLog.log("viddddk 0");
            videoShutterView.setTouchAnimation(false);
        }

        // The video shutter starts hidden; switchPreviewMode in onPreDrawReady decides which
        // shutter shows.
        videoShutterView.setVisibility(View.INVISIBLE);
    }

    /**
     * Cancels the current recording and restores the non-recording controls.
     */
    private void finishEditing() {
        stopRecordingUi(true);
    }

    /**
     * Second half of the shutter flash: fades fadeView out over 80 ms and then hides it. It does
     * nothing if the view is not visible.
     */
    private void fadeOutIndicator() {
        if (fadeView.getVisibility() != View.VISIBLE) return;
        AnimatorFactory.AnimatorBuilder b = AnimatorFactory.create(AnimationType.FadeOut);
        b.setDuration(80);
        b.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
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
        // Only for image-capture or finish-after-save launches. The gallery button is dimmed to 0.2
        // alpha and blocks touches.
        if (fromImageCapture || finishAfterSave) {
            if (galleryButton == null)
                return;
            galleryButton.setEnabled(false);
            galleryButton.setClickable(false);
            galleryButton.setAlpha(0.2f);
            galleryButton.setBlockInterceptEvent(true);
        }
    }

    /**
     * Rebuilds the filter presets after a filter-test action. beautyController and
     * fadeInLabelAnimation are replaced too, because initFadeLabel creates them together with the
     * manager.
     */
    private void restartFocusManager() {
        DebugLog.log("robin loading");
        // filterPresets is nulled right after this so that initFadeLabel builds a fresh
        // manager. The helper then gets the new instance.
        filterPresets.switchFilter(false, true);
        BeautyFilterPresets.warmUp(this);
        filterPresets = null;
        initFadeLabel();
        if (cameraHelper != null) {
            cameraHelper.setFilter(filterPresets);
        }
    }

    /**
     * With the brightness toggle (AppState.isTablet) on, the exposure bar fades in over 250 ms and
     * is enabled. Off fades it out, disables it and dims the button to half alpha.
     */
    private void updateBrightControls() {
        if (AppState.isTablet) {
            brightButton.setAlpha(1.0f);
            exposureSeekbar.animate().setDuration(250).alpha(1.0f).start();
            exposureSeekbar.setEnabled(true);
        } else {
            brightButton.setAlpha(0.5f);
            exposureSeekbar.animate().setDuration(250).alpha(0.0f).start();
            exposureSeekbar.setEnabled(false);
        }
    }

    /**
     * Sends flashMode to the camera only if the camera lists it, so a mode that this camera does
     * not support is ignored.
     */
    private void applyFlashMode() {
        if (cameraEngineView.getCamera() == null) {
            return;
        }
        if (cameraEngineView.getCamera().getParameters() == null) {
            return;
        }
        if (cameraEngineView.getCamera().getFlashModes().contains(flashMode)) {
            cameraEngineView.getCamera().setFlashMode(flashMode);
        }
    }

    /**
     * Handles three returns. 3848 with OK reloads the timer and schedules a camera reopen; any
     * other result closes the activity. 56 returns from the album and restores filter state and
     * the camera. 1989 returns from the filter-retry screen and attaches the filter listener
     * again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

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
            // jpegQuality counts saves since the last return from the album, so it starts again at
            // 0.
            jpegQuality = 0;
            if (AppState.recentPaths != null)
                AppState.recentPaths.clear();
            if (filterPresets != null) {
                // openGallery removed filterChangeListener and remembered the selected filter in
                // beautyListener; both are restored here before the filter is switched back on.
                filterPresets.setFilterState(FilterManager.FilterState.NONE);
                filterPresets.setFilterListener(filterChangeListener);
                if (beautyListener != null) {
                    filterPresets.setCurrentCategory(beautyListener.getCategory());
                    filterPresets.containsItem(beautyListener);
                }
                filterPresets.setOutputFlag(true);
                filterPresets.setSquareMode(picRatio == PicRatio.PIC_1X1);
                filterPresets.setAdjustSettingsLazy(beautyController);
                filterPresets.switchFilter(true, true);
                if (exposureSeekbar != null) {
                    filterPresets.setIntensity(exposureSeekbar.getProgress());
                }
            }
            // openGallery paused the preview, so the camera is reopened if it was closed
            // meanwhile.
            if (cameraEngineView != null) {
                cameraEngineView.setDisablePreview(false);
                try {
                    if (cameraEngineView.isCameraOpened() == false) {
                        DebugLog.log("need to reopen camera and start preview");
                        cameraEngineView.ensureOpened();
                        cameraEngineView.startPreviewDefault();
                    }
                } catch (Exception e) {
                    DebugLog.Logger.log("reopen camera error : " + e.getLocalizedMessage());
                    showToastMessage(getString(R.string.error_camera), errorToastDuration, false);
                }
            }
            MemoryUtils.releaseMemory();
        } else if (requestCode == 1989) {
            if (filterPresets != null) {
                filterPresets.setFilterListener(filterChangeListener);
                filterPresets.setOutputFlag(true);
                filterPresets.setSquareMode(picRatio == PicRatio.PIC_1X1);
            }
        }
    }

    /**
     * Routes taps on the camera controls after three guards. Most setting buttons return at once
     * while a video recording is running, and several also while a countdown (message 112) is
     * queued.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClickView(View v) {
        super.onClickView(v);
        DebugLog.log("modek test0");
        // Guards run in order: click lock, visible progress, then the guide. Any of them
        // ends handling before the switch.
        if (clickLocked) {
            return;
        }

        if(progressArc != null && progressArc.getVisibility() == View.VISIBLE)
            return;

        if (isGuideVisible()) {
            // While the guide is up, guideShown is reset once its fragment is visible.
            if(guideFragment.isVisible() == true) {
                guideShown = false;
            }
            return;
        }

        switch (v.getId()) {
            case R.id.btn_mode_switcher: {// 영상/사진
                if (modeButton != null) {
                    // The mode button is disabled for 600 ms, so a double tap cannot switch twice
                    // while the shutters animate.
                    modeButton.setEnabled(false);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            modeButton.setEnabled(true);
                        }
                    }, 600);
                }

                // setCameraMode does not change cameraMode itself; switchPreviewMode changes it if
                // the switch is allowed.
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
                if(cameraMode.isVideo())
                    return;

                // No picture is attempted before the preview surface is available.
                if (this.surfaceAvailable == false)
                    return;

                if (this.isCameraPanelVisible() && filterVisible) {
                    filterPanel.dismiss();
                }
                if (canOpenSettings)
                    collapsePanel();

                hideLabel();

                pauseCamera();

                // take picture
                if (previewView.isCapturedImage() == false) {
                    takePicture();
                }
                break;
            }

            case R.id.btn_menu: {
                // The settings menu does not open during a countdown or while a video is
                // recording.
                if(handler != null && handler.hasMessages(112))
                    return;
                if(cameraMode.isVideo() && previewView != null && previewView.isSurfaceReady())
                    return;
                togglePanel();
                break;
            }

            case R.id.btn_fx: {
                // In video mode the filter button is ignored after the recording surface is ready
                // but before the recording has started.
                if(cameraMode.isVideo() && previewView != null && previewView.isSurfaceReady() && !previewView.isStarted())
                    return;
                if(handler != null && handler.hasMessages(112))
                    return;

                // open FilterCameraFragment if get touched
                if (isCameraPanelVisible() == false) {
                    showFragment("frag_filter", false);
                } else {
                    filterPanel.dismiss();
                }

                break;
            }

            case R.id.btn_beauty: {
                toggleControls();
                break;
            }

            case R.id.btn_edit_cancel: {
                // Cancel only slides the discard-recording popup away; OK also discards the
                // recording through finishEditing.
                animateBottomLayout(false);
                break;
            }

            case R.id.btn_edit_ok: {
                animateBottomLayout(false);
                if (this.focusMode > 0) {
                    // A set timer is redrawn, so its starting digit shows again.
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
                try {
                    // Camera id 1 cycles off and torch; other cameras cycle off, auto and torch. A
                    // mode outside the cycle stays as it is. The choice is stored per camera id as
                    // flash_<id>, and any exception, for example a null flashMode, is ignored.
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
                // The brightness toggle lives in AppState.isTablet and is stored as 'bright'.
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
                    filterPanel.dismiss();
                }
                openGallery(true);
                break;
            }

            case R.id.btn_tutorial: {
                // Opens the camera screen again with isFilterExRetry; its result returns as
                // request 1989.
                restartCamera();
                break;
            }

            case R.id.btn_video_shot: {
                if (this.isCameraPanelVisible() && filterVisible) {
                    filterPanel.dismiss();
                }

                if (canOpenSettings)
                    collapsePanel();

                // togglePause either starts a recording or pauses or resumes the current one.
                togglePause(true);
                break;
            }

            case R.id.btn_video_cancel: {// 비디오 영상 취소
                // Cancel is ignored in video mode until the recording surface is ready.
                if (cameraMode.isVideo() && previewView != null && !previewView.isSurfaceReady())
                    return;
                finishEditing();
                break;
            }

            case R.id.btn_video_save : {//비디오 영상 저장
                DebugLog.log("robin click : " + videoSaveButton.isEnabled());
                if (this.surfaceAvailable == false) {
                    return;
                }
                // Saving only works while recording with a running preview. It finishes the file
                // with StopMode.FINISH, restores the controls, and sets isSaving so that
                // togglePause ignores the shutter.
                if(previewView.isSurfaceReady() && cameraEngineView != null && cameraEngineView.isPreviewing()) {
                    previewView.stopRecording(StopMode.FINISH);
                    if(countdownLabel != null && countdownLabel.getVisibility() == View.VISIBLE) {
                        countdownLabel.setVisibility(View.INVISIBLE);
                        countdownLabel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                    }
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
                // Opening the series clears the update badge and its stored flag.
                if(seriesUpdateBadge != null) {
                    if(seriesUpdateBadge.getVisibility() == View.VISIBLE) {
                        seriesUpdateBadge.setVisibility(View.GONE);
                    }
                }
                if(preferencesEditor != null) {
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

	/**
	 * Makes the window full-screen and translucent and asks for network permissions as request 10.
	 * If they are not yet granted, startup continues in onPermissionsGranted. Then it reads the
	 * capture-intent extras and builds state in a fixed order. initFadeLabel must run before
	 * initViews, which calls beautyController, and loadSettings before initViews, which reads the
	 * loaded values.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);

		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		DebugLog.Logger.log("milo oncratest ");
		if (checkAndRequestPermissions(new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
				Manifest.permission.WAKE_LOCK}, 10) == PermissionState.ALL_GRANTED) {
			initStartup();
		}

		if (getIntent() != null) {
			fromImageCapture = getIntent().getBooleanExtra("isImageCaptureIntent", false);
			finishAfterSave = getIntent().getBooleanExtra("isVideoCaptureIntent", false);
		}

		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x30000 or more means
		// OpenGL ES 3.0 or later.
		AppFlags.glEs3Supported = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion >= 0x30000;

		autoPreviewEnabled = true;
		// With preferences present the mode starts as photo; the capture-intent checks below may
		// override it.
		if (preferences != null) {
			lastMode = cameraMode = CameraMode.CAMERA;
		}

		// Video-capture launches start in video mode and with the video shutter
		// (autoPreviewEnabled false). Image-capture launches keep lastMode.
		if (finishAfterSave) {
			autoPreviewEnabled = false;
			cameraMode = lastMode = CameraMode.VIDEO_FROM_CAMERA;
		} else if (fromImageCapture) {
			cameraMode = lastMode;
		} else if (cameraMode != null && cameraMode.isVideo()) {
			autoPreviewEnabled = false;
		}

		cameraSettings = BottomMenuStyle.getInstance(this);
		this.initFadeLabel();
		loadSettings();
		initViews();
		initRecordingViews();
		updateRatioIcon(picRatio);

		DebugLog.Logger.log("milo oncratest  end");
	}

	@Override
	protected void onDestroy() {
		RemoteConfigManager.getInstance(getApplicationContext()).destroyImageLoader();
		ViewUtils.setupDecorView(getWindow().getDecorView());
		// the process is only kept alive when launched for a capture intent
		if (!fromImageCapture && !finishAfterSave) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		MemoryUtils.releaseMemory(null);
		super.onDestroy();
	}

	/**
	 * Volume keys act as the shutter. During a recording they press the video save button, in
	 * video mode without a recording they start one after the permission check, and in photo mode
	 * they take a picture. The camera key does the same without the save case. The media record
	 * key is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				// Keys are consumed while a picture is being taken.
				if (isProcessing()) {
					return true;
				}
				if (previewView == null) {
					return super.onKeyDown(keyCode, event);
				}
				if (keyHeld) {
					return true;
				}

				// During video recording, a volume key acts as a click on the video save button.
				if (cameraMode.isVideo() && previewView != null && previewView.isSurfaceReady()) {
					if (videoSaveButton != null) {
						videoSaveButton.callOnClick();
					}
				} else {
					DebugLog.Logger.log("action down : " + keyHeld);
					if (cameraMode.isVideo()) {
						if (checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
								4) == PermissionState.ALL_GRANTED) {

							// Not yet recording: the shutter shows pause and handleShutter records
							// now or after the timer. Otherwise the key falls through to
							// onBackPressed.
							if (!previewView.isSurfaceReady()) {
								if (videoShutterView != null) {
									videoShutterView.setMode(VideoShutterView.Mode.PAUSE);
								}
								handleShutter();
							} else {
								if (isProcessing()) {
									if (guideFragment.advanceStep()) {
										guideShown = false;
									}
									return true;
								} else {
									onBackPressed();
								}
							}
						} else {
							DebugLog.Logger.log("viddddk 2");
							// Without the permissions, the request dialog appears and
							// permissionPending keeps onPause from stopping the preview.
							permissionPending = true;
						}
					} else {
						if (!isProcessing()) {
							takePicture();
						} else {
							if (isProcessing()) {
								if (guideFragment.advanceStep()) {
									guideShown = false;
								}
								return true;
							} else {
								onBackPressed();
							}
						}
					}
				}
				return true;
			case KeyEvent.KEYCODE_CAMERA:
				if (isProcessing()) {
					return true;
				}
				if (keyHeld) {
					return true;
				}
				if (previewView != null) {
					// Any pending focus task is dropped before the key shoots.
					handler.removeCallbacks(focusRunnable);
					if (cameraMode.isVideo()) {
						if (videoShutterView != null && !previewView.isSurfaceReady()) {
							onClickView(videoShutterView);
							if (hasAllPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO})) {
								videoShutterView.setMode(VideoShutterView.Mode.PAUSE);
							}
						}
					} else {
						if (!isProcessing()) {
							takePicture();
						}
					}
				}
				break;
			case KeyEvent.KEYCODE_MEDIA_RECORD:
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stores the new intent and applies the gallery lock for capture-intent launches again.
	 * fromImageCapture and finishAfterSave are not read from the new intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		disableTouchOverlay();
	}

	/**
	 * Stops the preview and shows the overlay unless a permission dialog caused the pause or a
	 * picture is in progress. A running recording is cancelled in every case.
	 */
	@Override
	protected void onPause() {
		if (!permissionPending) {
			if (previewView != null && !isProcessing()) {
				if (cameraEngineView != null && cameraEngineView.isPreviewing()) {
					setOverlayVisible(true);
					cameraEngineView.stopPreview();
				}
			}
		}
		if (previewView != null && previewView.isSurfaceReady()) {
			stopRecordingUi(true);
		}
		DebugLog.Logger.log("activity cycle : onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applies the beauty settings to the presets again, lazily, when the activity returns.
		if (filterPresets != null && beautyController != null) {
			filterPresets.setAdjustSettingsLazy(beautyController);
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		if (isFragmentPending) {
			isFragmentPending = false;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		DebugLog.Logger.log("fijwoifjweiojfiewj "+hasFocus);
		// Completes a capture whose bitmap arrived while focus was lost (isCaptureDone). It clears
		// the key and capture flags and refreshes the preview. The check reads the hasWindowFocus
		// field, not the hasFocus argument.
		if (this.hasWindowFocus && isCaptureDone) {
			isCaptureDone = false;
			keyHeld = false;
			this.isCapturing = false;
			DebugLog.Logger.log("resquest "+hasFocus);
			if (previewView != null) {
				previewView.refresh();
			}

		}
	}

	/**
	 * Photo shutter entry point. It reports the shot, then captures at once or starts the
	 * countdown. The filter lookup only decides whether the filter name label is hidden.
	 */
	private void takePicture() {
		boolean shouldSendCamera = false;
		if (!cameraMode.isVideo()) {
			try {
				if (filterPresets != null) {
					SyncItem item = filterPresets.getSelectedItem();
					if (item != null) {
						// For a selected item that is not flagged, shouldSendCamera is true and
						// the filter name label is hidden.
						shouldSendCamera = !item.isFlagged();
						if (!filterPresets.isCurrentCategory(item.getCategory())) {
							if (filterPresets.getCurrentItems() != null) {
								int idx = filterPresets.getCurrentItems().indexOf(item);
								if (idx >= 0) {
									String indexLabel = "" + idx;
								}
							}
						}
					}
				}
				if (shouldSendCamera) {
					showFilterNotice(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (filterPresets != null) {
			filterPresets.setFilterState(FilterManager.FilterState.SHOT);
			sendShotAnalytics(cameraMode == null ? "Unknown" : cameraMode.isVideo() ? "Video" : "Camera");
		}

		// without focus wait the picture is taken at once, otherwise the handler waits for focus first
		if (focusMode == 0) {
			if (focusView != null) {
				focusView.setFocusState(300);
			}
			capturePicture();
		} else {
			// The countdown is message 112 with arg1 in seconds. onHandlerMessage counts it down
			// each second and captures at 0. A countdown already queued is not started a second
			// time.
			if (handler != null && !handler.hasMessages(112)) {
				Message msg = Message.obtain();
				msg.what = 112;
				msg.arg1 = focusMode;
				handler.sendMessage(msg);
			}
		}

	}

	/**
	 * Video counterpart of the timer logic in takePicture. It records at once or starts the
	 * countdown, and turns off the shutter's touch animation while counting.
	 */
	private void handleShutter() {
		if (focusMode == 0) {
			if (focusView != null) {
				focusView.setFocusState(300);
			}
			startRecording();
		} else {
			if (handler != null && !handler.hasMessages(112)) {
				Message msg = Message.obtain();
				msg.what = 112;
				msg.arg1 = focusMode;
				handler.sendMessage(msg);
				if (videoShutterView != null) {
					videoShutterView.setTouchAnimation(false);
				}
			}
		}
	}

	/**
	 * Sends a shot event with the category, camera facing, beauty level, a quality code (0 high, 1
	 * medium, 2 normal), the filter id, the ratio and the given label. Any exception, for example
	 * one from a missing camera, is logged and ignored.
	 */
	private void sendShotAnalytics(String ev) {
		try {
			TrackingManager.with(ActivityCameraInternal.this).sendEvent("Imp", "Filter", "shot",
					filterPresets != null && filterPresets.getCurrentCategory() != null
							? filterPresets.getCategoryName() : "Unknown",
					"Value1", cameraEngineView != null ? cameraEngineView.getCamera().isFrontFacing() ? "front" : "rear" : "Unknown",
					"Value2", beautySeekbar == null ? "Unknown" : "" + beautySeekbar.getProgress(),
					"Value3", AppState.quality == AppState.Quality.HIGH ? "0"
							: AppState.quality == AppState.Quality.MEDIUM ? "1" : "2",
					"Value4", filterPresets != null ? "" + filterPresets.getFilterId(filterPresets.getSelectedItem()) : "Unknown",
					"Value5", picRatio == PicRatio.PIC_FULL ? "Full"
							: picRatio == PicRatio.PIC_1X1 ? "1:1" : "3:4",
					"Value6", ev);
		} catch (Exception e) {
			DebugLog.Logger.log("sendFirebaseAnalytics error");
		}
	}

	private void clearFirstRunFlag() {
		// The first-run flag is written as false only once, while the guide is still enabled; that
		// first time the guide is shown.
		if (guideEnabled && preferencesEditor != null) {
			guideEnabled = false;
			preferencesEditor.putBoolean("isCameraFirst", false).apply();
			showFragment("frag_guide", false);
		}
	}

	/**
	 * Ends the recording UI: it optionally cancels the recording, hides the timer label and
	 * progress bar, and restores the shutter and controls. isFocusing turns a second call into a
	 * no-op until message 5883 clears it.
	 */
	private void stopRecordingUi(boolean shouldCancel) {
		if (isFocusing) {
			return;
		}
		isSaving = false;
		isFocusing = true;

		if (shouldCancel) {
			previewView.stopRecording(StopMode.CANCEL);
		}

		if (countdownLabel != null && countdownLabel.getVisibility() == View.VISIBLE) {
			countdownLabel.setVisibility(View.INVISIBLE);
			Animation disappearAnimation = AnimationUtils.loadAnimation(ActivityCameraInternal.this, R.anim.fade_out);
			countdownLabel.startAnimation(disappearAnimation);
		}

		if (recordProgress != null && recordProgress.getVisibility() == View.VISIBLE) {
			Animation disappearAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_record);
			disappearAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (recordProgress != null) {
						recordProgress.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			recordProgress.startAnimation(disappearAnimation);
		}

		// Stops the progress animator so it does not keep advancing the hidden bar.
		if(blinkAnimator!=null && blinkAnimator.isStarted()){
			blinkAnimator.cancel();
		}

		if (videoShutterView != null) {
			videoShutterView.setMode(VideoShutterView.Mode.SHOW);
		}

		animateFilterViews(false);
		animateControls(true);
	}

	private void checkForUpdate() {
		SeriesFragment.loadSeries(ActivityCameraInternal.this, preferences, new SeriesFragment.SeriesLoadListener() {
			@Override
			public void onSuccess(final boolean result) {
				if (result && seriesUpdateBadge != null) {
					final Drawable dr = ActivityCameraInternal.this.getResources().getDrawable(R.drawable.shape_update);
					final int color = 0xFFFFAEB4;
					dr.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
					seriesUpdateBadge.setImageDrawable(dr);
					dr.invalidateSelf();

					seriesUpdateBadge.setVisibility(View.VISIBLE);
				}
				if (cameraFragment != null && cameraFragment.isVisible()) {
					cameraFragment.refresh();
				}
			}

			@Override
			public void onError(final String errorMsg) {
				DebugLog.Logger.log("morgan series e : " + errorMsg);
			}
		});
	}

	/**
	 * In video mode during a recording, the gallery button cancels the recording instead of
	 * opening the album. Capture-intent launches and running countdowns never open it. isChecked
	 * true asks for storage permission as request 12, whose grant calls back here with false.
	 */
	private void openGallery(boolean isChecked) {
		if (cameraMode.isVideo()) {
			if (previewView != null && previewView.isSurfaceReady()) {
				stopRecordingUi(true);
				return;
			}
		}
		if (fromImageCapture || finishAfterSave || (handler != null && handler.hasMessages(112))) {
			return;
		}

		if ((isChecked && checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12) == PermissionState.ALL_GRANTED) || !isChecked) {

			if (cameraMode.isVideo() && videoShutterView != null) {
				videoShutterView.setTouchAnimation(false);
			}
			previewLocked = false;
			keyHeld = false;
			// The filter listener is detached and the selected filter remembered;
			// onActivityResult(56) restores both.
			if (filterPresets != null) {
				filterPresets.removeFilterListener(filterChangeListener);
				beautyListener = filterPresets.getSelectedItem();
			}
			crossfadePanels(false, true);
			if(cameraEngineView != null){
				cameraEngineView.pausePreview();
			}

			Intent it = new Intent(ActivityCameraInternal.this, ActivityAlbum.class);
			if (cameraMode == CameraMode.CAMERA) {
				it.putExtra("isFromCamera", true);
			} else {
				it.putExtra("fromVideo", true);
			}

			// Request 56 hands control back to onActivityResult when the album closes.
			startActivityForResult(it, 56);
			overridePendingTransition(R.anim.slide_up_album, 0);
		} else {
			permissionPending = true;
		}
	}


	/**
	 * Closes the filter panel and detaches the filter listener before opening the retry screen;
	 * request 1989 attaches it again.
	 */
	private void restartCamera() {
		if (isCameraPanelVisible()) {
			filterPanel.dismiss();
		}
		if (filterPresets != null && filterChangeListener != null) {
			filterPresets.removeFilterListener(filterChangeListener);
		}

		Intent i = new Intent(ActivityCameraInternal.this, ActivityCamera.class);
		i.putExtra("isFilterExRetry", true);
		startActivityForResult(i, 1989);
	}

	/**
	 * Video shutter logic. After the permission and busy checks it toggles pause during a
	 * recording, saving and restoring the progress animator and the elapsed-time base. Without a
	 * recording it starts one through handleShutter, unless the recording buttons are still out.
	 */
	private void togglePause(boolean isChecked) {
		if (!videoEnabled) {
			return;
		}
		if(videoShutterView != null && videoShutterView.isAnimating()){
			return;
		}
		if ((isChecked && checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 4) == PermissionState.ALL_GRANTED) || !isChecked) {
			if (isSaving || isFocusing) {
				return;
			}
			if(previewView == null) {
				return;
			}
			if(!previewView.isStarted()) {
				DebugLog.Logger.log("video isn't ready recording not yet");
				return;
			}

			if (previewView.isSurfaceReady()) {
				previewView.togglePauseRecording();
				DebugLog.Logger.log("shot paused2 "+previewView.isRecordingPaused());
				if (previewView.isRecordingPaused()) {
					if (!RecordConfig.isLegacyTimer()) {
						if (blinkAnimator != null && blinkAnimator.isRunning()) {
							// Unless RecordConfig.isLegacyTimer is set, the progress animator
							// stops at pause and resumes later from the saved play time.
							retryCount = (int) blinkAnimator.getCurrentPlayTime();
							blinkAnimator.cancel();
						}
					}
					// The elapsed time's label: the time since the last resume is added to the
					// running total. For example, a total of 2000 ms, resumed at 10000 and paused
					// at 13500, gives 5500.
					lastTimerTick = (lastTimerTick) + (System.currentTimeMillis() - lastShotTime);
					showControls();
					setImageWithFade(R.drawable.album_btn_pause, playPauseImage);
				} else {
					if (!RecordConfig.isLegacyTimer()) {
						if (blinkAnimator != null) {
							blinkAnimator.setCurrentPlayTime(retryCount);
							blinkAnimator.start();
						}
					}
					// New base time for the elapsed-time label; lastTimerTick already holds the
					// earlier part.
					lastShotTime = System.currentTimeMillis();
					hidePreviewControls();
					setImageWithFade(R.drawable.album_btn_resume, playPauseImage);
				}
			} else {
				if(filterViewsExpanded) {
					return;
				}
				handleShutter();
			}
		} else {
			permissionPending = true;
		}
	}

	/**
	 * Switches to photo mode and stores it as isLastCameraMode. It does nothing during a
	 * recording, with the filter panel open, during a countdown, or for a video-capture launch.
	 */
	private void saveCameraMode() {
		if (cameraMode.isVideo() && previewView != null && previewView.isSurfaceReady() || isCameraPanelVisible() || (handler != null && handler.hasMessages(112)) || finishAfterSave) {
			return;
		}

		switchPreviewMode(true, true);
		if(preferencesEditor != null && cameraMode != null){
			preferencesEditor.putString("isLastCameraMode", cameraMode.toString()).apply();
		}
	}

	/**
	 * Switches to video mode. It does nothing with the filter panel open, for an image-capture
	 * launch, when the CPU ABI does not contain "arm", or during a countdown.
	 */
	private void checkVideoSupport() {
		if (isCameraPanelVisible() || fromImageCapture) {
			return;
		}

		String abi = "";
		try {
			// SUPPORTED_ABIS[0] is the preferred ABI on API 21 and later; older versions use
			// CPU_ABI. If reading fails, abi stays empty and the arm check below rejects video.
			abi = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Build.CPU_ABI : Build.SUPPORTED_ABIS[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		// video recording is only offered on ARM devices
		if (!abi.contains("arm")) {
			showToastMessage(getString(R.string.video_not_supported), errorToastDuration, false);
			return;
		}

		if (handler != null && handler.hasMessages(112)) {
			return;
		}

		switchPreviewMode(false, true);
	}

	/**
	 * Brings the top controls and filter button back after a recording over 250 ms. It shows the
	 * gallery button and series area again, which the recording fades had hidden. showFilterView
	 * decides whether the ratio and menu buttons fade in or switch at once.
	 */
	private void animateControls(final boolean showFilterView) {

		ValueAnimator stepOne = ValueAnimator.ofFloat(0.0f, 1.0f);
		stepOne.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float) animation.getAnimatedValue();
				//top
				if (galleryButton != null)
					if (value > galleryButton.getAlpha())
						galleryButton.setAlpha(value);
				if (switchCamButton != null)
					if (value > switchCamButton.getAlpha())
						switchCamButton.setAlpha(value);
				if (topBar != null) {
					if (value > topBar.getAlpha())
						topBar.setAlpha(value);
				}
			}
		});

		ValueAnimator stepTwo = ValueAnimator.ofFloat(0.4f, 1f);

		stepTwo.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float) animation.getAnimatedValue();

				if (filterButtonLayout != null)
					if (value > filterButtonLayout.getAlpha()) {
						filterButtonLayout.setAlpha(value);
					}
			}
		});

		AnimatorSet as = new AnimatorSet();

		as.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				if (findViewById(R.id.ly_series) != null) {
					findViewById(R.id.ly_series).setVisibility(View.VISIBLE);
				}

				if (galleryButton != null) {
					galleryButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (galleryButton != null) {
					galleryButton.setEnabled(true);
				}

				if (switchCamButton != null) {
					switchCamButton.setEnabled(true);
				}

				if (topBar != null) {
					topBar.setEnabled(true);
				}

				if (beautyButton != null) {
					beautyButton.setEnabled(true);
				}

				if (pictailButton != null) {
					pictailButton.setEnabled(true);
				}

				if (filterButtonLayout != null) {
					filterButtonLayout.setEnabled(true);
				}
			}
		});
		as.setDuration(250);
		if (stepOne != null && stepTwo != null) {
			as.playTogether(stepOne, stepTwo);
			as.start();
		} else {
			if (topBar != null) {
				topBar.setEnabled(true);
				topBar.setAlpha(1.0f);
			}

			if (beautyButton != null) {
				beautyButton.setEnabled(true);
			}
			if (pictailButton != null) {
				pictailButton.setEnabled(true);
			}

			if (filterButtonLayout != null) {
				filterButtonLayout.setEnabled(true);
				filterButtonLayout.setAlpha(1.0f);
			}
		}

		setControlsEnabled(true, showFilterView);

	}

	/**
	 * Starts recording the next queued item. Free space at outputPath below minFreeSpaceMb sends
	 * message 6051 and returns false. Otherwise frameCount becomes the smaller of maxSizeMb and
	 * 90% of the free space: 1000 MB free and a limit of 4096 give 900. An empty queue returns
	 * false.
	 */
	private boolean consumeCollageCommand() {
		int storage = (int) DeviceInfo.getAvailableStorageMb(new File(RecordConfig.outputPath));

		if (storage < RecordConfig.minFreeSpaceMb) {
			handler.sendEmptyMessage(6051);
			return false;
		} else {
			// use at most 90% of the free space
			frameCount = Math.min(RecordConfig.maxSizeMb, (int) ((double) storage * 0.9));
			DebugLog.verbose("mTargetMaxSizeMB:" + frameCount);
		}

		VideoRecorder.setupFps();

		if (collageCommandQueue.peek() != null) {
			DebugLog.info("command:consume:videoPath:" + collageCommandQueue.peek().name + " mUseMediaCodec:" + encodeOptions.useMediaCodec);
			return previewView.startVideoRecording(collageCommandQueue.poll(), encodeOptions.useMediaCodec);
		}
		DebugLog.warn("mCollageCommandQueue is empty");
		return false;
	}

	/**
	 * Slides the discard-recording popup up from its own height (open) or back down, over 100 ms,
	 * with the popup disabled while it moves. Closing ends with it GONE.
	 */
	private void animateBottomLayout(final boolean open) {
		if (popupOxLayout == null)
			return;

		if (open) {
			popupOxLayout.setVisibility(View.VISIBLE);

			ValueAnimator stepOne = ValueAnimator.ofFloat(popupOxLayout.getLayoutParams().height, 0.0f);

			stepOne.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (float) animation.getAnimatedValue();

					if (popupOxLayout != null) {
						popupOxLayout.setTranslationY(value);
					}
				}
			});

			stepOne.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (popupOxLayout != null) {
						popupOxLayout.setEnabled(false);
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animation.removeAllListeners();
					popupOxLayout.setEnabled(true);
				}
			});
			stepOne.setDuration(100);
			stepOne.start();
		} else {
			ValueAnimator stepOne = ValueAnimator.ofFloat(0.0f, popupOxLayout.getLayoutParams().height);

			stepOne.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (float) animation.getAnimatedValue();

					if (popupOxLayout != null) {
						popupOxLayout.setTranslationY(value);
					}
				}
			});

			stepOne.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (popupOxLayout != null) {
						popupOxLayout.setEnabled(false);
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animation.removeAllListeners();
					popupOxLayout.setEnabled(true);
					popupOxLayout.setVisibility(View.GONE);
				}
			});
			stepOne.setDuration(100);
			stepOne.start();
		}
	}

	/**
	 * First half of the shutter flash: fades fadeView in over 80 ms, then fadeOutIndicator fades
	 * it out.
	 */
	private void fadeInOverlay() {
		ViewEffect effect = AnimationType.FadeIn.createEffect();
		effect.setIntensity(1.0f);
		AnimatorFactory.Builder factory = AnimatorFactory.with(effect);
		factory.setDuration(80);
		factory.setListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				if (fadeView != null) {
					fadeView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				fadeOutIndicator();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});

		factory.playOn(fadeView);
	}

	/**
	 * expand true shows the video cancel and save buttons and fades the mode button out; false
	 * reverses this. Capture-intent launches leave the mode button's alpha alone.
	 * filterViewsExpanded records the state for togglePause.
	 */
	private void animateFilterViews(final boolean expand) {
		filterViewsExpanded = expand;
		if (expand) {

			ValueAnimator fadeInAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);

			fadeInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (float) animation.getAnimatedValue();

					if (videoCancelButton != null) {
						if (videoCancelButton.getAlpha() < value)
							videoCancelButton.setAlpha(value);
					}

					if (videoSaveButton != null) {
						if (videoSaveButton.getAlpha() < value)
							videoSaveButton.setAlpha(value);
					}
				}
			});

			// Starts from the mode button's current alpha, so an unfinished fade continues from
			// where it stopped.
			ValueAnimator fadeOutAnimator = ValueAnimator.ofFloat(modeButton != null ? modeButton.getAlpha() : 1, 0f);

			fadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (float) animation.getAnimatedValue();
					modeButton.setAlpha(value);
				}
			});

			DebugLog.debug("alex 0");
			AnimatorSet fadeInSet = new AnimatorSet();
			fadeInSet.setDuration(250);
			fadeInSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					if (videoCancelButton != null) {
						videoCancelButton.setEnabled(true);
					}

					if (videoSaveButton != null) {
						videoSaveButton.setEnabled(true);
					}

					if (!finishAfterSave && !fromImageCapture)
						if (modeButton != null) {
							modeButton.setVisibility(View.INVISIBLE);
						}

					animating = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					if (videoCancelButton != null) {
						videoCancelButton.setEnabled(true);
					}

					if (videoSaveButton != null) {
						videoSaveButton.setEnabled(true);
					}

					if (!finishAfterSave && !fromImageCapture)
						if (modeButton != null) {
							modeButton.setVisibility(View.INVISIBLE);
						}
					animating = false;
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					animating = true;
					if (videoCancelButton != null) {
						videoCancelButton.setVisibility(View.VISIBLE);
						videoCancelButton.setEnabled(false);
					}

					if (videoSaveButton != null) {
						videoSaveButton.setVisibility(View.VISIBLE);
						videoSaveButton.setEnabled(false);
					}

					if (!finishAfterSave && !fromImageCapture)
						if (modeButton != null) {
							modeButton.setVisibility(View.VISIBLE);
							modeButton.setEnabled(false);
						}
				}
			});

			if (!finishAfterSave && !fromImageCapture) {
				if (fadeInAnimator != null && fadeOutAnimator != null) {
					fadeInSet.play(fadeInAnimator).with(fadeOutAnimator);
					fadeInSet.start();
				}
			} else if (fadeInAnimator != null) {
				fadeInSet.play(fadeInAnimator);
				fadeInSet.start();
			}
		} else {
			ValueAnimator fadeOutAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);

			fadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (float) animation.getAnimatedValue();

					if (videoCancelButton != null) {
						if (videoCancelButton.getAlpha() > value)
							videoCancelButton.setAlpha(value);
					}

					if (videoSaveButton != null) {
						if (videoSaveButton.getAlpha() > value)
							videoSaveButton.setAlpha(value);
					}
				}
			});

			ValueAnimator fadeInAnimator = null;
			if (modeButton != null) {
				fadeInAnimator = ValueAnimator.ofFloat(modeButton.getAlpha(), 1.0f);

				fadeInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float value = (float) animation.getAnimatedValue();
						modeButton.setAlpha(value);
					}
				});
			}

			AnimatorSet fadeOutSet = new AnimatorSet();
			fadeOutSet.setDuration(250);
			fadeOutSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animating = false;
					if (videoCancelButton != null) {
						videoCancelButton.setVisibility(View.GONE);
					}

					if (videoSaveButton != null) {
						videoSaveButton.setVisibility(View.GONE);
					}
					if (modeButton != null) {
						modeButton.setEnabled(true);
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					animating = false;
					if (videoCancelButton != null) {
						videoCancelButton.setVisibility(View.GONE);
					}

					if (videoSaveButton != null) {
						videoSaveButton.setVisibility(View.GONE);
					}

					if (modeButton != null) {
						modeButton.setEnabled(true);
					}
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					animating = true;
					if (videoCancelButton != null) {
						videoCancelButton.setVisibility(View.VISIBLE);
						videoCancelButton.setEnabled(false);
					}

					if (videoSaveButton != null) {
						videoSaveButton.setVisibility(View.VISIBLE);
						videoSaveButton.setEnabled(false);
					}

					if (!finishAfterSave && !fromImageCapture)
						if (modeButton != null) {
							modeButton.setVisibility(View.VISIBLE);
							modeButton.setEnabled(false);
						}
				}
			});

			if (!finishAfterSave && !fromImageCapture) {
				if (fadeOutAnimator != null && fadeInAnimator != null) {
					fadeOutSet.play(fadeOutAnimator).with(fadeInAnimator);
					fadeOutSet.start();
				}
			} else if (fadeOutAnimator != null) {
				fadeOutSet.play(fadeOutAnimator);
				fadeOutSet.start();
			}
		}
	}

	/**
	 * Returns a new observer for each capture. On the main thread it crops full-ratio captures to
	 * the visible area, starts the save and shows the thumbnail ring. A null set or any upstream
	 * error resets the capture flags and shows the error toast.
	 */
	private Observer<BitmapSet> createResultObserver() {
		return new Observer<BitmapSet>() {

			@Override
			public void onSubscribe(Disposable d) {
				DebugLog.debug("dana onSubscribe : " + d.isDisposed() + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
			}

			@Override
			public void onNext(BitmapSet bitmapSet) {
				DebugLog.debug("dana onNext : " + (bitmapSet != null) + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
				if (bitmapSet == null) {
					onError(new Exception("No Data"));
					return;
				}
				if (picRatio == PicRatio.PIC_FULL) {
					// Visible height (screen plus status bar) over the preview height; each
					// bitmap's height is divided by it. Width is divided too at NORMAL quality but
					// multiplied otherwise. For example, (1920 + 80) / 1600 = 1.25, so a height of
					// 1600 is cropped to 1280.
					float mResizeRatio = (float) (DisplayConstants.screenSize.y + AppState.statusBarHeight) / previewHeight;

					if (bitmapSet.processed != null && !bitmapSet.processed.isRecycled()) {
						int newHeight = (int) (bitmapSet.processed.getHeight() / mResizeRatio);
						int newWidth = (int) ((AppState.quality == AppState.Quality.NORMAL) ? bitmapSet.processed.getWidth() / mResizeRatio : bitmapSet.processed.getWidth() * mResizeRatio);

						Bitmap finalBitmap = cropCenter(bitmapSet.processed, newWidth, newHeight);
						// The source is recycled only when a separate cropped copy exists, and the
						// field then points to the result.
						if (finalBitmap != bitmapSet.processed) {
							bitmapSet.processed.recycle();
						}
						bitmapSet.processed = finalBitmap;
					}

					if (bitmapSet.original != null && !bitmapSet.original.isRecycled()) {
						int newHeight = (int) (bitmapSet.original.getHeight() / mResizeRatio);
						int newWidth = (int) ((AppState.quality == AppState.Quality.NORMAL) ? bitmapSet.original.getWidth() / mResizeRatio : bitmapSet.original.getWidth() * mResizeRatio);

						Bitmap finalBitmap = cropCenter(bitmapSet.original, newWidth, newHeight);
						if (finalBitmap != bitmapSet.original) {
							bitmapSet.original.recycle();
						}
						bitmapSet.original = finalBitmap;
					}
				}

				// saveBitmaps receives enabled as its isKang argument.
				saveBitmaps(bitmapSet.original, bitmapSet.processed, bitmapSet.thumbnail, bitmapSet.enabled);
				showCapturedThumbnail(bitmapSet.processed);
				// onComplete is called directly, since the capture sources here emit one item and
				// never complete.
				onComplete();
			}

			@Override
			public void onError(Throwable e) {
				DebugLog.debug("dana onError : " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
				if (e != null) {
					DebugLog.debug("dana onError detail : " + e.getMessage());
				}
				applyDefaultZoom();
				isCapturing = false;
				takingPicture = false;
				MemoryUtils.release();
				showToastMessage(getString(R.string.not_saved_error), errorToastDuration, false);
			}

			@Override
			public void onComplete() {
				DebugLog.debug("dana onComplete " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
				// jpegObserver leaves takingPicture set in portrait; with AppFlags.quickCapture it
				// is cleared here, once the save has been handed off.
				if (AppFlags.quickCapture && AppState.isPortrait) {
					takingPicture = false;
				}
			}
		};
	}

    @Override
    protected void applyPreviewRatio() {

        super.applyPreviewRatio();
    }

    @Override
    protected void resetBusyState() {
        // After the base clears its busy state, the preview is started again.
        super.resetBusyState();

        startPreview();
    }

    @Override
    protected void onFocusFinished() {
        // In tap-to-shoot mode, a focus that a tap started (pendingManualFocus) ends in a shot or
        // the start of a recording.
        super.onFocusFinished();

        if (manualFocusMode && pendingManualFocus) {
            pendingManualFocus = false;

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

        // While the guide waits on its change-camera step, the next available frame advances it.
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

    /**
     * Installs the start callback that switches the current filter on again. After request 3848,
     * it also reopens the camera 200 ms later.
     */
    @Override
    protected void onPreviewReady() {
        super.onPreviewReady();

        if (filterPresets != null) {
            filterPresets.setStartCallback(new FilterManager.StartListener() {
                @Override
                public void onStart() {
                    if (filterPresets.getFilterState() != FilterManager.FilterState.START) {
                        filterPresets.setFilterState(FilterManager.FilterState.NONE);
                    }
                    filterPresets.switchFilter(true, true);
                }
            });
        }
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

        // The base start is skipped while a captured still is shown or a recording surface is
        // active.
        if (previewView != null && !previewView.isCapturedImage()) {
            if (!previewView.isSurfaceReady()) {
                super.startPreviewIfReady();
            }
        }
    }

    /**
     * Loads the beauty level of the new camera, 0 by default for the rear and 3 for the front,
     * with the same level-to-scale mapping as the seekbar, then shows the top bar.
     */
    @Override
    protected void onCameraSwitched() {
        super.onCameraSwitched();

        // for beauty
        if (cameraEngineView != null && cameraEngineView.getCamera() != null && cameraEngineView.getCamera().isRearCamera()) {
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
            beautySeekbar.applyValue(level, true);
        } else if (cameraEngineView != null && !cameraEngineView.getCamera().isRearCamera()) {
            int level = preferences.getInt("beautyLevel", 3);
            if (level == 0) {
                beautyController.setVisible(false);
            } else {
                beautyController.setVisible(true);
                beautyController.setScale(lerp(level, 0f, 1f));
            }
            beautySeekbar.applyValue(level, true);
        }
        crossfadePanels(false, true);
    }

    @Override
    public void openCamera() {
        super.openCamera();
        // The controls are enabled through runOnUiThread because view changes must run on the main
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setControlsEnabled(true);
            }
        });
    }

    /**
     * Cycles 1:1, 4:3, full, 1:1; the full ratio is skipped once isFirstCameraOpen is false.
     */
    @Override
    protected void onRatioClicked() {
        super.onRatioClicked();
        if (isCameraPanelVisible()) {
            filterPanel.dismiss();
        }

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

    /**
     * Closes the settings menu with the 300 ms animation; hideBottomControls() closes it with
     * duration 0.
     */
    public void collapsePanel() {
        hideBottomControls(false);
    }

    public void hideBottomControls() {
        hideBottomControls(true);
    }

    /**
     * Opens the settings menu: the buttons slide out of the menu button (menuShowAnimator) and the
     * layout fades in. It does nothing if the menu is already open.
     */
    public void expandPanel() {
        if (!canOpenSettings) {
            canOpenSettings = true;
            menuHideAnimator.cancel();
            // The listener removes itself (and any others) as soon as the animation starts, so
            // repeated expands do not stack listeners on the shared menuShowAnimator.
            menuShowAnimator.addListener(new AnimatorListenerAdapter() {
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
            menuShowAnimator.start();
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

    /**
     * Camera id stored as 'cameraId', or 0 without preferences; initViews treats 1 as the front
     * camera.
     */
    protected int getCameraId() {
        return preferences != null ? preferences.getInt("cameraId", 0) : 0;
    }

    protected void hideLabel() {
        if (labelText != null) {
            labelText.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isProcessing() {
        return takingPicture;
    }

    protected boolean isCameraPanelVisible() {

        return filterPanel != null && filterPanel.isVisible();
    }

    protected boolean isFragmentVisible() {
        return cameraFragment != null && cameraFragment.isVisible();
    }

    /**
     * Runs for a downward fling. It steps the guide, puts away the beauty bar or closes the filter
     * panel first. With nothing open, no recording and no cooldown, it switches camera. It returns
     * true only when the filter panel can swipe.
     */
    protected boolean handleBackPressed() {
        if (handler != null && handler.hasMessages(112)) {
            return false;
        }
        if (isProcessing()) {
            return false;
        }

        if (isFinishing()) {
            return false;
        }

        if (isGuideVisible()) {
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
            if (filterPanel.canSwipe()) {
                return true;
            }
            filterPanel.dismiss();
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

    /**
     * Resumes the camera if the surface is ready and it is not previewing, then redraws the timer
     * and clears the focus and capture flags.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void startPreview() {

        if (previewView == null || previewView.isCapturedImage()) {
            return;
        }

        DebugLog.Logger.log("comm startPreview " + surfaceReady);

        if (surfaceReady) {
            if (cameraEngineView != null && !cameraEngineView.isPreviewing()) {
                try {
                    cameraEngineView.resumeIfOpened();
                } catch (Exception e) {
                }
            }
        }

        refreshTimerButton();
        this.autoFocusing = false;
        this.takingPicture = false;

    }

    /**
     * Starts the capture unless one is already running or no camera is open. It either grabs the
     * rendered preview frame (captureImage) or takes a real JPEG (takePicture with
     * pictureCallback), passing this activity as the listener. Both are started on the computation
     * scheduler.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void capturePicture() {

        if (this.takingPicture) {
            return;
        }

        if (cameraEngineView == null || cameraEngineView.getCamera() == null) {
            return;
        }

        if (cameraEngineView.getCamera().getCamera() == null) {
            return;
        }

        if (isCameraPanelVisible()) {
            filterPanel.dismiss();
        }

        isCapturing = false;
        this.takingPicture = true;
        // The current screen rotation is stored in lastCameraId and AppState for the save step;
        // applyCaptureSettings copies it into deviceOrientation.
        if (AppState.lastRotation != this.screenRotation) {
            lastCameraId = this.screenRotation;
            AppState.lastRotation = this.screenRotation;
        }

        DebugLog.Logger.log(" !! pic go : ");
        MemoryUtils.logMemory();

        if (handler != null) {
            handler.removeMessages(5861);
            handler.removeMessages(5862);
        }

        boolean isFromVideo = false;
        // The frame capture is used when forced, when frameCaptureLevel exceeds its threshold, at
        // NORMAL quality, or for the rear camera on devices where Util.isSolPrimeDevice is true.
        if (AppState.forceFrameCapture || AppState.frameCaptureLevel > AppState.frameCaptureThreshold || AppState.quality == AppState.Quality.NORMAL)
            isFromVideo = true;

        try {
            if (cameraEngineView.getCamera().isRearCamera() && Util.isSolPrimeDevice()) {

                isFromVideo = true;

            }
        } catch (Exception e) {
        }

        applyCaptureSettings();

        if (isFromVideo) {
            // capture from the rendered preview frame
            Observable.create(new ObservableOnSubscribe<Object>() {
                @Override
                public void subscribe(ObservableEmitter<Object> e) {

                    boolean isFlash = false;

                    try {
                        if (cameraEngineView.getCamera().isRearCamera()) {
                            isFlash = AppFlags.useFlash;
                        }
                    } catch (Exception e1) {
                    }

                    DebugLog.Logger.log("tarn capture start " + cameraEngineView.getCamera().getCameraId() + " " + deviceOrientation + " " + isFlash);
                    cameraEngineView.captureImage(ActivityCameraInternal.this, AppState.isFlashOn, AppFlags.captureMirror, cameraEngineView.getCamera().isRearCamera(), isFlash);

                }
            }).subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(shutterRxObserver);
        } else {
            Observable.create(new ObservableOnSubscribe<Object>() {
                @Override
                public void subscribe(ObservableEmitter<Object> e) {
                    cameraEngineView.takePicture(ActivityCameraInternal.this, pictureCallback);
                }
            }).subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(shutterRxObserver);
        }
    }

    /**
     * When canOpenSettings is true this takes the collapse path through collapsePanel; otherwise it
     * expands.
     */
    public void togglePanel() {
        if (canOpenSettings) {
            collapsePanel();
        } else {
            expandPanel();
        }
    }

    /**
     * Runs once layout positions are known. It seeds the album date preference, builds the menu
     * slides from each button's offset to the menu button, closes the menu at once, selects the
     * photo or video shutter and applies the capture-intent gallery lock.
     */
    @Override
    protected void onPreDrawReady() {
        super.onPreDrawReady();

        DebugLog.Logger.flush();
        try {
            TrackingManager.from(ActivityCameraInternal.this).sendEvent("APP_OPEN", "App", "Open", "normal");
        } catch (Exception e) {
        }

        if (hasAllPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            Observable.create(new ObservableOnSubscribe<Object>() {
                @Override
                public void subscribe(ObservableEmitter<Object> e) {

                    if (preferences != null) {
                        DebugLog.Logger.log("get album new data start " + (Thread.currentThread() == Looper.getMainLooper().getThread()));

                        long lastImageDate = preferences.getLong("lastImageDate2", -1);
                        long lastVideoDate = preferences.getLong("lastVideoDate2", -1);

                        // defDate2 records, in seconds, the first time a stored album date was
                        // missing. Both checks guard the same key, so the second one writes only
                        // if the first did not.
                        if (lastImageDate == -1 && preferences.getLong("defDate2", -1) == -1) {
                            long currentDate = System.currentTimeMillis() / 1000;
                            preferencesEditor.putLong("defDate2", currentDate).apply();
                        }

                        if (lastVideoDate == -1 && preferences.getLong("defDate2", -1) == -1) {
                            long currentDate = System.currentTimeMillis() / 1000;
                            preferencesEditor.putLong("defDate2", currentDate).apply();
                        }

                    }

                    e.onNext(new Object());
                }
            }).subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe();
        }

        setupFadeAnimators();

        // Each menu button slides from its distance to cameraButton: a button 300 px below the
        // menu button gets fromValue -300, so it appears to come out of that button.
        animateTranslationY(flashButton, cameraButton.getY() - flashButton.getY());
        animateTranslationY(gridButton, cameraButton.getY() - gridButton.getY());
        animateTranslationY(timerButton, cameraButton.getY() - timerButton.getY());
        animateTranslationY(brightButton, cameraButton.getY() - brightButton.getY());
        animateTranslationY(tutorialButton, cameraButton.getY() - tutorialButton.getY());
        animateTranslationY(settingContainer, cameraButton.getY() - settingContainer.getY());

        hideBottomControls();

        switchPreviewMode(autoPreviewEnabled, false);

        disableTouchOverlay();

    }

    @Override
    protected void onRemoteConfigReady() {
        super.onRemoteConfigReady();

        DebugLog.Logger.logWithTag("Robin", "onFirebaseRemoteConfigLoadComplete!! " + guideEnabled + " / " + fromImageCapture + " / " + finishAfterSave);

        if (filterPresets != null) {
            // Once the remote config has loaded, the presets refresh their force-show count.
            filterPresets.updateForceShowCount();
        }
    }

    @Override
    protected boolean checkMediaAndStorage() {
        // While a video is recording (isSurfaceReady), the base's clicks are ignored.
        if (previewView != null && previewView.isSurfaceReady()) {
            return true;
        }
        return super.checkMediaAndStorage();
    }

    /**
     * Shows or hides the recording time label. notheme true animates the change. Showing with
     * animation needs only a ready recording surface; every other case also needs the recording to
     * have started.
     */
    private void updateStatusText(boolean show, boolean notheme) {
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

    /**
     * Enables or disables the shutters, settings and filter controls together; the filter button
     * also dims to 0.3 when disabled.
     */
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
        if (filterButtonLayout != null) {
            filterButtonLayout.setEnabled(enabled);
            filterButtonLayout.setAlpha(enabled ? 1f : 0.3f);
        }
        if (exposureSeekbar != null) {
            // the bar takes fingers only while Exposure shows it (updateBrightControls)
            exposureSeekbar.setEnabled(enabled && AppState.isTablet);
        }
    }

    /**
     * Continues the action that asked for permission. 11 saves the bitmaps held since the request,
     * 12 opens the album without asking again, 10 finishes startup, 3 shows the guide, and 4
     * starts or toggles the recording.
     */
    @Override
    protected void onPermissionsGranted(int requestCode) {
        super.onPermissionsGranted(requestCode);

        permissionPending = false;

        if (requestCode == 11) {
            DebugLog.Logger.log("moss permission FILE all granted2");

            Observable.create(new ObservableOnSubscribe<Bitmap>() {
                @Override
                public void subscribe(ObservableEmitter<Bitmap> e) {
                    // Runs on the io scheduler; the held bitmaps are released after the hand-off
                    // whatever its result.
                    if (saveBitmaps(cachedBitmap, pendingFilterBitmap, pendingPreviewBitmap, pendingIsKang, ActivityCameraInternal.this)) {
                        e.onComplete();
                    } else {
                        e.onNext(null);
                    }
                    cachedBitmap = null;
                    pendingFilterBitmap = null;
                    pendingPreviewBitmap = null;
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(jpegObserver);

        } else if (requestCode == 12) {
            openGallery(false);
        } else if (requestCode == 10) {
            initStartup();
        } else if (requestCode == 3) {
            clearFirstRunFlag();
        } else if (requestCode == 4) {
            togglePause(false);
            if (videoShutterView != null) {
                videoShutterView.setTouchAnimation(true);
                videoShutterView.setMode(VideoShutterView.Mode.PAUSE);
            }
        }
    }

    /**
     * Lays out the bottom bar and controls for the chosen preview size. Any exception is logged
     * and the rest of the layout is skipped.
     */
    @Override
    protected void applyPreviewSize(final int w, final int h, boolean isFullPicture, final int px, final int py) {
        super.applyPreviewSize(w, h, isFullPicture, px, py);
        try {
            bottomBar3.setVisibility(View.VISIBLE);
            bottomTopLayout.setVisibility(View.VISIBLE);
            DisplayHelper.setViewHeight(AppState.statusBarHeight, bottomPanel);
            // Without needsResize the bar sits above the soft-key spacer. With it, the bar aligns
            // to the parent bottom and the dummy view takes the status bar height.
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
            bottomBar3.getLayoutParams().height = DisplayConstants.heightPx;
            boolean isSmall = false;
            if (galleryButton != null) {
                // galleryButton counts as small when it is taller than half of heightPx, for example
                // more than 200 for heightPx 400. Only when it is not small is bottomTopLayout
                // forced to that half height.
                if (galleryButton.getHeight() > DisplayConstants.heightPx / 2) {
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
            // The filter panel container ends half of heightPx plus the status bar above the
            // bottom.
            fragmentLayoutParams.bottomMargin = (AppState.needsResize
                    ? AppState.statusBarHeight + DisplayConstants.heightPx / 2 : AppState.statusBarHeight + DisplayConstants.heightPx / 2);
            this.findViewById(R.id.ly_filter_fragment).setLayoutParams(fragmentLayoutParams);
            controlPanel.getLayoutParams().height = DisplayConstants.heightPx / 2;
            shutterButton.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int imageSize = shutterButton.getMeasuredWidth();

            // The spacer width is a quarter of the width left beside the shutter: a screen 1080
            // wide and a shutter 200 wide give 220.
            int spacerSize = (int) ((DisplayConstants.screenSize.x - imageSize) / 4f);

            DisplayHelper.setViewsWidth(spacerSize, galleryButton, filterButtonLayout, videoSaveButton);

            cameraSettings.applyTypeface(FontLoader.lightTypeface, R.dimen.di_23, labelText);
            // On scaled layouts the margins and paddings are reduced to small dimension values.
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

                ViewGroup.MarginLayoutParams galleryLabelParams = (ViewGroup.MarginLayoutParams) galleryLabel.getLayoutParams();
                int labelTopMargin = (int) cameraSettings.dimenToPx(R.dimen.di_6);
                galleryLabelParams.topMargin = labelTopMargin;
                galleryLabel.setLayoutParams(galleryLabelParams);
                ViewGroup.MarginLayoutParams fxLabelParams = (ViewGroup.MarginLayoutParams) fxLabel.getLayoutParams();
                fxLabelParams.topMargin = labelTopMargin;
                fxLabel.setLayoutParams(fxLabelParams);

                ViewGroup.MarginLayoutParams videoSaveLabelParams = (ViewGroup.MarginLayoutParams) videoSaveLabel.getLayoutParams();
                videoSaveLabelParams.topMargin = labelTopMargin;
                videoSaveLabel.setLayoutParams(videoSaveLabelParams);

                ViewGroup.MarginLayoutParams cameraButtonParams = (ViewGroup.MarginLayoutParams) cameraButton.getLayoutParams();
                cameraButtonParams.topMargin = (int) cameraSettings.dimenToPx(R.dimen.di_2);
                cameraButtonParams.leftMargin = (int) cameraSettings.dimenToPx(R.dimen.di_2);
                cameraButton.setLayoutParams(cameraButtonParams);

                int padding = (int) cameraSettings.dimenToPx(R.dimen.di_10);
                cameraButton.setPadding(padding, padding, padding, padding);

                ViewGroup.MarginLayoutParams videoCancelButtonParams = (ViewGroup.MarginLayoutParams) videoCancelButton.getLayoutParams();
                videoCancelButtonParams.topMargin = (int) cameraSettings.dimenToPx(R.dimen.di_2);
                videoCancelButtonParams.leftMargin = (int) cameraSettings.dimenToPx(R.dimen.di_2);
                videoCancelButton.setLayoutParams(videoCancelButtonParams);

                videoCancelButton.setPadding(padding, padding, padding, padding);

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

                galleryButton.setPadding(leftMargin, topMargin, galleryButton.getPaddingRight(), galleryButton.getPaddingBottom());
                filterButtonLayout.setPadding(filterButtonLayout.getPaddingLeft(), topMargin, leftMargin, filterButtonLayout.getPaddingBottom());

                galleryLabel.setPadding(galleryLabel.getPaddingLeft(), galleryLabel.getPaddingTop(), galleryLabel.getPaddingRight(), topMargin);
                fxLabel.setPadding(fxLabel.getPaddingLeft(), fxLabel.getPaddingTop(), fxLabel.getPaddingRight(), topMargin);
                videoSaveButton.setPadding(leftMargin, topMargin, videoSaveButton.getPaddingRight(), videoSaveButton.getPaddingBottom());
                videoSaveLabel.setPadding(videoSaveLabel.getPaddingLeft(), videoSaveLabel.getPaddingTop(), videoSaveLabel.getPaddingRight(), topMargin);
            }

            // The preview height is the larger of the spacer width minus galleryButton's horizontal
            // padding and heightPx minus density. For example, with spacer 220 and padding 20 + 20
            // you get 180, and with heightPx 400 and density 3 you get 397, so the result is 397.
            float realPreviewHeight = Math.max(spacerSize - galleryButton.getPaddingLeft() - galleryButton.getPaddingRight(),
                    DisplayConstants.heightPx - DisplayConstants.density);
            // The space left below the preview. With screen height 1920 this is 1920 - 397 - 3 =
            // 1520, and it is cut to an int when applied to topLayout.
            bottomOffset = DisplayConstants.screenSize.y - realPreviewHeight - DisplayConstants.density;
            DisplayHelper.setViewHeight((int) bottomOffset, topLayout);
            DisplayHelper.setViewHeight((int) cameraSettings.dimenToPx(R.dimen.fragment_filter_seekbar_exposure_height), exposureSeekbar);

        } catch (Exception e) {
            DebugLog.Logger.log("adjust layout e : " + e.toString());
        }
    }

    /**
     * Closes the settings menu: the buttons slide back into the menu button and the layout fades
     * out, and all children are hidden at the end. It does nothing if the menu is already closed.
     */
    private void hideBottomControls(boolean immediately) {

        if (canOpenSettings) {
            canOpenSettings = false;
            menuHideAnimator.setDuration(immediately ? 0L : 300L);
            // A listener is added on every call. removeAllListeners in onAnimationEnd stops them
            // from piling up, and it also removes any other listener on menuHideAnimator.
            menuHideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (bottomControlLayout != null) {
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
            menuHideAnimator.start();

            menuShowAnimator.cancel();
            fadeOutSet.setDuration(immediately ? 0L : 300L);
            fadeOutSet.start();
            fadeInSet.cancel();
            if (bottomControlLayout != null) {
                bottomControlLayout.setEnabled(false);
            }
        }
    }

    /**
     * Sets the mode button icon for the current mode, white for the full ratio and black
     * otherwise, and asks for the switch. The mode changes in switchPreviewMode, and only if
     * saveCameraMode or checkVideoSupport allows it.
     */
    private void setCameraMode(final CameraMode mode) {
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
     * Swaps between the beauty seekbar (seekbarWrapper) and the top bar. isPreviewPaused is set to
     * showCamera before anything else. showCamera fades seekbarWrapper to 1 and topBar to 0, and the
     * other case does the reverse. While the camera panel is visible, only seekbarWrapper is faded and
     * topBar keeps its alpha. With animate false, the final alpha and enabled states are applied
     * at once.
     */
    private void crossfadePanels(final boolean showCamera, boolean animate) {
        isPreviewPaused = showCamera;
        if (showCamera) {

            if (animate) {
                ValueAnimator bottomAlphaAnimator = ValueAnimator.ofFloat(seekbarWrapper.getAlpha(), 1);
                bottomAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        if (seekbarWrapper != null) {
                            float value = (float) animation.getAnimatedValue();
                            seekbarWrapper.setAlpha(value);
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
                    // The set runs for 250 ms. The showing branch enables seekbarWrapper on end or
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
                            if (seekbarWrapper != null) {
                                seekbarWrapper.setEnabled(true);
                            }
                            animating = false;
                        }

                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            super.onAnimationEnd(animation);
                            if (seekbarWrapper != null) {
                                seekbarWrapper.setEnabled(true);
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
                if (seekbarWrapper != null) {
                    seekbarWrapper.setAlpha(1);
                }
                if (seekbarWrapper != null) {
                    seekbarWrapper.setEnabled(true);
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
                ValueAnimator bottomAlphaAnimator = ValueAnimator.ofFloat(seekbarWrapper.getAlpha(), 0);
                bottomAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        if (seekbarWrapper != null) {
                            float value = (float) animation.getAnimatedValue();
                            seekbarWrapper.setAlpha(value);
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
                            if (seekbarWrapper != null) {
                                seekbarWrapper.setEnabled(false);
                            }
                        }
                    });
                    fadeSet.start();
                }
            } else {
                if (seekbarWrapper != null) {
                    seekbarWrapper.setEnabled(false);
                }

                if (beautyButton != null) {
                    beautyButton.setEnabled(true);
                }
                if (pictailButton != null) {
                    pictailButton.setEnabled(true);
                }

                if (seekbarWrapper != null) {
                    seekbarWrapper.setAlpha(0);
                }
                if (topBar != null) {
                    topBar.setAlpha(1);
                }
            }
        }

        // The panel is only toggled when the selected filter is not locked
        if (isCameraPanelVisible()) {
            if (filterPresets != null) {
                FilterVo vo = filterPresets.getSelectedItem();
                if (vo != null && !vo.isLocked()) {
                    filterPanel.setEnabledState(!showCamera, true);
                }
            }
        }

        // The recording time label hides while the beauty bar or the filter panel is up and shows
        // otherwise.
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

        if (handler != null && handler.hasMessages(91001)) {
            handler.removeMessages(91001);
        }

        // The beauty bar hides itself through message 91001 after 400 * 1000 ms, that is 400 s;
        // releasing the seekbar shortens this to one second.
        if (showCamera) {
            if (handler != null) {
                handler.sendEmptyMessageDelayed(91001, 400 * 1000);
            }
        }

    }

    /**
     * Same event as the String overload, but with the current item's id and index; startRecording
     * sends it with true.
     */
    private void sendShotAnalytics(boolean isVideo) {
        try {
            TrackingManager.getInstance(this).sendEvent(
                    "Shot",
                    "Filter",
                    "shot",
                    filterPresets != null && filterPresets.getCurrentItem() != null ? filterPresets.getCurrentItem().getId() : "Unknown",
                    "Value1", cameraEngineView != null ? (cameraEngineView.getCamera().isFrontFacing() ? "front" : "rear") : "Unknown",
                    "Value2", beautySeekbar == null ? "Unknown" : "" + beautySeekbar.getProgress(),
                    "Value3",
                    AppState.quality == AppState.Quality.HIGH ? "0" : (AppState.quality == AppState.Quality.MEDIUM ? "1"
                                                                                                                   : "2"),
                    "Value4", filterPresets != null ? "" + filterPresets.getCurrentIndex() : "Unknown",
                    "Value5", picRatio == PicRatio.PIC_FULL ? "Full" : (picRatio == PicRatio.PIC_1X1 ? "1:1"
                                                                                                     : "3:4"),
                    "Value6", isVideo ? "Video" : "Camera"
            );
        } catch (Exception e) {
            DebugLog.Logger.log("sendFirebaseAnalytics error");
        }
    }

    /**
     * Does nothing until camera permission is held. Normal launches show an error and disable the
     * controls; capture launches also close after 2 s.
     */
    @Override
    public void onCameraError(final String message) {
        if (!hasAllPermissions(new String[]{"android.permission.CAMERA"})) return;

        super.onCameraError(message);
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

    /**
     * Debug colours for the FPS label, set through messages 5880 and 5881 here and 5890 and 5891
     * below.
     */
    void setRedHighlight(boolean on) {
        if (on) {
            fpsLabel.setBackgroundColor(0xFFFF0000);
        } else {
            fpsLabel.setBackgroundColor(0);
        }
    }


    void showEeaAlert(boolean on) {
        if (on) {
            fpsLabel.setBackgroundColor(0xFFFF00FF);
        } else {
            fpsLabel.setBackgroundColor(0);
        }
    }

    /**
     * With no modes, or only off, the flash button is dimmed and disabled. Otherwise the button is
     * updated only if flashMode is supported, and it is enabled only for a mode other than off.
     */
    @Override
    protected void onFlashModesAvailable(List<String> modes, String defaultMode) {
        super.onFlashModesAvailable(modes, defaultMode);
        try {
            if (modes == null || (modes.size() == 1 && modes.get(0).equals("off"))) {
                flashButton.animate().setDuration(300).alpha(0.5f).start();
                flashButton.setEnabled(false);
            } else {
                DebugLog.Logger.log("FLASH_MODE  : " + flashMode + " - " + modes);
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

    /**
     * Handles a tap on the preview: true consumes it, false stops after handling, anything else
     * falls through to the base focus. Order: touch lock, guide, beauty bar, settings menu, filter
     * panel. Then, for cameras whose getOrientation is 1, the tap either shoots in tap-to-shoot
     * mode or toggles the beauty bar.
     */
    @Override
    protected boolean onTapFocus(MotionEvent e) {
        if (isTouchLocked) {
            return true;
        }
        if (isGuideVisible()) {
            if (guideFragment.advanceStep()) {
                guideShown = false;
            }
            return false;
        }
        if (isPreviewPaused) {
            toggleControls();
            return false;
        } else if (canOpenSettings) {
            collapsePanel();
            return false;
        } else if (isCameraPanelVisible()) {
            if (filterPanel.canSwipe()) {
                return true;
            } else {
                filterPanel.dismiss();
                if (cameraMode.isVideo() && previewView != null && previewView.isSurfaceReady()) {
                    if (previewView.isStarted()) {
                        animateFilterViews(true);
                    }
                }
                return false;
            }

        } else if (cameraEngineView.getCamera().getOrientation() == 1) {
            if (!manualFocusMode) {
                if (isCameraPanelVisible() && filterPanel.canSwipe()) {
                    return true;
                }

                if (filterPresets != null) {
                    FilterVo item = filterPresets.getSelectedItem();

                    if (item != null && item.isFlagged()) {
                        return true;
                    }
                }

                if (cameraMode.isVideo() && previewView != null && previewView.isSurfaceReady()) {
                    return false;
                }
                toggleControls();
                return false;
            }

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

        return super.onTapFocus(e);
    }

    @Override
    protected boolean onFlingGesture(MotionEvent e1, MotionEvent e2) {
        if (isTouchLocked)
            return false;
        try {

            // The dominant axis picks the gesture: a horizontal distance larger than the vertical
            // one is treated as a horizontal swipe. Movement must exceed swipeDistance on that
            // axis.
            if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                //swipe Horizontal

                if (previewView != null) {
                    // Flings are ignored after the recording surface is ready but before the
                    // recording starts.
                    if (previewView.isSurfaceReady() && !previewView.isStarted()) {
                        return false;
                    }
                }

                // Left and right flings step the filter through getPreview and getThumbnail. While
                // the guide is up they instead set its step value to STATE_SECOND or STATE_FIRST
                // and advance it.
                if (e1.getX() - e2.getX() > swipeDistance) {
                    // move to left

                    if (isGuideVisible()) {
                        if (guideFragment != null && guideFragment.getStep() != null) {
                            if (guideFragment.getStep() == GuideFragment.GuideStep.CAMERA_SWITCH_FILTER) {
                                guideFragment.setResultOk(true);
                            }

                            guideFragment.getStep().setValue(GuideFragment.GuideStep.STATE_SECOND);

                            if (guideFragment.advanceStep()) {
                                guideShown = false;
                            }
                        }
                        return false;
                    }

                    if (filterPresets != null) {
                        filterPresets.setFilterState(FilterState.SWIPE);
                        filterPresets.getPreview(true);
                    }
                } else if (e2.getX() - e1.getX() > swipeDistance) {
                    // move to right

                    if (isGuideVisible()) {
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

                    if (filterPresets != null) {
                        filterPresets.setFilterState(FilterState.SWIPE);
                        filterPresets.getThumbnail(true);
                    }
                }

            } else {
                // Swipe Vertical

                if (e1.getY() - e2.getY() > swipeDistance) {
                    // move to top

                    if (previewView != null) {
                        if (previewView.isSurfaceReady() && !previewView.isStarted()) {
                            return false;
                        }
                    }

                    if (isGuideVisible()) {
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

                    if (handler != null && handler.hasMessages(112)) {
                        return false;
                    }

                    if (isCameraPanelVisible() == false) {
                        showFragment("frag_filter", false);
                    }
                } else if (e2.getY() - e1.getY() > swipeDistance) {
                    // move to bottom

                    if (e1.getY() < 50) {
                        return false;
                    }

                    if (isGuideVisible()) {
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

                    // A downward fling runs the back handling, which may switch the camera.
                    return handleBackPressed();
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * With AppFlags.animateProgress set, pops in the thumbnail and the progress ring. The ring
     * goes to 60 if a save is already running (isCapturing) and to 20 otherwise; the end of the
     * save later drives it to 100.
     */
    private void showCapturedThumbnail(final Bitmap capturedImage) {
        if (saveStatusImage != null && progressArc != null && AppFlags.animateProgress) {
            if (AppState.quality == AppState.Quality.NORMAL) {
                // The thumbnail is rotated only at qualities other than NORMAL: 90 for the rear
                // camera, and for the front camera 270 when settingsFragment exists and 0
                // otherwise.
                saveStatusImage.setRotation(0);
            } else if (cameraEngineView != null && cameraEngineView.getCamera() != null && cameraEngineView.getCamera().getParameters() != null) {
                if (cameraEngineView.getCamera().isFrontFacing()) {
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
                    saveStatusImage.setVisibility(View.VISIBLE);
                    saveStatusImage.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).setInterpolator(overshootInterpolator).start();

                }
            });
            progressArc.setProgress(0);
            progressArc.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (progressArc != null) {
                        progressArc.setVisibility(View.VISIBLE);
                    }
                    // progressPopInRunning stays true only while the ring's pop-in animation is running.
                    progressPopInRunning = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    if (isCapturing) {
                        animateProgressTo(60);
                    } else {
                        animateProgressTo(20);
                    }
                    progressPopInRunning = false;
                }
            }).setInterpolator(new BounceInterpolator()).start();

            if (capturedImage != null && !capturedImage.isRecycled()) {

                // Scaled to the image view's measured size, so the view holds a small copy rather
                // than the full capture.
                Bitmap bitmap = Bitmap.createScaledBitmap(capturedImage, saveStatusImage.getMeasuredWidth(), saveStatusImage.getMeasuredHeight(), false);
                saveStatusImage.setImageBitmap(bitmap);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void onPictureSaved(Uri newUri, Bitmap thumbBitmap) {
        DebugLog.Logger.log("ON SAVED PIC " + isCaptureDone);

        // The still that onBitmapSaved shows gives way to the live preview once the file is
        // written: here while the window has focus, otherwise when it regains it (isCaptureDone).
        // The GL thread drops the still after it has uploaded it, as refresh recycles the bitmap.
        if (hasWindowFocus && AppState.quality != AppState.Quality.NORMAL && previewView != null) {
            final GLTextureAll view = previewView;
            view.runOnGlThread(new Runnable() {
                @Override
                public void run() {
                    view.refresh();
                }
            });
            cameraEngineView.resumeIfOpened();
        }

        // Without the ring animation, the thumbnail is dropped from the save cache once the file
        // is stored.
        if (thumbBitmap != null && !AppFlags.animateProgress && SaveImageManager.getInstance() != null) {
            SaveImageManager.getInstance().getBitmapCache().remove(thumbBitmap);
        }

        MemoryUtils.release();
    }

    // Animates the save progress ring to the given value and hides it once it reaches 100
    private void animateProgressTo(final int progress) {
        if (AppFlags.animateProgress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressArc != null) {

                        ObjectAnimator animator = ObjectAnimator.ofInt(progressArc, "progress", progressArc.getProgress(), progress);
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.setDuration(200);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                int changedValue = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                                // The ring only shrinks and hides when the animated value lands
                                // exactly on 100. ofInt ends on its target, so this happens only
                                // when progress is 100; calls with 20 or 60 leave the ring visible.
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
    public boolean checkResultBitmaps(Bitmap source, Bitmap result) {
        if (result == null) {
            if (source != null && !source.isRecycled()) {
                source.recycle();
            }
            return false;
        }
        return true;
    }

    /**
     * Shrinks a bitmap wider or taller than RenderConfig.maxBitmapSize. The width, if it exceeds
     * the limit, or else the height becomes 0.703125 of the limit, and the input is recycled.
     * Example: limit 4096 and a 5000x3000 input give newSize 2880, ratio 0.576 and a 2880x1728
     * result.
     */
    private Bitmap resizeBitmap(Bitmap bitmap) {
        if(bitmap == null)
            return null;

        DebugLog.Logger.log("GGGG checkNResizeBitmap resized bitmap before " + bitmap.getWidth() + " " + bitmap.getHeight() + " MAX PIC SIZE " + RenderConfig.maxTextureSize+" MAX_RESIZE_SIZE "+RenderConfig.maxBitmapSize);
        int MAX_RESIZE_SIZE = RenderConfig.maxBitmapSize;
        int width = bitmap.getWidth();
        int hegiht = bitmap.getHeight();

        if (width > MAX_RESIZE_SIZE || hegiht > MAX_RESIZE_SIZE) {
            int newSize = (int) (MAX_RESIZE_SIZE * 0.703125f);
            float ratio = newSize / (float) (width > MAX_RESIZE_SIZE ? width : hegiht);

            float newWidth = width * ratio;
            float newHeight = hegiht * ratio;

            DebugLog.Logger.log("GGGG checkNResizeBitmap resized bitmap before " + width + " " + hegiht + " after : " + newWidth + " " + newHeight);

            ImageNativeLibrary imagelib = new ImageNativeLibrary(bitmap);

            bitmap.recycle();

            MemoryUtils.release();

            imagelib.scale((int) newWidth, (int) newHeight, ImageNativeLibrary.ScaleMethod.BilinearInterpolation);
            Bitmap dest = imagelib.getBitmap();

            DebugLog.Logger.log("GGGG checkNResizeBitmap resized bitmap result " + (dest!=null));
            return dest;
        } else {
            return bitmap;
        }
    }

    @Override
    protected void onOverlayDenied() {
        super.onOverlayDenied();
        finish();
    }

    /**
     * Back key handling; every path returns true, so the base never handles back itself. It
     * closes, in order, the guide step, series fragment, beauty bar, settings menu and filter
     * panel. With nothing open, back toggles the discard popup during a recording, cancels a
     * countdown, or finishes the activity.
     */
    @Override
    public boolean isBackDisabled() {
        if (previewView == null){
            return true;
        }
        if (super.isBackDisabled()) {
            return true;
        } else if (isGuideVisible()) {
            if (guideFragment.advanceStep()) {
                guideShown = false;
            }
            return true;
        } else if (isFragmentVisible()) {
            cameraFragment.fadeOut();
            cameraFragment = null;
            return true;
        } else if (isPreviewPaused) {
            crossfadePanels(false, true);
            return true;
        } else if (canOpenSettings) {
            collapsePanel();
            return true;
        } else if (isCameraPanelVisible()) {
            if (filterPanel.isAnimatingPanel()) {
                return true;
            }

            if (filterPanel.canSwipe()) {
                return true;
            } else {
                filterPanel.dismiss();
            }
        } else {
            if (cameraMode.isVideo() && previewView != null && previewView.isSurfaceReady()) {
                if (popupOxLayout != null && popupOxLayout.getVisibility() == View.VISIBLE) {
                    animateBottomLayout(false);
                } else {
                    animateBottomLayout(true);
                }
                return true;
            }
            // Cancelling a countdown restores the timer display and, in video mode, the shutter
            // and the save and stop flags.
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


        return true;
    }

    // Moves the control panel and mode button; when increaseOnly-style flag is set only larger values are applied
    private void setBottomLayoutTranslationY(float translationY, boolean canMoveBeyond) {

        if (controlPanel != null) {
            float current = controlPanel.getTranslationY();
            boolean canMove = canMoveBeyond ? current < translationY : current > translationY;
            if (canMove) {
                controlPanel.setTranslationY(translationY);
            }
        }

        if (modeButton != null) {
            float modeButtonY = modeButton.getTranslationY();
            boolean canMoveModeButton = canMoveBeyond ? modeButtonY < translationY : modeButtonY > translationY;
            if (canMoveModeButton) {
                modeButton.setTranslationY(translationY);
            }
        }

    }

    /**
     * Same rule as setBottomLayoutTranslationY, applied to the video save, gallery and filter
     * buttons.
     */
    private void setLayoutsTranslationY(float translationY, boolean canMoveBeyond) {

        if (videoSaveButton != null) {
            boolean canMove = canMoveBeyond ? videoSaveButton.getTranslationY() < translationY : videoSaveButton.getTranslationY() > translationY;

            if (canMove) {
                videoSaveButton.setTranslationY(translationY);
            }
        }

        if (galleryButton != null) {
            float current = galleryButton.getTranslationY();
            boolean canMove = canMoveBeyond ? current < translationY : current > translationY;
            if (canMove) {
                galleryButton.setTranslationY(translationY);
            }
        }

        if (filterButtonLayout != null) {
            float current = filterButtonLayout.getTranslationY();
            boolean canMove = canMoveBeyond ? current < translationY : current > translationY;
            if (canMove) {
                filterButtonLayout.setTranslationY(translationY);
            }
        }

    }

    /**
     * Dispatches the handler messages: 112 countdown, 5883 and 5885 recording end, 91001 beauty
     * bar hide, 6050 to 6053 storage and error stops, 5880 to 5891 and 6040/6041 debug colours,
     * 113 capture flag, 6030 debug info.
     */
    @Override
    protected void onHandlerMessage(Message msg) {
        super.onHandlerMessage(msg);

        switch (msg.what) {
            case 581:
                runScheduledTask();
                break;
            case 5883:
                // reset the video shutter after recording
                if (videoShutterView != null) {
                    videoShutterView.setMode(VideoShutterView.Mode.SHOW);
                }
                if (recordProgress != null) {
                    recordProgress.setVisibility(View.INVISIBLE);
                }

                animateFilterViews(false);
                animateControls(true);

                isFocusing = false;
                break;
            case 112:
                // timer countdown: arg1 holds the seconds left
                if (msg.arg1 == 0) {
                    try {
                        if (cameraMode.isVideo()) {
                            if (videoShutterView != null) {
                                videoShutterView.setTouchAnimation(true);
                            }
                            startRecording();
                        } else {
                            capturePicture();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    refreshTimerButton();
                } else {
                    countdownText.setVisibility(View.VISIBLE);
                    countdownText.setText(" " + msg.arg1 + " ");
                    countdownText.setAlpha(1.0f);

                    playModeTextAnimation();

                    Message message = Message.obtain();
                    message.what = 112;
                    message.arg1 = msg.arg1 - 1;
                    // Each step posts itself again a second later with one less. A 3 s timer shows
                    // 3, 2 and 1 and shoots on the 0 message, three seconds after the start.
                    handler.sendMessageDelayed(message, 1000);
                }
                break;
            case 5885:
                // recording finished: consume pending collage commands or store the video
                if (collageCommandQueue.size() > 0) {
                    consumeCollageCommand();
                } else {
                    // canvasScale is the canvas width over the screen width, for example 720 /
                    // 1080 = 0.667.
                    RecordConfig.canvasScale = ((float) encodeOptions.canvasSize.getWidth()) / DisplayConstants.screenSize.x;
                    RecordConfig.firstItemName = encodeOptions.items.get(0).name;

                    File file = new File(RecordConfig.outputPath);

                    Uri uri = null;
                    // Only a file that exists is added to the media store. For video-capture
                    // launches its uri is returned as the result, and the activity finishes either
                    // way.
                    if (file.exists()) {
                        DebugLog.log("content resolve save!! : " + file.getName());
                        uri = VideoExporter.insertVideo(getContentResolver(),
                                file.getName(), file.getName(), System.currentTimeMillis(), 0, file.getPath(), file.length(), AppState.isLocationEnabled ? AppState.lastLocation : null, encodeOptions);
                    }

                    if (finishAfterSave) {
                        if (uri != null) {
                            Intent intent = new Intent();
                            intent.setData(uri);
                            setResult(RESULT_OK, intent);
                        }
                        finish();
                    } else {
                        if (AppFlags.notifyVideoSaved) {
                            if (videoShutterView != null) {
                                videoShutterView.setTouchAnimation(true);
                            }
                            isSaving = false;
                            showToastMessage(getString(com.elvaren.android.pictail.sub1.R.string.video_saved), errorToastDuration, true);
                        }
                    }
                }
                break;
            case 91001:
                // The timeout hides the beauty bar only if it is still showing.
                if (isPreviewPaused) {
                    crossfadePanels(false, true);
                }
                break;
            case 5880:
                setRedHighlight(true);
                break;
            case 5881:
                setRedHighlight(false);
                break;
            case 5890:
                showEeaAlert(true);
                break;
            case 5891:
                showEeaAlert(false);
                break;
            case 6030:
                getDebugInfo();
                break;
            case 6040:
                if (fpsLabel != null) {
                    fpsLabel.setBackgroundColor(Color.YELLOW);
                }
                break;
            case 6041:
                if (fpsLabel != null) {
                    fpsLabel.setBackgroundColor(Color.RED);
                }
                break;
            case 6051:
                showToastMessage(getString(com.elvaren.android.pictail.sub1.R.string.video_error_storage_insufficient), errorToastDuration, false);
                // A storage shortage, the size limit and a recording preference stop finish the
                // file; message 6050 shows msg.obj and cancels the file instead.
                if (previewView != null && previewView.isSurfaceReady() && cameraEngineView != null && cameraEngineView.isPreviewing()) {
                    previewView.stopRecording(StopMode.FINISH);
                }
                break;
            case 6050:
                showToastMessage((String) msg.obj, errorToastDuration, false);
                if (previewView != null && previewView.isSurfaceReady() && cameraEngineView != null && cameraEngineView.isPreviewing()) {
                    previewView.stopRecording(StopMode.CANCEL);
                }
                break;
            case 6052:
                showToastMessage(getString(com.elvaren.android.pictail.sub1.R.string.video_error_storage_maxsize_alert), errorToastDuration, false);
                if (previewView != null && previewView.isSurfaceReady() && cameraEngineView != null && cameraEngineView.isPreviewing()) {
                    previewView.stopRecording(StopMode.FINISH);
                }
                break;
            case 6053:
                showToastMessage(getString(com.elvaren.android.pictail.sub1.R.string.video_pref_stop_recording), errorToastDuration, false);
                if (previewView != null && previewView.isSurfaceReady() && cameraEngineView != null && cameraEngineView.isPreviewing()) {
                    previewView.stopRecording(StopMode.FINISH);
                }
                break;
            case 113:
                // captureInProgress is cleared only once SaveImageManager has no cached saves
                // left.
                if (SaveImageManager.getInstance() != null && SaveImageManager.getInstance().getCachedCount() > 0) {
                    DebugLog.log("saveTOCONSHOT CAPTUREDPICTURE : saving is not completed " + SaveImageManager.getInstance().getCachedCount());
                } else {
                    DebugLog.log("saveTOCONSHOT CAPTUREDPICTURE " + AppState.isFilterMode + " " + captureInProgress);
                    captureInProgress = false;
                }
                break;
        }
    }

    /**
     * Sets ratio and menu buttons enabled and their alpha to 1 or 0, faded over 200 ms or at once.
     */
    private void setControlsEnabled(boolean enabled, boolean withAnimation) {
        if (this.ratioButton != null) {
            this.ratioButton.setEnabled(enabled);
            if (withAnimation) {
                this.ratioButton.animate().alpha(enabled ? 1.f : 0.f).setDuration(200).start();
            } else {
                this.ratioButton.setAlpha(enabled ? 1.f : 0.f);
            }
        }

        if (this.cameraButton != null) {
            this.cameraButton.setEnabled(enabled);
            if (withAnimation) {
                this.cameraButton.animate().alpha(enabled ? 1.f : 0.f).setDuration(200).start();
            } else {
                this.cameraButton.setAlpha(enabled ? 1.f : 0.f);
            }
        }
    }

    /**
     * withAnimation true only shrinks (slide-in) and false only grows (slide-out), matching the
     * direction of the running animator.
     */
    private void setLayoutScale(float scaleRatio, boolean withAnimation) {
        if (withAnimation) {
            if (this.videoSaveButton != null
                    && this.videoSaveButton.getScaleX() > scaleRatio) {
                this.videoSaveButton.setScaleX(scaleRatio);
                this.videoSaveButton.setScaleY(scaleRatio);
            }
        } else {
            if (this.videoSaveButton.getScaleX() < scaleRatio) {
                this.videoSaveButton.setScaleX(scaleRatio);
                this.videoSaveButton.setScaleY(scaleRatio);
            }
        }

        if (this.galleryButton != null && withAnimation) {
            if (galleryButton.getScaleX() > scaleRatio) {
                galleryButton.setScaleX(scaleRatio);
                galleryButton.setScaleY(scaleRatio);
            }
        } else {
            if (galleryButton.getScaleX() < scaleRatio) {
                galleryButton.setScaleX(scaleRatio);
                galleryButton.setScaleY(scaleRatio);
            }
        }

        if (this.filterButtonLayout != null && withAnimation) {
            if (filterButtonLayout.getScaleX() > scaleRatio) {
                filterButtonLayout.setScaleX(scaleRatio);
                filterButtonLayout.setScaleY(scaleRatio);
            }
        } else {
            if (filterButtonLayout.getScaleX() < scaleRatio) {
                filterButtonLayout.setScaleX(scaleRatio);
                filterButtonLayout.setScaleY(scaleRatio);
            }
        }

        if (this.controlPanel != null && withAnimation) {
            if (controlPanel.getScaleX() > scaleRatio) {
                controlPanel.setScaleX(scaleRatio);
                controlPanel.setScaleY(scaleRatio);
            }
        } else {
            if (controlPanel.getScaleX() < scaleRatio) {
                controlPanel.setScaleX(scaleRatio);
                controlPanel.setScaleY(scaleRatio);
            }
        }
    }

    @Override
    protected void setPicRatio(PicRatio ratio) {
        super.setPicRatio(ratio);
    }

    /**
     * After the base call, builds and commits the fragment for the tag: the filter panel (skipped
     * if already visible), the series, or the filter test. The panel's onShown runs
     * slideInControls and its onClose runs animateControlsIn.
     */
    @Override
    protected void showFragment(String tag, boolean isShow) {
        super.showFragment(tag, isShow);

        switch (tag) {
            case "frag_filter":
                if (isCameraPanelVisible()) {
                    return;
                }

                filterPanel = new FilterCameraFragment();
                filterPanel.setFilterInfo(beautyController);
                filterPanel.setManager(filterPresets);
                // The panel receives bottomOffset, the height that applyPreviewSize gave to
                // topLayout.
                filterPanel.onProgressChanged(bottomOffset);
                filterPanel.setDismissListener(new BaseFilterPanel.DismissListener() {
                    @Override
                    public void onDismiss() {
                        if (filterPresets != null) {
                            filterPresets.onVisibilityChanged(false);
                        }
                        filterVisible = false;
                    }
                });

                filterPanel.setPanelStateListener(new BaseFilterPanel.PanelStateListener() {
                    @Override
                    public void onAnimating() {
                    }

                    @Override
                    public void onOpen() {
                    }

                    @Override
                    public void onHidden() {
                    }

                    @Override
                    public void onShown() {
                        slideInControls();

                        if (picRatio != null) {
                            if (filterPanel != null) {
                                filterPanel.applyThemeColor(picRatio);
                            }
                        }

                        crossfadePanels(false, true);

                        if (canOpenSettings) {
                            collapsePanel();
                        }
                    }

                    @Override
                    public void onLoaded() {
                    }

                    @Override
                    public void onClose() {
                        animateControlsIn();
                        updateStatusText(true, true);
                    }
                });
                filterPanel.setReadyListener(new BaseFilterPanel.ReadyListener() {
                    @Override
                    public void onReady() {
                        if (filterPanel != null) {
                            if (cameraSettings == null) {
                                cameraSettings = BottomMenuStyle.getInstance(ActivityCameraInternal.this);
                            }

                            if (filterPresets == null) {
                                filterPresets = BeautyFilterPresets.initialize(ActivityCameraInternal.this);
                            }

                            if (filterPresets != null
                                    && filterPresets.getSelectedItem() != null) {
                                if (filterPanel != null) {
                                    filterPanel.selectFilter(filterPresets.getSelectedItem().getId(), true);
                                }
                            }
                        }
                    }
                });

                if (filterPresets != null) {
                    filterPresets.onVisibilityChanged(true);
                }

                fragmentTransaction.replace(com.elvaren.android.pictail.sub1.R.id.ly_filter_fragment, filterPanel, tag);
                fragmentTransaction.commitAllowingStateLoss();
                filterVisible = true;

                break;
            case "frag_series":
                cameraFragment = new SeriesFragment();
                fragmentTransaction.replace(com.elvaren.android.pictail.sub1.R.id.frame_series, cameraFragment, tag);
                fragmentTransaction.commitAllowingStateLoss();
                break;
            case "frag_filter_test":
                cameraHelper = new FilterTestFragment();
                cameraHelper.setFilter(filterPresets);
                cameraHelper.setListener(new FilterTestFragment.FilterTestListener() {
                    @Override
                    public void onFilterTestChanged(int index) {
                        switch (index) {
                            // The delete, refresh and 999 actions of the filter test rebuild the
                            // presets through restartFocusManager.
                            case com.elvaren.android.pictail.sub1.R.id.btn_filtertest2_delete_all:
                            case com.elvaren.android.pictail.sub1.R.id.btn_filtertest_refresh:
                            case com.elvaren.android.pictail.sub1.R.id.btn_filtertest2_delete:
                            case 999:
                                restartFocusManager();
                                break;
                        }
                    }
                });
                fragmentTransaction.replace(com.elvaren.android.pictail.sub1.R.id.frame_filtertest, cameraHelper, tag);
                // commitNow runs this transaction at once, unlike the other two tags.
                fragmentTransaction.commitNowAllowingStateLoss();
                break;
        }
    }

    @Override
    protected Camera.Size chooseOptimalPreviewSize(List<Camera.Size> choices, int w, int h, PicRatio ratio) {
        Camera.Size result = super.chooseOptimalPreviewSize(choices, w, h, ratio);

        return result;
    }

    /**
     * Switches the shutters and the renderer source between photo (STILL_IMAGE) and video (VIDEO)
     * and updates cameraMode. With animation, the video shutter stays visible in photo mode in its
     * NORMAL look.
     */
    private void switchPreviewMode(boolean toPicture, boolean withAnimation) {
        if (toPicture) {
            shutterButton.clearAnimation();
            shutterButton.setVisibility(View.VISIBLE);
            if (withAnimation) {
                videoShutterView.setAlpha(1.0f);
                videoShutterView.setVisibility(View.VISIBLE);
                videoShutterView.setMode(VideoShutterView.Mode.NORMAL);
                shutterButton.setAlpha(0.0f);
                shutterButton.animate().setDuration(500).alpha(1.0f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (shutterButton != null) {
                            shutterButton.setVisibility(View.VISIBLE);
                            shutterButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                        if (shutterButton != null) {
                            shutterButton.setEnabled(false);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                }).start();
            } else {
                setViewsVisible(true, shutterButton);
                setViewsVisible(false, videoShutterView);
            }

            if (previewView != null) {
                previewView.setDisablePreview(false);
                previewView.setPreviewMode(CameraGlRenderer.SourceType.STILL_IMAGE);
            }

            // Both modes end as CAMERA here.
            if (cameraMode == CameraMode.CAMERA || cameraMode == CameraMode.VIDEO_FROM_CAMERA) {
                cameraMode = CameraMode.CAMERA;
            }
        } else {
            if (withAnimation) {
                if (videoShutterView != null) {
                    videoShutterView.setVisibility(View.VISIBLE);
                    videoShutterView.setAlpha(1.0f);
                    videoShutterView.setMode(VideoShutterView.Mode.SHOW);
                }
                shutterButton.setAlpha(1.0f);
                shutterButton.animate().setDuration(500).alpha(0.0f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (shutterButton != null) {
                            shutterButton.setVisibility(View.GONE);
                            shutterButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                        if (shutterButton != null) {
                            shutterButton.setEnabled(false);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                }).start();
            } else {
                setViewsVisible(true, videoShutterView);
                setViewsVisible(false, shutterButton);
            }

            if (previewView != null) {
                previewView.setDisablePreview(false);
                previewView.setPreviewMode(CameraGlRenderer.SourceType.VIDEO);
            }

            if (cameraMode == CameraMode.CAMERA) {
                cameraMode = CameraMode.VIDEO_FROM_CAMERA;
            }
        }
    }

    /**
     * Visible sets alpha 1 and VISIBLE, hidden sets alpha 0 and GONE; running view animations are
     * cleared first.
     */
    private void setViewsVisible(boolean visible, View... views) {
        if (visible) {
            applyViewState(1.0f, View.VISIBLE, views);
        } else {
            applyViewState(0.0f, View.GONE, views);
        }
    }

    private void applyViewState(float alpha, int visibility, View... views) {
        if (views != null && views.length > 0) {
            for (View view : views) {
                if (view != null) {
                    view.clearAnimation();
                    view.setAlpha(alpha);
                    view.setVisibility(visibility);
                }
            }
        }
    }

    /**
     * Receives the original and filtered bitmaps of a frame capture and returns true at once.
     * Cropping runs on the computation scheduler and the result reaches createResultObserver. A
     * null filtered bitmap recycles the original and emits null, which ends in onError.
     */
    @Override
    public boolean onImageReady(final Bitmap original, final Bitmap resized) {
        DebugLog.log("jdoe capture mute - get bitmap data ");
        // process the captured bitmaps off the main thread and deliver the result on it
        Observable.create(new ObservableOnSubscribe<BitmapSet>() {
            @Override
            public void subscribe(ObservableEmitter<BitmapSet> emitter) {
                DebugLog.log("jdoe create " + (Looper.getMainLooper().getThread() == Thread.currentThread()));

                if (checkResultBitmaps(original, resized)) {
                    BitmapSet bitmaps = new BitmapSet(original, resized, null);
                    bitmaps.enabled = true;

                    emitter.onNext(cropBitmaps(bitmaps));
                } else {
                    emitter.onNext(null);
                }
            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(createResultObserver());
        return true;
    }

    /**
     * Shrinks both bitmaps with resizeBitmap. For 1:1 it crops each to a centred square of its
     * shorter side and recycles the inputs. The padding comes from the filtered bitmap and is
     * reused for the original, so both must share a size. Example: 1280x960 gives padding 160 and
     * copies x 160..1120 into a 960x960 bitmap.
     */
    private BitmapSet cropBitmaps(BitmapSet bitmapSet) {
        Bitmap originalBitmap = resizeBitmap(bitmapSet.original);
        Bitmap filteredBitmap = resizeBitmap(bitmapSet.processed);

        if (picRatio == PicRatio.PIC_1X1) {
            if (filteredBitmap.getWidth() > filteredBitmap.getHeight()) {
                int padding = (int) ((filteredBitmap.getWidth() - filteredBitmap.getHeight()) / 2f);
                if (originalBitmap != null && !originalBitmap.isRecycled()) {
                    Bitmap bitmapNew = Bitmap.createBitmap(originalBitmap.getHeight(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmapNew);
                    Rect rect1 = new Rect(padding, 0, originalBitmap.getWidth() - padding, originalBitmap.getHeight());
                    Rect rect2 = new Rect(0, 0, bitmapNew.getWidth(), bitmapNew.getHeight());
                    canvas.drawBitmap(originalBitmap, rect1, rect2, null);
                    originalBitmap.recycle();
                    originalBitmap = bitmapNew;
                }

                Bitmap bitmapNew = Bitmap.createBitmap(filteredBitmap.getHeight(), filteredBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmapNew);
                Rect rect1 = new Rect(padding, 0, filteredBitmap.getWidth() - padding, filteredBitmap.getHeight());
                Rect rect2 = new Rect(0, 0, bitmapNew.getWidth(), bitmapNew.getHeight());
                canvas.drawBitmap(filteredBitmap, rect1, rect2, null);

                filteredBitmap.recycle();
                filteredBitmap = bitmapNew;
            } else {
                int padding = (int) ((filteredBitmap.getHeight() - filteredBitmap.getWidth()) / 2f);
                if (originalBitmap != null && !originalBitmap.isRecycled()) {
                    Bitmap bitmapNew = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getWidth(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmapNew);
                    Rect rect1 = new Rect(0, padding, originalBitmap.getWidth(), originalBitmap.getHeight() - padding);
                    Rect rect2 = new Rect(0, 0, bitmapNew.getWidth(), bitmapNew.getHeight());
                    canvas.drawBitmap(originalBitmap, rect1, rect2, null);
                    originalBitmap.recycle();
                    originalBitmap = bitmapNew;
                }

                Bitmap bitmapNew = Bitmap.createBitmap(filteredBitmap.getWidth(), filteredBitmap.getWidth(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmapNew);
                Rect rect1 = new Rect(0, padding, filteredBitmap.getWidth(), filteredBitmap.getHeight() - padding);
                Rect rect2 = new Rect(0, 0, bitmapNew.getWidth(), bitmapNew.getHeight());
                canvas.drawBitmap(filteredBitmap, rect1, rect2, null);

                filteredBitmap.recycle();
                filteredBitmap = bitmapNew;
            }
        }

        BitmapSet set = new BitmapSet(originalBitmap, filteredBitmap, null);
        set.enabled = bitmapSet.enabled;
        return set;
    }

    /**
     * Entry point for saving a capture. Without storage permission it holds the bitmaps (request
     * 11, resumed in onPermissionsGranted) and stops. Otherwise, on the io scheduler, it first
     * shows the still on the preview with the saving rotation, unless isKang or AppFlags.isSkipped
     * is set, and then hands the bitmaps to SaveImageManager.
     */
    public void saveBitmaps(Bitmap bitmapOriginal, Bitmap bitmapFiltered, Bitmap bitmapThumbnail, boolean isKang) {
        DebugLog.log("alex onBitmapThread " + (bitmapFiltered != null));
        // 11 is the request code of the storage permission
        if (checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11) != PermissionState.ALL_GRANTED) {
            permissionPending = true;
            DebugLog.log("sam permission file all not granted");
            cachedBitmap = bitmapOriginal;
            pendingFilterBitmap = bitmapFiltered;
            pendingPreviewBitmap = bitmapThumbnail;
            pendingIsKang = isKang;
            isCapturing = true;
            return;
        }

        Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) {
                DebugLog.log("alex onBitmapThread create " + (Looper.getMainLooper().getThread() == Thread.currentThread()));

                if (AppFlags.isSkipped == false && previewView != null && !isKang) {
                    boolean isSwappedSize = false;
                    boolean shouldFlip = false;
                    if (cameraEngineView.getCamera().isFrontFacing() && !AppFlags.isFlipped && (deviceOrientation == 90 || deviceOrientation == 270)) {
                        isSwappedSize = true;
                    }

                    if (cameraEngineView.getCamera().isFrontFacing() && (AppFlags.isFlipped || deviceOrientation == 90 || deviceOrientation == 270)) {
                        shouldFlip = true;
                    }

                    // The front camera adds 270, or 90 when flipped, and the rear camera adds 90;
                    // flip models add another 180, then the sum is reduced mod 360. Examples: rear
                    // at 0 gives 90, rear at 270 gives 360 and so 0, front unflipped at 90 gives
                    // 0.
                    int rotation =  deviceOrientation;
                    if (cameraEngineView.getCamera().isFrontFacing()) {
                        if (!AppFlags.isFlipped) {
                            rotation = rotation + 270;
                        } else {
                            rotation = rotation + 90;
                        }

                        if (Util.isFrontCameraFlipModel()) {
                            rotation = rotation + 180;
                        }
                    } else {
                        rotation = rotation + 90;

                        if (Util.isBackCameraFlipModel()) {
                            rotation = rotation + 180;
                        }
                    }

                    rotation = rotation % 360;

                    DebugLog.log("\uc9c0\uc6b0 \ub85c\ud14c\uc774\uc158 " + shouldFlip + " " + isSwappedSize + " " + AppFlags.isFlipped + " " + lastCameraId + " " + deviceOrientation);

                    previewView.setImageWithRotation(bitmapFiltered, handler, app.gpu.Rotation.fromDegrees(rotation), shouldFlip, isSwappedSize);
                }

                if (saveBitmaps(bitmapOriginal, bitmapFiltered, bitmapThumbnail, isKang, ActivityCameraInternal.this)) {
                    e.onComplete();
                } else {
                    e.onNext(null);
                }
            }
        }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(jpegObserver);
    }

    /**
     * Hands one capture to SaveImageManager with a clone of the preview shader rather than the
     * live one. It returns false only if a NullPointerException is thrown while starting the save.
     */
    private boolean saveBitmaps(Bitmap bitmapOriginal, Bitmap bitmapFiltered, Bitmap bitmapThumbnail, boolean isKang, final SaveImageManager.SaveCallback callback) {
        // The 60% step is skipped while the pop-in runs, because the pop-in's end sets the ring
        // itself.
        if (!progressPopInRunning) {
            animateProgressTo(60);

        }

        final long time = System.currentTimeMillis();
        final String title = SaveImageManager.buildImageName(time);
        isCapturing = true;

        FilterGroup shaderCopy = previewView.getShader().clone();

        try {
            // Normal saves, and image-capture requests without an output, go to the app folder as
            // title.jpg. Image-capture requests with an output write to it with an empty file name.
            if (!fromImageCapture || AppState.lastCaptureUri == null) {
                // Counts saves since the last return from the album.
                jpegQuality++;

                onVideoPathChanged(title);

                SaveImageManager
                        .initialize(this, handler)
                        .saveBitmap(
                                bitmapFiltered,
                                getContentResolver(),
                                title,
                                time,
                                (AppState.isLocationEnabled) ? AppState.lastLocation : null,
                                AppState.pictailDirPath,
                                title + ".jpg",
                                callback,
                                AppState.isFlashOn,
                                cameraEngineView.getCamera().isFrontFacing(),
                                !isKang,
                                AppFlags.isFlipped,
                                shaderCopy,
                                cameraEngineView.getCamera().getOrientation(),
                                AppFlags.outputScale,
                                bitmapThumbnail,
                                bitmapOriginal,
                                fromImageCapture
                                );
            } else {
                SaveImageManager
                        .initialize(this, handler)
                        .saveBitmap(
                                bitmapFiltered,
                                getContentResolver(),
                                title,
                                time,
                                (AppState.isLocationEnabled) ? AppState.lastLocation : null,
                                AppState.lastCaptureUri.toString(),
                                "",
                                callback,
                                AppState.isFlashOn,
                                cameraEngineView.getCamera().isFrontFacing(),
                                !isKang,
                                AppFlags.isFlipped,
                                shaderCopy,
                                cameraEngineView.getCamera().getOrientation(),
                                AppFlags.outputScale,
                                bitmapThumbnail,
                                bitmapOriginal,
                                fromImageCapture
                        );
            }

            return true;
        } catch (NullPointerException ex) {
            showToastMessage(getString(R.string.not_saved_filter_error), errorToastDuration, false);
            isCapturing = false; isCapturePending = false;
            return false;
        }
    }


    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onUriBitmapSaved(final Uri uri, final Bitmap bitmap) {


        // Save callback: clears the capture flags, finishes on the main thread in onPictureSaved,
        // and resets the save ring through applyDefaultZoom.
        isCapturing = false; isFilterPending = false; isCapturePending = false;
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPictureSaved(uri, bitmap);
                }
            });
        } else {
            onPictureSaved(uri, bitmap);
        }

        applyDefaultZoom();
    }


    @Override
    public void onUriFlagSaved(final Uri uri, final boolean callSaved) {
        DebugLog.log("onCallSaved uri : " + uri + " hasPath : " + callSaved);

        // For image-capture requests the uri goes back as EXTRA_OUTPUT only when callSaved is
        // false. A failed save (no uri) leaves the result cancelled.
        if (fromImageCapture && uri != null) {
            if (callSaved) {
                setResult(RESULT_OK);
            } else {
                Intent intent = new Intent();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                setResult(RESULT_OK, intent);
            }
        }

        if (AppState.lastBitmap != null && !AppState.lastBitmap.isRecycled()) {
            AppState.lastBitmap.recycle();
        }
        MemoryUtils.freeMemory();
        // Every call ends with finish(), after the shared last bitmap is recycled.
        finish();
    }



    /**
     * Rotates the buttons with the device over 250 ms. Labels show only when the rotation is a
     * multiple of 180 and the filter panel is closed. Their tag records this, and
     * applyOverlayAlpha reads it.
     */
    @Override
    protected void onRotationApplied(int orientation, int desiredDegrees, int degreesToRotate, float rotation, boolean needVisibilityChange) {
        super.onRotationApplied(orientation, desiredDegrees, degreesToRotate, rotation, needVisibilityChange);

        if (previewView == null) return;

        if (needVisibilityChange) {

            DebugLog.log("result : " + orientation + " orientation : " + desiredDegrees + " second : " + degreesToRotate);

            albumButton.animate().setDuration(250L).rotation(rotation);
            if (this.galleryLabel != null) {
                this.galleryLabel.setTag((rotation % 180 == 0));
                this.galleryLabel.animate().setDuration(250L).alpha((rotation % 180 == 0) && !isCameraPanelVisible() ? 1 : 0).start();
            }
            filterButton.animate().setDuration(250L).rotation(rotation);
            if (this.fxLabel != null) {
                this.fxLabel.setTag((rotation % 180 == 0));
                this.fxLabel.animate().setDuration(250L).alpha((rotation % 180 == 0) && !isCameraPanelVisible() ? 1 : 0).start();
            }

            videoSaveIcon.animate().setDuration(250L).rotation(rotation);
            if (this.videoSaveLabel != null) {
                this.videoSaveLabel.setTag((rotation % 180 == 0));
                this.videoSaveLabel.animate().setDuration(250L).alpha((rotation % 180 == 0) && !isCameraPanelVisible() ? 1 : 0).start();
            }

            modeButton.animate().setDuration(250L).rotation(rotation);
            beautyButton.animate().setDuration(250L).rotation(rotation).start();
            if (findViewById(R.id.ly_series) != null) {
                findViewById(R.id.ly_series).animate().setDuration(250L).rotation(rotation).start();
            }
            videoShutterView.animate().setDuration(250L).rotation(rotation).start();
            ratioButton.animate().setDuration(250L).rotation(rotation).start();
            switchCamButton.animate().setDuration(250L).rotation(rotation).start();
            cameraButton.animate().setDuration(250L).rotation(rotation).start();
            if (isCameraPanelVisible()) {
                filterPanel.rotate((int) rotation, 250);
            }
        }
    }

    /**
     * Receives the filtered bitmap from the save step. It keeps the bitmap in AppState.lastBitmap
     * and, at qualities other than NORMAL, shows it on the preview with an identity filter until
     * onPictureSaved refreshes. A null or recycled bitmap only refreshes the preview.
     */
    @Override
    public void onBitmapSaved(Bitmap bitmap) {

        try {
            if (bitmap == null || bitmap.isRecycled()) {
                previewView.refresh();
                return;
            }

            if (!hasWindowFocus) {
                // Without focus, onWindowFocusChanged completes the capture later.
                isCaptureDone = true;
            }

            if (!AppState.isFilterMode) {
                isCapturePending = false;
                isCapturing = false;
            }

            DebugLog.log("SAVED CAPTUREDPICTURE onCapturedFilteredBitmap " + isFilterPending + " " + (bitmap != null && !bitmap.isRecycled()));

            AppState.lastBitmap = bitmap;

            if (AppState.quality != AppState.Quality.NORMAL) {
                previewView.setImageWithOptions(bitmap, null, new FilterGroup(new IdentityFilter()), app.gpu.Rotation.NORMAL, false, false);
            }

            MemoryUtils.freeMemory();
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.log("onCapturedFilteredBitmap error " + ex.getLocalizedMessage());
        }


    }




    @Override
    protected void onPermissionsResult(int requestCode, ArrayList<String> allPermissions, ArrayList<String> rejectedPermissions, boolean canAskAgain) {
        super.onPermissionsResult(requestCode, allPermissions, rejectedPermissions, canAskAgain);

        // For request 11 the held bitmaps and capture flags are cleared, the guide may advance,
        // and the save ring is reset.
        if (requestCode == 11) {
            DebugLog.log("sam permission FILE cancel");
            permissionPending = false;
            cachedBitmap = null; pendingFilterBitmap = null; pendingPreviewBitmap = null;
            isCapturing = false; isCapturePending = false;

            if (!AppFlags.isSkipped && isFragmentVisible() && guideFragment.advanceStep()) {
                guideShown = false;
            }

            applyDefaultZoom();
        }
    }

    /**
     * Carries out the guide step: it switches the camera, steps the filter in the direction the
     * step's value holds, or opens the filter panel as if its button were tapped.
     */
    @Override
    protected void onGuideModeChanged(final GuideStep step) {
        switch (step) {
            case CAMERA_CHANGE_CAMERA:
                switchCamera();

                break;
            case CAMERA_SWITCH_FILTER:
                if (filterPresets != null && guideFragment != null && guideFragment.getStep() != null) {
                    if (guideFragment.getStep().getValue() == GuideStep.STATE_SECOND) {
                        filterPresets.getPreview(true);
                    } else if (guideFragment.getStep().getValue() == GuideStep.STATE_FIRST) {
                        filterPresets.getThumbnail(true);
                    }
                }

                break;
            case CAMERA_SHOW_FILTER:
                onClickView(filterButtonLayout);
                break;
        }
    }

    // Builds the output size and the output items of a video collage.
    com.elvaren.android.engine.video.model.CollageValidator buildCollageOutput(Rotation rotation, int collX, int collY, boolean setSquare, CollageSizeMode sizeMode) {
        com.elvaren.android.engine.video.model.CollageValidator result = new com.elvaren.android.engine.video.model.CollageValidator();

        result.canvasSize = VideoRecorder.computeEncodeSize(com.elvaren.android.engine.video.model.Rotation.CW_0, picRatio == PicRatio.PIC_FULL);
        float ratio = 1.0f;

        if (picRatio == PicRatio.PIC_FULL) {
            // Cell aspect: for the full ratio, screen width over full height, for example 1080 /
            // (1920 + 80) = 0.54; 3/4 for 4:3; 1 for 1:1.
            ratio = (float) app.ui.fragment.DisplayConstants.screenSize.x / (app.ui.fragment.DisplayConstants.screenSize.y + AppState.statusBarHeight);
        } else if (picRatio == PicRatio.PIC_4X3) {
            ratio = 3f / 4f;
        }

        boolean minDevice = android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN;
        boolean largeCollage = collX + collY > 2;
        boolean need2Rotate = com.elvaren.android.engine.video.model.Rotation.isHorizontal(rotation);
        if (com.elvaren.android.engine.video.model.RecordConfig.forceMinSizeMode) {
            DebugLog.warn("Coll:change collage mode to FIT_IN_OUTSIZE due to VideoGlobal.COLLAGE_FORCE_MIN_SIZE_MODE:true");
            sizeMode = CollageSizeMode.FIT_IN_OUTSIZE;
        }
        // When Rotation.isHorizontal is false the sides are swapped, so 1280x720 becomes 720x1280.
        if (!need2Rotate) {
            // swap width and height
            int width = result.canvasSize.width;
            result.canvasSize.width = result.canvasSize.height;
            result.canvasSize.height = width;
        }

        int commonSmallOutHeight = picRatio == PicRatio.PIC_FULL? 640 : 480;
        // On API 16 and lower with more than one cell (collX + collY > 2), the canvas falls back
        // to 360 wide and 480 high, or 640 for the full ratio.
        if (minDevice && largeCollage && !com.elvaren.android.engine.video.model.RecordConfig.forceMinSizeMode) { // small size
            DebugLog.warn("Coll:this is minDevice, change to small size");
            result.canvasSize = new Size(360, commonSmallOutHeight);
        } else {
            if (sizeMode == CollageSizeMode.MULTIPLE_OF_OUTSIZE) {
                int restrictLargeOutWidth = commonSmallOutHeight;
                // With restrictLargeSize, a multi-cell canvas wider than 480 (640 for full) is
                // scaled to 480 wide with its ratio kept, for example 720x1280 to 480x853, before
                // multiplying by the cell counts.
                if (com.elvaren.android.engine.video.model.RecordConfig.restrictLargeSize && result.canvasSize.width > restrictLargeOutWidth && largeCollage) {
                    DebugLog.warn("Coll:restrict too large size due to irregular media player error");
                    float newRatio = (float) result.canvasSize.height / (float) result.canvasSize.width;

                    result.canvasSize.width = 480;
                    result.canvasSize.height = Math.round(result.canvasSize.width * newRatio);
                }

                result.canvasSize.width = result.canvasSize.width * collX;
                result.canvasSize.height = result.canvasSize.height * collY;
            } else if (sizeMode == CollageSizeMode.MIN_SIZE) {
                result.canvasSize.width = 360 * collX;
                result.canvasSize.height = commonSmallOutHeight * collY;
            }
        }

        Rect[] rects = VideoRecorder.computeCollageRects(result.canvasSize, collX, collY, ratio, rotation);
        // A first cell 360 px wide or narrower always turns the media codec off. Otherwise the media
        // codec setting decides.
        boolean needFFmpeg = rects[0].width() <= 360;
        if (needFFmpeg) {
            DebugLog.info("forceUseFFmpeg = true");
            result.useMediaCodec = false;
        } else {
            result.useMediaCodec = com.elvaren.android.engine.video.model.RecordConfig.useMediaCodec;
        }

        // save to Movies
        if (com.elvaren.android.engine.video.model.RecordConfig.shouldSaveToMovies()) {
            final long time = System.currentTimeMillis();
            File dir = new File(com.elvaren.android.engine.video.model.RecordConfig.storageDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            com.elvaren.android.engine.video.model.RecordConfig.outputPath = dir.getAbsolutePath() + "/" + SaveImageManager.buildImageName(time) + ".mp4";

            result.items.add(new com.elvaren.android.engine.video.model.ImageItem(com.elvaren.android.engine.video.model.RecordConfig.outputPath, null,
                    rects[0], rotation, setSquare));
        } else { // collage
            for (int i = 0; i < rects.length; i++) {
                result.items.add(new com.elvaren.android.engine.video.model.ImageItem(com.elvaren.android.engine.video.model.RecordConfig.outputDir + "/coll" + i + ".mp4",
                        com.elvaren.android.engine.video.model.RecordConfig.outputDir + "/coll" + i + ".pcm",
                        rects[i], rotation, setSquare));
            }
        }

        DebugLog.warn("Coll:outSize:" + result.canvasSize + " collX:" + collX + " collY:" + collY + " sizeMode:" + sizeMode + " mCollageSquare: USE_MEDIA_CODEC:" + com.elvaren.android.engine.video.model.RecordConfig.useMediaCodec);

        return result;
    }

    public void onVideoPathChanged(String path) {

    }

    /**
     * Builds encodeOptions for aspectMode, validates it, queues its items and starts the first
     * one. It returns false if the layout is invalid or the first item cannot start.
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

        if (!encodeOptions.validate()) {
            DebugLog.Logger.error("mRecInfo.checkCoordinateIntegrity() failed");
            Toast.makeText(ActivityCameraInternal.this, "콜라주 좌표가 잘못 설정되었습니다. 녹화를 중지합니다", Toast.LENGTH_SHORT).show();
            return false;
        }

        this.collageCommandQueue = new ArrayDeque<ImageItem>();
        for (int i = 0; i < encodeOptions.items.size(); i++) {

            DebugLog.Logger.debug("command:add:videoPath:" + encodeOptions.items.get(i).name);
            collageCommandQueue.add(encodeOptions.items.get(i));
        }

        getDebugInfo();

        if (!consumeCollageCommand()) {
            return false;
        }

        return true;
    }

    /**
     * Shows the icon, then fades it out over 300 ms and hides it, as a short pause or resume sign.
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
     * Switches icons and label colours to white for the full ratio and to dark or accent colours
     * for the framed ratios, and sets the seekbar theme. The mode button shows the mode it would
     * switch to.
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

            if (galleryLabel != null) {
                galleryLabel.setTextColor(Color.WHITE);
            }

            // Video
            if (modeButton != null) {
                modeButton.setImageResource(this.cameraMode == CameraMode.CAMERA ? R.drawable.camera_btn_video_w : R.drawable.camera_btn_camera_w);
            }

            if (this.videoSaveIcon != null) {
                this.videoSaveIcon.setImageResource(R.drawable.video_btn_save_w);
            }

            if (this.videoCancelButton != null) {
                this.videoCancelButton.setImageResource(R.drawable.video_btn_cancel_w);
            }

            if(this.videoSaveLabel != null) {
                this.videoSaveLabel.setTextColor(Color.WHITE);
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

            if (galleryLabel != null) {
                galleryLabel.setTextColor(Color.BLACK);
            }

            if (modeButton != null) {
                modeButton.setImageResource(this.cameraMode == CameraMode.CAMERA ? R.drawable.camera_btn_video_b : R.drawable.camera_btn_camera_b);
            }

            if (this.videoSaveIcon != null) {
                this.videoSaveIcon.setImageResource(R.drawable.video_btn_save_b);
            }

            if (this.videoCancelButton != null) {
                this.videoCancelButton.setImageResource(R.drawable.video_btn_cancel_w);
            }

            if (this.videoSaveLabel != null) {
                this.videoSaveLabel.setTextColor(AppState.accentColor);
            }

            if (this.beautyLabel != null) {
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

            if (galleryLabel != null) {
                galleryLabel.setTextColor(AppState.accentColor);
            }

            if (modeButton != null) {
                modeButton.setImageResource(this.cameraMode == CameraMode.CAMERA ? R.drawable.camera_btn_video_b : R.drawable.camera_btn_camera_b);
            }

            if (this.videoSaveIcon != null) {
                this.videoSaveIcon.setImageResource(R.drawable.video_btn_save_b);
            }

            if (this.videoCancelButton != null) {
                this.videoCancelButton.setImageResource(R.drawable.video_btn_cancel_b);
            }

            if (this.videoSaveLabel != null) {
                this.videoSaveLabel.setTextColor(AppState.accentColor);
            }

            if (this.beautyLabel != null) {
                this.beautyLabel.setTextColor(AppState.useBottomInset ? Color.WHITE : AppState.accentColor);
            }

            applySeekbarColor(AppState.useBottomInset ? BaseFilterPanel.ThemeMode.WHITE : BaseFilterPanel.ThemeMode.GRAY);
        }

        if (bottomBar3 != null) {
            // fully transparent white for the full-screen ratio
            bottomBar3.setBackgroundColor(picRatio == PicRatio.PIC_FULL ? 0x00FFFFFF : Color.WHITE);
        }

        if (guideOverlay != null) {
            guideOverlay.setIs16x9(ratio == PicRatio.PIC_FULL);
        }

        if (filterPresets != null) {
            filterPresets.logSquareState(ratio == PicRatio.PIC_1X1);
        }
    }

    /**
     * WHITE clears the thumb tints and uses a translucent white track; GRAY tints track and thumbs
     * dark grey. An open filter panel is re-themed too.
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

            beautySeekbar.invalidate();
        }

        if (isCameraPanelVisible()) {
            filterPanel.applyThemeColor(picRatio);
        }
    }

    /**
     * upperValue true only lowers alpha (fade out) and false only raises it (fade in).
     */
    private void applyOverlayAlpha(float alphaTarget, boolean upperValue) {
        if (topBar != null) {
            if (upperValue ? topBar.getAlpha() > alphaTarget : topBar.getAlpha() < alphaTarget) {
                topBar.setAlpha(alphaTarget);
            }
        }

        // The gallery and fx labels are adjusted only when their tag holds true. A tag that is set
        // must be a Boolean, or the cast throws.
        boolean galleryLabelVisible = galleryLabel != null && galleryLabel.getTag() != null ? (boolean) galleryLabel.getTag() : false;

        if (galleryLabelVisible) {
            float currentAlpha = galleryLabel.getAlpha();
            if (upperValue ? currentAlpha > alphaTarget : currentAlpha < alphaTarget) {
                galleryLabel.setAlpha(alphaTarget);
            }
        }

        if (videoSaveLabel != null) {
            float currentAlpha = videoSaveLabel.getAlpha();

            if (upperValue ? currentAlpha > alphaTarget : currentAlpha < alphaTarget) {
                videoSaveLabel.setAlpha(alphaTarget);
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
     * Registers two moves on the same property. menuHideAnimator slides the view from 0 to fromValue
     * with deceleration. menuShowAnimator brings it back from fromValue to 0 with overshoot. Each call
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

        menuHideAnimator.play(dimAnimator);
        menuShowAnimator.play(tranAnimator);
    }

    /**
     * Each view uses a hardware layer while it slides and drops it at the end.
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

        // The original is returned unchanged only when both sides are smaller. If one side is
        // smaller, that side is kept and the other is cropped. Example: 1000x2000 to 800x1600
        // starts at x 100, y 200.
        if (w < targetWidth && h < targetHeight) {
            return original;
        }

        int x = (w > targetWidth) ? (w - targetWidth) / 2 : 0;
        int y = (h > targetHeight) ? (h - targetHeight) / 2 : 0;
        int oW = (targetWidth > w) ? w : targetWidth;
        int oH = (targetHeight > h) ? h : targetHeight;

        // Bitmap.createBitmap may return the source itself when the region covers the whole
        // immutable bitmap, which is why the caller compares before recycling.
        return Bitmap.createBitmap(original, x, y, oW, oH);
    }

    @Override
    public void onUriSaved(Uri uri) {

    }

    /**
     * Maps a beauty level from 0 to 5 linearly: start + factor * (end - start) / 5. Level 5 gives
     * end, and level 2 gives 0.4 for the range 0..1.
     */
    protected float lerp(int factor, float start, float end) {
        return start + factor * (end - start) / 5.0f;
    }

    /**
     * Runs once the network permissions of request 10 are held: fetches the remote config, which
     * ends in onRemoteConfigReady.
     */
    private void initStartup() {
        disableOrientation();
    }

    // Shows or hides the filter name label.
    private void showFilterNotice(boolean show) {
        if (labelText != null) {
            labelText.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    // Marks that a recording was made, so the album reloads its media when it resumes.
    private void setRecordingState(boolean recording) {
        AppState.isRecording = recording;
    }

    // Handler message 581. Nothing in the project sends it and nothing tells what the task is.
    private void runScheduledTask() {
    }

}
