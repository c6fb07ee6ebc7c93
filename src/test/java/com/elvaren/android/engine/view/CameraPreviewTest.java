/*
 * Runs the camera preview and a still-image view on GL texture views under Robolectric, where GL
 * work happens on each view's own thread. setUp clears RenderConfig.maxTextureSize and installs
 * Host before each test, and await polls a condition for up to five seconds. The first test
 * expects startPreviewDefault to refuse until layout and the camera open, then to start, report
 * ready, use rotation 270 and take a JPEG of the picture size. The second expects a still bitmap
 * to be fitted to the width of the surface that arrives after it.
 */
package com.elvaren.android.engine.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.render.RenderConfig;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // a new process: the engine has not asked the GL driver yet
        RenderConfig.maxTextureSize = 0;
        Host.install();
    }

    /** Waits for the view's GL thread to do its part. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Returns quietly on timeout, so the assertion after it is what fails.
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    @Test
    public void thePreviewStartsOnceGlIsUpAndTheCameraOpenAndAPictureCanBeTaken() throws Exception {
        GLTextureAll glView = new GLTextureAll(context);
        CameraPreview preview = new CameraPreview(context, glView, 0) {
            @Override
            public void onError(String error) {
                events.add("error " + error);
            }

            @Override
            public void onCameraReady() {
                events.add("ready");
            }
        };
        // Before layout there is no surface and no texture limit, so this first start is expected
        // to fail without firing onCameraReady or onError.
        assertFalse(preview.startPreviewDefault());

        // the view is laid out: its surface comes and the GL thread reads the texture limit
        glView.layout(0, 0, 1080, 1920);
        // The limit turning positive shows the GL thread has run, since setUp cleared it to 0.
        await(() -> RenderConfig.maxTextureSize > 0);
        // The camera opens only after GL is ready; the second start then succeeds and fires
        // onCameraReady exactly once.
        preview.getCamera().open(0);
        assertTrue(preview.startPreviewDefault());
        assertTrue(preview.isPreviewing());
        assertEquals("[ready]", events.toString());
        assertTrue(shadowOf(preview.getCamera().getCamera()).isPreviewing());
        assertEquals(270, preview.getCamera().getRotation());

        // A one-element array lets the anonymous callback hand the bytes back; the test reads it
        // right after takePicture returns, relying on the callback having run by then.
        final byte[][] jpeg = new byte[1][];
        preview.takePicture(null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                jpeg[0] = data;
            }
        });
        // inJustDecodeBounds reads only the JPEG's dimensions, which must equal the picture size
        // set in the camera's parameters.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg[0], 0, jpeg[0].length, bounds);
        Camera.Size size = preview.getCamera().getCamera().getParameters().getPictureSize();
        assertEquals(size.width + "x" + size.height, bounds.outWidth + "x" + bounds.outHeight);
    }

    @Test
    public void aStillImageIsFittedIntoTheSurfaceThatComesAfterIt() throws InterruptedException {
        GLTextureBase view = new GLTextureBase(context);
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                events.add("available " + width + "x" + height);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        // The image is set before the view has a surface; once the surface arrives, 1000 by 500
        // scaled to the 1080 width gives 1080 × 500 / 1000 = 540 high.
        view.setImage(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888));
        view.layout(0, 0, 1080, 1920);

        await(() -> view.getFinalHeight() > 0);
        assertEquals(1080, view.getFinalWidth());
        assertEquals(540, view.getFinalHeight());
        // The outside listener still gets the surface callback, with the full 1080 by 1920 layout
        // size, while the image is drawn at 1080 by 540.
        assertEquals("[available 1080x1920]", events.toString());
    }
}
