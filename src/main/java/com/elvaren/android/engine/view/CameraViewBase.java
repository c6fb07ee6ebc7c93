/*
 * Manages one camera and opens it on a background HandlerThread, then reports readiness to
 * subclasses through onCameraReady, onPreviewStart and onError. Open requests go through
 * requestOpen to a lazily created OpenThread, which opens the camera while holding this object's
 * lock, the same lock the preview and open methods use. openGeneration is bumped by closeCamera so
 * that opens queued before a close are dropped. When a preview is requested before the camera is
 * open, retryTask polls startPreview on the main handler every 100 ms until the camera opens or
 * disable cancels it.
 */
package com.elvaren.android.engine.view;

import android.content.Context;
import android.os.HandlerThread;

import app.ui.base.util.MessageHandler;
import app.ui.base.util.DebugLog.Logger;
import app.core.engine.base.camera.CameraHelper;
import app.core.engine.base.camera.CameraHelperFactory;
import app.render.RenderConfig;

public abstract class CameraViewBase {

    protected CameraHelper camera;
    private MessageHandler handler;

    /**
     * While true, startPreview and both open methods return true at once without touching the
     * camera.
     */
    private boolean busy = false;

    /**
     * Run by the open methods right after an open is requested, whether or not the background open
     * has finished yet.
     */
    public interface OpenCallback {
        void onComplete();
    }
    public CameraViewBase(Context context, int cameraIdx) {
        initCamera(context, cameraIdx);
    }

    /**
     * Only requests an open; no preview callbacks are fired, since the open completes later on the
     * background thread.
     */
    public void ensureOpened() {
        if (camera != null && !camera.isOpen()) {
            requestOpen(camera.getCameraId());
        }
    }

    /**
     * Cancels any pending preview retry, then sets stopped so that open requests, including ones
     * already queued, return without opening, then quits the open thread's looper.
     */
    public void disable() {
        if (handler != null) {
            handler.removeCallbacks(retryTask);
        }
        stopped = true;
        if (openThread != null) {
            openThread.quit();
        }
    }

    /**
     * stopPreview takes and releases the lock first; bumping openGeneration under the same lock
     * makes any open already queued on the background thread skip its open.
     */
    public void closeCamera() {
        stopPreview();
        synchronized (this) {
            openGeneration++;
            camera.close();
        }
    }

    public boolean startPreviewDefault() {
        return startPreview(true);
    }

    /**
     * Unlike startPreview, this neither calls onCameraReady nor schedules a retry when the camera
     * is closed.
     */
    public boolean resumeIfOpened() {
        synchronized (this) {
            if(RenderConfig.maxTextureSize == 0){
                return false;
            }
            if (!camera.isOpen()) return false;

            Logger.log("check opend camera : " + camera.isOpen() + " " + camera.getCameraId());

            onPreviewStart();
            return true;
        }
    }

    public void stopPreview() {
        synchronized (this) {
            camera.stopPreview();
            Logger.log("stopPreview ");
        }
    }

    private void initCamera(Context context, int cameraIdx) {
        camera = CameraHelperFactory.create(context);
        camera.setCameraId(cameraIdx);
        handler = new MessageHandler();
    }

    public boolean isCameraOpened()
    {
        return (camera != null) && camera.isOpen();
    }

    /**
     * Never opens the camera itself; if it is closed, the request is only remembered and retried,
     * so an open must be requested separately.
     */
    public boolean startPreview(boolean bCamerView) {
        if(RenderConfig.maxTextureSize == 0){
            return false;
        }

        if (handler != null) {
            handler.removeCallbacks(retryTask);
        }
        synchronized (this) {
            if (busy) return true;
            Logger.log("comm check opend camera : " + camera.isOpen() + " " + camera.getCameraId() );
            if (camera.isOpen()) {
                if (bCamerView)
                    onCameraReady();
                onPreviewStart();
            } else {
                // Camera not open yet: retry shortly.
                pendingPreview = bCamerView;
                // Removing before posting keeps at most one retry queued; each retry calls back
                // into this method, so polling repeats every 100 ms until the camera is open.
                if (handler != null) {
                    handler.removeCallbacks(retryTask);
                    handler.postDelayed(retryTask, 100);
                }
            }
        }

        return true;
    }

    public CameraHelper getCamera() {
        return camera;
    }

