/*
 * Camera preview view that hands preview lifecycle and capture requests to a PreviewController,
 * which is the GL view passed to the constructor until detachController clears it. The camera is
 * opened when a drawing surface becomes available, either through the SurfaceHolder callbacks or
 * through the GL view's SurfaceTexture listener. It is not opened while the GL view shows a
 * captured image or while preview is disabled. When the surface goes away the camera is closed and
 * message 5860 is sent to the GL view's handler. Capture calls are silently dropped when no
 * controller is attached.
 */
package com.elvaren.android.engine.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.TextureView;

import app.core.engine.base.camera.CameraHelper;
import app.ui.base.util.DebugLog;
import app.ui.base.util.MessageHandler;

public abstract class CameraPreview extends CameraViewBase implements SurfaceHolder.Callback {

    /**
     * Callbacks this view relays to its controller; GLTextureAll implements them.
     */
    public interface PreviewController {
        void onStartPreview();

        void setCameraHelper(CameraHelper camera);

        void onPause();

        void takePicture(CapturedImageListener listener, boolean isSimpleMode, Camera.PictureCallback callback);

        void takeCapture(CapturedImageListener listener, boolean isSimpleMode, int videoType, boolean isForce, boolean isCut);

        void onStopPreview();
    };

    /**
     * Null after detachController, and every forwarding method checks it, so calls made while
     * detached do nothing.
     */
    private PreviewController controller;
    protected Activity activity;
    /**
     * When true, surface-available callbacks skip opening the camera; the flag is also passed to
     * the GL view, which pauses its renderer.
     */
    private boolean disablePreview;
    private GLTextureAll glView;

    /**
     * glView is stored before attachController because attachController installs its texture
     * listener on the field; glView must be non-null here, since attachController calls
     * setCameraHelper on it unchecked.
     */
    public CameraPreview(Context context, GLTextureAll glView, int id) {
        super(context, id);
        this.glView = glView;
        attachController(glView);
    }

    /**
     * Only affects later surface callbacks and the renderer's paused state; a camera that is
     * already open stays open.
     */
    public void setDisablePreview(boolean disablePreview) {
        this.disablePreview = disablePreview;
        if (glView != null) {
            glView.setDisablePreview(disablePreview);
        }
    }

    @Override
    protected void onPreviewStart() {
        if (controller != null) {
            controller.onStartPreview();
        }
    }

    /**
     * The base class stops first; in GLTextureAll the controller's onStopPreview then clears the
     * previewing flag and cancels any recording.
     */
    @Override
    public void stopPreview() {
        super.stopPreview();
        if (controller != null) {
            controller.onStopPreview();
        }
    }

    public boolean isDisablePreview() {
        return disablePreview;
    }

    /**
     * Reports the GL view's flag, which onStartPreview sets from the renderer's start result;
     * false when there is no GL view.
     */
    public boolean isPreviewing() {
        if (glView != null) {
            return glView.isPreviewing();
        }
        return false;
    }

    /**
     * The controller's camera helper is cleared before the reference is dropped, so it no longer
     * drives the camera; a second call does nothing.
     */
    protected void detachController() {
        if (controller != null) {
            controller.setCameraHelper(null);
            controller = null;
        }
    }

    /**
     * In GLTextureAll this resets the frame count and reapplies focus and preview settings; it
     * does not close the camera.
     */
    public void pausePreview() {
        if (controller != null) {
            controller.onPause();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int format, int width, int height) {
        // Only logs; a size change does not reopen or reconfigure the camera.
        DebugLog.Logger.info("width :  " + width + " height : " + height + " isCapturedImage ? " + glView.isCapturedImage());
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        // Any exception from opening is logged and swallowed, so a failed open leaves the camera
        // closed with no further callback.
        try {
            if (glView != null && !glView.isCapturedImage() && !disablePreview) {
                DebugLog.Logger.info("open camera " + camera.getCameraId());
                requestOpen(camera.getCameraId());
            }
        } catch (Exception e) {
            DebugLog.Logger.info("error " + e.getLocalizedMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
        DebugLog.Logger.info("release camera " + camera.getCameraId());
        if (glView != null && null != glView.getHandler()) {
            glView.getHandler().sendEmptyMessage(5860);
        }

    }

    /**
     * Any earlier controller is detached first, so two controllers never share the camera helper.
     */
    private void attachController(PreviewController controller) {
        detachController();
        this.controller = controller;
        this.controller.setCameraHelper(camera);
        if (null != glView) {
            // Mirrors surfaceCreated and surfaceDestroyed for the TextureView path, with the same
            // open conditions.
            glView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    try {
                        if (null != glView && !glView.isCapturedImage() && !disablePreview) {
                            DebugLog.Logger.info("tomnewcamera open camera " + camera.getCameraId());
                            requestOpen(camera.getCameraId());
                        }
                    } catch (Exception e) {
                        DebugLog.Logger.info("error " + e.getLocalizedMessage());
                    }
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    DebugLog.Logger.info("tomnewcamera release camera ");

                    // Closes only when the camera reports open, whereas surfaceDestroyed closes
                    // unconditionally.
                    if (camera.isOpen()) {
                        closeCamera();
                    }

                    if (glView != null && null != glView.getHandler()) {
                        glView.getHandler().sendEmptyMessage(5860);
                    }

                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }

            });
        }
    }

    /**
     * The handler goes to the GL view and its renderer; it receives messages 5860 and 5863 and the
     * posted capture results.
     */
    public void setActivity(Activity activity, MessageHandler handler) {
        this.activity = activity;
        if (glView != null) {
            glView.setHandler(handler);
        }
    }

    /**
     * Same as capturePicture with simple mode off.
     */
    public void takePicture(CapturedImageListener listener,
            Camera.PictureCallback callback) {
        capturePicture(listener, false, callback);
    }

    public void capturePicture(CapturedImageListener listener,
            boolean isSimpleMode, Camera.PictureCallback callback) {
        if (controller != null) {
            controller.takePicture(listener, isSimpleMode, callback);
        }
    }

    /**
     * Goes through GLTextureAll.takeCapture, which reads the frame back on the GL thread.
     */
    public void captureImage(CapturedImageListener listener,
            boolean isSimpleMode, int videoType, boolean isForce, boolean isCut) {
        if (controller != null) {
            controller.takeCapture(listener, isSimpleMode, videoType, isForce, isCut);
        }
    }

    /**
     * Receives the unprocessed screenshot and the processed bitmap; GLTextureAll calls it on the
     * handler's thread and ignores the returned value.
     */
    public interface CapturedImageListener {
        public boolean onImageReady(Bitmap original, Bitmap bitmap);
    }

}
