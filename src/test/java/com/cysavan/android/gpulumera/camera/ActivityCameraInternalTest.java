/*
 * Robolectric tests drive the camera screen, ActivityCameraInternal, mostly through real touch
 * events sent to its window, then read the outcome from the camera parameters, the views, the
 * preferences and the started intents. Before each test setUp resets static screen-size state and
 * marks the app as having run before. start() builds the screen and gives it focus, and settle()
 * runs the main looper while pausing the test thread, so work posted from other threads gets
 * through. tap, touch and touchPreview turn a view or fractions of the preview into down, move and
 * up events, and settle after each gesture, so the next assert sees its effect. The tap helpers
 * are public and static so that dialog tests in another package can use them.
 */
package com.cysavan.android.gpulumera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.elvaren.android.pictail.sub1.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collection;

import app.config.BeautyFilterPresets;
import app.display.DisplayHelper;
import app.filter.ui.panel.GuideFragment;
import app.ui.fragment.DisplayConstants;
import host.Host;
import render.filter.FilterType;

/**
 * The camera screen as the launcher opens it on later starts, on a host with a back and a front
 * camera and the user's permissions (host.Host): the preview gets its surface, the engine its
 * texture limit and the camera's frames by themselves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class ActivityCameraInternalTest {

    /**
     * Both are set again before each test by setUp.
     */
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = laterStart();
    }

    /**
     * The device (host.Host) in a new process of an app that has run before, so the launcher
     * opens the camera; returns the app's preferences.
     */
    static SharedPreferences laterStart() throws Exception {
        Host.install();
        // a new process: the screen sizes are worked out again for this screen
        DisplayConstants.screenSize = null;
        DisplayConstants.heightPx = 0;
        // Cleared so the helper is built again for this test's screen and not carried over from an
        // earlier one.
        ReflectionHelpers.setStaticField(DisplayHelper.class, "instance", null);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pictail_pref", Context.MODE_PRIVATE);
        // false means no first-use guide; the guide test sets it back to true.
        prefs.edit().putBoolean("isCameraFirst", false).commit();
        return prefs;
    }

    static ActivityCameraInternal start() throws InterruptedException {
        ActivityCameraInternal activity = Robolectric.buildActivity(ActivityCameraInternal.class).setup().get();
        // setup() does not give the window focus, so it is given here before settling.
        activity.onWindowFocusChanged(true);
        settle();
        return activity;
    }

    /** Runs the main looper for a while, giving the camera, save and editor threads time to post. */
    public static void settle() throws InterruptedException {
        // Eight rounds of 300 ms of looper time, 2.4 s in all, each followed by 50 ms of real
        // sleep, 0.4 s in all, so background threads can post their results between rounds.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(50);
        }
    }

    static void tap(ActivityCameraInternal activity, int id) throws InterruptedException {
        tap(activity, activity.findViewById(id));
    }

    /** A finger down and up on the middle of the view, through the window (an activity's or a dialog's). */
    public static void tap(Window.Callback activity, View view) throws InterruptedException {
        // Window coordinates are what dispatchTouchEvent on the callback expects. Start and end
        // are the same point, so this is a tap: a view at (100, 200) sized 80 by 40 is touched at
        // (140, 220).
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        touch(activity, xy[0] + view.getWidth() / 2f, xy[1] + view.getHeight() / 2f, xy[0] + view.getWidth() / 2f, xy[1] + view.getHeight() / 2f);
    }

    static void touch(Window.Callback activity, float x0, float y0, float x1, float y1) throws InterruptedException {
        // All three events share the down time t and are 40 ms apart; the move sits halfway along,
        // and the last argument is the meta state, 0.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x1, y1, 0));
        // Settles after each gesture, so callers can assert right away.
        settle();
    }

    /** A touch from one point of the preview to another, in fractions of its width and height. */
    private static void touchPreview(ActivityCameraInternal activity, float x0, float y0, float x1, float y1) throws InterruptedException {
        View preview = activity.findViewById(R.id.layout_touch);
        // Fractions are scaled by the preview's size: on a preview 720 px wide, 0.85 is 612 px.
        int w = preview.getWidth(), h = preview.getHeight();
        touch(activity, w * x0, h * y0, w * x1, h * y1);
    }

    private static Camera camera(ActivityCameraInternal activity) {
        // The engine view's camera wrapper gives the android.hardware.Camera, whose parameters the
        // tests read.
        return activity.cameraEngineView.getCamera().getCamera();
    }

    /** The colour at the middle of the view as the given view (itself or the window) draws it. */
    private static int middle(View view, View drawn) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        int[] origin = new int[2];
        drawn.getLocationInWindow(origin);
        // Draws the whole of drawn into a bitmap; drawing the view itself and drawing the decor
        // view, then comparing the two, shows whether anything covers the view's centre.
        Bitmap bitmap = Bitmap.createBitmap(drawn.getWidth(), drawn.getHeight(), Bitmap.Config.ARGB_8888);
        drawn.draw(new Canvas(bitmap));
        // The view's window position minus drawn's, plus half its size: when drawn is the view
        // itself, the offset is 0 and this is its own centre.
        return bitmap.getPixel(xy[0] - origin[0] + view.getWidth() / 2, xy[1] - origin[1] + view.getHeight() / 2);
    }

    @Test
    public void opensTheBackCameraAndLiftsTheCoverOnTheFirstFrame() throws Exception {
        ActivityCameraInternal activity = start();
        assertTrue(activity.cameraEngineView.isCameraOpened());
        // Id 0 is the back camera, and its flash starts off.
        assertEquals(0, activity.cameraEngineView.getCamera().getCameraId());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());

        // The black cover goes to INVISIBLE once frames arrive.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_black).getVisibility());
    }

    @Test
    public void asksForTheCameraAndOpensItOnceGranted() throws Exception {
        // Denied before start, so the screen asks for the camera with request code 3.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ActivityCameraInternal activity = start();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The result is passed with the same code, 3, as the system would send it once granted.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertTrue(activity.cameraEngineView.isCameraOpened());
    }

    @Test
    public void firstCameraUseShowsTheGuideAndASwipeMovesItOn() throws Exception {
        // Overrides laterStart, so the guide shows once the camera is granted, and the flag is
        // then stored as false.
        prefs.edit().putBoolean("isCameraFirst", true).commit();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ActivityCameraInternal activity = start();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        GuideFragment guide = (GuideFragment) activity.getSupportFragmentManager().findFragmentById(R.id.ly_fragment_guide_camera);
        assertEquals(GuideFragment.GuideStep.CAMERA_SWITCH_FILTER, guide.getStep());
        assertFalse(prefs.getBoolean("isCameraFirst", true));

        // A right-to-left swipe across most of the preview moves the guide from the filter swipe
        // to the filter list.
        touchPreview(activity, 0.85f, 0.4f, 0.15f, 0.42f);
        assertEquals(GuideFragment.GuideStep.CAMERA_SHOW_FILTER, guide.getStep());
    }

    @Test
    public void shutterFromTheLauncherSavesAPhotoThatTheAlbumLists() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher screen starts the camera screen; that started intent is built below as the
        // real activity.
        Robolectric.buildActivity(ActivityCamera.class, launcher).setup();
        settle();
        ActivityCameraInternal activity = Robolectric.buildActivity(ActivityCameraInternal.class, shadowOf(app).getNextStartedActivity()).setup().get();
        activity.onWindowFocusChanged(true);
        settle();

        tap(activity, R.id.btn_shot);
        settle();
        ImageView thumbnail = activity.findViewById(R.id.iv_save_status);
        assertNotNull(thumbnail.getDrawable());
        assertTrue(thumbnail.isShown());
        // The saved photo is the first row of MediaStore's images, and its file on disk is not
        // empty.
        Cursor photos = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        assertTrue(photos.moveToFirst());
        assertTrue(new File(photos.getString(0)).length() > 0);

        tap(activity, R.id.btn_gallery);
        // The album is built from the intent the gallery tap started, and it lists that one photo.
        ActivityAlbum album = Robolectric.buildActivity(ActivityAlbum.class, shadowOf(app).getNextStartedActivity()).setup().get();
        settle();
        assertEquals(1, ((RecyclerView) album.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void timerCountsDownBeforeTheShot() throws Exception {
        ActivityCameraInternal activity = start();
        tap(activity, R.id.btn_menu);
        tap(activity, R.id.btn_timer);
        // One tap on the timer button sets 3 seconds, both on the label and in the prefs.
        assertEquals("3 sec", ((TextView) activity.findViewById(R.id.tv_menu_timer)).getText().toString());
        assertEquals(3, prefs.getInt("timer", 0));

        tap(activity, R.id.btn_shot);
        // With the timer set, the shot first shows the countdown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_timer).getVisibility());
    }

    /** The exposure that the preview's filter chain applies. */
    private static float exposure(ActivityCameraInternal activity) {
        float exposure = 0;
        // Reads the shader's private "filters" list; the last FilterType in it gives the value,
        // and the result is 0 when the list has none.
        for (Object filter : (Collection<?>) ReflectionHelpers.getField(activity.previewView.getShader(), "filters")) {
            if (filter instanceof FilterType) {
                exposure = ReflectionHelpers.getField(filter, "exposure");
            }
        }
        return exposure;
    }

    @Test
    public void exposureShowsItsBarWhoseDragReachesTheFilterChain() throws Exception {
        ActivityCameraInternal activity = start();
        tap(activity, R.id.btn_menu);
        tap(activity, R.id.btn_bright);
        View bar = activity.findViewById(R.id.sb_exposure);
        assertTrue(bar.isShown());
        // Fully opaque once shown; the tap's settle gives the fade-in time to end.
        assertEquals(1f, bar.getAlpha(), 0.01f);

        // up the upright bar from its middle (no change) to its top
        int[] xy = new int[2];
        bar.getLocationInWindow(xy);
        // From the bar's centre straight up to its top edge, which should raise exposure above
        // 0.2.
        touch(activity, xy[0] + bar.getWidth() / 2f, xy[1] + bar.getHeight() / 2f, xy[0] + bar.getWidth() / 2f, xy[1]);
        assertTrue(exposure(activity) > 0.2f);

        // down from the bar's lower part (where Series lies under it) to its bottom
        touch(activity, xy[0] + bar.getWidth() / 2f, xy[1] + bar.getHeight() * 0.78f, xy[0] + bar.getWidth() / 2f, xy[1] + bar.getHeight());
        // A drag to the bottom edge takes exposure below -0.2.
        assertTrue(exposure(activity) < -0.2f);
    }

    @Test
    public void flashCyclesOffAutoTorchOnTheBackCamera() throws Exception {
        ActivityCameraInternal activity = start();
        tap(activity, R.id.btn_menu);
        tap(activity, R.id.btn_flash);
        // From off, the first tap gives auto and the second torch; the mode is stored under a key
        // that ends in the camera id, flash_0.
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera(activity).getParameters().getFlashMode());
        tap(activity, R.id.btn_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, prefs.getString("flash_0", null));
    }

    @Test
    public void gridShowsLinesThenACircle() throws Exception {
        ActivityCameraInternal activity = start();
        tap(activity, R.id.btn_menu);
        tap(activity, R.id.btn_grid);
        assertEquals("Grid", ((TextView) activity.findViewById(R.id.tv_grid)).getText().toString());
        tap(activity, R.id.btn_grid);
        assertEquals("Circle", ((TextView) activity.findViewById(R.id.tv_grid)).getText().toString());
        // After the second tap, the stored grid type is 1.
        assertEquals(1, prefs.getInt("mGridType", -1));
    }

    @Test
    public void ratioButtonChangesAndKeepsThePictureRatio() throws Exception {
        ActivityCameraInternal activity = start();
        assertEquals(CameraPreviewActivity.PicRatio.PIC_FULL, activity.picRatio);
        // Each tap moves one step along 1:1, 4:3 and back to full, and the ordinal of the new
        // ratio is stored under rearPicMode.
        for (CameraPreviewActivity.PicRatio next : new CameraPreviewActivity.PicRatio[]{CameraPreviewActivity.PicRatio.PIC_1X1,
                CameraPreviewActivity.PicRatio.PIC_4X3, CameraPreviewActivity.PicRatio.PIC_FULL}) {
            tap(activity, R.id.btn_switch_ratio);
            assertEquals(next, activity.picRatio);
            assertEquals(next.ordinal(), prefs.getInt("rearPicMode", -1));
        }
        // full screen previews the camera at 16:9
        Camera.Size preview = camera(activity).getParameters().getPreviewSize();
        // Checked by cross-multiplying, with no division: 1920 by 1080 gives 17280 on both sides.
        assertEquals(preview.width * 9, preview.height * 16);
    }

    @Test
    public void switchOpensTheFrontCamera() throws Exception {
        ActivityCameraInternal activity = start();
        tap(activity, R.id.btn_switch_cam);
        assertEquals(1, activity.cameraEngineView.getCamera().getCameraId());
        assertTrue(activity.cameraEngineView.getCamera().isFrontFacing());
        // The front camera has id 1, and that id is stored.
        assertEquals(1, prefs.getInt("cameraId", 0));
    }

    @Test
    public void pinchZoomsIn() throws Exception {
        ActivityCameraInternal activity = start();
        // two fingers spreading apart in the middle of the preview
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Pointer 0 keeps id 0; pointer 1 gets id 1, so the two fingers can be told apart.
        fingers[1].id = 1;
        fingers[0].toolType = fingers[1].toolType = MotionEvent.TOOL_TYPE_FINGER;
        View preview = activity.findViewById(R.id.layout_touch);
        long t = SystemClock.uptimeMillis();
        for (int step = 0; step <= 5; step++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            // The fingers start at 0.4 and 0.6 of the width and move 0.05 outward per step, ending
            // at 0.15 and 0.85: the gap grows from 0.2 to 0.7 of the width.
            at[0].x = preview.getWidth() * (0.4f - step * 0.05f);
            at[1].x = preview.getWidth() * (0.6f + step * 0.05f);
            at[0].y = at[1].y = preview.getHeight() * 0.4f;
            if (step == 0) {
                // Only pointer 0 goes down at first, with one pointer, as a real touch begins.
                activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            // At step 0 the second finger comes down, its index 1 packed into the action; the
            // later steps are two-finger moves, 20 ms apart.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Read right after the last move, with no settle in between.
        assertTrue(camera(activity).getParameters().getZoom() > 0);
    }

    @Test
    public void tapFocusesWhereTouched() throws Exception {
        ActivityCameraInternal activity = start();
        // where the exposure bar lies, hidden while Exposure is off
        tap(activity, activity.findViewById(R.id.sb_exposure));
        // Focus areas are set at the touched point.
        assertNotNull(camera(activity).getParameters().getFocusAreas());
    }

    @Test
    public void shakeAfterAFocusReturnsToContinuousFocus() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Added before start, so the screen finds an orientation sensor to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        ActivityCameraInternal activity = start();
        // Start and end at the same point, a tap, which switches to auto focus; the callback below
        // then reports that focus succeeded.
        touchPreview(activity, 0.3f, 0.4f, 0.3f, 0.4f);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera(activity).getParameters().getFocusMode());
        shadowOf(camera(activity)).invokeAutoFocusCallback(true, camera(activity));

        // Two readings whose azimuth differs by 40 degrees count as a shake, which puts the camera
        // back on continuous picture focus.
        for (float azimuth : new float[]{100, 140}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION))
                    .setValues(new float[]{azimuth, 0, 0}).build());
        }
        settle();
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera(activity).getParameters().getFocusMode());
    }

    @Test
    public void beautySeekbarKeepsTheLevelOfTheBackCamera() throws Exception {
        ActivityCameraInternal activity = start();
        tap(activity, R.id.btn_beauty);
        View seekbar = activity.findViewById(R.id.sb_beauty);
        int[] xy = new int[2];
        seekbar.getLocationInWindow(xy);
        // A drag from the bar's centre to 90% of its width; the level is stored under the back
        // camera's key.
        touch(activity, xy[0] + seekbar.getWidth() / 2f, xy[1] + seekbar.getHeight() / 2f, xy[0] + seekbar.getWidth() * 0.9f, xy[1] + seekbar.getHeight() / 2f);
        assertTrue(prefs.getInt("beautyLevelBack", 0) > 0);
    }

    @Test
    public void swipeSelectsTheNextFilterAndShowsItsName() throws Exception {
        ActivityCameraInternal activity = start();
        // The name is read before the swipe, so the new name can be checked to differ.
        String before = ((TextView) activity.findViewById(R.id.tv_filter_label)).getText().toString();
        touchPreview(activity, 0.85f, 0.4f, 0.15f, 0.42f);
        TextView label = activity.findViewById(R.id.tv_filter_label);
        assertFalse(label.getText().toString().isEmpty());
        assertFalse(before.equals(label.getText().toString()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void filterButtonOpensTheFilterPanelWhoseThumbnailsShowAndSelectOnATap() throws Exception {
        ActivityCameraInternal activity = start();
        tap(activity, R.id.btn_fx);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.ly_filter_fragment) instanceof FilterCameraFragment);

        RecyclerView strip = activity.findViewById(R.id.rv_filter);
        // the window shows a (coloured) thumbnail as it draws itself: nothing lies over it
        View item = strip.getChildAt(strip.getChildCount() - 1);
        View thumbnail = item.findViewById(R.id.img_filter);
        assertEquals(middle(thumbnail, thumbnail), middle(thumbnail, activity.getWindow().getDecorView()));

        // a tap on the thumbnail of another filter than the current one, on a strip at rest
        BeautyFilterPresets filters = BeautyFilterPresets.initialize(activity);
        if (name(item).equals(filters.getSelectedItem().getName())) {
            item = strip.getChildAt(0);
        }
        // At most ten settles, each of 2.4 s looper time, are given to let the strip stop
        // scrolling.
        for (int i = 0; i < 10 && strip.getScrollState() != RecyclerView.SCROLL_STATE_IDLE; i++) {
            settle();
        }
        tap(activity, item);
        assertEquals(name(item), filters.getSelectedItem().getName());
    }

    private static String name(View filterItem) {
        return ((TextView) filterItem.findViewById(R.id.tv_filter)).getText().toString();
    }

    @Test
    public void modeButtonSwitchesToVideo() throws Exception {
        ActivityCameraInternal activity = start();
        tap(activity, R.id.btn_mode_switcher);
        // One tap switches to video, which shows the video shutter.
        assertTrue(activity.getCameraMode().isVideo());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_video_shot).getVisibility());
    }

    @Test
    public void albumButtonOpensTheAlbum() throws Exception {
        ActivityCameraInternal activity = start();
        tap(activity, R.id.btn_gallery);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityAlbum.class.getName(), next.getComponent().getClassName());
        // The album is started with isFromCamera set.
        assertTrue(next.getBooleanExtra("isFromCamera", false));
    }

    @Test
    public void settingsButtonOpensTheSettings() throws Exception {
        ActivityCameraInternal activity = start();
        tap(activity, R.id.btn_menu);
        tap(activity, R.id.btn_setting);
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.ly_fragment_setting));
    }

    @Test
    public void seriesButtonOpensTheSeriesPanel() throws Exception {
        ActivityCameraInternal activity = start();
        tap(activity, R.id.btn_series);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_series) instanceof SeriesFragment);
        // The Series panel's title contains "Pictail".
        assertTrue(((TextView) activity.findViewById(R.id.tv_title)).getText().toString().contains("Pictail"));
    }

    @Test
    public void turningTheDeviceTurnsTheIcons() throws Exception {
        ActivityCameraInternal activity = start();
        // The icon rotation, -90, is passed as one of the arguments, and the switch button ends up
        // turned to it.
        activity.onRotationApplied(90, 270, -90, -90f, true);
        settle();
        assertEquals(-90f, activity.findViewById(R.id.btn_switch_cam).getRotation(), 0.01f);
    }

    @Test
    public void backLeavesTheCamera() throws Exception {
        ActivityCameraInternal activity = start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back finishes the screen and starts no other activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
