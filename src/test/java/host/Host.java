package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.ByteBuffer;

import app.config.FakeMediaStore;

/**
 * The device the app runs on, set up in one place for the start command and the tests: a back and
 * a front camera with a device's preview and picture sizes, the permissions the manifest asks for
 * granted, shared storage mounted, the media provider, free space, the video and audio encoders, a
 * microphone, and frames that come with the clock. The GL driver, the window's surfaces, the
 * camera's frames and what the media reader and player know of a recorded video come from the
 * shadows in this folder (robolectric.properties).
 */
public final class Host {

    private Host() {
    }

    /** @return the media provider the app's saves and the album go through */
    public static FakeMediaStore install() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 8 GB free of 16 on every volume
        ShadowStatFs.registerStats("/", 4 << 20, 2 << 20, 2 << 20);
        // the encoders take what they are given as their output
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, copy));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, copy));
        // the microphone: silence; as on a device a read blocks for the time its samples take and
        // fills the buffer from its start, whatever the buffer's position
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                int size = Math.min(sizeInBytes, buffer.capacity());
                try {
                    Thread.sleep(size * 1000L / (record.getSampleRate() * record.getChannelCount() * 2));
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        // frames come with the clock, as on a device
        ShadowChoreographer.setPaused(true);
        return FakeMediaStore.install();
    }

    /**
     * A camera with flash and focus modes, zoom in 30 steps, and preview and picture sizes in 16:9
     * and 4:3, largest first, as a device lists them.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("focus-mode-values", "auto,continuous-picture");
        parameters.set("flash-mode-values", "off,auto,torch");
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "30");
        parameters.set("zoom", "0");
        parameters.set("preview-size-values", "1280x720,960x720,640x480");
        parameters.set("picture-size-values", "1920x1080,1600x1200,1280x720,640x480");
        camera.setParameters(parameters);
        camera.release();
    }
}
