/*
 * Wraps one android.hardware.Camera behind synchronized methods. open() releases any previous
 * camera before opening the new one, and setPreviewTexture() starts the preview. A previewing flag
 * tracks whether a preview runs, so prepareCapture() can restart one that takePicture() stopped.
 * Parameter getters and setters fetch fresh parameters on each call and need an open camera. Info
 * queries go by the stored id, not the open camera.
 */
package app.core.engine.base.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import app.render.RenderConfig;

/**
 * One android.hardware.Camera: open/close by id, preview into a SurfaceTexture, parameters and
 * still capture.
 */
public class CameraHelper {
    private final Context context;
    /**
     * Separate from camera: setCameraId changes which camera the info queries describe without
     * reopening anything.
     */
    private int cameraId;
    private Camera camera;
    /**
     * Set true by setPreviewTexture and prepareCapture, false by stopPreview and takePicture.
     */
    private boolean previewing;

    public CameraHelper(Context context) {
        this.context = context;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public synchronized void open(int id) {
        // Closing first frees the old camera before Camera.open. If open throws, camera stays null
        // and cameraId keeps the previous id.
        close();
        camera = Camera.open(id);
        cameraId = id;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void close() {
        if (camera != null) {
            // Goes through stopPreview so the previewing flag is cleared along with the release.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
        previewing = false;
    }

    public synchronized Camera getCamera() {
        return camera;
    }

    /**
     * Sends the preview into the texture and starts it.
     */
    public synchronized void setPreviewTexture(SurfaceTexture texture) throws IOException {
        if (camera == null) {
            throw new IOException("camera " + cameraId + " is not open");
        }
        camera.setPreviewTexture(texture);
        camera.startPreview();
        previewing = true;
    }

    /**
     * Counter-clockwise degrees that turn a preview frame upright on a portrait screen.
     */
    public int getRotation() {
        // Example: a sensor orientation of 90 gives 270, and 0 gives (360 - 0) % 360 = 0.
        return (360 - getOrientation()) % 360;
    }

    /**
     * The sensor's clockwise orientation in degrees.
     */
    public int getOrientation() {
        Camera.CameraInfo info = getInfo();
        // An out-of-range id yields no info, so the orientation falls back to 0.
        return info != null ? info.orientation : 0;
    }

    public boolean isRearCamera() {
        Camera.CameraInfo info = getInfo();
        return info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    public boolean isFrontFacing() {
        Camera.CameraInfo info = getInfo();
        return info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    public synchronized Camera.Parameters getParameters() {
        // No null check: this and every getter built on it need an open camera.
        return camera.getParameters();
    }

    public Camera.Size getPreviewSize() {
        return getParameters().getPreviewSize();
    }

    public List<Camera.Size> getPreviewSizes() {
        return getParameters().getSupportedPreviewSizes();
    }

    public List<Camera.Size> getPictureSizes() {
        return getParameters().getSupportedPictureSizes();
    }

    public List<String> getFocusModes() {
        List<String> modes = getParameters().getSupportedFocusModes();
        // A null list of supported modes is turned into an empty list, so callers can iterate
        // without checks.
        return modes != null ? modes : Collections.<String>emptyList();
    }

    public synchronized void setFocusMode(String mode) {
        Camera.Parameters p = camera.getParameters();
        p.setFocusMode(mode);
        camera.setParameters(p);
    }

    public List<String> getFlashModes() {
        List<String> modes = getParameters().getSupportedFlashModes();
        return modes != null ? modes : Collections.<String>emptyList();
    }

    public synchronized void setFlashMode(String mode) {
        Camera.Parameters p = camera.getParameters();
        p.setFlashMode(mode);
        camera.setParameters(p);
    }

    public boolean isZoomSupported() {
        return getParameters().isZoomSupported();
    }

    public int getMaxZoom() {
        return getParameters().getMaxZoom();
    }

    public synchronized void setZoom(int zoom) {
        Camera.Parameters p = camera.getParameters();
        p.setZoom(zoom);
        camera.setParameters(p);
    }

    /**
     * Applies the preview frame rate cap (RenderConfig.defaultLimit; 9999 is none): the fastest
     * supported range that stays under it.
     */
    public synchronized void applyPreviewSettings() {
        if (camera == null || RenderConfig.defaultLimit == 9999) {
            return;
        }
        Camera.Parameters p = camera.getParameters();
        List<int[]> ranges = p.getSupportedPreviewFpsRange();
        // Supported ranges are in frames per second times 1000, so a limit of 30 becomes 30000.
        // Only ranges whose maximum is within the cap count, the highest maximum wins, and on a
        // tie the lower minimum wins. For example, [15000,30000] beats [30000,30000], and
        // [7000,60000] is skipped. If no range fits, the parameters are left unchanged.
        int cap = RenderConfig.defaultLimit * 1000;
        int[] best = null;
        if (ranges != null) {
            for (int[] r : ranges) {
                if (r[1] <= cap && (best == null || r[1] > best[1] || (r[1] == best[1] && r[0] < best[0]))) {
                    best = r;
                }
            }
        }
        if (best != null) {
            p.setPreviewFpsRange(best[0], best[1]);
            camera.setParameters(p);
        }
    }

    /**
     * A picture needs a running preview; one stopped by the last picture is started again.
     */
    public synchronized void prepareCapture() {
        // Only starts the preview when the flag says none is running, so a preview that is already
        // running is not started again.
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    /**
     * simpleMode takes the picture without the shutter sound. The camera stops its preview.
     */
    public synchronized void takePicture(Camera.PictureCallback callback, boolean simpleMode) {
        Camera.ShutterCallback shutter = simpleMode ? null : new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
            }
        };
        camera.takePicture(shutter, null, callback);
        // Cleared so the next prepareCapture starts the preview again before another picture.
        previewing = false;
    }

    /**
     * Nothing in the app starts face detection.
     */
    public boolean isFaceDetectionActive() {
        return false;
    }

    private Camera.CameraInfo getInfo() {
        // Ids outside 0..count-1 return null, so callers fall back to orientation 0 and count the
        // camera as neither rear nor front.
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            return null;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info;
    }
}
