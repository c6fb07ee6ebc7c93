/*
 * Drives the launcher activity ActivityCamera under Robolectric through each start-up branch it
 * takes. On a first start it opens the editor on a sample photo with its guide. On later starts it
 * hands over to ActivityCameraInternal. A "market" extra opens another package or that package's
 * store page, and a required version above the app's own shows an update dialog. Each test writes
 * the launcher's preferences, then starts the activity, and reads the outcome from the next
 * started intent and from isFinishing.
 */
package com.cysavan.android.gpulumera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.elvaren.android.pictail.sub1.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;


import app.edit.fragment.FilterEditScreen;
import app.ui.fragment.DisplayConstants;

/**
 * The launcher, started as the manifest's MAIN/LAUNCHER entry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class ActivityCameraTest {

    /**
     * The test application; its shadow records the activities the launcher starts, which tests
     * read back with getNextStartedActivity.
     */
    private Application app;
    /**
     * The preference file the launcher reads; tests write isCameraFirst or forceUpdateVer here
     * before launching, and the first-start test reads isCameraFirst back.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reads the package's requested permissions with GET_PERMISSIONS and grants all of them
        // before any activity is built, so no test depends on a permission prompt.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // With the choreographer paused, frame callbacks wait for the looper to be idled instead
        // of running at once.
        ShadowChoreographer.setPaused(true);
        // a new process: the screen sizes are worked out again for this screen
        DisplayConstants.screenSize = null;
        // Both fields are static, so without this reset they would carry the previous test's
        // values into this one.
        DisplayConstants.heightPx = 0;
        prefs = app.getSharedPreferences("pictail_pref", Context.MODE_PRIVATE);
    }

    /**
     * Sets the launcher action and category itself, so callers pass only extras. It then builds,
     * creates, starts and resumes the activity, gives it window focus and settles.
     */
    private ActivityCamera launch(Intent intent) throws InterruptedException {
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityCamera activity = Robolectric.buildActivity(ActivityCamera.class, intent).setup().get();
        activity.onWindowFocusChanged(true);
        ActivityCameraInternalTest.settle();
        return activity;
    }

    @Test
    public void laterStartsGoStraightToTheCamera() throws Exception {
        // False marks the first start as already done, so the launcher skips the sample photo.
        prefs.edit().putBoolean("isCameraFirst", false).commit();
        ActivityCamera activity = launch(new Intent());
        assertEquals(ActivityCameraInternal.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstStartShowsTheSamplePhotoInTheEditorWithItsGuideThenCancelOpensTheCamera() throws Exception {
        // Built directly rather than through launch, because the guide must be waited for before
        // window focus is given.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityCamera activity = Robolectric.buildActivity(ActivityCamera.class, launcher).setup().get();
        View guide = activity.findViewById(R.id.ly_fragment_guide);
        // the sample photo is loaded and the guide shown before the clock brings the editor's surface
        for (int i = 0; i < 500 && guide.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        activity.onWindowFocusChanged(true);
        ActivityCameraInternalTest.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragment_edit") instanceof FilterEditScreen);
        // The sample photo was written into the app's files folder under drawable/sample.jpeg and
        // is not empty.
        assertTrue(new java.io.File(activity.getFilesDir(), "drawable/sample.jpeg").length() > 0);
        // The first start clears the flag, so the next launch goes straight to the camera.
        assertFalse(prefs.getBoolean("isCameraFirst", true));
        assertEquals(View.VISIBLE, guide.getVisibility()); // still there once the screen has settled

        // the guide takes the first tap; Cancel, under the open filter panel, the next
        ActivityCameraInternalTest.tap(activity, activity.findViewById(R.id.btn_edit_cancel));
        // The first tap only hides the guide; the activity is not finishing yet.
        assertEquals(View.GONE, guide.getVisibility());
        assertFalse(activity.isFinishing());
        ActivityCameraInternalTest.tap(activity, activity.findViewById(R.id.btn_edit_cancel));
        assertEquals(ActivityCameraInternal.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void marketExtraOpensTheAppOrElseItsStorePage() throws Exception {
        // No package com.example.other is installed yet, so the launcher falls back to a VIEW
        // intent for that package's store page.
        ActivityCamera activity = launch(new Intent().putExtra("market", "com.example.other"));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.other", store.getDataString());
        assertTrue(activity.isFinishing());

        // once installed, its launcher is opened instead
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
        // Registers an activity with a MAIN/LAUNCHER filter under the package, so a launch intent
        // for it now resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, main);
        launch(new Intent().putExtra("market", "com.example.other"));
        assertEquals(other, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void newerRequiredVersionAsksForTheUpdate() throws Exception {
        // The dialog must show, so the test relies on 99 being above the package's own version.
        prefs.edit().putInt("forceUpdateVer", 99).commit();
        ActivityCamera activity = launch(new Intent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The positive button opens the store page for this app's own package, and the launcher
        // then finishes.
        dialog.findViewById(com.elvaren.android.pictail.sub1.R.id.btn_posi).performClick();
        ActivityCameraInternalTest.settle();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }
}
