/*
 * Checks FilterTestFragment's buttons against real files. The test puts two test pictures in a
 * cache folder and ties one to the selected filter through the static sharedPictures list. It then
 * deletes that picture, deletes the rest, and refreshes. The listener records each id the panel
 * reports, and the order must match the clicks.
 */
package com.cysavan.android.gpulumera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.elvaren.android.pictail.sub1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.config.BeautyFilterPresets;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import sync.model.FilterVo;

@RunWith(RobolectricTestRunner.class)
public class FilterTestFragmentTest {

    @Test
    public void deleteRemovesTheSelectedFiltersTestPictureAndDeleteAllEmptiesTheFolder() throws Exception {
        // A bare FragmentActivity whose content is a container with the id the fragment is placed
        // into.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(R.id.container);
        activity.setContentView(frame);
        // Runs the presets' io work on the calling thread, so loading is done by the idle below.
        // The reset then restores the default schedulers for later tests.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        BeautyFilterPresets presets = BeautyFilterPresets.initialize(activity);
        shadowOf(Looper.getMainLooper()).idle();
        RxJavaPlugins.reset();
        File folder = new File(activity.getCacheDir(), "filterTest");
        folder.mkdirs();
        File selected = new File(folder, "selected.jpg");
        File other = new File(folder, "other.jpg");
        selected.createNewFile();
        other.createNewFile();
        FilterTestFragment.SharedPicture picture = new FilterTestFragment.SharedPicture();
        // The picture is keyed by the id of the currently selected filter, the entry the Delete
        // button acts on.
        picture.key = ((FilterVo) presets.getSelectedItem()).getId();
        picture.path = selected.getPath();
        // A mutable ArrayList rather than List.of's unmodifiable list, assigned to a static field
        // that outlives this test.
        FilterTestFragment.sharedPictures = new ArrayList<>(List.of(picture));

        FilterTestFragment panel = new FilterTestFragment();
        panel.setFilter(presets);
        List<Integer> changes = new ArrayList<>();
        panel.setListener(changes::add);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, panel).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        panel.getView().findViewById(R.id.btn_filtertest2_delete).performClick();
        // Delete removes only the picture keyed to the selected filter; other.jpg is left in
        // place.
        assertFalse(selected.exists());
        assertTrue(other.exists());
        panel.getView().findViewById(R.id.btn_filtertest2_delete_all).performClick();
        assertFalse(other.exists());
        panel.getView().findViewById(R.id.btn_filtertest_refresh).performClick();
        assertEquals(List.of(R.id.btn_filtertest2_delete, R.id.btn_filtertest2_delete_all, R.id.btn_filtertest_refresh), changes);
    }
}
