/*
 * GL TextureView that draws either the camera preview or a still image through a CameraGlRenderer,
 * and serves as CameraPreview's PreviewController. Most methods forward to the renderer. GL-side
 * work such as frame capture and renderer release is queued onto the GL thread, and capture
 * results return to the UI through the MessageHandler. The camera helper supplied by
 * setCameraHelper is used to set focus mode, the render frame-rate limit, face detection and still
 * pictures. The current bitmap, the previewing flag and the pending capture listener are shared
 * between the calling thread and the GL thread.
 */
package com.elvaren.android.engine.view;

import app.gpu.Rotation;
import app.render.RenderConfig;
import render.filter.FilterGroup;

import app.core.engine.base.camera.CameraHelper;
import app.base.AppFlags;
import lib.common.engine.core.egl.EglConfigChooser;
import lib.common.engine.core.egl.EglContextFactory;
import app.core.engine.gl.overlay.FrameRate;
import app.ui.base.util.DebugLog;
import app.ui.base.util.MessageHandler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.elvaren.android.engine.base.ogles.EglHelper;
import com.elvaren.android.engine.base.ogles.GLTextureView;
import com.elvaren.android.engine.base.ogles.GlRenderHost;
import com.elvaren.android.engine.video.model.ImageItem;
import com.elvaren.android.engine.video.model.Size;
import com.elvaren.android.engine.video.model.StopMode;

import java.util.List;

public class GLTextureAll extends GLTextureView implements ImageDisplay, CameraPreview.PreviewController, GlRenderHost {

    /**
     * Passed to the renderer's setScaleMode.
     */
    public static enum ScaleType {
        CENTER_INSIDE,
        CENTER_CROP
    }
    /**
     * Also handed to the renderer; it must be set before a frame capture finishes, because
     * onImageCaptured posts to it.
     */
    protected MessageHandler handler;
    protected CameraGlRenderer renderer;
    /**
     * Last bitmap handed to the renderer; refresh, setScaleType, recycleImage and release recycle
     * it.
     */
    protected Bitmap image;
    /**
     * Single slot overwritten by each capture or takePicture call and read only when the result is
     * delivered, so a second request before the first completes sends the first result to the
     * newer listener.
     */
    private CameraPreview.CapturedImageListener capturedListener;
    private CameraHelper cameraHelper;
    /**
     * Set from renderer.startCameraPreview and cleared by stopPreview.
     */
    private boolean previewing;

    public GLTextureAll(Context context) {
        super(context);
        initGl();
    }

    public GLTextureAll(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGl();
    }

    /**
     * In the layout editor no EGL setup or renderer is created, which is why many methods check
     * renderer for null. Client version 2 requests an OpenGL ES 2.0 context.
     */
    @SuppressLint("NewApi")
    private void initGl() {
        if (isInEditMode()) {
            return;
        }
        setEGLConfigChooser(new EglConfigChooser(false));
        setEGLContextFactory(new EglContextFactory());
        setEGLContextClientVersion(2);
        createRenderer();
    }

    /**
     * Unlike the filter variants, needs no filter; the image is stored even when there is no
     * renderer.
     */
    public void setImageWithRotation(final Bitmap bitmap, final MessageHandler handler, final Rotation rotation, final boolean imageShowLeft, final boolean imageShowTop) {
        image = bitmap;
        if (renderer != null) {
            renderer.setImageBitmapWithOptions(bitmap, false, handler, null, rotation, imageShowLeft, imageShowTop);
        }
    }

    @Override
    public void setImageWithFilter(final Bitmap bitmap, FilterGroup filter) {
        if(filter == null) {
            DebugLog.Logger.info("setImageAllParam error : filter is null");
            return;
        }
        image = bitmap;
        if (renderer != null) {
            renderer.setImageBitmapWithOptions(bitmap, false, null, filter, null, false, false);
        }
    }

