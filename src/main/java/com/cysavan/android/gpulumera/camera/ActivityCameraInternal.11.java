package com.cysavan.android.gpulumera.camera;

import app.config.BeautyFilterPresets;
import app.config.SaveImageManager;
import app.config.VideoExporter;
import app.filter.res.flags.AppFlags;
import app.filter.ui.AppState;
import app.filter.ui.BottomMenuStyle;
import app.filter.ui.panel.BaseFilterPanel;
import app.ui.base.log.DebugLog;
import app.ui.fragment.DisplayConstants;
import sync.model.FilterVo;
import sync.model.SyncRenderState;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.ui.RotateTextView;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.elvaren.android.engine.video.model.CollageValidator;
import com.elvaren.android.engine.video.model.ImageItem;
import com.elvaren.android.engine.video.model.RecordConfig;
import com.elvaren.android.engine.video.model.StopMode;
import com.elvaren.android.engine.view.CameraGlRenderer;
import com.elvaren.android.engine.view.CameraPreview;
import com.elvaren.android.engine.view.GLTextureAll;
import com.elvaren.base.ui.ScaleRelativeLayout;
import java.io.File;
import java.util.List;
import java.util.Queue;

@TargetApi(17)
public class ActivityCameraInternal extends CameraPreviewActivity implements SaveImageManager.SaveCallback, CameraPreview.CapturedImageListener {

    protected ScaleRelativeLayout bottomBar2;
    protected ScaleRelativeLayout topPanel;

    protected ScaleRotateImageView shutterButton;

    protected RotateTextView countdownText;

    protected VideoShutterView videoShutterView;

    private ProgressBar recordProgress;

    private RelativeLayout bottomLayout3, controlPanel;
    private ScaleRelativeLayout zoomLayout;
    private TextView captureLabelView;

    private BeautyFilterPresets cameraController;
    private SyncRenderState beautyController;
    private FilterTestFragment cameraHelper;
    private SeriesFragment cameraFragment;
    protected FilterCameraFragment cameraController2 = null;
    private int errorToastDuration = 2000;

    private boolean filterVisible;
    private boolean finishAfterSave;
    private boolean isFocusing;
    private boolean isSaving;

    /**
     * The initializer also sets the inherited lastMode to CAMERA when the activity is constructed.
     */
    protected CameraMode cameraMode = lastMode = CameraMode.CAMERA;

    private float bottomOffset = 0.0f;
    private Queue<ImageItem> collageCommandQueue;
    /**
     * Static, so the value is shared by every instance of this activity and outlives any one of
     * them.
     */
    private static CollageValidator encodeOptions;

    private AnimatorSet fadeInSet = new AnimatorSet().setDuration(300);
    private AnimatorSet fadeOutSet = new AnimatorSet().setDuration(300);
    private AnimatorSet hideAnimator = new AnimatorSet().setDuration(300);

