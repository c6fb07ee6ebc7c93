/*
 * Runs a portrait camera preview screen on the legacy android.hardware.Camera API through an
 * engine view, choosing preview and picture sizes for three aspect modes (4:3, 1:1 and full 16:9)
 * and laying the preview out to match. A main-thread MessageHandler ties the parts together:
 * surface messages gate startPreviewIfReady, a first-frame message fades out the black overlay,
 * and timed focus messages cancel a stalled tap focus and later restore continuous-picture focus.
 * Touches go through a scale detector for stepwise zoom and a gesture detector for tap focus,
 * which maps view points into the camera's -1000..1000 focus space. Startup actions wait on a
 * stack and run after the preview ratio is applied, while permission and activity results are
 * passed on to the settings fragment. Empty protected hooks let subclasses react, and touches are
 * handled only after openCamera sets cameraReady.
 */
package com.cysavan.android.gpulumera.camera;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cysavan.android.gpulumera.base.PictailBaseActivity;
import com.cysavan.android.gpulumera.camera.settings.PlainSettingItem;
import com.cysavan.android.gpulumera.camera.settings.SettingFragment;
import com.cysavan.android.gpulumera.ui.FocusCirclularView;
import com.cysavan.android.gpulumera.ui.AppDialog;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.util.LocationService;
import com.elvaren.android.engine.view.CameraPreview;
import com.elvaren.android.engine.view.GLTextureAll;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.ui.ScaleLinearLayout;

