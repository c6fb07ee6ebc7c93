/*
 * Checks that FilterManager loads its categories from the assets and restores the filter saved in
 * preferences. setUp clears the static instance, so each test builds its own catalogue. awaitStart
 * is shared with the adapter test: it sets the start listener while the JSON is still loading,
 * then pumps the main looper until the listener fires.
 */
package beauty.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.elvaren.android.pictail.sub1.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.ui.fragment.DisplayConstants;
import sync.model.FilterVo;

@RunWith(RobolectricTestRunner.class)
public class FilterManagerTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // as PictailBaseActivity.onCreate does before any screen creates the catalogue
        DisplayConstants.label = "pictail_pref";
        // The static instance is cleared so initialize builds a new catalogue for this test.
        FilterManager.instance = null;
    }

    /** Starts the catalogue the way the screens do: the start listener is set while the JSON still loads. */
    public static void awaitStart(FilterManager manager) throws InterruptedException {
        // A one-element array lets the anonymous listener set a flag the loop can read.
        final boolean[] started = {false};
        manager.setStartCallback(new FilterManager.StartListener() {
            @Override
            public void onStart() {
                started[0] = true;
            }
        });
        // Gives up after 500 rounds of idling plus a 10 ms sleep, about 5 s, before asserting that
        // the listener fired.
        for (int i = 0; i < 500 && !started[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(started[0]);
    }

    static List<String> ids(List<FilterVo> items) {
        List<String> ids = new ArrayList<>();
        for (FilterVo item : items) {
            ids.add(item.getId());
        }
        return ids;
    }

    @Test
    public void loadsItsCategoriesFromTheAssetsAndRestoresTheSavedFilter() throws Exception {
        // commit() writes synchronously, so the saved category and filter are in place before
        // initialize reads them.
        context.getSharedPreferences("pictail_pref", Context.MODE_PRIVATE).edit()
                .putInt("BEAUTY_FILTER_CATE_MODE", 0)
                .putString("lastBeautyFilterNameClassic", "Mojito")
                .commit();

        FilterManager manager = FilterManager.initialize(context);
        awaitStart(manager);

        // Category -2 has no items.
        assertEquals(List.of(), ids(manager.getItems(-2)));
        assertEquals(List.of("Oops", "Glam"), ids(manager.getItems(3)));
        assertEquals(List.of("LookAtMe", "Retro"), ids(manager.getItems(2)));
        assertTrue(manager.findItem("LookAtMe", false).isLocked());
        // Champagne's strength is loaded as 70.
        assertEquals(70, manager.findItem("Champagne", false).getStrength());

        assertEquals(0, manager.getCurrentCategory());
        FilterVo current = manager.getCurrentItem();
        assertEquals("Mojito", current.getId());
        assertSame(current, manager.getSelectedItem());
        // getPosition holds the filter's thumbnail drawable id.
        assertEquals(R.drawable.c_filter_thumb_mojito, current.getPosition());
        // the other categories fall back to their defaults
        assertEquals("BarbiePink", manager.getCategory(1).getCurrentItem().getId());
    }
}
