/*
 * Robolectric tests of SaveImageManager writing JPEGs into an app files folder, with native
 * graphics so bitmaps really encode and decode. The first test saves a red picture with a time and
 * location, then checks the callbacks, the decoded size and colour, and the EXIF date and GPS
 * tags. The second saves a frame with a red left half, once with mirroring on and once off, and
 * compares the left edge of the two files. Each test idles the main looper until the expected
 * callbacks have run.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.ui.base.util.MessageHandler;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveImageManagerTest {

    @Test
    public void savesAnEditedPictureAsJpegWithExifAndReportsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getExternalFilesDir(null), "Pictail");
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Location location = new Location("gps");
        location.setLatitude(37.5);
        location.setLongitude(127.0);
        long time = 1700000000000L;
        // The same name serves as title and file name, and the file is read back from dir under
        // it.
        String name = SaveImageManager.buildImageName(time) + ".jpg";
        // Slot 0 holds the uri from onUriSaved, slot 1 the bitmap and slot 2 the looper that ran
        // onUriBitmapSaved.
        final Object[] result = new Object[3];

        new SaveImageManager(context, new MessageHandler()).saveImage(picture, context.getContentResolver(), name, time,
                location, dir.getAbsolutePath(), name, new SaveImageManager.SaveCallback() {
                    @Override
                    public void onUriBitmapSaved(Uri uri, Bitmap bitmap) {
                        result[1] = bitmap;
                        result[2] = Looper.myLooper();
                    }

                    @Override
                    public void onUriFlagSaved(Uri uri, boolean callSaved) {
                    }

                    @Override
                    public void onUriSaved(Uri uri) {
                        result[0] = uri;
                    }

                    @Override
                    public void onBitmapSaved(Bitmap bitmap) {
                    }
                });
        // Stops once onUriBitmapSaved has recorded its looper, polling at most 500 times at 10 ms.
        for (int i = 0; i < 500 && result[2] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertNotNull(result[0]);
        assertSame(picture, result[1]);
        // The bitmap callback is required to run on the main looper.
        assertSame(Looper.getMainLooper(), result[2]);
        File file = new File(dir, name);
        byte[] jpeg = Files.readAllBytes(file.toPath());
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(40, decoded.getWidth());
        assertEquals(30, decoded.getHeight());
        // JPEG is lossy, so the centre pixel's red only has to lie within 8 of 255.
        assertEquals(255, Color.red(decoded.getPixel(20, 15)), 8);
        ExifInterface exif = new ExifInterface(file.getPath());
        // The expected EXIF DateTime is the save time formatted as yyyy:MM:dd HH:mm:ss in the
        // default time zone.
        assertEquals(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(time)),
                exif.getAttribute(ExifInterface.TAG_DATETIME));
        double[] latLong = exif.getLatLong();
        // EXIF stores GPS as degree, minute and second rationals, so up to 1e-4 degrees of
        // rounding is allowed.
        assertEquals(37.5, latLong[0], 1e-4);
        assertEquals(127.0, latLong[1], 1e-4);
    }

    /**
     * A front-camera frame as the camera hands it over (already filtered), left half red, saved
     * with the mirror setting on and off. Through the camera screen this cannot be seen here: the
     * host's camera takes one-colour pictures and its GL draws nothing.
     */
    @Test
    public void aFrontPhotoIsSavedMirroredOnlyWhenTheSettingSaysSo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getExternalFilesDir(null), "Pictail");
        Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // The clip limits drawing to x 0..20, so only the left half turns red and the right half
        // stays blue.
        Canvas left = new Canvas(frame);
        left.clipRect(0, 0, 20, 30);
        left.drawColor(Color.RED);
        final int[] saved = new int[1];
        SaveImageManager.SaveCallback callback = new SaveImageManager.SaveCallback() {
            @Override
            public void onUriBitmapSaved(Uri uri, Bitmap bitmap) {
                saved[0]++;
            }

            @Override
            public void onUriFlagSaved(Uri uri, boolean callSaved) {
            }

            @Override
            public void onUriSaved(Uri uri) {
            }

            @Override
            public void onBitmapSaved(Bitmap bitmap) {
            }
        };

        SaveImageManager manager = SaveImageManager.initialize(context, new MessageHandler());
        // The two saves differ only in the flipped flag and the name; every other argument is the
        // same for both.
        for (boolean flipped : new boolean[]{true, false}) {
            manager.saveBitmap(frame, context.getContentResolver(), "front" + flipped, 1700000000000L, null, dir.getAbsolutePath(),
                    "front" + flipped + ".jpg", callback, false, true, false, flipped, null, 270, 1f, null, null, false);
        }
        // Waits for both onUriBitmapSaved calls, about 5 s at most.
        for (int i = 0; i < 500 && saved[0] < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // the left edge of the saved photo: blue when mirrored, red as shot
        assertEquals(0, Color.red(BitmapFactory.decodeFile(new File(dir, "fronttrue.jpg").getPath()).getPixel(5, 15)), 8);
        // The sample at (5, 15) sits near the left edge; the tolerance of 8 allows for JPEG loss
        // there.
        assertEquals(255, Color.red(BitmapFactory.decodeFile(new File(dir, "frontfalse.jpg").getPath()).getPixel(5, 15)), 8);
    }
}