import app.filter.ui.AppState;
import app.filter.ui.BottomMenuStyle;
import app.filter.ui.FontLoader;
import app.filter.ui.panel.GuideFragment;
import app.ui.base.BaseActivity;
import app.ui.base.BaseApplication;
import app.ui.base.PermissionDialog;
import app.consent.EeaConsentManager;
import app.display.DisplayHelper;
import app.ui.fragment.DisplayConstants;
import app.ui.base.tracking.TrackingManager;
import app.ui.base.util.MemoryUtils;
import app.ui.base.util.MessageHandler;
import app.ui.base.util.ViewUtils;
import app.ui.base.util.DebugLog;
import app.base.AppFlags;
import app.gpu.DeviceInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Holds the shared camera state in protected fields and leaves empty protected hooks
 * (onPreviewReady, onFrameAvailable, onCameraSwitched and others) for subclasses; showFragment
 * checks whether the running instance is an ActivityCameraInternal. It is its own touch listener,
 * so the touch layout bound in setContentView sends its events to onTouch.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class CameraPreviewActivity extends PictailBaseActivity implements
        View.OnTouchListener {

    /**
     * Preview and picture aspect modes. Their ordinals are kept in preferences under picMode,
     * rearPicMode and frontPicMode and read back through values()[...], so reordering or removing
     * constants changes what saved settings restore to.
     */
    public enum PicRatio
    {
        PIC_4X3,
        PIC_1X1,
        PIC_FULL,
    }

    /**
     * Request code given to startActivityForResult for the system overlay settings screen;
     * onActivityResult and forwardPermissionResult both match on it.
     */
    protected static final int SYSTEM_ALERT_WINDOW_REQUEST_CODE = 9102;

    public CameraPreviewActivity() {
        CameraSource source = CameraSource.VIDEO_FROM_CAMERA;
    }

    /**
     * zoomLevel is the level last passed to setZoom; zoomRatio receives the target level computed
     * by the zoom keys and the pinch handler before it is compared with zoomLevel. openCamera
     * resets both to their start values when zoom is available.
     */
    protected float zoomRatio = 1f;
    protected int zoomLevel = 0;
    /**
     * When the detector fires, it disables itself and schedules message 5861 100 ms later, which
     * restores continuous-picture focus; the focus callback enables the detector again after a
     * successful focus.
     */
    private ShakeDetector.ShakeListener cameraCallback = new ShakeDetector.ShakeListener()
    {
        @Override
        public void onShake()
        {
            if (sensorHelper != null)
                sensorHelper.disable();
            onAllPermissionsGranted(100);    // Done. request autofocus again;
        }
    };

    /**
     * Created and registered in onCreate, unregistered in onPause and registered again in
     * onResume.
     */
    protected ShakeDetector sensorHelper;

    /**
     * Filled from DisplayConstants.screenSize.x in openCamera while it is still zero.
     */
    protected int screenWidth;
    protected ScaleLinearLayout settingContainer;

    protected RotateImageView settingIcon;
    protected TextView settingLabel;
    protected boolean guideEnabled = true;
    protected int lastCameraId = 0;
    /**
     * Main-thread handler through which the surface, frame and focus events pass. Whatever case
     * runs, including cases that break out early, control reaches onHandlerMessage afterwards, so
     * subclasses see each message.
     */
    protected MessageHandler handler = new MessageHandler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Clears surfaceReady; a later 5859 sets it again and starts the preview.
                case 5858:
                {
                    surfaceReady = false;
                    DebugLog.log("SURFACE_CREATED");
                }
                break;

                // First frame drawn: the black overlay shown during ratio or camera changes fades
                // out, then the subclass hook runs.
                case 807:
                {
                    DebugLog.log("frame available");

                    surfaceAvailable = true;

                    setOverlayVisible(false);

                    onFrameAvailable();

                }
                break;

                // Surface ready: the preview starts unless shouldShowBlack asks the screen to stay
                // black (a captured image on return to foreground, or a preview the engine has
                // disabled). setPicRatioForCamera also sends this after restarting the camera.
                case 5859:
                {
                    surfaceReady = true;
                    if (shouldShowBlack() == false)
                        startPreviewIfReady();
                }
                break;
                // Both flags are cleared so the old surface is no longer treated as usable.
                case 5860:
                {
                    if(getApplication() != null && getApplication() instanceof BaseApplication) {
                        DebugLog.log("SURFACE_DESTROYED - app status : " + ((BaseApplication)getApplication()).getLifecycleState() + " from " + getLocalClassName());
                    }
                    surfaceAvailable = false;
                    surfaceReady = false;
                }
                break;
                case 5861:
                    // initialize focus mode
                    if (cameraEngineView == null || cameraEngineView.getCamera() == null)
                        break;
                    // Restores continuous-picture focus after a tap focus; the focus callback and
                    // the detector listener schedule it through onAllPermissionsGranted. Nothing
                    // happens while the camera is missing, not previewing, or a captured image is
                    // shown.
                    Camera cam = cameraEngineView.getCamera().getCamera();
                    if (cam == null)
                        break;
                    if (cameraEngineView != null && !cameraEngineView.isPreviewing()) {
                        break;
                    }
                    GLTextureAll tmp = previewView;

                    if (tmp != null && tmp.isCapturedImage())
                        break;

                    try
                    {
                        List<String> supportedFocuses = cam.getParameters().getSupportedFocusModes();
                        if(supportedFocuses == null)
                            break;
                        Camera.Parameters cameraParam = cam.getParameters();

                        // Tap focus leaves focus and metering areas set; they are cleared here,
                        // and these changes reach the camera through the setParameters call in the
                        // continuous-picture branch below.
                        if (cameraParam != null)
                        {
                            int maxFocusAreas;
                            int maxMeteringAreas;
                            maxFocusAreas = cameraParam.getMaxNumFocusAreas();
                            maxMeteringAreas = cameraParam.getMaxNumMeteringAreas();
                            if (maxFocusAreas > 0) {
                                cameraParam.setFocusAreas(null);
                                cameraParam.setFocusAreas(null);
                            }
                            if (maxMeteringAreas > 0) {
                                cameraParam.setMeteringAreas(null);
                            }
                        }

                        if(supportedFocuses.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                        {

                            cameraParam.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            DebugLog.log("Rowan", "setFocusMode : Continuous-picture");

                            DebugLog.log("initializeFocusMode FOCUS_MODE_CONTINUOUS_PICTURE");
                            // A running auto-focus cycle is cancelled before the continuous mode
                            // is written.
                            cam.cancelAutoFocus();
                            cam.setParameters(cameraParam);
                        }

                    }
                    catch (RuntimeException e)
                    {
                        DebugLog.log("initializeFocusMode : " + e.toString());
                    }

                    break;
                case 5862:
                    // cancel a running auto focus
                    if (cameraEngineView == null || cameraEngineView.getCamera() == null || cameraEngineView.getCamera().getCamera() == null)
                        break;
                    // Works as the focus timeout posted by scheduleAutoFocus. The focus callback
                    // removes it when focusing ends first, and autoFocusing false means there is
                    // nothing left to cancel.
                    if ((cameraEngineView != null && !cameraEngineView.isPreviewing()) || (previewView != null && previewView.isCapturedImage())
                            || !autoFocusing)
                        break;
                    // A pending continuous-focus restore is dropped as well; nothing in this case
                    // schedules a new one.
                    if (handler != null)
                        handler.removeMessages(5861);

                    try
                    {
                        autoFocusing = false;
                        cameraEngineView.getCamera().getCamera().cancelAutoFocus();
                    }
                    catch (RuntimeException e)
                    {
                        DebugLog.log("CANCEL_FOCUSING fail e : " + e.toString());
                    }

                    break;
                case 5863:
                    MemoryUtils.releaseMemory();
                    break;
                default:
                    break;
            }

            // Runs after the switch for every message, so subclasses can add their own message
            // codes here.
            onHandlerMessage(msg);
        }
    };

    protected PermissionDialog overlayDialog;
    protected ScaleRotateImageView cameraButton;
    protected ScaleRotateImageView switchCamButton;
    protected ScaleRotateImageView ratioButton;
    /**
     * Flash mode read in openCamera from the preference flash_<cameraId>, defaulting to off.
     */
    protected String flashMode;
    private GdprDialogFragment alertFragment;
    /**
     * Current aspect mode; onCreate restores it, and setPicRatioAndSave and setPicRatioForCamera
     * change it before their relayout runs.
     */
    protected PicRatio picRatio;

    protected GLTextureAll previewView;
    protected CameraPreview cameraEngineView;

    protected FocusCirclularView focusView;
    protected int maxZoom;

    protected boolean zoomSupported;
    protected boolean zoomEnabled = false;
    protected boolean zooming = false;
    /**
     * Default in pixels, replaced in onCreate by the dp_swipe_distance dimension.
     */
    protected int swipeDistance = 120;
    /**
     * When true, onTapFocus hands the touch to focusAt instead of running its own inline focus
     * code.
     */
    protected boolean manualFocusMode;
    protected BottomMenuStyle cameraSettings;
    /**
     * While true, clicks, the focus key and back are blocked; resetBusyState clears it in
     * onResume.
     */
    protected boolean isBusy = false;
    /**
     * Set when a focus request starts and cleared by the callback or the 5862 timeout; onTapFocus
     * and the focus key refuse a new request while it is set.
     */
    protected boolean autoFocusing;
    protected boolean isCapturing = false;
    /**
     * Shared by each autoFocus call in this class.
     */
    protected Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback()
    {
        @Override
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        public void onAutoFocus(final boolean success, final Camera camera)
        {
            // Focusing finished in time, so the pending timeout must not cancel anything.
            if (handler != null)
                handler.removeMessages(5862);
            autoFocusing = false;

            // After a success, focus stays locked until the detector fires or, when the detector
            // is not registered, for 5 seconds; after a failure continuous focus returns after 3
            // seconds.
            if (success)
            {
                if (sensorHelper != null && sensorHelper.isRegistered())
                {
                    sensorHelper.resetFilter();
                    sensorHelper.enable();
                } else {
                    onAllPermissionsGranted(5000);
                }
            }
            else
            {
                onAllPermissionsGranted(3000);
            }

            // Camera callbacks arrive on the looper of the thread that opened the camera, which
            // need not be the main thread; the toast and the hook in onAutoFocusResult need the UI
            // thread.
            if(Thread.currentThread() != Looper.getMainLooper().getThread())
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onAutoFocusResult(success, camera);
                    }
                });
            }
            else
            {
                onAutoFocusResult(success, camera);
            }
        }
    };
    /**
     * When non-null, showFragment starts the guide at this step instead of the first-time default.
     */
    protected GuideFragment.GuideStep guideMode;
    protected GuideFragment guideFragment;
    /**
     * Black overlay that covers the preview during ratio and camera changes; setOverlayVisible
     * shows and fades it.
     */
    protected View blackView;
    protected View touchLayout;
    protected GestureDetector gestureDetector;
    protected ScaleGestureDetector scaleDetector;

    /**
     * Set in onCreate; with a single camera the switch button is disabled and cameraId is saved as
     * 0.
     */
    protected int cameraCount;
    /**
     * Preview size in pixels for the current ratio, in portrait: width is the screen width and
     * height is width times 16/9, 4/3 or 1, rounded up to even. chooseOptimalPictureSize compares
     * landscape camera sizes against them crosswise.
     */
    protected int previewWidth;
    protected int previewHeight;
    protected AppDialog customDialog;
    protected Camera.Size pictureSize;
    protected FragmentManager fragmentManager;
    protected FragmentTransaction fragmentTransaction;
    /**
     * Created on first open and reused; it receives permission and activity results.
     */
    protected PlainSettingItem settingsFragment = null;
    /**
     * Set when settings open and cleared when back closes them; isBackDisabled reads it through
     * unregisterMediaReceiver.
     */
    protected boolean settingsVisible = false;
    /**
     * Set by the first-frame message and cleared when the surface is destroyed.
     */
    protected boolean surfaceAvailable;
    protected boolean pendingManualFocus;
    protected LocationService locationService;
    // focuses on the preview centre, posted by the focus key
    protected Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            // The point is the preview centre, e.g. 540, 720 for a 1080x1440 view; the 2000 ms
            // timeout cancels focusing that has not finished by then.
            Camera camera = cameraEngineView.getCamera().getCamera();
            if (camera != null) {
                autoFocusing = true;
                float centerX = previewView.getWidth() / 2;
                float centerY = previewView.getHeight() / 2;
                int x = (int) centerX;
                int y = (int) centerY;
                focusView.showAt(FocusCirclularView.FOCUSING, x, y);
                try {
                    camera.cancelAutoFocus();
                    setFocusArea(camera, x, y, 100, false, new Point(previewView.getWidth(), previewView.getHeight()));
                    camera.autoFocus(autoFocusCallback);
                    scheduleAutoFocus(x, y, 2000);
                } catch (Exception e) {
                    try {
                        camera.cancelAutoFocus();
                    } catch (RuntimeException e1) {
                    }
                }
            }
        }
    };
    /**
     * Guards updatePictureSize against re-entry, and makes onClickView ignore the shot button
     * while the picture size is changing.
     */
    private boolean pictureSizeBusy = false;
    protected boolean canOpenSettings = true;
    /**
     * Startup actions. startupChecks pushes the first-run dialog and then the consent alert, so
     * last-in-first-out popping runs the consent alert first and the first-run dialog after the
     * agree button.
     */
    private Stack<Runnable> pendingActions;
    protected boolean surfaceReady;
    /**
     * Set at the end of openCamera and cleared by onCameraError; onTouch ignores touches while it
     * is false.
     */
    private boolean cameraReady;
    /**
     * Applies the max-screen ratio for the current mode and runs the next queued startup action.
     * It runs once camera permission is granted, from onPreDrawReady or from onPermissionsGranted.
     */
    protected void applyPreviewRatio() {
        // After 200 ms, full mode is downgraded to 1x1 when isFirstCameraOpen is false, which
        // happens when the screen is shorter than 16:9 or the camera lists no exact 16:9 preview
        // size.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFirstCameraOpen && picRatio == PicRatio.PIC_FULL)
                    setPicRatio(PicRatio.PIC_1X1);
            }
        }, 200);

        // Max screen ratio: full uses getTopInset() / previewHeight (2046 / 1920 ≈ 1.066 on a
        // 1080x1920 screen with a 126 px bar), 1x1 uses 0 and 4:3 uses 1. Full mode on a device
        // without 16:9 is skipped, since the runnable above switches it to 1x1.
        if (isFirstCameraOpen || picRatio != PicRatio.PIC_FULL) {
            if (picRatio == PicRatio.PIC_FULL)
                previewView.setMaxScreenSizeRatio(showClearStorageAlert());
            else if (picRatio == PicRatio.PIC_1X1)
                previewView.setMaxScreenSizeRatio(0f);
            else
                previewView.setMaxScreenSizeRatio(1f);
        }

        // Only the top action runs here; the next waits for the agree button in onClickView.
        if (pendingActions != null && pendingActions.size() > 0)
            pendingActions.pop().run();

    }

    /**
     * True when the screen is at least 16:9 and, after openCamera, the current camera offers an
     * exact 16:9 preview size; false keeps full mode from being used.
     */
    protected boolean isFirstCameraOpen = true;
    protected void resetBusyState() {
        autoFocusing = false;

        isBusy = false;
    }

    /**
     * Full window height including the navigation bar: screen height plus bar height, e.g. 1920 +
     * 126 = 2046. It is 0 while DisplayConstants.screenSize is not set.
     */
    private int getTopInset() {
        if (DisplayConstants.screenSize != null) {
            int softKeyHeight = DisplayHelper.getInstance(this).getNavBarHeight();
            return DisplayConstants.screenSize.y + softKeyHeight;
        }
        return 0;
    }

    /**
     * Builds the startup action stack. When no consent alert is needed, onStartupDone runs right
     * away; when one is queued, this method does not call it.
     */
    private void startupChecks() {
        pendingActions = new Stack<>();
        // First launch (flag isFristAlertSetting3 unset): the setting dialog is queued, and it
        // sets the flag when it runs, so it appears once.
        if (!preferences.getBoolean("isFristAlertSetting3", false)) {
            Runnable firstRunAction = new Runnable() {
                @Override
                public void run() {
                    preferencesEditor.putBoolean("isFristAlertSetting3", true).apply();
                    checkStoragePath();
                }
            };
            pendingActions.push(firstRunAction);
        }

        // Inside the EEA and not yet agreed: the consent alert is pushed last so it pops first.
        if (EeaConsentManager.isInEea() && preferences.getBoolean("isNeedEEAChecksub1", true)) {
            Runnable eeaAction = new Runnable() {
                @Override
                public void run() {
                    showEeaAlert(true);
                }
            };
            pendingActions.push(eeaAction);
        } else {
            onStartupDone();
        }
    }

    /**
     * Starts the engine preview when it is not running and calls onPreviewReady once it starts;
     * when it is already running only onPreviewReady is called. Without an engine view nothing
     * happens, and start errors are logged.
     */
    protected void startPreviewIfReady() {
        DebugLog.log("comm setup SURFACE_CHANGED " + (cameraEngineView != null) + ((BaseApplication) getApplication()).getLifecycleState());

        if (cameraEngineView != null) {
            DebugLog.log("comm setup SURFACE_CHANGED3333 " + cameraEngineView.isPreviewing());
            if (!cameraEngineView.isPreviewing()) {
                try {
                    DebugLog.log("comm setup ONSURFACECHANGED2");


                    // onPreviewReady runs only when startPreviewDefault reports success.
                    if (cameraEngineView.startPreviewDefault()) {
                        DebugLog.log("comm start preview setup SURFACE_CHANGED");
                        onPreviewReady();
                    }
                } catch (Exception e) {
                    DebugLog.log(e.getLocalizedMessage());
                }
            } else {
                try {
                    DebugLog.log("comm setup ONSURFACECHANGED444");

                    onPreviewReady();
                } catch (Exception e) {
                    DebugLog.log(e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Configures the opened camera from its capabilities: zoom, focus mode, flash, shutter sound,
     * preview and picture size, zoom reset and display orientation, then writes the parameters and
     * sets cameraReady. It returns early without an engine or camera. The flash hook is posted to
     * the UI thread, so this may run on another thread.
     */
    @SuppressLint("NewApi")
    public void openCamera() {
        if(cameraEngineView == null)
            return;

        if(cameraEngineView.getCamera() == null)
            return;

        DebugLog.log("quill ready camera start " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
        List<android.hardware.Camera.Size> mSupportPreviewSizes = cameraEngineView.getCamera().getPreviewSizes();
        List<android.hardware.Camera.Size> mSupportPictureSizes = cameraEngineView.getCamera().getPictureSizes();
        int mCurrentCameraId = cameraEngineView.getCamera().getCameraId();
        boolean isZoomSupport = cameraEngineView.getCamera().isZoomSupported();
        String focusMode = null;
        List<String> focusModes = cameraEngineView.getCamera().getFocusModes();
        final List<String> flashModes = cameraEngineView.getCamera().getFlashModes();

        if(screenWidth == 0) {
            screenWidth = DisplayConstants.screenSize.x;
        }

        android.hardware.Camera.Size size = null;

        // Zoom is used only on cameras that are not front-facing; a failing getMaxZoom leaves
        // maxZoom at its previous value.
        if (isZoomSupport && !cameraEngineView.getCamera().isFrontFacing()) {
            zoomEnabled = true;

            try {
                maxZoom = cameraEngineView.getCamera().getMaxZoom();
            } catch (Exception e) {
            }

            if (maxZoom != 0)
            {
                zoomSupported = true;
                zoomRatio = 1.0f;
                zoomLevel = 0;
            }
        }
        else
        {
            zoomEnabled = false;
        }

        // Focus mode is set only for camera id 0, preferring continuous-picture, then auto, then
        // infinity; the assignment inside contains() keeps the mode being tested in focusMode.
        if (focusModes != null && mCurrentCameraId == 0) {
            try
            {
                Camera cam = cameraEngineView.getCamera().getCamera();
                if(cam != null)
                {
                    Camera.Parameters cameraParam = cam.getParameters();
                    if (cameraParam != null)
                    {
                        if (focusModes.contains(focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            cameraParam.setFocusMode(focusMode);
                            cam.setParameters(cameraParam);

                            DebugLog.log("Rowan", "Set Camera Mode : Continuous-picture");
                        } else if (focusModes.contains(focusMode = Camera.Parameters.FOCUS_MODE_AUTO)) {
                            cameraParam.setFocusMode(focusMode);
                            cam.setParameters(cameraParam);

                            DebugLog.log("Rowan", "Set Camera Mode : Auto");
                        } else if (focusModes.contains(focusMode = Camera.Parameters.FOCUS_MODE_INFINITY)) {
                            cameraParam.setFocusMode(focusMode);
                            cam.setParameters(cameraParam);
                            DebugLog.log("Rowan", "set camera param : " + focusMode);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                DebugLog.log("Rowan", "Can't init focus Mode");
                e.printStackTrace();
            }
        }

        // Each camera keeps its own flash mode, e.g. flash_1 for id 1; a saved mode the camera
        // does not list is not applied, but the hook still receives it.
        flashMode = preferences.getString("flash_" + mCurrentCameraId, Camera.Parameters.FLASH_MODE_OFF);
        try {
            if (flashModes != null)
            {
                DebugLog.log("FLASH_MODE  : " + flashMode + " - " + flashModes);
                if (flashModes.contains(flashMode))
                    cameraEngineView.getCamera().setFlashMode(flashMode);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFlashModesAvailable(flashModes, flashMode);
                }
            });
        } catch (Exception e) {
            DebugLog.log("casey e: " + e.toString());
        }

        Camera camera = cameraEngineView.getCamera().getCamera();

        // enableShutterSound exists from API 17; errors from it are ignored.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            try {
                camera.enableShutterSound(false);
            } catch (Exception ignored) {
            }
        }

        Point screenSize = DisplayConstants.screenSize;

        // Swapped in portrait so width is the long side, matching landscape camera sizes:
        // 1080x1920 becomes 1920x1080.
        int width = screenSize.x;
        int height = screenSize.y;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        Camera.Parameters camPara = camera.getParameters();

        // Recomputed for each camera, so opening a camera without an exact 16:9 size makes
        // applyPreviewRatio fall back to 1x1.
        isFirstCameraOpen = supports16x9(mSupportPreviewSizes);

        DebugLog.log("Morgan Support 16x9 ratio ? : " + isFirstCameraOpen + ", cameraID : " + cameraEngineView.getCamera().getCameraId());

        // Full mode falls back to a 4:3 preview when the camera has no exact 16:9 size.
        size = chooseOptimalPreviewSize(mSupportPreviewSizes, width, height, picRatio);
        if (size == null && picRatio == PicRatio.PIC_FULL)
            size = chooseOptimalPreviewSize(mSupportPreviewSizes, width, height, PicRatio.PIC_4X3);

        DebugLog.log("!!! Morgan프리" + size.width + " - " + size.height);

        camPara.setPreviewSize(size.width, size.height);

        DebugLog.log("PreviewSize get check : "+camPara.getPreviewSize().width +" x "+camPara.getPreviewSize().height);

        try {

            // The width cap is the smaller of the two DeviceInfo texture sizes;
            // chooseOptimalPictureSize treats 0 as 3000.
            int outWidth = Math.min(DeviceInfo.maxTextureSize, DeviceInfo.rawMaxTextureSize);
            // Target width/height is 16:9 for full mode; 4:3 and 1x1 both use 4:3.
            double targetRatio = (picRatio == PicRatio.PIC_FULL) ? 1.77777777777778 : 1.33333333333333;

            pictureSize = chooseOptimalPictureSize(mSupportPictureSizes, targetRatio, outWidth);

            DebugLog.log("getOptimalPicSize RESULT - C.MAX_PIC_SIZE : " + outWidth + " RESIZE_SIZE : " + DeviceInfo.maxBitmapSize + " !!!! 사진 " + pictureSize.width + " - " + pictureSize.height);

            camPara.setPictureSize(pictureSize.width, pictureSize.height);

            // Uses 4 as the multiplier in checkMemory, which also records the result in AppState.
            boolean temp = checkMemory(pictureSize.width, pictureSize.height, 4);

            DebugLog.log("check memory : " + temp);
        } catch (Exception e) {
            DebugLog.log("set picture param error : " + e.getLocalizedMessage());
        }

        try
        {
            // Zoom goes back to level 0 to match zoomLevel, reset above.
            if(zoomEnabled)
                camPara.setZoom(0);
        }
        catch (Exception e)
        {
        }

        try
        {
            // If the camera rejects the parameters, the preview size is retried with width and
            // height swapped; a second failure is not caught here and reaches the caller.
            camera.setParameters(camPara);
        }
        catch (Exception e)
        {
            camPara.setPreviewSize(size.height, size.width);
            camera.setParameters(camPara);
        }

        try {
            {
                // Copies focal length, white balance and the keys iso and aperture into AppState
                // fields; get returns null for keys a camera does not report.
                AppState.previewScale = camPara.getFocalLength();
                AppState.lastFilterName = camPara.getWhiteBalance();
                AppState.lastFilterPath = camPara.get("iso");
                AppState.lastCaptureName = camPara.get("aperture");

                DebugLog.log("camera para info " + AppState.previewScale + " " + AppState.lastFilterName
                        + " " + AppState.lastFilterPath + " " + AppState.lastCaptureName);
            }
        } catch (Exception e) {
        }

        try {
            // Display orientation per display rotation: 90 gives 0, 180 gives 270, and both 0 and
            // 270 give 180. onCreate locks the activity to portrait.
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_90: {
                    camera.setDisplayOrientation(0);
                    break;
                }
                case Surface.ROTATION_180: {
                    camera.setDisplayOrientation(270);
                    break;
                }
                case Surface.ROTATION_270: {
                    camera.setDisplayOrientation(180);
                    break;
                }
                case Surface.ROTATION_0: {
                    camera.setDisplayOrientation(180);
                    break;
                }
            }
        } catch (Exception e) {
        }

        // From here on onTouch handles touches.
        cameraReady = true;

        DebugLog.log("quill ready camera end ");

    }

    /**
     * Returns true when the app has come back to the foreground with a captured image showing (the
     * image is redrawn first) or when the engine has its preview disabled; false otherwise,
     * including when the application is not a BaseApplication.
     */
    protected boolean shouldShowBlack() {
        if (getApplication() != null && getApplication() instanceof BaseApplication) {
            if (((BaseApplication)getApplication()).getLifecycleState() == BaseApplication.LifecycleState.RETURNED_TO_FOREGROUND && previewView != null && previewView.isCapturedImage()) {
                previewView.updateImage();
                return true;
            }
            DebugLog.log("showblack onsurfacechanged " + ((BaseApplication)getApplication()).getLifecycleState() + " " + getLocalClassName() + " " + (cameraEngineView != null && cameraEngineView.isDisablePreview()));

            if (cameraEngineView != null && cameraEngineView.isDisablePreview()) {
                return true;
            }

        }
        return false;
    }

    protected void resumeCamera() {
        if (sensorHelper != null) {
            sensorHelper.register();
        }
    }

    protected void pauseCamera() {
        if (sensorHelper != null) {
            sensorHelper.unregister();
        }
    }

    /**
     * Set for 2.5 s after a switch starts; onClickView ignores the switch button meanwhile.
     */
    protected boolean switchCooldown = false;

    /**
     * The switch itself runs in a posted runnable, after the click handler has shown the overlay.
     */
    protected void switchCamera() {
        if (handler != null) {
            switchCooldown = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switchCooldown = false;
                }
            }, 2500);

            handler.post(new Runnable() {
                @Override
                public void run() {

                    if(cameraEngineView != null && cameraEngineView.getCamera().getCameraCount() > 1) {
                        int total = cameraEngineView.getCamera().getCameraCount();
                        if (total > 0) {
                            // The next id wraps around: with two cameras, id 1 becomes (1 + 1) % 2
                            // = 0.
                            int cameraId = (cameraEngineView.getCamera().getCameraId() + 1) % total;
                            DebugLog.log("quill switchcamera start ");

                            try {
                                // The new camera gets the mode saved for its own facing: leaving a
                                // front camera reads rearPicMode (default full), leaving a rear
                                // one reads frontPicMode (default 4:3).
                                if (cameraEngineView.getCamera().isFrontFacing())
                                    setPicRatioForCamera(PicRatio.values()[preferences.getInt("rearPicMode", PicRatio.PIC_FULL.ordinal())], cameraId, true);
                                else
                                    setPicRatioForCamera(PicRatio.values()[preferences.getInt("frontPicMode", PicRatio.PIC_4X3.ordinal())], cameraId, true);
                            } catch (Exception e) {
                                // On failure the id is not saved and onCameraSwitched is not
                                // called.
                                DebugLog.log(e.getLocalizedMessage());
                                onCameraError(e.getLocalizedMessage());
                                return;
                            }

                            DebugLog.log("quill switchcamera end " + cameraId);

                            // The new id is stored under cameraId once the restart has been
                            // posted.
                            if (preferencesEditor != null) {
                                preferencesEditor.putInt("cameraId", cameraId);
                                preferencesEditor.apply();
                            }

                            onCameraSwitched();

                            DebugLog.log("quill switchcamera child end ");

                        }
                    }
                }
            });
        }
    }

    protected void onRatioClicked() {
        if (ratioButton == null)
            return;
    }

    /**
     * Recomputes and applies the picture size for the current ratio without touching the preview;
     * the settings change listener calls it. If the camera cannot be reached, the busy flag is
     * cleared and nothing changes.
     */
    protected void updatePictureSize() {
        if (pictureSizeBusy)
            return;
        pictureSizeBusy = true;
        Camera camera;
        List<android.hardware.Camera.Size> mSupportPictureSizes;
        Camera.Parameters camPara;
        try {
            camera = cameraEngineView.getCamera().getCamera();
            mSupportPictureSizes = cameraEngineView.getCamera().getPictureSizes();
            camPara = camera.getParameters();
        } catch (Exception e) {
            pictureSizeBusy = false;
            return;
        }
        double targetRatio = (picRatio == PicRatio.PIC_FULL) ? 1.77777777777778 : 1.33333333333333;
        try {

            int outWidth = Math.min(DeviceInfo.maxTextureSize, DeviceInfo.rawMaxTextureSize);

            pictureSize = chooseOptimalPictureSize(mSupportPictureSizes, targetRatio, outWidth);

            DebugLog.log("getOptimalPicSize RESULT - C.MAX_PIC_SIZE : " + outWidth + " RESIZE_SIZE : " + DeviceInfo.maxBitmapSize + " !!!! 사진 " + pictureSize.width + " - " + pictureSize.height);

            camPara.setPictureSize(pictureSize.width, pictureSize.height);
        } catch (Exception e) {
            DebugLog.log("set picture param error : " + e.getLocalizedMessage());
        }

        // A rejected parameter set is ignored here.
        try {
            camera.setParameters(camPara);
        } catch (Exception e) {
        }

        pictureSizeBusy = false;
    }

    /**
     * Keeps the screen on whenever the base class asks for a reset.
     */
    @Override
    protected void resetKeepScreenOn() {
        enableKeepScreenOn();
    }

    /**
     * Handles the return from the overlay settings screen and the location settings result (code
     * 9), then passes results to the settings fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The overlay result is handled here only while the settings fragment exists, and it is
        // not passed on afterwards. Before Android M the grant is reported as false.
        if (settingsFragment != null && (requestCode == SYSTEM_ALERT_WINDOW_REQUEST_CODE))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this.getApplicationContext()))
            {
                forwardPermissionResult(requestCode, true);
            }
            else
            {
                forwardPermissionResult(requestCode, false);
            }
            return;
        }

        // Location settings result: OK requests a fix and turns geotagging on, cancel turns it
        // off; either choice is saved as isGeoTag.
        if (requestCode == 9)
        {
            switch (resultCode) {
                case Activity.RESULT_OK: {
                    if (locationService != null)
                        locationService.requestLocation();

                    preferencesEditor.putBoolean("isGeoTag", true).apply();
                    AppState.isLocationEnabled = true;
                    break;
                }
                case Activity.RESULT_CANCELED: {
                    preferencesEditor.putBoolean("isGeoTag", false).apply();
                    AppState.isLocationEnabled = false;
                    break;
                }
                default:
                    break;
            }
        }

        if (settingsFragment != null) {
            settingsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClickView(View v) {
        // Checks run in order: busy, the shot button during a picture-size change, then the
        // subclass's checkMediaAndStorage; any of them drops the click.
        if (isBusy)
            return;
        
        if (pictureSizeBusy && v.getId() == R.id.btn_shot)
            return;

        if (checkMediaAndStorage())
            return;

        switch (v.getId()) {
            // Agree closes the consent alert and runs the next queued startup action, such as the
            // first-run dialog.
            case R.id.btn_agree:
                showEeaAlert(false);
                if (pendingActions.size() > 0)
                    pendingActions.pop().run();
                break;
            case R.id.btn_switch_ratio:
                if (cameraEngineView == null)
                    return;
                // Ignored while the black overlay shows, which is during a ratio or camera change.
                if (blackView != null && blackView.getVisibility() == View.VISIBLE)
                    return;

                onRatioClicked();
                break;
            case R.id.btn_setting:
                if (canOpenSettings)
                    showFragment("frag_setting_new", false);
                break;
            case R.id.btn_switch_cam:
                if (cameraEngineView == null)
                    return;
                if (switchCooldown)
                    return;
                // The overlay hides the preview during the switch; the first-frame message fades
                // it out again.
                setOverlayVisible(true);
                switchCamera();
                break;
            default:
                break;
        }
    }

    /**
     * Sets window format, portrait lock, consent request and sensor detector, restores the aspect
     * mode, builds the gesture detectors and runs startupChecks. The camera is opened in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 32-bit window format with dithering.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        EeaConsentManager.requestConsent(this);

        sensorHelper = new ShakeDetector((SensorManager) getSystemService(SENSOR_SERVICE));
        sensorHelper.register();
        sensorHelper.setListener(cameraCallback);

        // Saved ordinal of the mode, defaulting to full.
        picRatio = PicRatio.values()[preferences.getInt("picMode", PicRatio.PIC_FULL.ordinal())];

        // Screens shorter than 16:9 (e.g. 1800 / 1080 ≈ 1.667) start in 1x1 and are kept out of
        // full mode.
        if (!registerMediaReceiver()) {
            isFirstCameraOpen = false;
            picRatio = PicRatio.PIC_1X1;
        }

        swipeDistance = getResources().getDimensionPixelSize(R.dimen.dp_swipe_distance);
        DebugLog.log("e1e1 : " + System.getProperty("os.arch"));

        gestureDetector = new GestureDetector(this, new TapGestureListener());
        scaleDetector = new ScaleGestureDetector(this, new PinchZoomListener());

        DebugLog.log("e1e1 : convertJPPXtoPX : " + BottomMenuStyle.getInstance(this).scalePx((float) swipeDistance) + "convertJPPXtoPX : " + BottomMenuStyle.getInstance(this).dpToPx(50) + " orig : " + swipeDistance);

        cameraCount = Camera.getNumberOfCameras();

        // With one camera the stored id is forced to 0.
        if (cameraCount == 1)
        {
            if (preferencesEditor != null) {
                preferencesEditor.putInt("cameraId", 0);
                preferencesEditor.apply();
            }
        }

        startupChecks();
    }

    /**
     * Stops location updates, disables the engine view and dismisses the overlay dialog without
     * animation before the views and memory are released.
     */
    @Override
    protected void onDestroy() {

        DebugLog.log("onDestroy");

        if (locationService != null)
        {
            locationService.destory();
            locationService = null;
        }

        if (cameraEngineView != null)
        {
            cameraEngineView.disable();
        }

        if (overlayDialog != null)
            overlayDialog.dismissAnimated(false);

        ViewUtils.release(getWindow().getDecorView());
        MemoryUtils.releaseMemory();
        super.onDestroy();

    }

    /**
     * Focus key: consumed while the preview is stopped or busy, passed on while a focus is
     * running, and otherwise a centre focus is scheduled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_FOCUS) {

            if (cameraEngineView != null && !cameraEngineView.isPreviewing()) {
                return true;
            }

            if (isBusy)
                return true;

            if (autoFocusing) {
                return false;
            }

            if (handler != null) {
                handler.removeMessages(5862);
            }
            // Presses within 250 ms replace the pending runnable, so only one centre focus starts.
            handler.removeCallbacks(focusRunnable);
            handler.postDelayed(focusRunnable, 250);

        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Long presses of the camera and focus keys are consumed so the base class does not act on
     * them.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
                return true;
            case KeyEvent.KEYCODE_FOCUS:
                return true;
            default:
                return super.onKeyLongPress(keyCode, event);
        }
    }

    /**
     * Volume keys are consumed by the final return; other keys go through the switch and then to
     * the base class.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {

            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    if (cameraEngineView != null && !cameraEngineView.isPreviewing()) {
                        return true;
                    }

                    break;
                case KeyEvent.KEYCODE_ZOOM_IN:
                    if (cameraEngineView != null && !cameraEngineView.isPreviewing()) {
                        return true;
                    }

                    if (zoomSupported) {

                        // Zoom steps up by 2 levels, capped at the maximum: from 28 with max 30
                        // the target is 30; at 30 the target equals zoomLevel and nothing changes.
                        zoomRatio = Math.min(zoomLevel + 2, cameraEngineView.getCamera().getMaxZoom());

                        try {
                            if (zoomLevel < zoomRatio) {
                                zoomLevel = (int) zoomRatio;
                                cameraEngineView.getCamera().setZoom(zoomLevel);
                                zooming = true;
                            }
                        }
                        catch (Exception e)
                        {

                        }
                    }
                    break;
                case KeyEvent.KEYCODE_ZOOM_OUT:
                    if (cameraEngineView != null && !cameraEngineView.isPreviewing()) {
                        return true;
                    }

                    if (zoomSupported) {
                        // Zoom steps down by 2, not below 0: from 1 the target is 0.
                        zoomRatio = Math.max(zoomLevel - 2, 0);

                        try {
                            if (zoomLevel > zoomRatio) {
                                zoomLevel = (int) zoomRatio;
                                cameraEngineView.getCamera().setZoom(zoomLevel);
                                zooming = true;
                            }
                        } catch (Exception e)
                        {

                        }
                    }
                    break;
                case KeyEvent.KEYCODE_CAMERA:
                    return true;
                case KeyEvent.KEYCODE_FOCUS:
                    return true;
            }

            return super.onKeyUp(keyCode, event);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseCamera();
    }

    /**
     * Clears busy and focusing flags, sets orientationDelay to 400 ms and registers the sensor
     * detector again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        BaseActivity.orientationDelay = 400L;

        DebugLog.log("activity cycle : onResume");

        resetBusyState();

        resumeCamera();
    }

    /**
     * Reopens the camera with its current id and starts the preview; errors, including a missing
     * engine view, are only printed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            cameraEngineView.requestOpen(cameraEngineView.getCamera().getCameraId());
            cameraEngineView.startPreviewDefault();
        } catch (Exception e) {
            e.printStackTrace();
        }
        DebugLog.log("activity cycle : onStart ");
    }

    /**
     * Closes the camera while the activity is stopped; onStart reopens it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            cameraEngineView.closeCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
        DebugLog.log("activity cycle : onStop ");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (scaleDetector != null && gestureDetector != null) {
            if (!cameraReady)
                return false;
            try {
                scaleDetector.onTouchEvent(event);

                // Taps and flings are detected only for single-pointer events outside a pinch, so
                // a pinch and the 200 ms after it do not trigger tap focus.
                if (event.getPointerCount() <= 1 && !zooming)
                    gestureDetector.onTouchEvent(event);

                return true;
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Mirrors the latest value from onWindowFocusChanged.
     */
    protected boolean hasWindowFocus = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        DebugLog.log("has focus : " + hasFocus);

        hasWindowFocus = hasFocus;

    }

    protected void refreshUi() {
        if (settingsFragment != null) {
            settingsFragment.refresh();
        }
    }

    /**
     * Binds shared views after the layout is inflated; the layout must contain the touch layout,
     * setting label, ratio button and switch button, since they are used without null checks.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        blackView = findViewById(R.id.iv_black);
        touchLayout = findViewById(R.id.layout_touch);
        touchLayout.setOnTouchListener(this);
        focusView = (FocusCirclularView) findViewById(R.id.focus_view);
        settingContainer = (ScaleLinearLayout) findViewById(R.id.btn_setting);
        settingIcon = (RotateImageView) findViewById(R.id.iv_setting);
        settingLabel = (TextView) findViewById(R.id.tv_setting);
        settingLabel.setTypeface(FontLoader.bodyTypeface);

        if (settingContainer != null)
            settingContainer.setOnClickListener(this);

        ratioButton = (ScaleRotateImageView) findViewById(R.id.btn_switch_ratio);
        ratioButton.setOnClickListener(this);
        switchCamButton = (ScaleRotateImageView) findViewById(R.id.btn_switch_cam);
        switchCamButton.setOnClickListener(this);

        // With one camera the switch button is disabled.
        if (cameraCount == 1)
            switchCamButton.setEnabled(false);
    }

    /**
     * Shows the first-run dialog that sets AppFlags.isFlipped and the isFlipLeft preference:
     * positive sets true, negative false, and the settings item is refreshed to match.
     */
    protected void checkStoragePath() {
        customDialog = new AppDialog(this, getString(R.string.setting_save_as_preview_hint),
                new CustomDialog.DialogButtonListener() {
                    @Override
                    public void onNegativeClick(CustomDialog dialog) {
                        DebugLog.log("casey 00");

                        AppFlags.isFlipped = false;
                        if (preferencesEditor != null) {
                            preferencesEditor.putBoolean("isFlipLeft", AppFlags.isFlipped).apply();
                        }

                        if (settingsFragment != null) {
                            settingsFragment.refreshFlipLeftItem(false);
                        }

                        // The dialog passed in is dismissed; customDialog is used when it is null.
                        if (dialog != null)
                            dialog.dismiss();
                        else if (customDialog != null)
                            customDialog.dismiss();
                    }

                    @Override
                    public void onPositiveClick(CustomDialog dialog) {
                        AppFlags.isFlipped = true;
                        if (preferencesEditor != null) {
                            preferencesEditor.putBoolean("isFlipLeft", AppFlags.isFlipped).apply();
                        }

                        if (settingsFragment != null) {
                            settingsFragment.refreshFlipLeftItem(true);
                        }

                        if (dialog != null)
                            dialog.dismiss();
                        else if (customDialog != null)
                            customDialog.dismiss();
                    }
                }) {
            // The dummy_softkey view is sized to the status bar height.
            @Override
            protected void bindViews() {
                super.bindViews();
                rootLayout = (RelativeLayout) findViewById(R.id.ly_dialog_root);
                dialogLayout = (RelativeLayout) findViewById(R.id.ly_dialog);

                View dummy = rootLayout.findViewById(R.id.dummy_softkey);
                DisplayHelper.setViewHeight(AppState.statusBarHeight, dummy);

            }

            @Override
            protected void setupContent() {
                super.setupContent();

                if (titleView != null)
                    BottomMenuStyle.getInstance(getContext()).applyTypeface(FontLoader.bodyTypeface, R.dimen.custom_dialog_user_input_title_text_size, new TextView[]{titleView});

                if (dialogLayout != null) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) dialogLayout.getLayoutParams();
                    // The dialog box is a quarter of the screen height, e.g. 1920 / 4 = 480 px.
                    lp.height = (int) (DisplayConstants.screenSize.y / 4f);

                    dialogLayout.setLayoutParams(lp);
                }
            }
        };

        customDialog.setType(CustomDialog.DialogType.CUSTOM);
        customDialog.setTitle(AppDialog.DialogStyle.CUSTOM.toString());
        customDialog.setLayoutResource(R.layout.custom_dialog_normal);

        customDialog.show();
    }

    /**
     * Returns true when window height plus navigation bar is at least 16:9 of the screen width:
     * 2046 / 1080 ≈ 1.894 gives true, 1800 / 1080 ≈ 1.667 gives false.
     */
    protected boolean registerMediaReceiver() {
        int top = getTopInset();
        float ratio = top / (float) DisplayConstants.screenSize.x;
        return !(ratio < 1.7777778f);
    }

    /**
     * Returns getTopInset() / previewHeight, the factor by which the full window exceeds the
     * preview height; 2046 and 1920 give ≈ 1.066. Full mode uses it as scale and max-screen ratio.
     */
    protected float showClearStorageAlert() {
        int topInset = getTopInset();
        float topRatio = topInset / (float) previewHeight;

        return topRatio;
    }

    /**
     * True while the consent alert fragment is on screen.
     */
    protected boolean showMoveToExternalAlert() {
        return alertFragment != null && alertFragment.isVisible();
    }

    /**
     * This class only ever sets guideShown to true, so once a guide has been shown this stays
     * true.
     */
    protected boolean isGuideVisible() {
        return guideFragment != null && (guideFragment.isVisible() || guideShown);
    }

    /**
     * True while the settings fragment is open; isBackDisabled closes it on back.
     */
    protected boolean unregisterMediaReceiver() {
        return settingsFragment != null && settingsFragment.isVisible() && settingsVisible;
    }

    /**
     * Clears cameraReady so touches are ignored until openCamera completes again.
     */
    public void onCameraError(String message) {
        DebugLog.log("Camera Failed : " + message);

        cameraReady = false;
    }

    /**
     * Multiplier in checkMemory: three times the estimated image memory must stay below the heap
     * limit.
     */
    protected static final int ALLOCATE_IMAGE_MEMORY_SIZE = 3;

    protected boolean guideShown;

    /**
     * Applies the focus mode through the engine when the camera lists it. Every path returns
     * false, so the result does not report whether the mode was set.
     */
    protected boolean setFocusModeIfSupported(String focusMode) {
        DebugLog.log("Rowan", "SET FOCUS MODE : " + focusMode);
        if (cameraEngineView != null && cameraEngineView.getCamera() != null) {
            try {
                List<String> supportedFocuses = cameraEngineView.getCamera().getFocusModes();
                if (supportedFocuses == null)
                    return false;
                if (supportedFocuses.contains(focusMode))
                {
                    cameraEngineView.getCamera().setFocusMode(focusMode);
                }
            } catch (Exception e) {
                DebugLog.log("Rowan", "Can't set focus mode : " +focusMode+" cause by " + e.toString());
                e.printStackTrace();
            }
        }

        return false;
    }

    protected boolean backDisabled;
    /**
     * Cleared after the first guide step, so later guides start at CAMERA_SHOW_FILTER.
     */
    private boolean isFirstGuide = true;

    /**
     * Schedules message 5861, which restores continuous-picture focus, after delayMilis ms; an
     * earlier pending one is dropped, so only the latest delay counts.
     */
    protected void onAllPermissionsGranted(int delayMilis) {
        DebugLog.log("Rowan", "requestRestartAutoFocus(" + delayMilis + ")");
        if (handler != null) {
            handler.removeMessages(5861);
            handler.sendEmptyMessageDelayed(5861, delayMilis);
        }
    }

    /**
     * True consumes back. A visible consent alert lets back through before the preview and busy
     * checks; an open settings fragment consumes back to close itself.
     */
    @Override
    public boolean isBackDisabled() {

        if (showMoveToExternalAlert())
            return false;

        if (previewView == null)
            return true;

        if (isBusy)
            return true;

        if (unregisterMediaReceiver()) {
            settingsFragment.handleBack();
            settingsVisible = false;
            return true;
        }

        return false;
    }

    /**
     * Sizes the preview for the current mode once the layout is measured and asks for camera
     * permission (request 3). When it is already granted, location starts and the ratio is
     * applied; otherwise onPermissionsGranted(3) applies it later.
     */
    @Override
    protected void onPreDrawReady() {

        DebugLog.flush();

        previewWidth = DisplayConstants.screenSize.x;
        double ratio = picRatio == PicRatio.PIC_FULL ? 1.77777777777778 : picRatio == PicRatio.PIC_4X3 ? 1.33333333333333 : 1.0;
        // E.g. 1080 wide in 4:3: 1080 × 1.33333333333333 = 1439.99…, truncated to 1439, odd, so
        // 1440. Full gives 1920 and 1x1 gives 1080.
        previewHeight = (int) (previewWidth * ratio);
        if (previewHeight % 2 == 1)
            ++previewHeight;
        adjustPreviewLayout(previewHeight, previewWidth, true, DisplayConstants.screenSize.x, getTopInset());

        BaseActivity.PermissionState req = checkAndRequestPermissions(new String[]{
                Manifest.permission.CAMERA
        }, 3);

        if (req == BaseActivity.PermissionState.ALL_GRANTED) {
            // Geotagging stays on only with coarse location granted and the network provider
            // enabled; otherwise it is switched off and saved.
            if (AppState.isLocationEnabled) {
                if (hasAllPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})) {
                    LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationService = new LocationService(this);
                        locationService.init();
                        locationService.requestLocation();
                    } else {
                        preferencesEditor.putBoolean("isGeoTag", false).apply();
                        AppState.isLocationEnabled = false;
                    }
                } else {
                    preferencesEditor.putBoolean("isGeoTag", false).apply();
                    AppState.isLocationEnabled = false;
                }
            }

            applyPreviewRatio();
        }

    }

    /**
     * Showing is immediate; hiding fades over 500 ms and then sets INVISIBLE. Hiding an overlay
     * that is not visible does nothing.
     */
    public void setOverlayVisible(boolean enable)
    {
        if (blackView == null)
            return;
        if (enable)
        {
            blackView.clearAnimation();
            blackView.setAlpha(1f);
            blackView.setVisibility(View.VISIBLE);
            return;
        }
        else if (blackView.getVisibility() != View.VISIBLE)
            return;

        blackView.animate().alpha(0f).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (blackView != null)
                    blackView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    /**
     * true shows the consent fragment unless consent was already given; false closes it, marks
     * consent done, flushes tracking and calls showUpdateDialog.
     */
    private void showEeaAlert(boolean enable) {
        if (enable)
        {
            if (!preferences.getBoolean("isNeedEEAChecksub1", true))
                return;

            alertFragment = GdprDialogFragment.newInstance(this);
            // commitAllowingStateLoss lets the alert appear even after the activity state has been
            // saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_alert, alertFragment, "").commitAllowingStateLoss();
        }
        else
        {
            showUpdateDialog();

            if (alertFragment != null) {
                alertFragment.removeFragment();
                alertFragment = null;
                AppState.isDirty = false;

                TrackingManager.getInstance(getApplicationContext()).flush();

                // Saved only when a fragment was actually closed, so startupChecks queues the
                // alert again if it never appeared.
                if (preferencesEditor != null) {
                    preferencesEditor.putBoolean("isNeedEEAChecksub1", false).apply();
                }
            }
        }
    }


    /**
     * Sets auto focus mode, then either hands the point to focusAt in manual mode or focuses at
     * the tap. Returns false only when a non-manual focus is already running.
     */
    protected boolean onTapFocus(MotionEvent event) {
        setFocusModeIfSupported(Camera.Parameters.FOCUS_MODE_AUTO);

        final int touchSize = 100; // touch size := 100

        if (manualFocusMode)
        {
            pendingManualFocus = true;

            focusAt(event.getX(), event.getY());
        }
        else
        {

            if (autoFocusing) {
               return false;
            }

            Camera cam = cameraEngineView.getCamera().getCamera();
            if(cam != null) {
                autoFocusing = true;
                float x, y;
                // In 1x1 the preview sits lower by its centring margin, so the tap is moved into
                // preview coordinates: on a 1080 screen the margin is (1439 − 1080) / 2 = 179, and
                // a tap at y 900 becomes 721.
                if (picRatio == PicRatio.PIC_1X1) {
                    int offset = (int) (DisplayConstants.screenSize.x * 1.33333333333333);
                    offset -= previewHeight;
                    offset /= 2;
                    x = event.getX();
                    y = event.getY() - offset;
                } else {
                    x = event.getX();
                    y = event.getY();
                }

                focusView.showAt(FocusCirclularView.FOCUSING, (int) x, (int) y);
                try {
                    cam.cancelAutoFocus();

                    setFocusArea(cam, (int) x, (int) y, touchSize, false, new Point(previewView.getWidth(), previewView.getHeight()));

                    cam.autoFocus(autoFocusCallback);

                    // Timeout after which message 5862 cancels a focus still running.
                    final int focusLever = 2500;

                    scheduleAutoFocus((int) x, (int) y, focusLever);
                } catch (Exception e) {
                    try {
                        cam.cancelAutoFocus();
                    } catch (RuntimeException e1) {
                    }


                }
            }
        }

        return true;
    }

    /**
     * Focuses at a preview point, using the centre for negative coordinates. Unlike onTapFocus it
     * does not check autoFocusing, and it calls onFocusStarted once focusing has been started.
     */
    private void focusAt(float x, float y) {
        if (cameraEngineView == null || focusView == null)
            return;

        if (previewView == null)
            return;

        if(cameraEngineView.getCamera() == null)
            return;


        Camera camera = cameraEngineView.getCamera().getCamera();
        if (camera == null)
            return;

        try {
            camera.cancelAutoFocus();
        } catch ( RuntimeException e)
        {

        }

        float smallX = previewView.getWidth() / 2;
        float smallY = previewView.getHeight() / 2;

        // The negated test also sends NaN coordinates to the centre.
        if ( !( x >= 0 && y >= 0 ) ) {
            x = smallX;
            y = smallY;
        }

        focusView.showAt(FocusCirclularView.FOCUSING, (int) x, (int) y);

        try {
            setFocusArea(camera, (int) x, (int) y, 100, false, new Point(previewView.getWidth(), previewView.getHeight()));

            camera.autoFocus(autoFocusCallback);

            final int focusLever = 2000;

            scheduleAutoFocus((int) x, (int) y, focusLever);

        } catch (Exception e) {
            try {
                camera.cancelAutoFocus();
            } catch (RuntimeException e1) {
            }
        }

        onFocusStarted();
    }

    protected void onFocusFinished() {

    }

    protected void onFocusStarted() {

    }

    @Override
    protected void onRotationApplied(int rotation, int previewWidth, int previewHeight, float ratio, boolean hasCaptured) {
        if (previewView == null)
            return;
    }

    /**
     * For the camera request (3) the permission dialog is shown with the grant and denial lists;
     * the settings fragment then gets a denial for the codes it handles.
     */
    @Override
    protected void onPermissionsResult(int requestCode, ArrayList<String> granted, ArrayList<String> denied, boolean shouldShowSettingsPage) {
        super.onPermissionsResult(requestCode, granted, denied, shouldShowSettingsPage);

        switch (requestCode) {
            case 3:
                showPermissionDialog(granted, denied, shouldShowSettingsPage);
                break;
        }

        forwardPermissionResult(requestCode, false);
    }

    @Override
    protected void onPermissionsGranted(int requestCode) {
        switch (requestCode) {
            case 9:
                // Location granted: with the network provider on, geotagging is enabled; otherwise
                // the service checks location settings. Unavailable settings items are removed
                // afterwards.
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

                if (locationService == null) {
                    locationService = new LocationService(this);
                    locationService.init();
                }

                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    preferencesEditor.putBoolean("isGeoTag", true).apply();
                    AppState.isLocationEnabled = true;
                } else {
                    locationService.checkLocationSettings();
                }

                if (settingsFragment != null)
                    settingsFragment.removeUnavailableItems();

                break;
            // Camera granted: the camera opens, the preview starts and the ratio is applied, which
            // onPreDrawReady skipped while permission was missing.
            case 3:
                try {
                    cameraEngineView.ensureOpened();
                    cameraEngineView.startPreviewDefault();
                    DebugLog.log("dana permission CAMERA all granted2");
                }
                catch (Exception e)
                {
                    DebugLog.log("permission granted and open camera error : " +  e.getLocalizedMessage());
                }

                applyPreviewRatio();


                break;
        }

        // The settings fragment is told of the grant for the codes it handles.
        forwardPermissionResult(requestCode, true);


    }


    @Override
    public void onStoragePathChanged(String path) {
        if (settingsFragment != null)
            settingsFragment.setSavePath(path);
    }

    protected void setPicRatio(PicRatio ratio) {
        setPicRatioAndSave(ratio, true);
    }

    /**
     * Saves the ratio, hides the preview behind the overlay, then relayouts after a post. A change
     * between 4:3 and 1x1 only reconfigures the camera. Any change involving full screen goes
     * through the engine's openCamera (stop, then reopen).
     */
    protected void setPicRatioAndSave(final PicRatio ratio, boolean save) {
        if (previewView == null)
            return;
        // Previous mode, used below to choose between reconfiguring and reopening.
        final PicRatio temp = picRatio;

        picRatio = ratio;

        if (save && preferencesEditor != null) {
            // The key follows the current camera: a rear camera writes rearPicMode, a front camera
            // or missing engine writes frontPicMode.
            if (cameraEngineView != null && !cameraEngineView.getCamera().isFrontFacing())
                preferencesEditor.putInt("rearPicMode", picRatio.ordinal()).apply();
            else
                preferencesEditor.putInt("frontPicMode", picRatio.ordinal()).apply();

        }

        updateRatioIcon(picRatio);

        if (picRatio == PicRatio.PIC_FULL) {
            previewView.setPreviewScaleRatio(showClearStorageAlert());
        }
        else {
            previewView.setPreviewScaleRatio(1f);
        }

        // Shown before the relayout; the 4:3/1x1 path hides it again in the post, while the
        // full-screen path waits for the first-frame message.
        setOverlayVisible(true);

        if (blackView == null)
            return;

        // Posted to the view's queue so the layout work runs on a later main-thread pass.
        blackView.post(new Runnable() {
            @Override
            public void run() {
                try{
                    previewWidth = DisplayConstants.screenSize.x;
                    double heightRatio = picRatio == PicRatio.PIC_FULL ? 1.77777777777778 : picRatio == PicRatio.PIC_4X3 ? 1.33333333333333 : 1.0;
                    previewHeight = (int) (previewWidth * heightRatio);
                    if (previewHeight % 2 == 1)
                        ++previewHeight;
                    adjustPreviewLayout(previewHeight, previewWidth, true, DisplayConstants.screenSize.x, DisplayConstants.screenSize.y);

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) previewView.getLayoutParams();

                    // 1x1 is centred in the 4:3 band: on a 1080 screen (1439 − 1080) / 2 = 179 px
                    // top margin.
                    int paddingTotal = (int) (DisplayConstants.screenSize.x * 1.33333333333333) - previewHeight;
                    int padding = paddingTotal / 2;
                    float topRatio = showClearStorageAlert();

                    if (ratio == PicRatio.PIC_FULL) {
                        previewView.setMaxScreenSizeRatio(topRatio);
                        lp.topMargin = 0;
                    }
                    else if (ratio == PicRatio.PIC_1X1) {
                        previewView.setMaxScreenSizeRatio(0f);
                        lp.topMargin = padding;
                    }
                    else
                    {
                        previewView.setMaxScreenSizeRatio(1f);
                        lp.topMargin = 0;
                    }

                    if (temp != PicRatio.PIC_FULL && ratio != PicRatio.PIC_FULL) {
                        setOverlayVisible(false);
                        openCamera();
                        previewView.stopRenderer();
                    }
                    else
                        cameraEngineView.openCamera(null, false);

                    previewView.setLayoutParams(lp);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unlike setPicRatioAndSave, this always reopens the camera by id (restartWithId). It then sends
     * 5859 so startPreviewIfReady runs again.
     */
    protected void setPicRatioForCamera(final PicRatio ratio, final int cameraId, boolean save)
    {
        if (previewView == null)
            return;

        picRatio = ratio;

        // This runs before the restart, so isFrontFacing still describes the old camera and the
        // key written belongs to the camera being switched to: leaving the rear camera writes
        // frontPicMode.
        if (save && preferencesEditor != null) {
            if (cameraEngineView != null && !cameraEngineView.getCamera().isFrontFacing())
                preferencesEditor.putInt("frontPicMode", picRatio.ordinal()).apply();
            else
                preferencesEditor.putInt("rearPicMode", picRatio.ordinal()).apply();

        }

        updateRatioIcon(picRatio);

        if (picRatio == PicRatio.PIC_FULL) {
            previewView.setPreviewScaleRatio(showClearStorageAlert());
        }
        else {
            previewView.setPreviewScaleRatio(1f);
        }

        // No overlay is shown here; the switch button handler already showed it.
        if (blackView == null)
            return;

        blackView.post(new Runnable() {
            @Override
            public void run() {
                try{
                    previewWidth = DisplayConstants.screenSize.x;
                    double heightRatio = picRatio == PicRatio.PIC_FULL ? 1.77777777777778 : picRatio == PicRatio.PIC_4X3 ? 1.33333333333333 : 1.0;
                    previewHeight = (int) (previewWidth * heightRatio);
                    if (previewHeight % 2 == 1)
                        ++previewHeight;

                    adjustPreviewLayout(previewHeight, previewWidth, true, DisplayConstants.screenSize.x, DisplayConstants.screenSize.y);

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) previewView.getLayoutParams();

                    int paddingTotal = (int) (DisplayConstants.screenSize.x * 1.33333333333333) - previewHeight;
                    int padding = paddingTotal / 2;
                    float topRatio = showClearStorageAlert();

                    DebugLog.log("casey set ratio : " + String.valueOf(ratio));

                    if (ratio == PicRatio.PIC_FULL) {
                        previewView.setMaxScreenSizeRatio(topRatio);

                        lp.topMargin = 0;
                        cameraEngineView.restartWithId(cameraId, null);

                    }
                    else if (ratio == PicRatio.PIC_1X1) {
                        previewView.setMaxScreenSizeRatio(0f);

                        lp.topMargin = padding;

                        cameraEngineView.restartWithId(cameraId, null);
                    }
                    else
                    {
                        previewView.setMaxScreenSizeRatio(1f);

                        lp.topMargin = 0;
                        cameraEngineView.restartWithId(cameraId, null);
                    }
                    // Sent after the restart so startPreviewIfReady runs again for the new camera.
                    handler.sendEmptyMessage(5859);


                    previewView.setLayoutParams(lp);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Shows the icon for the mode; full mode uses the 16:9 icon.
     */
    protected void updateRatioIcon(PicRatio ratio) {
        if (ratioButton == null)
            return;
        switch(ratio)
        {
            case PIC_1X1:
                ratioButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.camera_ratio_1_1, null));
                break;
            case PIC_4X3:
                ratioButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.camera_ratio_4_3, null));
                break;
            case PIC_FULL:
                ratioButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.camera_ratio_16_9, null));
                break;
        }
    }

    /**
     * Estimates width × height × numberOfImages in KB and compares three times that with the heap
     * limit: 4000 × 3000 × 4 / 1024 = 46875 KB, × 3 = 140625 KB, passes with a 256 MB heap (262144
     * KB) and fails with 128 MB (131072 KB).
     */
    protected boolean checkMemory(long width, long height, int numberOfImages)
    {
        boolean res = false;
        long memory = width * height * numberOfImages / 1024;
        int max=(int)(Runtime.getRuntime().maxMemory()/1024);
        if (memory * ALLOCATE_IMAGE_MEMORY_SIZE >= max)
            res = false;
        else
            res = true;// 보유메모리의 1/3이상을 넘어가면 원본편집을 지원하지 않음.

        // The inverse of the result goes into AppState.isSplashDone, true when the picture is too
        // large for the heap.
        AppState.isSplashDone = !res;

        DebugLog.log("check memory : " + memory + " : " + max + " isOnlyMute : " + AppState.isSplashDone + " " + width + " " + height);

        return res;
    }

    /**
     * False when the screen is shorter than 16:9; otherwise true if any size's width / height as a
     * float equals 16/9 exactly, as 1920x1080 and 1280x720 do.
     */
    private boolean supports16x9(List<android.hardware.Camera.Size> support) {
        if (!registerMediaReceiver())
            return false;
        for (android.hardware.Camera.Size size : support) {
            float ratio = (float)size.width / (float)size.height;
            if (ratio == 1.7777778f/*16f/9f*/)
                return true;
        }

        return false;
    }

    /**
     * Called from startupChecks when no consent alert is queued.
     */
    protected void onStartupDone() {
    }

    /**
     * Called on the UI thread from openCamera with the camera's flash modes, which may be null,
     * and the saved selection.
     */
    protected void onFlashModesAvailable(List<String> supported, String selection) { }

    /**
     * Receives flings from the gesture detector; the result is returned to it.
     */
    protected boolean onFlingGesture(MotionEvent e1, MotionEvent e2) {
        return false;
    }

    /**
     * Called after the first frame, once the overlay starts fading.
     */
    protected void onFrameAvailable() {
    }

    /**
     * Called when the preview has started or was already running.
     */
    protected void onPreviewReady() {
    }

    /**
     * Called after a successful camera switch has been posted and saved.
     */
    protected void onCameraSwitched() {
    }

    protected void onGuideModeChanged(GuideFragment.GuideStep step) {

    }

    protected void onHandlerMessage(Message msg) { }

    /**
     * Returning true makes onClickView ignore the click.
     */
    protected boolean checkMediaAndStorage() {
        return false;
    }

    protected void setupViews() {
    }

    protected void setupListeners() {
    }

    /**
     * Sets the view's final size from the previewWidth and previewHeight fields, which callers set
     * first, then its height and top margin; the arguments reach only applyPreviewSize.
     */
    protected void adjustPreviewLayout(int height, int width, boolean isFullSize, int screenWidth, int screenHeight) {
        if (previewView != null)
        {
            previewView.setFinalWidth(previewWidth);
            previewView.setFinalHeight(previewHeight);
        }

        float ratio = showClearStorageAlert();

        try {
            if (previewView != null) {
                int totalHeight = (int) (DisplayConstants.screenSize.x * 1.33333333333333);
                int paddingTotal = totalHeight - previewHeight;
                int padding = paddingTotal / 2;

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) previewView.getLayoutParams();
                // Full mode stretches the view over the whole window including the bar
                // (getTopInset) and scales the preview by the inset ratio; only 1x1 gets the
                // centring margin.
                lp.height = (picRatio == PicRatio.PIC_FULL) ? getTopInset() : previewHeight;
                lp.topMargin = (picRatio == PicRatio.PIC_1X1) ? padding : 0;

                previewView.setLayoutParams(lp);
                if (picRatio == PicRatio.PIC_FULL)
                    previewView.setPreviewScaleRatio(showClearStorageAlert());
            }
        } catch (Exception e) {
            DebugLog.log("adjust layout e : " + e.toString());
        }

        try {
            applyPreviewSize(height, width, isFullSize, screenWidth, screenHeight);
        } catch (Exception e) {
            DebugLog.log("adjust layout e : " + e.toString());
        }
    }

    protected void applyPreviewSize(int height, int width, boolean isFullSize, int screenWidth, int screenHeight) { }

    /**
     * Sets a square focus and metering area, areaSize camera units wide, for a view point;
     * negative coordinates clear the areas, and below API 14 nothing happens.
     */
    @SuppressLint("NewApi")
    protected void setFocusArea(Camera cam
            , int x, int y
            , int areaSize
            , boolean pictureRatio
            , Point ScreenSize)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        if (x < 0 || y < 0) {
            applyFocusAreas(cam, null);
            return;
        }

        int screenWidth;
        int screenHeight;
        int focusX;
        int focusY;

        // With pictureRatio false, as every call in this class passes, screenHeight is half the
        // view width and centres x, while screenWidth is half the view height and centres y.
        if (pictureRatio == false) {
            screenWidth = ScreenSize.y >> 1;
            screenHeight = ScreenSize.x >> 1;
            focusX = x;
            focusY = y;
        } else {
            screenWidth = ScreenSize.x;
            screenHeight = ScreenSize.y >> 1;
            focusX = y;
            focusY = screenWidth - x;
            screenWidth = screenWidth >> 1;
        }

        DebugLog.log("setAutoFocusArea " + x + " " + y + " " + ScreenSize.x + " " + ScreenSize.y + " " + screenWidth + " " + screenHeight);

        // map to the camera's -1000..1000 range; the area ends at the touched point
        float focusXStart = (int) ((1000.0f / (float) screenHeight) * ((float) (focusX - screenHeight))) - areaSize;
        int focusYStart = (int) ((1000.0f / (float) screenWidth) * (float) (focusY - screenWidth)) - areaSize;
        // For a 1080x1440 view touched at its centre (540, 720), both starts are (int) 0 − 100 =
        // −100 and both ends are 0.
        float focusXBoxing = areaSize + focusXStart;
        int focusYBoxing = areaSize + focusYStart;

        DebugLog.log("setAutoFocusArea22 " + focusXStart + " " + focusXBoxing + " " + focusYStart + " " + focusYBoxing);

        // Starts are clamped to −1000 and ends to 1000, the camera's range.
        focusXStart = (focusXStart < -1000.0f ? -1000.0f : focusXStart);
        focusYStart = (focusYStart < -1000 ? -1000 : focusYStart);
        focusXBoxing = (focusXBoxing > 1000.0f ? 1000.0f : focusXBoxing);
        focusYBoxing = (focusYBoxing > 1000 ? 1000 : focusYBoxing);

        //set camera focus area...
        Rect rect = new Rect(focusYStart, (int) -focusXBoxing, focusYBoxing, (int) -focusXStart);

        // The rect puts view y on the camera's x axis and negated view x on its y axis; the centre
        // example gives Rect(−100, 0, 0, 100). Weight 1000 is the highest allowed.
        List<Camera.Area> listFocusArea = new ArrayList<Camera.Area>();
        listFocusArea.add(new Camera.Area(rect, 1000));

        try {
            applyFocusAreas(cam, listFocusArea);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Writes the list, or null to clear, as both focus and metering areas when the camera allows
     * any, switches to auto focus when listed, and ignores a rejected setParameters.
     */
    @SuppressLint("NewApi")
    private void applyFocusAreas(Camera cam, List<Camera.Area> focusAreas)
    {
        Camera.Parameters cameraParam = cam.getParameters();

        int maxFocusAreas;
        int maxMeteringAreas;
        maxFocusAreas = cameraParam.getMaxNumFocusAreas();
        maxMeteringAreas = cameraParam.getMaxNumMeteringAreas();
        if (maxFocusAreas > 0) {
            cameraParam.setFocusAreas(focusAreas);
        }
        if (maxMeteringAreas > 0) {
            cameraParam.setMeteringAreas(focusAreas);
        }
        if (cameraParam.getSupportedFocusModes() != null && cameraParam.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
        {
            cameraParam.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            DebugLog.log("Rowan", "setFocusMode : auto");
        }
        try {
            cam.setParameters(cameraParam);
        } catch (Exception e) {

        }
    }

    /**
     * On failure, a camera without continuous-picture focus shows the no-focus toast for 2 s;
     * onFocusFinished runs in every case.
     */
    private void onAutoFocusResult(boolean success, Camera camera) {
        try {
            if (!success && camera != null && camera.getParameters() != null
                    && !camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                showToastMessage(getResources().getString(R.string.camera_no_support_focus), 2000, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        onFocusFinished();
    }

    /**
     * Arms the focus timeout: any earlier 5862 is replaced by one carrying the point in arg1 and
     * arg2, due after the given milliseconds.
     */
    protected void scheduleAutoFocus(int x, int y, int focusLeverMilis) {
        if (handler != null) {
            handler.removeMessages(5862);

            Message msg = new Message();
            msg.what = 5862;
            msg.arg1 = x;
            msg.arg2 = y;

            handler.sendMessageDelayed(msg, focusLeverMilis);
        }
    }

    /**
     * Only request codes 9 (location), 13 (storage) and the overlay permission reach the settings
     * fragment.
     */
    private void forwardPermissionResult(int requestCode, boolean grant) {
        if (settingsFragment != null) {
            if (requestCode == 9 || requestCode == 13 || requestCode == SYSTEM_ALERT_WINDOW_REQUEST_CODE) {
                settingsFragment.onPermissionResult(requestCode, grant);
            }
        }
    }

    /**
     * Shows the guide (frag_guide) or the settings (frag_setting_new) fragment with commitNow, so
     * it is attached when this returns.
     */
    protected void showFragment(String fragTag, boolean forceShow) {
        if (fragmentManager == null)
            fragmentManager = getSupportFragmentManager();

        fragmentTransaction = fragmentManager.beginTransaction();

        switch (fragTag) {
            case "frag_guide":
                if (guideFragment != null)
                    guideFragment = null;
                // A fresh guide fragment is built on each call.
                guideFragment = new GuideFragment();

                final RelativeLayout guideLayout = (RelativeLayout) findViewById(R.id.ly_fragment_guide_camera);

                // Finishing CAMERA_SWITCH_FILTER keeps the guide on screen and clears
                // isFirstGuide; CAMERA_SHOW_FILTER and CAMERA_CHANGE_CAMERA remove it and hide the
                // layout. The hook gets the step on OK; SHOW_FILTER closed without OK reports
                // NONE.
                guideFragment.setListener(new GuideFragment.Listener() {
                    @Override
                    public void onFinished(boolean okButtonClicked) {
                        if (guideFragment != null) {
                            if (guideFragment.getStep() == GuideFragment.GuideStep.CAMERA_SWITCH_FILTER) {
                                isFirstGuide = false;
                                guideFragment.setResultOk(false);
                                if (okButtonClicked)
                                    onGuideModeChanged(GuideFragment.GuideStep.CAMERA_SWITCH_FILTER);

                            } else if (guideFragment.getStep() == GuideFragment.GuideStep.CAMERA_SHOW_FILTER) {
                                guideFragment.setResultOk(false);
                                guideFragment = null;
                                guideLayout.setVisibility(View.GONE);
                                if (okButtonClicked)
                                    onGuideModeChanged(GuideFragment.GuideStep.CAMERA_SHOW_FILTER);
                                else
                                    onGuideModeChanged(GuideFragment.GuideStep.NONE);

                            } else if (guideFragment.getStep() == GuideFragment.GuideStep.CAMERA_CHANGE_CAMERA)
                            {
                                guideFragment.setResultOk(false);
                                guideFragment = null;
                                guideLayout.setVisibility(View.GONE);
                                if (okButtonClicked)
                                    onGuideModeChanged(GuideFragment.GuideStep.CAMERA_CHANGE_CAMERA);

                            }
                        }
                        else
                        {
                            guideLayout.setVisibility(View.GONE);
                        }
                    }
                });

                // An explicit guideMode wins; otherwise the first guide starts at
                // CAMERA_SWITCH_FILTER and later ones at CAMERA_SHOW_FILTER.
                if (guideMode == null)
                    guideFragment.setStep(isFirstGuide ? GuideFragment.GuideStep.CAMERA_SWITCH_FILTER : GuideFragment.GuideStep.CAMERA_SHOW_FILTER);
                else
                    guideFragment.setStep(guideMode);

                if (guideLayout != null) {
                    guideLayout.setVisibility(View.VISIBLE);
                    fragmentManager.beginTransaction().replace(R.id.ly_fragment_guide_camera, guideFragment, fragTag).commitNowAllowingStateLoss();
                    guideShown = true;
                }

                break;

            case "frag_setting_new":
                if(settingsFragment == null)
                    settingsFragment = new PlainSettingItem();

                // Capture mode comes from the running activity: ActivityCameraInternal reports
                // camera or video, any other subclass uses camera.
                if (getLocalClassName().contains(ActivityCameraInternal.class.getSimpleName())) {
                    if (((ActivityCameraInternal) this).getCameraMode() == ActivityCameraInternal.CameraMode.CAMERA) {
                        settingsFragment.setCaptureMode(SettingFragment.CaptureMode.CAMERA);
                    } else {
                        settingsFragment.setCaptureMode(SettingFragment.CaptureMode.VIDEO);
                    }
                } else {
                    settingsFragment.setCaptureMode(SettingFragment.CaptureMode.CAMERA);
                }

                settingsFragment.setPermissionListener(new SettingFragment.PermissionRequestListener()
                {
                    @Override
                    public void onPermissionRequest(String[] permissions, int requestCode)
                    {
                        // Overlay permission is granted on a system settings screen rather than by
                        // a runtime request; the dialog's confirm opens it for this package, and
                        // the result returns to onActivityResult with
                        // SYSTEM_ALERT_WINDOW_REQUEST_CODE.
                        if (permissions != null && permissions.length > 0 && permissions[0].equals(Manifest.permission.SYSTEM_ALERT_WINDOW))
                        {
                            final String[] newPermissions = new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW};
                            overlayDialog = new PermissionDialog(CameraPreviewActivity.this, newPermissions, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent serviceIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                    startActivityForResult(serviceIntent, SYSTEM_ALERT_WINDOW_REQUEST_CODE);

                                    if (overlayDialog != null)
                                        overlayDialog.dismiss();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (overlayDialog != null)
                                        overlayDialog.dismiss();
                                }
                            });
                            overlayDialog.setTypeface(getTypeface());
                            overlayDialog.show();
                        }
                        else
                        {
                            // Other permissions use the normal request, and results come back
                            // through onPermissionsGranted or onPermissionsResult, which forward
                            // them.
                            checkAndRequestPermissions(permissions, requestCode);
                        }
                    }
                });

                settingsFragment.setChangeListener(new SettingFragment.SettingChangeListener() {
                    @Override
                    public void onSettingChanged() {
                        // recompute the picture size on the main thread, where the other camera parameter changes run
                        Observable.create(new ObservableOnSubscribe<Object>() {
                            @Override
                            public void subscribe(ObservableEmitter<Object> emitter) {
                                updatePictureSize();
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe();
                    }
                });

                fragmentTransaction.replace(R.id.ly_fragment_setting
                        , settingsFragment, fragTag);

                // settingsVisible is set with the commit; back handling clears it.
                fragmentTransaction.commitNowAllowingStateLoss();
                settingsVisible = true;

                break;
        }
    }

    protected void showUpdateDialog() {
    }

    /**
     * Picks a preview size with an exact 16:9 (full) or 4:3 (other modes) ratio around a bound set
     * by the performance level: 1440x1080 for level 3 and above, 1280x960 for level 2, else
     * 960x720. Returns null when no size has the exact ratio.
     */
    protected Camera.Size chooseOptimalPreviewSize(List<Camera.Size> sizes, int screenWidth, int screenHeight, PicRatio picMode) {
        Camera.Size optimalSize = null;
        if (sizes == null) return null;
        int levelType = DeviceInfo.getPerformanceLevel();

        int screenWidthBasic = 960;
        int screenHeightBasic;
        if (levelType >= 3)
        {
            screenWidthBasic = 1440;
            screenHeightBasic = 1080;
        }
        else if (levelType == 2)
        {
            screenWidthBasic = 1280;
            screenHeightBasic = 960;
        }
        else
        {
            screenHeightBasic = 720;
        }

        // Smallest size with the aspect ratio that goes beyond the level bound
        for (Camera.Size size : sizes)
        {
            // A size is beyond the bound if either side exceeds it. At level 2 in 4:3, 1280x960
            // and 640x480 are inside, so 1440x1080 wins; in 16:9, 1920x1080 beats 2560x1440 as the
            // smaller area.
            if (size.width <= screenWidthBasic && size.height <= screenHeightBasic)
                continue;
            // Ratios are checked by integer cross-multiplication, e.g. 1920x1080: 1080 × 16 =
            // 17280 = 1920 × 9.
            if (picMode == PicRatio.PIC_FULL ? size.height * 16 != size.width * 9 : size.height * 4 != size.width * 3)
                continue;

            if(optimalSize == null || (optimalSize.width * optimalSize.height > size.width * size.height))
                optimalSize = size;
        }

        // Otherwise the largest size with the aspect ratio within the bound
        if (optimalSize == null)
        {
            for (Camera.Size size : sizes) {
                if (size.width > screenWidthBasic || size.height > screenHeightBasic || (picMode == PicRatio.PIC_FULL ? size.height * 16 != size.width * 9 : size.height * 4 != size.width * 3))
                    continue;

                if(optimalSize == null || (optimalSize.width * optimalSize.height < size.width * size.height))
                    optimalSize = size;
            }
        }

        return optimalSize;
    }

    /**
     * Picks a picture size within 0.05 of the target ratio and no wider than maxTextureSize (3000
     * when 0), then chooses among candidates by AppState.quality. Candidates are collected in list
     * order up to and including the first one smaller than the preview.
     */
    private Camera.Size chooseOptimalPictureSize(List<Camera.Size> sizes, double ratio, int maxTextureSize)
    {
        if (sizes == null) return null;
        Camera.Size optimalSize = null;
        int maxWidth = maxTextureSize;
        if (maxWidth == 0)
            maxWidth = 3000;

        Display display = getWindowManager().getDefaultDisplay();
        int displayHeight = Math.min(display.getHeight(), display.getWidth());

        if (displayHeight <= 0) {
            WindowManager intf = (WindowManager) getSystemService(WINDOW_SERVICE);
            display = intf.getDefaultDisplay();
            displayHeight = display.getHeight();
        }

        DebugLog.log(" modelName " + Build.MODEL.toUpperCase());

        // The preview fields are portrait and camera sizes landscape, so width is compared with
        // previewHeight and height with previewWidth.
        int previewHeight = this.previewHeight;

        int previewWidth = this.previewWidth;

        List<Camera.Size> compareSizes = new ArrayList<>();


        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size compareSize = sizes.get(i);

            double ratioP = compareSize.width / (double) compareSize.height;

            DebugLog.log("getOptimalPicSize p ratio " + compareSize.width + "x" + compareSize.height + " : " + ratioP + " " + previewHeight + " " + previewWidth);

            if (Math.abs(ratioP - ratio) < 0.05 && compareSize.width <= maxWidth) {
                DebugLog.log(" call ratio " + compareSize.width + "x" + compareSize.height + " : " + ratioP);

                compareSizes.add(compareSize);

                if (compareSize.width < previewHeight || compareSize.height < previewWidth)
                    break;
            }
        }

        // HIGH takes the first candidate. MEDIUM takes the middle one when the first covers the
        // preview: 4 candidates give 4 / 2 = 2, minus 1 for an even count, so index 1; 5 give
        // index 2. Other quality takes the last candidate. When the first does not cover the
        // preview, each mode uses it.
        if(compareSizes.size() > 0)
        {
            if(AppState.quality == AppState.Quality.HIGH)
            {
                optimalSize = compareSizes.get(0);
            }
            else if(AppState.quality == AppState.Quality.MEDIUM)
            {
                optimalSize = compareSizes.get(0);
                if(optimalSize.width >= previewHeight && optimalSize.height >= previewWidth)
                {
                    int position = compareSizes.size() / 2;
                    if(compareSizes.size() % 2 == 0 && position > 0) {
                        --position;
                    }
                    optimalSize = compareSizes.get(position);
                }
                else
                {
                    optimalSize = compareSizes.get(0);
                }
            }
            else
            {
                optimalSize = compareSizes.get(0);
                if(optimalSize.width >= previewHeight && optimalSize.height >= previewWidth)
                {
                    optimalSize = compareSizes.get(compareSizes.size() - 1);
                }
                else
                {
                    optimalSize = compareSizes.get(0);
                }
            }

            DebugLog.log(" result call ratio " + optimalSize.width + "x" + optimalSize.height + " : " + ((double) optimalSize.width / (double) optimalSize.height) + " " + compareSizes.size() + " " + AppState.quality);
        }

        // For HIGH and MEDIUM, a choice smaller than the preview is replaced by the last
        // matching-ratio size before it in the list, without the width cap: with cap 2048 and
        // sizes [4000x3000, 1280x960], 1280x960 is chosen and then replaced by 4000x3000.
        if (optimalSize != null && (optimalSize.width < previewHeight || optimalSize.height < previewWidth) && AppState.quality != AppState.Quality.NORMAL) {
            Camera.Size optimalSize2 = null;

            for (int i = 0; i < sizes.size(); i++) {
                Camera.Size compareSize = sizes.get(i);
                int width = compareSize.width;
                int height = compareSize.height;
                double ratioP = compareSize.width / (double) compareSize.height;

                if (width == optimalSize.width && height == optimalSize.height)
                    break;

                if (Math.abs(ratioP - ratio) < 0.05) {
                    optimalSize2 = compareSize;
                }
            }

            if (optimalSize2 != null) {
                DebugLog.log("getOptimalPicSize is low display size - new Size " + optimalSize2.width + " " + optimalSize2.height);

                optimalSize = optimalSize2;
            }
        }

        if (optimalSize == null) {
            // No size matched the aspect ratio: take the one closest to the display height.
            DebugLog.log("No preview size match the aspect ratio");
            // E.g. with displayHeight 1080, 1920x1088 (difference 8) beats 1280x720 (difference
            // 360).
            double minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - displayHeight) < minDiff) {
                    minDiff = Math.abs(size.height - displayHeight);
                    optimalSize = size;
                }
            }
        }

        return optimalSize;
    }

    /**
     * Routes flings to onFlingGesture and confirmed single taps to onTapFocus once a camera
     * exists; a single tap is confirmed only after the double-tap timeout.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        public TapGestureListener() {
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return onFlingGesture(e1, e2);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (cameraEngineView == null)
                return false;
            if (cameraEngineView.getCamera() == null)
                return false;
            return onTapFocus(e);
        }
    }

    /**
     * Steps zoom by 2 levels per scale event on cameras that are not front-facing, and keeps
     * zooming set from begin until 200 ms after end, which onTouch uses to hold back taps.
     */
    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (cameraEngineView == null)
                return false;
            if (cameraEngineView.getCamera().getCamera() == null)
                return false;
            // Pinch zoom, like openCamera, is enabled only when isFrontFacing() is false.
            if (cameraEngineView.getCamera().isFrontFacing())
                return false;
            // Span changes under 4 px are ignored, so small finger movement does not step zoom.
            if (Math.abs(detector.getPreviousSpan() - detector.getCurrentSpan()) < 4.0f)
                return false;

            if (zoomSupported) {
                if (detector.getScaleFactor() > 1.0f) {
                    // Same stepping as the zoom keys: up to the maximum, down to 0.
                    zoomRatio = Math.min(zoomLevel + 2, cameraEngineView.getCamera().getMaxZoom());
                    try {
                        if (zoomLevel < zoomRatio) {
                            zoomLevel = (int) zoomRatio;
                            cameraEngineView.getCamera().setZoom(zoomLevel);
                            zooming = true;
                        }
                    } catch (Exception e) {
                        return false;
                    }
                } else {
                    // A scale factor of exactly 1 changes nothing.
                    if (!(detector.getScaleFactor() < 1.0f))
                        return false;
                    zoomRatio = Math.max(zoomLevel - 2, 0);
                    try {
                        if (zoomLevel > zoomRatio) {
                            zoomLevel = (int) zoomRatio;
                            cameraEngineView.getCamera().setZoom(zoomLevel);
                            zooming = true;
                        }
                    } catch (Exception e) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (cameraEngineView.getCamera().isFrontFacing())
                return false;
            zooming = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (handler != null) {
                // Cleared after a delay so the finger lifts at the end of a pinch are not read as
                // taps.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        zooming = false;
                    }
                }, 200);
            }
            super.onScaleEnd(detector);
        }
    }

    public enum CameraSource
    {
        CAMERA, VIDEO_FROM_CAMERA;
    }
}
