package com.cysavan.android.gpulumera.camera;

import app.config.SaveImageManager;
import lib.core.android.app.data.AppFlags;
import app.gpu.DeviceInfo;
import lib.core.common.util.log.Logger;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.elvaren.android.engine.video.model.CollageValidator;
import com.elvaren.android.engine.video.model.FrameBufferPool;
import com.elvaren.android.engine.video.model.RecordConfig;
import com.elvaren.android.engine.video.model.Rotation;
import com.elvaren.android.engine.view.CameraPreview;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.ScaleRelativeLayout;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ActivityCameraInternal extends CameraPreviewActivity implements SaveImageManager.SaveCallback, CameraPreview.CapturedImageListener {
    /**
     * This is static, so it is shared by every instance. When it is null, getDebugInfo reports a
     * 0x0 canvas.
     */
    private static CollageValidator encodeOptions;

    protected ScaleRotateImageView beautyButton;
    private ScaleRotateImageView pictailButton;

    protected ScaleRelativeLayout topPanel;
    protected ScaleRelativeLayout bottomBar2;

    private RelativeLayout controlPanel;

    private ScaleRelativeLayout zoomLayout;

    private int aspectMode = 1;

    protected ScaleRotateImageView modeButton;

    private ProgressBar recordProgress;

    private TextView countdownLabel;
    private long lastShotTime;
    private long lastTimerTick;
    private ObjectAnimator blinkAnimator;

    private void resetRecordingUi() {
        updateGridButton();
        refreshTimerButton();
    }

    private void applyDefaultZoom() {
        // The default zoom applies only when AppFlags.defaultZoomEnabled is set.
        if (AppFlags.defaultZoomEnabled) {
            enableOrientation(100);
        }
    }

    private void startRecording() {
        Rotation rotation = Rotation.CW_0;

        // Only 0, 90, 180, 270 and 360 are mapped; 360 and any other value keep CW_0, so the
        // recording is never left without a rotation.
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

        // The front camera follows AppFlags.keepPreviewOnRecord, and so does the case with no
        // camera yet; the back camera always passes false.
        boolean launchPrepare = true;
        if (cameraEngineView != null && cameraEngineView.getCameraController() != null && cameraEngineView.getCameraController().getCamera() != null) {
            if (cameraEngineView.getCameraController().isFacingFront()) {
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

        // On a failed prepare nothing below runs, so the timer, progress bar and controls keep
        // their idle state.
        if (!launchPrepare) {
            Logger.error("not start recording!!!! - error");
            return;
        }
        if (countdownLabel != null) {
            countdownLabel.setVisibility(View.VISIBLE);
            Animation fade = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            countdownLabel.startAnimation(fade);
            countdownLabel.setText("00:00:00");
            // The shot time and tick are reset only when the label exists, so without it they keep
            // the previous recording's values.
            lastShotTime = System.currentTimeMillis();
            lastTimerTick = 0;
        }
        // the progress bar shows the remaining time only when the recording length is limited
        if (!RecordConfig.hasNoDurationLimit()) {
            if (recordProgress != null) {
                recordProgress.setVisibility(View.VISIBLE);
                Animation progressSlide = AnimationUtils.loadAnimation(this, R.anim.slide_up_record);
                recordProgress.startAnimation(progressSlide);
                // Progress runs from 0 to 1000 over RecordConfig.maxDuration milliseconds; with
                // 15000 ms, each unit is 15 ms.
                recordProgress.setMax(1000);
                recordProgress.setProgress(0);
                // The animator is built once and reused, so it keeps the progress bar it was first
                // created with; only the duration is refreshed per recording.
                if (blinkAnimator == null) {
                    blinkAnimator = ObjectAnimator.ofInt(recordProgress, "progress", 0, 1000);
                }
                blinkAnimator.setDuration(RecordConfig.maxDuration);
                blinkAnimator.start();
            }
        }
        animateFilterViews(true);
        hideAllControls();

        // The recording state is cleared first and set 200 ms later, after the panels have started
        // hiding.
        setRecordingState(false);

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                setRecordingState(true);
            }
        }, 200);
        sendShotAnalytics(true);

    }

    private void toggleControls() {
        // The panels are shown when the preview is not paused and hidden when it is.
        crossfadePanels(!isPreviewPaused, true);
    }

    private String getDebugInfo() {
        String str = "";

        // With no encode options or no canvas size, both sides are 0 and Mem shows 0.
        int texW = encodeOptions != null && encodeOptions.canvasSize != null ? encodeOptions.canvasSize.getWidth() : 0;
        int texH = encodeOptions != null && encodeOptions.canvasSize != null ? encodeOptions.canvasSize.getHeight() : 0;
        int pixelCnt = texW * texH;
        int bytes = pixelCnt * 4;

        int numTex = FrameBufferPool.getInstance().getTextureCount();

        // bytes * numTex is computed in int before dividing, so it must fit in int. With a
        // 1080x1920 canvas, 2,073,600 pixels at 4 bytes are 8,294,400 bytes; 10 textures give
        // 82,944,000 bytes, shown as 79 after integer division. More than 258 such textures
        // overflow.
        int Mmem = bytes * numTex / 1024 / 1024;

        str += "numTex:" + numTex + " Mem:" + Mmem;

        // Mode 3 is shown as "2V"; every other mode is shown as its number.
        str += "\nColNum:" + (aspectMode == 3 ? "2V" : aspectMode + "");
        str += " GL_THD:" + RecordConfig.glThreadCount;
        str += " FPS:" + RecordConfig.fps;
        str += " MediaCodec:" + RecordConfig.mediaCodecMode;
        str += "\n DLev:" + DeviceInfo.getPerformanceLevel();

        str += "\nFLoss:";
        // frameLoss holds two counts in one number: the last three digits are "In" and the rest is
        // "Gap". For example, 3005 shows In/Gap(5/3).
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

        ValueAnimator transTopAnimator = ValueAnimator.ofFloat(topPanel.getTranslationY(), 0.0f);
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
                // Cancel re-enables the controls just like end does, so an interrupted animation
                // never leaves them disabled.
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    if (zoomLayout != null)
                        zoomLayout.setEnabled(true);
                    if (topPanel != null)
                        topPanel.setEnabled(true);
                    if (bottomBar2 != null)
                        bottomBar2.setEnabled(true);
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
                    if (zoomLayout != null)
                        zoomLayout.setEnabled(true);
                    if (topPanel != null)
                        topPanel.setEnabled(true);
                    if (bottomBar2 != null)
                        bottomBar2.setEnabled(true);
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
                    if (zoomLayout != null)
                        zoomLayout.setEnabled(false);
                    if (topPanel != null)
                        topPanel.setEnabled(false);
                    if (bottomBar2 != null)
                        bottomBar2.setEnabled(false);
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

            if (zoomLayout != null)
                zoomLayout.setEnabled(true);
            if (topPanel != null)
                topPanel.setEnabled(true);
            if (bottomBar2 != null)
                bottomBar2.setEnabled(true);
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
}
