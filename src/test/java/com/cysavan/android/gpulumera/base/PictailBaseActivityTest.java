/*
 * Robolectric tests drive a small screen built on PictailBaseActivity through start-up, storage
 * loss, the save-folder picker, the toast banner, the EEA consent alert and the guide fragment.
 * The Screen subclass records each call to a base hook in a list, so a test checks which hooks ran
 * and in what order. The helpers read the "pictail_pref" preferences, start the screen with window
 * focus and run the main looper in 10 ms steps. Two @After methods clear static state that would
 * otherwise carry into the next test: the cached consent answer and the save folder.
 */
package com.cysavan.android.gpulumera.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.camera.ActivityCameraInternalTest;
import com.cysavan.android.gpulumera.camera.GdprDialogFragment;
import com.cysavan.android.gpulumera.ui.AppDialog;
import com.elvaren.android.pictail.sub1.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.consent.EeaConsentManager;
import app.filter.ui.AppState;
import app.filter.ui.FontLoader;
import app.filter.ui.panel.GuideFragment;
import app.ui.fragment.DisplayConstants;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class PictailBaseActivityTest {

    /** A screen of the app on the shared base; its layout has the toast banner. */
    public static class Screen extends PictailBaseActivity {
        /**
         * Gets one entry per hook call, in call order; tests compare its toString, such as
         * "[remote config]", so any extra or missing call fails the check.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Sets the layout after super.onCreate, so whatever the base does in onCreate runs
            // before this screen has its views.
            setContentView(R.layout.directory_chooser);
        }

        @Override
        protected void onClickView(View view) {
            // Records the clicked view's id, so a test can match "click " plus an R.id value.
            calls.add("click " + view.getId());
        }

        @Override
        protected void onStorageChanged() {
            calls.add("storage changed");
        }

        @Override
        protected void onRemoteConfigReady() {
            calls.add("remote config");
        }
    }

    private static SharedPreferences prefs() {
        // The same file the base and AppState use, so prefs written here before start() are the
        // ones the screen reads.
        return RuntimeEnvironment.getApplication().getSharedPreferences("pictail_pref", Context.MODE_PRIVATE);
    }

    private static Screen start() {
        // setup() takes the screen to resumed and visible, and windowFocusChanged(true) then gives
        // it focus; idle(0) runs whatever start-up posted to the main looper.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().windowFocusChanged(true).get();
        idle(0);
        return screen;
    }

    /** Frames follow the clock, so a fade takes its time. */
    private static Screen startTimed() {
        Screen screen = start();
        // Paused only after start(), so start-up itself settles at full speed and only later
        // animations are timed.
        ShadowChoreographer.setPaused(true);
        return screen;
    }

    /** Runs the main looper for ms, a frame at a time. */
    private static void idle(long ms) {
        // Always drains pending tasks first. Then ms is covered in whole 10 ms steps, rounded up:
        // idle(0) adds no time, and idle(25) runs three steps, 30 ms in all.
        shadowOf(Looper.getMainLooper()).idle();
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The consent answer is cached for the process; later tests start without it. */
    @After
    public void forgetTheConsentAnswer() throws Exception {
        // isEea is static, hence the null receiver; null leaves it with no answer, so the next
        // lookup starts over.
        Field answer = EeaConsentManager.class.getDeclaredField("isEea");
        answer.setAccessible(true);
        answer.set(null, null);
    }

    /** The save folder is kept for the process; later tests start with the default. */
    @After
    public void forgetTheSaveFolder() {
        AppState.pictailDirPath = AppState.pictailDir;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startUpReadsThePrefsAndTheRemoteConfigBringsTheUpdatePrompt() throws Exception {
        // this screen's sizes, not those of an earlier test
        DisplayConstants.screenSize = null;
        DisplayConstants.heightPx = 0;
        // Committed before start() so the value is already stored when the screen is created and
        // reads its prefs.
        prefs().edit().putBoolean("isPolicyWithdraw", true).commit();
        Screen screen = start();
        assertEquals("pictail_pref", DisplayConstants.label);
        assertTrue(AppState.isDirty);
        assertNotNull(FontLoader.bodyTypeface);
        assertTrue(DisplayConstants.heightPx > 0);

        // the remote promote version (0) is above this install's version
        shadowOf(screen.getPackageManager()).getInternalMutablePackageInfo(screen.getPackageName()).versionCode = -1;
        // idle(0) after this lets the remote-config result reach the screen, which the next
        // asserts check.
        screen.disableOrientation();
        idle(0);
        // Exactly one hook ran, the remote-config one: start-up caused no click or storage call.
        assertEquals("[remote config]", screen.calls.toString());
        // The remote version, 0, is stored as the forced-update version.
        assertEquals(0, prefs().getInt("forceUpdateVer", -1));
        // The latest dialog is the update prompt that the remote config opened.
        AppDialog update = (AppDialog) ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals(screen.getString(R.string.plz_update), ((TextView) update.findViewById(R.id.tv_title)).getText().toString());

        // the prompt's window gets the focus and slides up; a finger on the "don't show again"
        // row ticks it, and Cancel keeps the answer
        update.onWindowFocusChanged(true);
        // 1000 ms is 100 frames of 10 ms, enough for the slide-up to end, so the taps below hit
        // the buttons where they finally sit.
        idle(1000);
        ActivityCameraInternalTest.tap(update, update.findViewById(R.id.btn_dont_show_again));
        ActivityCameraInternalTest.tap(update, update.findViewById(R.id.btn_nega));
        // The ticked row is stored as false, and Cancel records the version the prompt was for.
        assertFalse(prefs().getBoolean("isShowRecommandUpdate", true));
        assertEquals(0, prefs().getInt("isLastMinimumVersion", -1));
    }

    @Test
    public void aRemovedSaveFolderGivesItsAlertAndFallsBackToTheDefault() {
        // A save path on a removable volume, with that storage removed, so start-up finds the
        // folder gone.
        prefs().edit().putString("imageSavePath", "/storage/1234-ABCD/DCIM").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Screen screen = start();
        AppDialog alert = (AppDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(screen.getString(R.string.clear_storage_alert), ((TextView) alert.findViewById(R.id.tv_msg)).getText().toString());

        // The broadcast names the volume that holds the saved path; after it the pref and AppState
        // go back to the default folder and onStorageChanged runs once.
        screen.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///storage/1234-ABCD")));
        idle(0);
        assertEquals(AppState.pictailDir, prefs().getString("imageSavePath", ""));
        assertEquals(AppState.pictailDir, AppState.pictailDirPath);
        assertEquals("[storage changed]", screen.calls.toString());
    }

    @Test
    public void aMissingMemoryCardAsksToSaveOnTheDeviceAndOkGoesBackToTheDeviceFolderPickedBefore() throws Exception {
        Host.install();
        // Built without window focus; only the picker result and the later alert matter here.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // the user picks a folder on the device in the system folder picker
        screen.showFolderPicker();
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FMine");
        // Returns a tree URI for "primary:DCIM/Mine" (percent-encoded) as the picker's result; the
        // screen stores it as a file path that ends in /DCIM/Mine.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        String deviceFolder = prefs().getString("imageSavePath", "");
        assertTrue(deviceFolder.endsWith("/DCIM/Mine"));
        // then one on the memory card (kept as its document URI), which is later missing
        prefs().edit().putString("imageSavePath", "content://com.android.externalstorage.documents/tree/1234-ABCD%3APictail/document/1234-ABCD%3APictail").commit();

        // A second screen reads the card URI at start-up and shows the move-to-device alert.
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        AppDialog alert = (AppDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.move_to_external_alert), ((TextView) alert.findViewById(R.id.tv_msg)).getText().toString());
        // the alert's window gets the focus and slides up; a finger on OK
        alert.onWindowFocusChanged(true);
        idle(1000);
        // OK puts back the device folder picked earlier, both in the prefs and in AppState.
        ActivityCameraInternalTest.tap(alert, alert.findViewById(R.id.btn_posi));
        assertEquals(deviceFolder, prefs().getString("imageSavePath", ""));
        assertEquals(deviceFolder, AppState.pictailDirPath);
    }

    @Test
    public void theToastFadesInWithItsColourAndGoesAfterItsTime() {
        Screen screen = startTimed();
        TextView toast = screen.findViewById(R.id.tv_toast);
        // Shown for 700 ms. By 100 ms it is visible with its text and colour; 1600 ms later it is
        // gone, which leaves time for the fade in and the fade out around the 700 ms.
        screen.showToastMessage("Saved", 700, true);
        idle(100);
        assertEquals(View.VISIBLE, toast.getVisibility());
        assertEquals("Saved", toast.getText().toString());
        assertEquals(0xCCFFAEB4, ((ColorDrawable) toast.getBackground()).getColor());
        idle(1600);
        assertEquals(View.GONE, toast.getVisibility());
    }

    @Test
    public void aFailedConsentLookupKeepsTheStoredEeaAnswer() {
        // Kept in the default shared preferences, not in "pictail_pref".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isEEA", true).commit();
        Screen screen = start();
        EeaConsentManager.requestConsent(screen);
        // there is no consent server here, so the lookup fails
        idle(0);
        // Once the lookup fails, the stored true answer still holds, both in memory and in the
        // prefs.
        assertTrue(EeaConsentManager.isInEea());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("isEEA", false));
    }

    @Test
    public void theConsentAlertForAStoredEeaAnswerPassesAgreeToTheScreen() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isEEA", true).commit();
        Screen screen = start();
        // Without any idling, the stored answer makes isInEea true straight away.
        EeaConsentManager.requestConsent(screen);
        assertTrue(EeaConsentManager.isInEea());

        GdprDialogFragment alert = GdprDialogFragment.newInstance(screen);
        // commitNow attaches the fragment at once, so its view can be read on the next line.
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, alert).commitNow();
        View view = alert.getView();
        assertEquals(screen.getString(R.string.eugdpr_title), ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
        LinearLayout content = view.findViewById(R.id.layout_content);
        // Four rows; the last one holds the eu_2_content text.
        assertEquals(4, content.getChildCount());
        assertEquals(screen.getString(R.string.eu_2_content), ((TextView) content.getChildAt(3)).getText().toString());

        view.findViewById(R.id.btn_agree).performClick();
        // Agree is handed to the screen's onClickView, which records its id.
        assertEquals("[click " + R.id.btn_agree + "]", screen.calls.toString());
        alert.removeFragment();
        // 400 ms lets the removal finish before the fragment is checked to be gone.
        idle(400);
        assertFalse(alert.isAdded());
    }

    @Test
    public void theGuideMovesFromTheFilterSwipeToTheFilterListAndEnds() {
        Screen screen = startTimed();
        final GuideFragment guide = new GuideFragment();
        final List<String> finished = new ArrayList<>();
        // getStep() is read when the listener runs. The first entry names CAMERA_SWITCH_FILTER
        // while the step is CAMERA_SHOW_FILTER afterwards, so the listener runs before the step
        // moves on.
        guide.setListener(resultOk -> finished.add(guide.getStep() + " " + resultOk));
        guide.setStep(GuideFragment.GuideStep.CAMERA_SWITCH_FILTER);
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, guide, "frag_guide").commitNow();
        TextView text = guide.getView().findViewById(R.id.tv_guide);
        assertEquals("Swipe left or right to change the filter", text.getText().toString());

        guide.setResultOk(true);
        // false means a next step exists and the guide moved to it; on the last step advanceStep
        // returns true and the guide removes itself.
        assertFalse(guide.advanceStep());
        idle(500);
        assertEquals("[CAMERA_SWITCH_FILTER true]", finished.toString());
        assertEquals(GuideFragment.GuideStep.CAMERA_SHOW_FILTER, guide.getStep());
        assertEquals("Swipe up to see all filters", text.getText().toString());

        assertTrue(guide.advanceStep());
        idle(500);
        assertEquals("CAMERA_SHOW_FILTER true", finished.get(1));
        assertFalse(guide.isAdded());
    }

    @Test
    public void afterAReturnFromTheBackgroundTheFilterListHintStillFadesIn() {
        // The controller is kept so the test can take the screen through the background and back.
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup().windowFocusChanged(true);
        idle(0);
        ShadowChoreographer.setPaused(true);
        GuideFragment guide = new GuideFragment();
        guide.setStep(GuideFragment.GuideStep.CAMERA_SWITCH_FILTER);
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, guide, "frag_guide").commitNow();
        // A full round trip through the background while the guide is showing and frames follow
        // the clock.
        controller.pause().stop().restart().start().resume();
        idle(0);

        assertFalse(guide.advanceStep());
        idle(1500);
        assertEquals(GuideFragment.GuideStep.CAMERA_SHOW_FILTER, guide.getStep());
        // After 1500 ms the new step's view is fully opaque, so the fade-in ran even though the
        // screen had been stopped.
        assertEquals(1f, guide.getView().getAlpha(), 0f);
    }
}
