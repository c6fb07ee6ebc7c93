/*
 * Tests BaseActivity through Screen, a subclass that records each callback as a string in calls.
 * Permission tests answer the camera request through Robolectric's REQUEST_PERMISSIONS intent,
 * then drive the PermissionDialog that a denial opens. They follow it through a retry, a cancel
 * and a trip to the app settings. Other tests cover the focus gate on input, the dropping of
 * repeated clicks, holding back, and a rotation reported only after orientationDelay has passed.
 * orientationDelay is static and is reset in setUp.
 */
package app.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.android.pictail.sub1.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A screen that, like the camera, asks for the camera once its layout is ready. */
    public static class Screen extends BaseActivity {
        /**
         * Tests compare calls via toString, so both the order and the exact text of each entry
         * matter.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Toggled by the back test to switch isBackDisabled between true and false.
         */
        boolean backDisabled;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.layout_guide);
        }

        @Override
        protected void onPreDrawReady() {
            // Request code 3 is the one the tests expect in the granted and result entries.
            checkAndRequestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
        }

        @Override
        protected void onPermissionsGranted(int requestCode) {
            calls.add("granted " + requestCode);
        }

        @Override
        protected void onPermissionsResult(int requestCode, ArrayList<String> permissions, ArrayList<String> denied, boolean shouldAskForSettings) {
            calls.add("result " + requestCode + " " + denied);
        }

        @Override
        protected void onClickView(View view) {
            calls.add("click");
        }

        @Override
        protected void onRotationApplied(int deviceRotation, int screenRotation, int appliedRotation, float targetRotation, boolean applyRotation) {
            calls.add("rotation " + deviceRotation + " " + screenRotation + " " + appliedRotation + " " + targetRotation + " " + applyRotation);
        }

        @Override
        public boolean isBackDisabled() {
            return backDisabled;
        }
    }

    private ActivityController<Screen> controller;
    private Screen screen;

    @Before
    public void setUp() {
        BaseActivity.orientationDelay = 500; // the default, which an album opened by an earlier test raises
        controller = Robolectric.buildActivity(Screen.class);
        // get() only constructs the activity, so the package manager can be set up before start
        // runs the lifecycle.
        screen = controller.get();
    }

    private void start() {
        controller.setup();
        // Idling after setup lets onPreDrawReady fire and send the permission request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses and releases the dialog's OK button, which answers touches, not performClick. */
    private static void tapOk() {
        // Idle first so that the dialog opened by the last answer is showing.
        shadowOf(Looper.getMainLooper()).idle();
        View ok = ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok);
        // Both events land at (1,1) inside the button, since it reacts to the touch pair.
        ok.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ok.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The system's permission screen answers the last request for the camera. */
    private void answer(int result) {
        Intent request;
        // Skips any other started activities until the platform's permission request intent comes
        // up.
        do {
            request = shadowOf(screen).getNextStartedActivity();
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.getAction()));
        // Replies as the platform does: RESULT_OK with the asked names and one grant result each.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void aDeniedCameraShowsTheDialogAndItsRetryLeadsToTheGrant() {
        PermissionInfo camera = new PermissionInfo();
        camera.name = Manifest.permission.CAMERA;
        camera.nonLocalizedLabel = "Camera";
        camera.nonLocalizedDescription = "Take pictures and videos";
        // The label and description registered here give the dialog row its "Camera" name.
        shadowOf(screen.getPackageManager()).addPermissionInfo(camera);
        // A rationale of true makes the dialog offer a retry rather than a trip to settings.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        start();
        answer(PackageManager.PERMISSION_DENIED);
        PermissionDialog dialog = (PermissionDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        LinearLayout rows = dialog.findViewById(R.id.ly_permissions);
        assertEquals(1, rows.getChildCount());
        TextView name = rows.getChildAt(0).findViewById(R.id.tv_permission_name);
        assertEquals("Camera", name.getText().toString());
        assertNotNull(name.getCompoundDrawables()[0]);
        assertEquals(screen.getString(R.string.permission_camera),
                ((TextView) rows.getChildAt(0).findViewById(R.id.tv_permission_hint)).getText().toString());

        // retry asks again; the grant reaches the screen
        tapOk();
        assertFalse(dialog.isShowing());
        // The grant must already hold when the answer arrives, so the screen's own permission
        // check agrees with the result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals("[granted 3]", screen.calls.toString());
    }

    @Test
    public void dontAskAgainSendsToTheAppSettingsAndChecksOnReturn() {
        // No rationale is set here, unlike the first test, which is the don't-ask-again case.
        start();
        answer(PackageManager.PERMISSION_DENIED);

        // cancelling hands the denial to the screen
        ShadowDialog.getLatestDialog().onBackPressed();
        // Backing out of the dialog sends the denial to onPermissionsResult with the denied list.
        assertEquals("[result 3 [android.permission.CAMERA]]", screen.calls.toString());

        screen.checkAndRequestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
        answer(PackageManager.PERMISSION_DENIED);
        tapOk();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Pausing and resuming makes the screen check the permission again; it is now granted, so
        // the grant lands at index 1, after the earlier result entry.
        controller.pause().resume();
        assertEquals("granted 3", screen.calls.get(1));
    }

    @Test
    public void aSecondRequestWhileTheFirstIsOpenIsNotTakenForAGrant() {
        start();
        // the system cancels the second request at once, with empty arrays
        screen.checkAndRequestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
        // Nothing is recorded, so the cancelled second request's empty arrays are not read as a
        // grant.
        assertTrue(screen.calls.isEmpty());

        answer(PackageManager.PERMISSION_DENIED);
        // The first request's real denial still opens the dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void inputWaitsForFocusRepeatClicksAreDroppedAndBackCanBeHeld() throws Exception {
        // The window has not received focus yet.
        controller.create().start().resume().visible();
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // The touch is consumed, returning true, while the screen reports itself not clickable.
        assertTrue(screen.dispatchTouchEvent(down));
        assertFalse(screen.isClickable());

        // Focus arrives and input is accepted from here on.
        controller.windowFocusChanged(true);
        View view = new View(screen);
        screen.onClick(view);
        // The ripple click comes straight after the plain click and is dropped, leaving one entry.
        screen.onClickRipple(view);
        assertEquals(1, screen.calls.size());
        // A 310 ms wait is long enough for the next click to count.
        Thread.sleep(310);
        screen.onClick(view);
        assertEquals(2, screen.calls.size());

        // launching blocks input until focus returns
        screen.startActivity(new Intent(Intent.ACTION_VIEW));
        screen.onClick(view);
        assertEquals(2, screen.calls.size());
        controller.windowFocusChanged(true);

        // The menu key is consumed, so onKeyDown returns true.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        screen.backDisabled = true;
        // While isBackDisabled returns true, back leaves the screen open.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.backDisabled = false;
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTurnHeldForTheDelayReachesTheScreenWithItsRotations() {
        // Auto-rotate is turned on, and an accelerometer is registered before start so the screen
        // can listen to it.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        SensorManager sensors = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start();
        // Drops the entries recorded during start, so only the rotation is compared.
        screen.calls.clear();

        // gravity along -x: the device is turned 90 degrees
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .setValues(new float[]{-9.8f, 0f, 0f}).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // At 400 ms, under the 500 ms orientationDelay, nothing has been reported yet.
        assertTrue(screen.calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Once 500 ms have passed, the turn is reported: device, screen and applied rotation 90,
        // target -90.0, applied true.
        assertEquals("[rotation 90 90 90 -90.0 true]", screen.calls.toString());
    }
}