    @Override
    protected void onHandlerMessage(Message msg) {
        super.onHandlerMessage(msg);

        switch (msg.what) {
            case 581:
                runScheduledTask();
                break;
            // Reset after recording: the video shutter is shown again, the progress bar is hidden,
            // the filter views animate out, the controls animate in, and isFocusing is cleared.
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
                    handler.sendMessageDelayed(message, 1000);
                }
                break;
            case 5885:
                // recording finished: consume pending collage commands or store the video
                if (collageCommandQueue.size() > 0) {
                    consumeCollageCommand();
                } else {
                    // canvasScale is canvas width over screen width. For example, a 1080 px canvas
                    // on a 720 px wide screen gives 1.5. encodeOptions.items must hold at least
                    // one entry for get(0).
                    RecordConfig.canvasScale = ((float) encodeOptions.canvasSize.getWidth()) / DisplayConstants.screenSize.x;
                    RecordConfig.firstItemName = encodeOptions.items.get(0).name;

                    File file = new File(RecordConfig.outputPath);

                    Uri uri = null;
                    // Insert into the media store only when the output file exists. Otherwise uri
                    // stays null.
                    if (file.exists()) {
                        DebugLog.log("content resolve save!! : " + file.getName());
                        uri = VideoExporter.insertVideo(getContentResolver(),
                                file.getName(), file.getName(), System.currentTimeMillis(), 0, file.getPath(), file.length(), AppState.isLocationEnabled ? AppState.lastLocation : null, encodeOptions);
                    }

                    // When the activity should finish after saving, a result carrying the uri is
                    // set only if the insert produced one. finish() runs in both cases.
                    if (finishAfterSave) {
                        if (uri != null) {
                            Intent intent = new Intent();
                            intent.setData(uri);
                            setResult(RESULT_OK, intent);
                        }
                        finish();
                    } else {
                        // isSaving and the shutter touch animation are reset only when
                        // AppFlags.notifyVideoSaved is set, together with the saved toast.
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
                // The panels are crossfaded only while the preview is paused.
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
                if (captureLabelView != null) {
                    captureLabelView.setBackgroundColor(Color.YELLOW);
                }
                break;
            case 6041:
                if (captureLabelView != null) {
                    captureLabelView.setBackgroundColor(Color.RED);
                }
                break;
            case 6051:
                showToastMessage(getString(com.elvaren.android.pictail.sub1.R.string.video_error_storage_insufficient), errorToastDuration, false);
                // Recording is stopped only when the preview is recording and the engine view is
                // capturing. Storage-low, max-size and preference-stop all end with FINISH.
                if (previewView != null && previewView.isRecording() && cameraEngineView != null && cameraEngineView.isCapturing()) {
                    previewView.stopRecording(StopMode.FINISH);
                }
                break;
            case 6050:
                showToastMessage((String) msg.obj, errorToastDuration, false);
                // A message-supplied error (msg.obj as the toast text) stops with CANCEL rather
                // than FINISH.
                if (previewView != null && previewView.isRecording() && cameraEngineView != null && cameraEngineView.isCapturing()) {
                    previewView.stopRecording(StopMode.CANCEL);
                }
                break;
            case 6052:
                showToastMessage(getString(com.elvaren.android.pictail.sub1.R.string.video_error_storage_maxsize_alert), errorToastDuration, false);
                if (previewView != null && previewView.isRecording() && cameraEngineView != null && cameraEngineView.isCapturing()) {
                    previewView.stopRecording(StopMode.FINISH);
                }
                break;
            case 6053:
                showToastMessage(getString(com.elvaren.android.pictail.sub1.R.string.video_pref_stop_recording), errorToastDuration, false);
                if (previewView != null && previewView.isRecording() && cameraEngineView != null && cameraEngineView.isCapturing()) {
                    previewView.stopRecording(StopMode.FINISH);
                }
                break;
            case 113:
                // captureInProgress is cleared only once SaveImageManager has no cached images
                // left. While saves are pending, the flag stays set and only a log line is
                // written.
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
     * Disabled controls are fully transparent as well as not clickable. The animated fade takes
     * 200 ms.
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
     * Scaling only moves one way per mode. With animation, a view is shrunk only when its scale is
     * above scaleRatio; without animation, it is enlarged only when below. For example, with
     * scaleRatio 0.8, a view at 1.0 shrinks to 0.8 in animated mode but stays at 1.0 in
     * non-animated mode.
     */
    private void setLayoutScale(float scaleRatio, boolean withAnimation) {
        if (withAnimation) {
            if (this.zoomLayout != null
                    && this.zoomLayout.getScaleX() > scaleRatio) {
                this.zoomLayout.setScaleX(scaleRatio);
                this.zoomLayout.setScaleY(scaleRatio);
            }
        } else {
            if (this.zoomLayout.getScaleX() < scaleRatio) {
                this.zoomLayout.setScaleX(scaleRatio);
                this.zoomLayout.setScaleY(scaleRatio);
            }
        }

        if (this.topPanel != null && withAnimation) {
            if (topPanel.getScaleX() > scaleRatio) {
                topPanel.setScaleX(scaleRatio);
                topPanel.setScaleY(scaleRatio);
            }
        } else {
            if (topPanel.getScaleX() < scaleRatio) {
                topPanel.setScaleX(scaleRatio);
                topPanel.setScaleY(scaleRatio);
            }
        }

        if (this.bottomBar2 != null && withAnimation) {
            if (bottomBar2.getScaleX() > scaleRatio) {
                bottomBar2.setScaleX(scaleRatio);
                bottomBar2.setScaleY(scaleRatio);
            }
        } else {
            if (bottomBar2.getScaleX() < scaleRatio) {
                bottomBar2.setScaleX(scaleRatio);
                bottomBar2.setScaleY(scaleRatio);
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

    @Override
    protected void showFragment(String tag, boolean isShow) {
        super.showFragment(tag, isShow);

        switch (tag) {
            case "frag_filter":
                // The filter panel is not built while the camera panel is visible.
                // super.showFragment has already run by then.
                if (isCameraPanelVisible()) {
                    return;
                }

                // Each show builds a new FilterCameraFragment and hands it the current render
                // state, presets and bottomOffset before it is attached.
                cameraController2 = new FilterCameraFragment();
                cameraController2.setRenderState(beautyController);
                cameraController2.setFilterPresets(cameraController);
                cameraController2.onProgressChanged(bottomOffset);
                cameraController2.setOnDismissListener(new BaseFilterPanel.DismissListener() {
                    @Override
                    public void onDismiss() {
                        // Dismissing the panel deactivates the presets and clears filterVisible,
                        // undoing the state set when the panel was shown.
                        if (cameraController != null) {
                            cameraController.setActive(false);
                        }
                        filterVisible = false;
                    }
                });

                cameraController2.setPanelStateListener(new BaseFilterPanel.PanelStateListener() {
                    @Override
                    public void onPanelOpening() {
                    }

                    @Override
                    public void onPanelOpened() {
                    }

                    @Override
                    public void onPanelClosing() {
                    }

                    @Override
                    public void onPanelClosed() {
                        slideInControls();

                        if (picRatio != null) {
                            if (cameraController2 != null) {
                                cameraController2.setPicRatio(picRatio);
                            }
                        }

                        crossfadePanels(false, true);

                        if (canOpenSettings) {
                            getTopInset();
                        }
                    }

                    @Override
                    public void onPanelDragStart() {
                    }

                    @Override
                    public void onPanelDragEnd() {
                        animateControlsIn();
                        updateStatusText(true, true);
                    }
                });
                cameraController2.setReadyListener(new BaseFilterPanel.ReadyListener() {
                    @Override
                    public void onReady() {
                        // The settings and presets are created lazily if still missing, then the
                        // currently selected filter is re-selected in the new panel.
                        if (cameraController2 != null) {
                            if (cameraSettings == null) {
                                cameraSettings = BottomMenuStyle.getInstance(ActivityCameraInternal.this);
                            }

                            if (cameraController == null) {
                                cameraController = BeautyFilterPresets.initialize(ActivityCameraInternal.this);
                            }

                            if (cameraController != null
                                    && cameraController.getSelectedFilter() != null) {
                                if (cameraController2 != null) {
                                    cameraController2.selectFilter(((FilterVo) cameraController.getSelectedFilter()).getFilterId(), true);
                                }
                            }
                        }
                    }
                });

                if (cameraController != null) {
                    cameraController.setActive(true);
                }

                fragmentTransaction.replace(com.elvaren.android.pictail.sub1.R.id.ly_filter_fragment, cameraController2, tag);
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
                cameraHelper.setFilter(cameraController);
                cameraHelper.setListener(new FilterTestFragment.FilterTestListener() {
                    @Override
                    public void onFilterTestChanged(int index) {
                        // Only the two delete buttons, the refresh button and index 999 restart
                        // the focus manager. Any other index is ignored.
                        switch (index) {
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
                // The filter test fragment is committed synchronously, unlike the other two, which
                // are only scheduled.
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
     * Switches the shutter controls and preview mode between picture and video. The animated path
     * fades the shutter button over 500 ms and keeps it disabled until the fade ends.
     */
    private void switchPreviewMode(boolean toPicture, boolean withAnimation) {
        if (toPicture) {
            shutterButton.clearAnimation();
            shutterButton.setVisibility(View.VISIBLE);
            if (withAnimation) {
                // In the animated picture switch, the video shutter stays visible in NORMAL mode
                // rather than being hidden.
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
                previewView.setPreviewMode(CameraGlRenderer.PreviewMode.STILL_IMAGE);
            }

            // Leaving video returns VIDEO_FROM_CAMERA to CAMERA. Entering video below turns only
            // CAMERA into VIDEO_FROM_CAMERA.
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
                previewView.setPreviewMode(CameraGlRenderer.PreviewMode.VIDEO);
            }

            if (cameraMode == CameraMode.CAMERA) {
                cameraMode = CameraMode.VIDEO_FROM_CAMERA;
            }
        }
    }

    /**
     * Hidden means alpha 0 and GONE, so hidden views take no layout space.
     */
    private void setViewsVisible(boolean visible, View... views) {
        if (visible) {
            applyViewState(1.0f, View.VISIBLE, views);
        } else {
            applyViewState(0.0f, View.GONE, views);
        }
    }

    private void applyViewState(float alpha, int visibility, View... views) {
        // A null or empty array does nothing, and null entries are skipped.
        if (views != null && views.length > 0) {
            for (View view : views) {
                if (view != null) {
                    // Running animations are cleared first so they cannot override the alpha set
                    // here.
                    view.clearAnimation();
                    view.setAlpha(alpha);
                    view.setVisibility(visibility);
                }
            }
        }
    }

    @Override
    public boolean onImageReady(final Bitmap original, final Bitmap resized) {
        DebugLog.log("jdoe capture mute - get bitmap data ");
        // process the captured bitmaps off the main thread and deliver the result on it
        c.b.e_2.a(new c.b.g<BitmapSet>() {
            @Override
            public void a(c.b.f<BitmapSet> emitter) {
                DebugLog.log("jdoe create " + (Looper.getMainLooper().getThread() == Thread.currentThread()));

                if (checkResultBitmaps(original, resized)) {
                    // The resized bitmap is kept as processed, and no thumbnail is made at this
                    // point.
                    BitmapSet bitmaps = new BitmapSet(original, resized, null);
                    bitmaps.enabled = true;

                    emitter.a(cropBitmaps(bitmaps));
                } else {
                    emitter.a(null);
                }
            }
        }).b(c.b.r.a_2.a()).a(c.b.k.b.a_2.a()).a(createResultObserver());
        return true;
    }

    /**
     * Holds the bitmaps of one capture. Here thumbnail is null and enabled is set to true.
     */
    private class BitmapSet {
        public boolean enabled = true;
        public Bitmap original, processed, thumbnail;

        public BitmapSet(Bitmap ori, Bitmap proc, Bitmap thumb) {
            original = ori;
            processed = proc;
            thumbnail = thumb;
        }

    }

    /**
     * Camera modes. Only isVideo separates them, and it decides whether a finished countdown
     * records or captures.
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
}