    @Override
    public void setImageWithOptions(final Bitmap bitmap, final MessageHandler handler, FilterGroup filter, final Rotation rotation, final boolean isLeft, final boolean isTop) {
        if(filter == null) {
            DebugLog.Logger.info("setImageAllParam error : filter is null");
            return;
        }
        image = bitmap;
        if (renderer != null) {
            renderer.setImageBitmapWithOptions(bitmap, false, handler, filter, rotation, isLeft, isTop);
        }
    }

    public boolean isPreviewing() {
        return previewing;
    }

    /**
     * The listener is stored on the calling thread; the read-back runs on the GL thread and
     * reports through onImageCaptured.
     */
    public void captureImage(CameraPreview.CapturedImageListener listener, final boolean addFrame, final int cloudIndex, final boolean offscreenTexture, final boolean removeWaterMark) {
        capturedListener = listener;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.captureFrame(addFrame, cloudIndex, offscreenTexture, removeWaterMark, new CameraGlRenderer.FrameCaptureListener() {
                    @Override
                    public void onCaptured(Bitmap screenshotBitmap, Bitmap processedBitmap) {
                        onImageCaptured(screenshotBitmap, processedBitmap);
                    }
                });
            }
        });
    }

    /**
     * Posts to the handler so the listener runs on the handler's thread rather than the GL thread;
     * handler must be non-null.
     */
    void onImageCaptured(Bitmap screenshotBitmap, Bitmap processedBitmap) {
        final Bitmap bmp = processedBitmap;
        final Bitmap original = screenshotBitmap;
        handler.post(new Runnable() {
            public void run() {
                CameraPreview.CapturedImageListener listener = capturedListener;
                listener.onImageReady(original, bmp);
            }
        });
    }

    @Override
    public void takePicture(CameraPreview.CapturedImageListener listener, boolean isSimpleMode, Camera.PictureCallback callback) {
        capturedListener = listener;
        DebugLog.Logger.debug("Mika", "takePicture " + listener + isSimpleMode);
        try {
            cameraHelper.prepareCapture();
        }
        catch (Exception e) {
        }
        cameraHelper.takePicture(callback, isSimpleMode);
    }

    @Override
    public void takeCapture(CameraPreview.CapturedImageListener listener, boolean isSimpleMode, int videoType, boolean isForce, boolean isCut) {
        captureImage(listener, isSimpleMode, videoType, isForce, isCut);
    }

    public int getFinalHeight() {
        return renderer.getOutputHeight();
    }

    public int getFinalWidth() {
        return renderer.getOutputWidth();
    }

    public Size getOutputSize() {
        return renderer.getVideoPreviewSize();
    }

    public Size getPreviewSize() {
        return renderer.getVideoSize();
    }

    @Override
    public FilterGroup getShader() {
        if (renderer == null) {
            return null;
        }
        return renderer.getEffectPipeline();
    }

    public boolean startVideoRecording(ImageItem item, boolean useMediaCodec) {
        return renderer.startVideoRecording(item, useMediaCodec);
    }

    /**
     * True while the renderer holds an image texture; CameraPreview then skips opening the camera.
     */
    public boolean isCapturedImage() {
        if (renderer != null) {
            return renderer.hasImageTexture();
        } else {
            return false;
        }
    }

    public boolean isRendering() {
        return renderer.isVideoPlaying();
    }

    public void togglePauseRecording() {
        renderer.togglePauseRecording();
    }

    public boolean isRecordingPaused() {
        return renderer != null && renderer.isRecordingPaused();
    }

    public boolean isStarted() {
        return renderer != null ? renderer.isVideoReady() : false;
    }

    public boolean isSurfaceReady() {
        return renderer.isVideoActive();
    }

    /**
     * Protected so a subclass can install another renderer. The mode is set after setRenderer.
     */
    protected void createRenderer() {
        renderer = new CameraGlRenderer(null, this);
        setRenderer(renderer);
        setRenderMode(0);
    }

    @Override
    public void onPause() {
        synchronized (this) {
            if (renderer != null) {
                renderer.resetFrameCount();
            }
            initFocusMode();
            if (cameraHelper != null) {
                cameraHelper.applyPreviewSettings();
            }
        }
    }

    @Override
    public void onStartPreview() {
        previewing = renderer.startCameraPreview();
        initFocusMode();
        if (cameraHelper != null) {
            try {
                // The Camera API reports the fps range in thousandths of a frame per second. For
                // {60000, 60000} the limit starts at 60, the spread is 0 and 60 is above 30, so it
                // becomes 30. For {15000, 30000}, or for {30000, 30000}, it becomes 9999.
                // RenderConfig.defaultLimit is static, so this affects every renderer.
                int[] camFPS = new int[2];
                cameraHelper.getCamera().getParameters().getPreviewFpsRange(camFPS);
                DebugLog.Logger.debug("startPreviewTry:camFPS:" + camFPS[0] + "~" + camFPS[1]);
                RenderConfig.defaultLimit = camFPS[1] / 1000;

                if ((camFPS[1] - camFPS[0])/1000 < 10 && RenderConfig.defaultLimit > 30) {
                    RenderConfig.defaultLimit = 30;
                } else {
                    RenderConfig.defaultLimit = 9999;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            cameraHelper.applyPreviewSettings();
        }
        DebugLog.Logger.info("onStartPreviewFinished");
    }

    @Override
    public void onStopPreview() {
        stopPreview(true);
    }

    @Override
    public void runOnGlThread(Runnable r) {
        super.queueEvent(r);
    }

    @Override
    public void refresh() {
        if(null != renderer)
        renderer.deleteImageTexture();
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
        image = null;
    }

    public void recycleImage() {
        if (image != null && !image.isRecycled()) {
            image.recycle();
            image = null;
        }
    }

    @Override
    public void release() {
        recycleImage();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer != null) {
                    renderer.release();
                }
            }
        });
        if (null != handler) {
            handler.sendEmptyMessage(5863);
        }
        setHandler(null);
    }

    @Override
    public void requestRender() {
        super.requestRender();
    }

    public Rotation getIRotation() {
        return renderer.getRotation();
    }

    public Bitmap getImage() {
        return image;
    }

    @Override
    public void setShader(FilterGroup method) {
        if(method == null) {
            DebugLog.Logger.info("setShader error : shader is null");
            return;
        }
        if (renderer != null) {
            renderer.queueEffectPipeline(method);
        }
    }

    public void startRendering() {
        renderer.stopVideo();
    }

    @Override
    public void setCameraHelper(CameraHelper cameraHelper) {
        this.cameraHelper = cameraHelper;
        renderer.setCameraHelper(cameraHelper);
    }

    /**
     * Disabling the preview pauses the renderer; enabling it unpauses.
     */
    public void setDisablePreview(boolean disablePreview) {
        if (renderer != null) {
            renderer.setPaused(disablePreview);
        }
    }

    public void setFinalHeight(int h) {
        renderer.setOutputHeight(h);
    }

    public void setFinalWidth(int w) {
        renderer.setOutputWidth(w);
    }

    public void setFps(FrameRate fps) {
        if (renderer != null) {
            renderer.setOverlay(fps);
        }
    }

    @Override
    public MessageHandler getHandler() {
        return handler;
    }

    public void setHandler(MessageHandler handler) {
        this.handler = handler;
        if (renderer != null) {
            renderer.setMessageHandler(handler);
        }
    }

    public void setImage(Bitmap image) {
        this.image = image;
        if (renderer != null) {
            renderer.setImageBitmap(image, false, null);
        }
    }

    public void setMaxScreenSizeRatio(float ratio) {
        if (renderer != null) {
            renderer.setPreviewScale(ratio);
        }
    }

    public void setOnFaceDetectionListener(CameraGlRenderer.FaceListener listener) {
        if (renderer != null) {
            renderer.setFaceListener(listener);
        }
    }

    /**
     * Does nothing without a helper or an open camera; errors are swallowed.
     */
    public void setPreviewCallback(Camera.PreviewCallback callback) {
        try {
            if (null != cameraHelper) {
                if (cameraHelper.getCamera() != null) {
                    cameraHelper.getCamera().setPreviewCallback(callback);
                }
            }
        }
        catch (Exception e) {
        }
    }

    public void setPreviewMode(CameraGlRenderer.SourceType type) {
        if (renderer != null) {
            renderer.setSourceType(type);
        }
    }

    public void setPreviewScaleRatio(float ratio) {
        if (renderer != null) {
            renderer.setZoom(ratio);
        }
    }

    public void stopRecording(StopMode state) {
        if (renderer != null) {
            renderer.stopVideoRecording(state);
        }
    }

    public void setRotation(Rotation r) {
        if (renderer != null) {
            renderer.setRotation(r);
        }
    }

    /**
     * Clears the texture and the stored image, so a new image must be set afterwards; updateImage
     * cannot restore it. setScaleTypeOnly keeps both.
     */
    public void setScaleType(ScaleType type) {
        if(null != renderer) {
            renderer.setScaleMode(type);
            renderer.deleteImageTexture();
        }
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
        image = null;
    }

    public void setScaleTypeOnly(ScaleType type) {
        if (renderer != null) {
            renderer.setScaleMode(type);
        }
    }

    /**
     * Face detection is stopped only when the app flag is on, detection is active and the camera
     * reports at least one detectable face. Its listener is cleared before stopping, and errors
     * are logged without skipping the recording cancel.
     */
    public void stopPreview(boolean hardTerminate) {
        synchronized (this) {

            previewing = false;
            if (AppFlags.faceDetectionEnabled) {
                try {
                    if (cameraHelper.isFaceDetectionActive()) {
                        Camera camera = cameraHelper.getCamera();
                        int numOfFaces = camera.getParameters().getMaxNumDetectedFaces();
                        if (numOfFaces > 0) {
                            camera.setFaceDetectionListener(null);
                            camera.stopFaceDetection();
                        }
                    }
                } catch (Exception e) {
                    DebugLog.Logger.info("onStopPreview() facedetection stop error : " + e.getLocalizedMessage());
                }
            }
            // onStopPreview always passes true, which cancels the renderer's recording with
            // StopMode.CANCEL.
            if (hardTerminate && renderer != null) {
                renderer.stopVideoRecording(StopMode.CANCEL);
            }
        }
    }

    /**
     * Only marks the renderer's camera state dirty; preview and recording are untouched.
     */
    public void stopRenderer() {
        if (renderer != null) {
            renderer.markCameraDirty();
        }
    }

    /**
     * Sets continuous-picture focus only when the camera lists it; otherwise, or on a
     * RuntimeException, the focus mode is left unchanged. Called from onPause and onStartPreview.
     */
    public void initFocusMode() {
        if(cameraHelper == null){
            return;
        }

        if(cameraHelper.getCamera() == null){
            return;
        }
        try{
            List<String> list = cameraHelper.getCamera().getParameters().getSupportedFocusModes();
            if (list != null && list.contains("continuous-picture")) {
                Camera.Parameters p = cameraHelper.getCamera().getParameters();
                p.setFocusMode("continuous-picture");
                DebugLog.Logger.debug("Mika", "initializeFocusMode FOCUS_MODE_CONTINUOUS_PICTURE");
                cameraHelper.getCamera().setParameters(p);
            }
        }catch(RuntimeException e){

        }

    }

    /**
     * Re-sends the stored bitmap to the renderer; does nothing if it is null or recycled.
     */
    public void updateImage() {
        if (image != null && !image.isRecycled()&&null != renderer) {
            renderer.setImageBitmap(image, false, null);
        }
    }

    @Override
    public EglHelper getEglHelper() {
        return super.getEglHelper();
    }
}
