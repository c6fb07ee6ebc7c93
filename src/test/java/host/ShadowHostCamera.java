package host;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Stand-in for the camera device, which the host does not have: while the preview runs into the
 * SurfaceTexture given to setPreviewTexture, a frame arrives on its OnFrameAvailableListener every
 * FRAME_MS of the main looper's clock (as the native camera posts them); stopPreview, release and
 * takePicture stop them. takePicture hands its JPEG callback a real JPEG of the parameters'
 * picture size, all of one colour (PICTURE_COLOR). The display orientation does not change the
 * sensor's (Robolectric's shadow writes it into CameraInfo). The rest is Robolectric's camera
 * shadow.
 */
@Implements(Camera.class)
public class ShadowHostCamera extends ShadowCamera {

    public static final int FRAME_MS = 33;
    public static final int PICTURE_COLOR = 0xFFC87838;

    @RealObject
    private Camera realCamera;
    private SurfaceTexture previewTexture;
    private int displayOrientation;
    private final Handler frames = new Handler(Looper.getMainLooper());
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // what the native camera does when a frame is queued into the texture
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(previewTexture)));
            frames.postDelayed(this, FRAME_MS);
        }
    };

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        previewTexture = texture;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        frames.removeCallbacks(frame);
        if (previewTexture != null) {
            frames.postDelayed(frame, FRAME_MS);
        }
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        frames.removeCallbacks(frame);
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        frames.removeCallbacks(frame);
    }

    /** As on a device, the sensor's orientation (CameraInfo) stays as it is. */
    @Implementation
    @Override
    protected void setDisplayOrientation(int degrees) {
        displayOrientation = degrees;
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    /** As on a device, the preview stops for the picture. */
    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        stopPreview();
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            raw.onPictureTaken(null, realCamera);
        }
        if (jpeg != null) {
            Camera.Size size = getParameters().getPictureSize();
            jpeg.onPictureTaken(jpeg(size.width, size.height), realCamera);
        }
    }

    private static byte[] jpeg(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, PICTURE_COLOR);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
