package com.elvaren.android.engine.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

import app.render.RenderConfig;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        RenderConfig.maxTextureSize = 0;
    }

    @Test
    public void thePreviewStartsOnceGlIsUpAndTheCameraOpenAndAPictureCanBeTaken() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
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
        assertFalse(preview.startPreviewDefault());

        // what the GL thread does when the view's surface comes (Robolectric never gives one)
        glView.renderer.onSurfaceCreated(null, null);
        RenderConfig.maxTextureSize = 4096;
        preview.getCamera().open(0);
        assertTrue(preview.startPreviewDefault());
        assertTrue(preview.isPreviewing());
        assertEquals("[ready]", events.toString());
        assertTrue(shadowOf(preview.getCamera().getCamera()).isPreviewing());
        assertEquals(270, preview.getCamera().getRotation());

        final byte[][] jpeg = new byte[1][];
        preview.takePicture(null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                jpeg[0] = data;
            }
        });
        assertNotNull(jpeg[0]);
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
        view.setImage(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888));
        view.onSurfaceTextureAvailable(new SurfaceTexture(1), 1080, 1920);

        long deadline = System.currentTimeMillis() + 5000;
        while (view.getFinalHeight() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(1080, view.getFinalWidth());
        assertEquals(540, view.getFinalHeight());
        assertEquals("[available 1080x1920]", events.toString());
    }
}
