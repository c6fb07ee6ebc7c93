/*
 * Robolectric tests of BeautyFilterPresets across simulated app starts. Each restart clears the
 * static presets instance, initializes a new catalogue against the same shared preferences, and
 * idles the main looper until the start callback fires. A listener records every applied FilterVo,
 * and awaitApplied polls that list to tell when a filter group has reached the listeners. The
 * tests cover swiping between filters and into the liked category, rounding and persisting of
 * strength, and persisting of liked filters.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.content.browse.ContentNavigator.MoveResult;
import app.ui.fragment.DisplayConstants;
import beauty.filter.FilterManager;
import render.filter.FilterGroup;
import sync.model.FilterVo;

@RunWith(RobolectricTestRunner.class)
public class BeautyFilterPresetsTest {

    private Context context;
    private SharedPreferences prefs;
    private final List<FilterVo> applied = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Set to the same name as the preferences opened below, so the assertions read the file
        // the presets write.
        DisplayConstants.label = "pictail_pref";
        prefs = context.getSharedPreferences("pictail_pref", Context.MODE_PRIVATE);
        // Clears the static instance so each test starts without a catalogue left over from an
        // earlier one.
        BaseBeautyFilters.presetsInstance = null;
    }

    /** A new start of the app: a fresh catalogue, started as the editor and camera start it. */
    private BeautyFilterPresets restart() throws Exception {
        BaseBeautyFilters.presetsInstance = null;
        BeautyFilterPresets presets = BeautyFilterPresets.initialize(context);
        presets.addFilterListener(new FilterManager.FilterListener() {
            @Override
            public void onFilterChanged() {
            }

            @Override
            public void onFilterApplied(FilterGroup group, FilterVo item, boolean isBackground) {
                // Each applied item must come with a group; only the item is kept for the awaits.
                assertNotNull(group);
                applied.add(item);
            }
        });
        final boolean[] started = {false};
        presets.setStartCallback(new FilterManager.StartListener() {
            @Override
            public void onStart() {
                started[0] = true;
            }
        });
        // Restart fails if onStart has not run after the polling limit.
        idleUntil(started);
        return presets;
    }

    private void idleUntil(boolean[] done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s, each running the main looper's queued tasks so
        // posted callbacks get delivered.
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done[0]);
    }

    /** Waits until the group of the given filter has reached the listeners. */
    private void awaitApplied(String id) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the most recent applied item counts, so a test clears the list first when the
            // same id is expected again.
            if (!applied.isEmpty() && applied.get(applied.size() - 1).getId().equals(id)) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no filter group for " + id);
    }

    @Test
    public void swipingCyclesThroughTheFiltersAndTheLikedCategory() throws Exception {
        // the camera stores the name of the last filter
        prefs.edit().putString("lastBeautyFilterNameClassic", "PL01").commit();
        // The stored short name PL01 is expected to resolve to the item with id PinkLady 01.
        BeautyFilterPresets presets = restart();
        assertEquals("PinkLady 01", presets.getSelectedItem().getId());
        assertTrue(presets.findItem("Original", false).isLocked());
        // PinkLady 02 becomes the only liked filter, so the liked category, -2, holds just that
        // item.
        presets.addToSelected(presets.findItem("PinkLady 02", false));

        // A forward preview from PinkLady 01 stays inside the list and applies the next filter,
        // PinkLady 02.
        assertEquals(MoveResult.MoveContent, presets.getPreview(true));
        awaitApplied("PinkLady 02");
        applied.clear();
        // past the end of the list the liked category comes next
        assertEquals(MoveResult.MoveCategory, presets.getPreview(true));
        assertEquals(-2, presets.getCurrentCategory());
        // PinkLady 02 is expected to be applied again as the liked category's only item. The clear
        // above keeps the earlier application from satisfying this wait.
        awaitApplied("PinkLady 02");
        // and back before its start to the last filter of the list
        assertEquals(MoveResult.MoveCategory, presets.getThumbnail(true));
        assertEquals(0, presets.getCurrentCategory());
        assertEquals(2, presets.getCurrentIndex());
    }

    @Test
    public void strengthIsRoundedAndKeptForTheNextStart() throws Exception {
        BeautyFilterPresets presets = restart();
        // Waits until PinkLady 01 has been applied so that getCurrentItem below refers to it.
        presets.switchFilter(false, true);
        awaitApplied("PinkLady 01");

        // The test expects the requested 43 to come back as 50 on the item, under the key
        // beauty_0_PinkLady 01, and after another start.
        presets.applyStrength(43, true);

        assertEquals(50, presets.getCurrentItem().getStrength());
        assertEquals(50, prefs.getInt("beauty_0_PinkLady 01", -1));
        assertEquals(50, restart().findItem("PinkLady 01", false).getStrength());
    }

    @Test
    public void likedFiltersAreKeptForTheNextStart() throws Exception {
        BeautyFilterPresets presets = restart();
        presets.addToSelected(presets.findItem("PinkLady 02", false));
        // Writes the liked list to preferences; the restart below must read it back.
        presets.persistOptions();

        BeautyFilterPresets next = restart();

        List<FilterVo> liked = next.getItems(-2);
        assertEquals(1, liked.size());
        // assertSame checks that the liked list holds the catalogue's own item object rather than
        // an equal copy.
        assertSame(next.findItem("PinkLady 02", false), liked.get(0));
    }
}
