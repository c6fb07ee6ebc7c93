/*
 * Starts the camera activity with a corrupt answer already stored in the cache file for the series
 * list address, then taps the series button. It reads each laid-out cell of the series grid for
 * its name and icon and checks that six names appear in a fixed order. It then taps the first cell
 * and checks that this starts a view intent for a store details page. The app's queue of started
 * activities is cleared before that tap, so the intent read afterwards can only come from the
 * cell.
 */
package com.cysavan.android.gpulumera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.bumptech.glide.Glide;
import com.elvaren.android.pictail.sub1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * The series panel of the camera screen (btn_series) as it lists the series apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class SeriesFragmentTest {

    /**
     * A fresh application for each test. It is used both to find the cache directory and to read
     * the activities started on it.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        ActivityCameraInternalTest.laterStart();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Glide.tearDown(); // the icons started Glide on this test's application
    }

    @Test
    public void theBundledListShowsTheOtherSeriesAppsAndATapOpensTheStorePageOfOneNotInstalled() throws Exception {
        // the cached server answer is broken, so the camera falls back to the list bundled with the app
        File cached = AQUtility.getCacheFile(AQUtility.getCacheDir(app, AQuery.CACHE_DEFAULT), "https://api.example/candy/pictail/android-2.json");
        // getCacheFile only gives the file's path. mkdirs creates any missing parent folders, and
        // without them the FileWriter could not create the file.
        cached.getParentFile().mkdirs();
        FileWriter out = new FileWriter(cached);
        // A lone opening brace is not valid JSON, so parsing the cached answer must fail.
        out.write("{");
        out.close();
        // The activity starts only after the broken cache is on disk, so its first read of the
        // list finds it.
        ActivityCameraInternal activity = ActivityCameraInternalTest.start();

        ActivityCameraInternalTest.tap(activity, activity.findViewById(R.id.btn_series));

        RecyclerView grid = activity.findViewById(R.id.rv_series);
        List<String> names = new ArrayList<>();
        // Only the cells the grid has laid out are child views. The 360x640 dp portrait screen
        // from the qualifiers holds all six cells, which the name assertion below relies on.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            names.add(((TextView) cell.findViewById(R.id.tv_name)).getText().toString());
            // Each cell must carry an icon drawable as well as a name.
            assertNotNull(((ImageView) cell.findViewById(R.id.iv_icon)).getDrawable());
        }
        assertEquals(Arrays.asList("Mojito", "BlueHawaii", "Screwdriver", "Rainbow", "LimitedEdition", "NewYork"), names);

        // Drops the activities started while the camera came up, so the next started activity is
        // the one from the cell tap.
        shadowOf(app).clearNextStartedActivities();
        ActivityCameraInternalTest.tap(activity, grid.getChildAt(0));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The first cell, Mojito, leads to the details page of package sub2.
        assertEquals("https://play.google.com/store/apps/details?id=com.elvaren.android.pictail.sub2", store.getDataString());
    }
}