    /**
     * Closing bumps openGeneration first, so only the reopen requested afterwards survives;
     * without close, the camera stays open and the preview callbacks fire at once.
     */
    public void openCamera(final OpenCallback openCallback, boolean close) {
        final CameraViewBase self = this;
        if (camera != null) {
            if (close) closeCamera();
            else stopPreview();
            self.openCameraWithCallback(true, openCallback);
        }
    }

    /**
     * Always closes first, so the open of the new id is never skipped by the isOpen check.
     */
    public void restartWithId(int cameraId, final OpenCallback openCallback) {
        final CameraViewBase self = this;
        final int id = cameraId;
        if (camera != null) {
            closeCamera();
            self.openCameraWithId(true, id, openCallback);
        }
    }

    /**
     * The bCamerView flag of the last deferred startPreview, replayed by retryTask.
     */
    private boolean pendingPreview = false;
    private Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            try {
                Logger.log("comm check retry startpreview");
                startPreview(pendingPreview);
            }
            catch (Exception e) {
                Logger.log("comm check retry startpreview error : " + e.toString());
            }
        }
    };

    private boolean stopped;

    /**
     * Volatile because openInBackground reads it on the caller's thread without holding the lock.
     */
    private volatile int openGeneration = 0;

    // Background thread that opens the camera off the caller's thread.
    private class OpenThread extends HandlerThread {
        private MessageHandler handler = null;
        public OpenThread(String name) {
            super(name);
            start();
            handler = new MessageHandler(getLooper());
        }

        /**
         * Snapshots openGeneration at request time; if closeCamera runs before the posted task,
         * the numbers differ and the task does nothing.
         */
        public void openInBackground(final int id) {
            if (stopped) return;
            final int generation = openGeneration;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (stopped) return;
                    synchronized (CameraViewBase.this) {
                        if (generation != openGeneration) return;
                        // With keepOpen set, an already open camera is left as is instead of being
                        // opened again.
                        if (keepOpen && camera.isOpen())  {
                            return;
                        }
                        try {
                            Logger.log("thread open start " + id);
                            camera.open(id);
                            Logger.log("thread open end " + id);
                        }
                        catch (Exception e) {
                            Logger.log("thread open error : " + e.toString());
                            // onError runs on the open thread while this object's lock is held.
                            interrupt();
                            CameraViewBase.this.onError(e.toString());
                        }
                    }
                    signal();
                }

            });
        }

        synchronized void signal() {
                notify();
        }
    };

    private OpenThread openThread = null;
    public void requestOpen(int cameraId) {
        if (openThread == null) {
            Logger.log("camera make open thread");
            openThread = new OpenThread("");
        }

        synchronized (openThread) {
            Logger.log("camera open request");
            openThread.openInBackground(cameraId);
        }
    }


    /**
     * Because the open is asynchronous, a camera that was closed is normally still closed at the
     * second check, so onCameraReady and onPreviewStart fire here only if it was already open.
     */
    public boolean openCameraWithCallback(boolean notify, final OpenCallback callback) {
        if(RenderConfig.maxTextureSize == 0){
            return false;
        }

        synchronized (this) {
            if (busy) return true;

            Logger.log("check opend camera : " + camera.isOpen() + " " + camera.getCameraId() );

            if (!camera.isOpen()) {
                requestOpen(camera.getCameraId());
            }

            if (camera.isOpen()) {
                if (notify) onCameraReady();
                onPreviewStart();
            }

            if (callback != null) callback.onComplete();
        }
        return true;
    }

    /**
     * Same flow as openCameraWithCallback, but a closed camera is opened with the given id instead
     * of its current one.
     */
    public boolean openCameraWithId(boolean notify, int id, final OpenCallback callback) {
        if(RenderConfig.maxTextureSize == 0){
            return false;
        }

        synchronized (this) {
            if (busy) return true;

            Logger.log("check opend camera : " + camera.isOpen() + " " + camera.getCameraId() );

            if (!camera.isOpen()) {
                requestOpen(id);
            }

            if (camera.isOpen()) {
                if (notify) onCameraReady();
                onPreviewStart();
            }

            if (callback != null) callback.onComplete();
        }
        return true;
    }

    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    private boolean keepOpen;

    public abstract void onError(String error);
    public abstract void onCameraReady();
    protected abstract void onPreviewStart();

}
