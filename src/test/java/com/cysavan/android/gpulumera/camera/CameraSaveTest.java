/*
 * Exercises the camera screen's capture paths under Robolectric with native graphics. It covers
 * photos at each quality, an original kept beside a filtered photo, the beauty and filter-strength
 * sliders, and a video that records, pauses, resumes and is saved. setUp writes the later-start
 * preferences, and each test adds its own settings before calling start. Results are read back
 * from the media store through photos, from decoded JPEG pixels through middlePixel, from
 * preferences, and from the elapsed-time label parsed by seconds. Taps, touches and settles come
 * from ActivityCameraInternalTest, so these tests share its launch and timing.
 */
package com.cysavan.android.gpulumera.camera;

import static com.cysavan.android.gpulumera.camera.ActivityCameraInternalTest.settle;
import static com.cysavan.android.gpulumera.camera.ActivityCameraInternalTest.start;
import static com.cysavan.android.gpulumera.camera.ActivityCameraInternalTest.tap;
import static com.cysavan.android.gpulumera.camera.ActivityCameraInternalTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.elvaren.android.engine.video.model.RecordConfig;
import com.elvaren.android.pictail.sub1.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.config.BeautyFilterPresets;
import app.filter.ui.AppState;
import host.ShadowHostCamera;

/**
 * Taking and saving photos and videos on the camera screen as the launcher opens it on later
 * starts, on the host of host.Host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraSaveTest {

    private Application app;
    /**
     * Returned by laterStart; tests put quality, save-original and ratio settings here before
     * start reads them.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = ActivityCameraInternalTest.laterStart();
    }

    /** Drags the bar's thumb from its middle to the given fraction of its width. */
    private static void drag(ActivityCameraInternal activity, int id, float to) throws InterruptedException {
        View bar = activity.findViewById(id);
        int[] xy = new int[2];
        bar.getLocationInWindow(xy);
        // Touches at the bar's vertical centre in window coordinates. The touch runs from
        // mid-width to the fraction `to` of the width: for a 300 px bar at x 30, it starts at 180,
        // and a `to` of 1 ends it at 30 + 300 = 330.
        float y = xy[1] + bar.getHeight() / 2f;
        touch(activity, xy[0] + bar.getWidth() / 2f, y, xy[0] + bar.getWidth() * to, y);
    }

    /** The photos in the media store by name: a photo's original follows it. */
    private List<File> photos() {
        List<File> files = new ArrayList<>();
        // Asks only for the DATA column, the file path, with no selection, so every image row in
        // the store is returned.
        Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        while (cursor.moveToNext()) {
            files.add(new File(cursor.getString(0)));
        }
        cursor.close();
        // Sorting by path puts name.jpg before name_original.jpg because '.' sorts before '_'. The
        // original-file tests rely on that order.
        Collections.sort(files);
        return files;
    }

    /**
     * Parses an hh:mm:ss label into total seconds: 00:01:05 gives 0*3600 + 1*60 + 5 = 65. A label
     * with fewer than three parts, or with non-digits, throws.
     */
    private static int seconds(Object label) {
        String[] hms = label.toString().split(":");
        return Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
    }

    /**
     * Decodes the whole file and reads the pixel at the integer centre; a 3x4 image gives (1, 2).
     */
    private static int middlePixel(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void twoPhotosInARowAtHighQualityAreBothSaved() throws Exception {
        // Quality is stored by its enum ordinal, so reordering AppState.Quality changes what these
        // tests set.
        prefs.edit().putInt("isPicQuality", AppState.Quality.HIGH.ordinal()).commit();
        ActivityCameraInternal activity = start();

        tap(activity, R.id.btn_shot);
        settle();
        // The circular progress bar is hidden again once the first save has finished.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pb_circle).getVisibility());
        // the picture stopped the camera's preview; once the photo is saved the live preview is back
        assertFalse(activity.previewView.isCapturedImage());
        assertTrue(shadowOf(activity.cameraEngineView.getCamera().getCamera()).isPreviewing());
        tap(activity, R.id.btn_shot);
        settle();

        // One store row for each shot.
        assertEquals(2, photos().size());
    }

    @Test
    public void saveOriginalAtNormalQualityGivesTwoFiles() throws Exception {
        prefs.edit().putInt("isPicQuality", AppState.Quality.NORMAL.ordinal()).putBoolean("isSaveOrig", true).commit();
        ActivityCameraInternal activity = start();

        tap(activity, R.id.btn_shot);
        settle();

        List<File> photos = photos();
        assertEquals(2, photos.size());
        // After sorting, index 0 is the filtered photo and index 1 its original, which has
        // _original before .jpg: IMG.jpg pairs with IMG_original.jpg.
        String name = photos.get(0).getName();
        assertEquals(name.replace(".jpg", "_original.jpg"), photos.get(1).getName());
    }

    @Test
    public void aHighQualityPhotoIsSavedThroughTheFilterAndTheOriginalAsShot() throws Exception {
        prefs.edit().putInt("isPicQuality", AppState.Quality.HIGH.ordinal()).putBoolean("isSaveOrig", true)
                .putInt("rearPicMode", CameraPreviewActivity.PicRatio.PIC_4X3.ordinal()).commit();
        ActivityCameraInternal activity = start();

        tap(activity, R.id.btn_shot);
        settle();

        List<File> photos = photos();
        assertEquals(2, photos.size());
        // The shadow camera's picture colour, used as the reference for the original's centre.
        int camera = ShadowHostCamera.PICTURE_COLOR;
        int original = middlePixel(photos.get(1));
        // the back camera's landscape 4:3 picture, turned upright
        Bitmap shot = BitmapFactory.decodeFile(photos.get(1).getPath());
        assertTrue(shot.getHeight() > shot.getWidth());
        // Each channel may differ by up to 8 levels, to absorb the small changes JPEG encoding
        // makes.
        assertEquals(Color.red(camera), Color.red(original), 8);
        assertEquals(Color.green(camera), Color.green(original), 8);
        assertEquals(Color.blue(camera), Color.blue(original), 8);
        // the filter's render (GL draws nothing here), not the camera's picture
        assertNotEquals(Color.red(camera), Color.red(middlePixel(photos.get(0))), 8);
    }

    @Test
    public void beautyLevelStaysBetweenOffAndFive() throws Exception {
        ActivityCameraInternal activity = start();
        // Opens the beauty panel so its seek bar is laid out and can be dragged.
        tap(activity, R.id.btn_beauty);

        drag(activity, R.id.sb_beauty, 0f);
        // A default of -1 proves the key was actually written; the left edge stores level 0.
        assertEquals(0, prefs.getInt("beautyLevelBack", -1));
        drag(activity, R.id.sb_beauty, 1f);
        // The right edge stores 5, the top of the range.
        assertEquals(5, prefs.getInt("beautyLevelBack", -1));
    }

    @Test
    public void filterStrengthStaysBetweenZeroAndHundred() throws Exception {
        ActivityCameraInternal activity = start();
        tap(activity, R.id.btn_fx);
        // The strength is read back through BeautyFilterPresets, whose current item is the filter
        // the slider changes.
        BeautyFilterPresets filters = BeautyFilterPresets.initialize(activity);

        drag(activity, R.id.sb_strength, 0f);
        assertEquals(0, filters.getCurrentItem().getStrength());
        drag(activity, R.id.sb_strength, 1f);
        // The left and right edges map to 0 and 100.
        assertEquals(100, filters.getCurrentItem().getStrength());
    }

    /**
     * What the host lets through: the recording starts into its file, its elapsed time counts and
     * holds while paused, it resumes, and Save stores that file. The video track stays empty (the
     * encoder's input surface gets no frames here); the sound is the host microphone's silence.
     */
    @Test
    public void aVideoRecordsPausesResumesAndIsSavedFromTheStart() throws Exception {
        ActivityCameraInternal activity = start();
        // Switches to video mode, so btn_video_shot becomes the recording button.
        tap(activity, R.id.btn_mode_switcher);

        tap(activity, R.id.btn_video_shot);
        // The recorder's output path, compared at the end with the saved store row.
        String recording = RecordConfig.outputPath;
        // the elapsed time goes by the clock, refreshed about once a second
        TextView elapsed = activity.findViewById(R.id.tv_recording_infinite);
        // Settles up to 20 times until the label leaves 00:00:00, since it only changes on the
        // clock's tick.
        for (int i = 0; i < 20 && elapsed.getText().toString().equals("00:00:00"); i++) {
            settle();
        }
        assertNotEquals("00:00:00", elapsed.getText().toString());
        // While recording, the same button pauses; pressed again below, it resumes.
        tap(activity, R.id.btn_video_shot);
        assertTrue(activity.previewView.isRecordingPaused());
        String paused = elapsed.getText().toString();
        // Settles for 2.5 s of wall time, more than two refresh periods, so a label that kept
        // counting would have moved.
        for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; ) {
            settle();
        }
        assertEquals(paused, elapsed.getText().toString());
        tap(activity, R.id.btn_video_shot);
        assertFalse(activity.previewView.isRecordingPaused());
        // after the resume it counts on from where it held: the paused span is left out
        for (int i = 0; i < 20 && elapsed.getText().toString().equals(paused); i++) {
            settle();
        }
        // For example, 00:00:02 held through the pause and 00:00:03 after the resume gives 3 - 2 =
        // 1, within the limit of 2.
        assertTrue(seconds(elapsed.getText()) - seconds(paused) <= 2);
        tap(activity, R.id.btn_video_save);

        List<File> videos = new ArrayList<>();
        // Re-queries the video store after each settle, up to 20 times, because the saved row may
        // only appear after later settles.
        for (int i = 0; i < 20 && videos.isEmpty(); i++) {
            settle();
            Cursor cursor = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            while (cursor.moveToNext()) {
                videos.add(new File(cursor.getString(0)));
            }
            cursor.close();
        }
        // Exactly one row, and its path is the recording's own output path.
        assertEquals(Collections.singletonList(new File(recording)), videos);
        assertEquals("Pictail", videos.get(0).getParentFile().getName());
        assertTrue(videos.get(0).length() > 0);
    }
}
