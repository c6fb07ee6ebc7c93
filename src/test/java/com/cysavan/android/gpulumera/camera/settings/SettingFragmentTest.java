/*
 * Hosts the settings fragment in a bare activity and checks its rows against stored preference
 * keys, AppState and AppFlags statics, and the intents the rows start. setUp runs AsyncTasks
 * inline and resets the statics, because they outlive a single test. Each test calls openSettings
 * only after setting its own state, since the rows show whatever state is present when the
 * fragment is laid out. Rows are found by title among the RecyclerView's laid-out children. Taps
 * go to each row's btn_item, and the main looper is then idled so posted work has finished before
 * the assertions run.
 */
package com.cysavan.android.gpulumera.camera.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysavan.android.gpulumera.base.PictailBaseActivity;
import com.cysavan.android.gpulumera.ui.SwitchButton;
import com.elvaren.android.pictail.sub1.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import app.base.AppFlags;
import app.consent.EeaConsentManager;
import app.filter.ui.AppState;

/**
 * The 1600 dp tall screen lets the list lay out every row at once, so row() can find even the last
 * rows among the child views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SettingFragmentTest {

    /** Hosts the screen the way the camera does: permission requests out, a new save path in. */
    public static class Host extends PictailBaseActivity {
        /**
         * Each entry holds the String[] of permissions and the request code, exactly as the
         * permission listener received them.
         */
        final List<Object[]> permissionRequests = new ArrayList<>();
        /**
         * In the persistence test four taps leave this at 1, so not every row calls the change
         * listener.
         */
        int settingChanges;
        PlainSettingItem settings;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The frame takes the id R.id.container because openSettings replaces the fragment
            // into that id.
            FrameLayout frame = new FrameLayout(this);
            frame.setId(R.id.container);
            setContentView(frame);
        }

        void openSettings() {
            settings = new PlainSettingItem();
            settings.setPermissionListener((permissions, requestCode) -> permissionRequests.add(new Object[]{permissions, requestCode}));
            settings.setChangeListener(() -> settingChanges++);
            // The commit adds the fragment synchronously. The looper idle after it runs posted
            // work, such as the list layout, before a test looks for rows.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, settings).commitNowAllowingStateLoss();
            shadowOf(Looper.getMainLooper()).idle();
        }

        @Override
        public void onStoragePathChanged(String path) {
            // Passes a chosen folder to the fragment so its hint updates. settings is only set
            // once openSettings has run.
            settings.setSavePath(path);
        }
    }

    private Host host;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // AsyncTasks run on the calling thread, so work started by a row has finished before the
        // assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppState.quality = AppState.Quality.NORMAL;
        AppState.isFilterMode = true;
        AppState.isFlashOn = false;
        AppState.isLocationEnabled = false;
        AppFlags.isFlipped = false;
        // setup() takes the Host through create, start and resume. The fragment is only added
        // later, by openSettings.
        host = Robolectric.buildActivity(Host.class).setup().get();
        // The same preferences file the fragment writes, so tests can read the saved keys from it.
        preferences = host.getSharedPreferences("pictail_pref", Activity.MODE_PRIVATE);
    }

    private RecyclerView list() {
        return host.findViewById(R.id.lv_navigation);
    }

    private View row(String title) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView titleView = row.findViewById(R.id.tv_setting_item_title);
            // contentEquals compares the text even when it is a styled CharSequence rather than a
            // String. Rows without an item title view are skipped.
            if (titleView != null && title.contentEquals(titleView.getText())) {
                return row;
            }
        }
        // Fails at once when no laid-out row has this title, instead of returning null.
        throw new AssertionError("no row " + title);
    }

    private void tap(String title) {
        // The click goes to the row's btn_item, not to the row view itself.
        row(title).findViewById(R.id.btn_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean checked(String title) {
        return ((CheckBox) row(title).findViewById(R.id.btn_setting_check)).isChecked();
    }

    /** The switch is drawn checked for a setting that is off (SettingItemFactory). */
    private boolean switchedOn(String title) {
        return !((SwitchButton) row(title).findViewById(R.id.btn_setting_switch)).isChecked();
    }

    @Test
    public void theListShowsTheRowsOfSettingXmlWithTheirStoredState() {
        // These are set before openSettings so the rows show them as the stored state.
        AppState.quality = AppState.Quality.MEDIUM;
        AppState.isLocationEnabled = true;
        host.openSettings();

        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_setting_item_title);
            // Header rows have no item title and keep their text in tv_navi_head_title. Rows with
            // neither view are left out.
            if (title == null) {
                title = list.getChildAt(i).findViewById(R.id.tv_navi_head_title);
            }
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        assertEquals(List.of("Camera", "High quality", "Medium quality", "Normal quality - silent shutter",
                "Also save the original photo", "Save front camera photos mirrored", "Location tag",
                "Save folder", "Default folder", "Choose a folder",
                "About", "Send feedback", "Rate the app", "Tell a friend", "Remove ads", "Privacy policy"), titles);
        assertFalse(checked("High quality"));
        assertTrue(checked("Medium quality"));
        assertTrue(switchedOn("Location tag"));
        assertFalse(switchedOn("Also save the original photo"));
    }

    @Test
    public void optionsAndTogglesPersistUnderTheKeysTheCameraReads() {
        // Both location permissions are granted in advance, so tapping Location tag toggles the
        // setting instead of asking for them.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        AppState.isLocationEnabled = true;
        host.openSettings();

        tap("High quality");
        // Location starts enabled, so this single tap turns it off.
        tap("Location tag");
        tap("Also save the original photo");
        tap("Save front camera photos mirrored");

        // The quality is stored as the enum's ordinal under isPicQuality and mirrored into
        // AppState.
        assertEquals(AppState.Quality.HIGH.ordinal(), preferences.getInt("isPicQuality", -1));
        assertEquals(AppState.Quality.HIGH, AppState.quality);
        assertEquals(1, host.settingChanges);
        assertTrue(checked("High quality"));
        assertFalse(checked("Normal quality - silent shutter"));
        assertFalse(preferences.getBoolean("isGeoTag", true));
        assertFalse(AppState.isLocationEnabled);
        assertFalse(switchedOn("Location tag"));
        assertTrue(preferences.getBoolean("isSaveOrig", false));
        // The save-original option is read back through AppState.isFlashOn, and the mirror option
        // through AppFlags.isFlipped.
        assertTrue(AppState.isFlashOn);
        assertTrue(preferences.getBoolean("isFlipLeft", false));
        assertTrue(AppFlags.isFlipped);
    }

    @Test
    public void theGeotagRowAsksForTheLocationPermissionFirst() {
        host.openSettings();

        tap("Location tag");

        // Without the grants, the tap makes exactly one request, for the fine and coarse location
        // permissions, with request code 9.
        assertEquals(1, host.permissionRequests.size());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                (String[]) host.permissionRequests.get(0)[0]);
        assertEquals(9, host.permissionRequests.get(0)[1]);
    }

    @Test
    public void theCustomFolderRowOpensTheFolderChooserAndShowsTheChosenFolder() {
        // Storage permission is granted, so the tap goes straight to the folder chooser with
        // request code 2488.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.openSettings();

        tap("Choose a folder");

        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        assertEquals(2488, request.requestCode);
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FTrip");
        // The tree's document id, primary:DCIM/Trip once URL-decoded, is expected to become
        // DCIM/Trip under the external storage directory.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree));
        // Idling lets the result handling finish before the preference, AppState and the row hint
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        String trip = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Trip";
        assertEquals(trip, preferences.getString("imageSavePath", null));
        assertEquals(trip, AppState.pictailDirPath);
        assertTrue(checked("Choose a folder"));
        assertEquals(trip, ((TextView) row("Choose a folder").findViewById(R.id.tv_setting_item_hint)).getText().toString());

        tap("Default folder");
        // Default folder stores AppState.pictailDir itself as the save path and unchecks the
        // custom row.
        assertEquals(AppState.pictailDir, preferences.getString("imageSavePath", null));
        assertTrue(checked("Default folder"));
        assertFalse(checked("Choose a folder"));
    }

    @Test
    public void feedbackRateShareAndPrivacyRowsSendTheirIntents() {
        host.openSettings();
        String store = "https://play.google.com/store/apps/details?id=" + host.getPackageName();

        tap("Send feedback");
        // The feedback row puts the mail intent in EXTRA_INTENT of the intent it starts, so the
        // intent is unwrapped before it is checked.
        Intent mail = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        tap("Rate the app");
        assertEquals(Uri.parse("market://details?id=" + host.getPackageName()), shadowOf(host).getNextStartedActivity().getData());
        tap("Tell a friend");
        // The share text is the app name in brackets, a newline, then the store details address
        // built from this package.
        assertEquals("[Pictail]\n" + store, shadowOf(host).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tap("Privacy policy");
        assertEquals(Uri.parse(SettingFragment.PRIVACY_POLICY_URL), shadowOf(host).getNextStartedActivity().getData());
        tap("Remove ads");
        // Remove ads starts no activity at all.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    /** The withdraw button is a ScaleTextView: it clicks on a release inside it. */
    private static void press(View button) {
        // A down then an up at (1,1), inside the button, give the release that clicks it. Each
        // event is recycled after it is dispatched.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
            button.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void inTheEeaThePrivacyRowWithdrawsAndGivesConsent() throws Exception {
        // isEea is a private static Boolean set by reflection. TRUE forces the EEA case, which
        // makes the withdraw button visible.
        java.lang.reflect.Field eea = EeaConsentManager.class.getDeclaredField("isEea");
        eea.setAccessible(true);
        eea.set(null, Boolean.TRUE);
        // Cleared first, so that its value after the first press shows the withdraw set it.
        AppState.isDirty = false;
        host.openSettings();

        TextView withdraw = row("Privacy policy").findViewById(R.id.btn_withdraw);
        assertEquals(View.VISIBLE, withdraw.getVisibility());
        assertEquals("Withdraw", withdraw.getText().toString());
        press(withdraw);
        assertTrue(AppState.isDirty);
        assertTrue(preferences.getBoolean("isPolicyWithdraw", false));
        // After a withdraw the same button reads Accept, and a second press stores
        // isPolicyWithdraw as false again.
        assertEquals("Accept", withdraw.getText().toString());
        press(withdraw);
        assertFalse(preferences.getBoolean("isPolicyWithdraw", true));
        // Reset to null so later tests do not start with the forced EEA value.
        eea.set(null, null);
    }
}
