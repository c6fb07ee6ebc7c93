/*
 * Plays out an ACTION_IMAGE_CAPTURE round trip between ActivityExternCamera and
 * ActivityCameraInternal under Robolectric. capture builds the extern activity from the request
 * and takes the intent it started for a result. It builds the camera screen from that intent and
 * taps the shutter. It then feeds the camera's result back into the extern activity, which must
 * finish with the expected code. The tests check where the photo went: a returned content URI in
 * the Pictail folder, a file URI the caller supplied, or nowhere when that file's folder cannot
 * exist.
 */
package com.cysavan.android.gpulumera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.cysavan.android.gpulumera.extern.ActivityExternCamera;
import com.elvaren.android.pictail.sub1.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;


/**
 * Another app's request for a photo (ACTION_IMAGE_CAPTURE): the request opens the camera screen,
 * the shutter takes the picture, and the screen's answer goes back to the other app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class ImageCaptureRequestTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Writes the later-start preferences; the returned preferences are not needed here.
        ActivityCameraInternalTest.laterStart();
        app = RuntimeEnvironment.getApplication();
    }

    /** Sends the request, shoots in the camera screen it opens, and returns the request's answer. */
    private Intent capture(Intent request) throws Exception {
        return capture(request, Activity.RESULT_OK);
    }

    private Intent capture(Intent request, int resultCode) throws Exception {
        ActivityExternCamera extern = Robolectric.buildActivity(ActivityExternCamera.class, request).setup().get();
        ActivityCameraInternalTest.settle();
        ShadowActivity.IntentForResult started = shadowOf(extern).getNextStartedActivityForResult();
        ActivityCameraInternal camera = Robolectric.buildActivity(ActivityCameraInternal.class, started.intent).setup().get();
        camera.onWindowFocusChanged(true);
        ActivityCameraInternalTest.settle();

        ActivityCameraInternalTest.tap(camera, R.id.btn_shot);

        // The camera is finishing straight after the shutter tap, with no settle in between.
        assertTrue(camera.isFinishing());
        // Robolectric does not route results between activities, so the camera's result code and
        // intent are handed to the extern activity here, matched by the intent it started.
        shadowOf(extern).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertTrue(extern.isFinishing());
        assertEquals(resultCode, shadowOf(extern).getResultCode());
        return shadowOf(extern).getResultIntent();
    }

    @Test
    public void withoutAnOutputTheAnswerIsTheUriOfAPhotoSavedInTheAppsFolder() throws Exception {
        Intent answer = capture(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));

        // With no EXTRA_OUTPUT in the request, the answer carries the stored photo's URI under
        // that same key.
        Uri photo = answer.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Cursor row = app.getContentResolver().query(photo, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        assertTrue(row.moveToFirst());
        File file = new File(row.getString(0));
        assertEquals("Pictail", file.getParentFile().getName());
        assertNotNull(new ExifInterface(file.getPath()).getAttribute(ExifInterface.TAG_DATETIME)); // the app's JPEG
    }

    @Test
    public void aFileOutputGetsThePhoto() throws Exception {
        File output = new File(app.getExternalFilesDir(null), "shot.jpg");
        assertTrue(output.createNewFile()); // the other app's empty file

        capture(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output)));

        assertNotNull(new ExifInterface(output.getPath()).getAttribute(ExifInterface.TAG_DATETIME)); // the app's JPEG
    }

    @Test
    public void anOutputThatCannotBeWrittenIsAnsweredAsCancelled() throws Exception {
        File notAFolder = new File(app.getExternalFilesDir(null), "shots");
        assertTrue(notAFolder.createNewFile()); // a file where the output's folder should be
        File output = new File(notAFolder, "shot.jpg");

        // The failed write reaches the caller as RESULT_CANCELED.
        capture(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output)), Activity.RESULT_CANCELED);

        // No output file is left behind.
        assertFalse(output.exists());
    }
}
