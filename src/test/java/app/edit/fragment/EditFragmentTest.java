/*
 * Drives the photo editor as the album opens it, under Robolectric. setUp writes a 40x30 JPEG into
 * a temporary Pictail folder and registers it with FakeMediaStore. It then builds the album and
 * taps the only grid cell to open the editor, and finally opens its filter panel. Each test picks
 * a filter through tapFilter, which finds a panel row by filter id, taps its thumbnail and lets
 * the main looper settle. AppState.pictailDirPath is static state shared with the editor's save,
 * pointed at the temporary folder in setUp and put back in tearDown.
 */
package app.edit.fragment;

import static com.cysavan.android.gpulumera.camera.ActivityCameraInternalTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.gallery.AlbumGridFragment;
import com.cysavan.android.gpulumera.gallery.AlbumGridItem;
import com.elvaren.android.pictail.sub1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.config.FakeMediaStore;
import app.filter.ui.AppState;
import app.filter.ui.FilterListAdapter;
import app.filter.ui.FilterViewHolder;
import render.filter.FilterGroup;
import sync.model.FilterVo;

/**
 * The editor as the album opens it on a photo: the filter panel, a tapped filter, OK.
 */
@RunWith(RobolectricTestRunner.class)
public class EditFragmentTest {

    /**
     * A fresh root per test keeps the folder listing in the OK test down to the photo from setUp
     * and whatever the editor writes.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private FakeMediaStore store;
    private ActivityAlbum album;
    /**
     * Found by its fragment tag once the grid tap has opened it; the tests read its gpuImageView
     * and filterController fields directly.
     */
    private EditFragment editor;

    @Before
    public void setUp() throws Exception {
        // Set up before the album is built, so the album's listing can include the photo added
        // below.
        store = FakeMediaStore.install();
        File photo = new File(dir.getRoot(), "Pictail/photo.jpg");
        // FileOutputStream does not create missing folders, so the Pictail folder has to exist
        // first.
        photo.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(photo);
        // The 40x30 size is what the OK test expects the saved copy to keep.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        store.add(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, photo.getPath(), "Pictail", 100, photo.length());
        AppState.pictailDirPath = photo.getParent(); // the save folder, as the camera reads it from the settings

        // isFromCamera is set to true, matching the camera-opened path this test class describes.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ActivityAlbum.class).putExtra("isFromCamera", true);
        // setup() runs the album through create, start, resume and visible before the grid is
        // searched.
        album = Robolectric.buildActivity(ActivityAlbum.class, it).setup().get();
        settle();
        RecyclerView grid = album.findViewById(R.id.recycler_view);
        // Position 0 is the only photo; the settle after the click lets the editor fragment's
        // transaction commit before the tag lookup.
        grid.getLayoutManager().findViewByPosition(0).performClick();
        settle();
        editor = (EditFragment) album.getSupportFragmentManager().findFragmentByTag("frag_edit");
        // Opens the filter panel, whose rv_filter list tapFilter searches.
        tap(album, album.findViewById(R.id.btn_edit_filter));
    }

    @After
    public void tearDown() {
        Glide.tearDown(); // the thumbnails started Glide on this test's application
        // The path is static, so without this reset later tests in the same JVM would still point
        // at a folder that TemporaryFolder has deleted.
        AppState.pictailDirPath = AppState.pictailDir;
    }

    /**
     * Each of the 50 rounds sleeps 10 ms of real time, giving background threads a chance to post,
     * then advances the main looper 20 ms to run what they posted. That totals about 0.5 s of wall
     * time and 1 s of looper time.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Taps the panel's row showing the filter with this id; returns the filter. */
    private FilterVo tapFilter(String id) throws InterruptedException {
        RecyclerView list = album.findViewById(R.id.rv_filter);
        FilterListAdapter adapter = (FilterListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FilterVo item = adapter.getItemAt(i);
            // Null rows are skipped, and the id match uses equals, so only a row whose filter
            // carries exactly this id is tapped.
            if (item != null && id.equals(item.getId())) {
                ((FilterViewHolder) list.findViewHolderForAdapterPosition(i)).thumbImage.performClick();
                settle();
                // The adapter's own FilterVo is returned so callers can check identity with
                // assertSame rather than equality.
                return item;
            }
        }
        // A missing id fails the test here instead of handing a null to the assertions.
        throw new AssertionError("no row for " + id);
    }

    @Test
    public void aTappedFilterBecomesTheEditorsFilter() throws Exception {
        FilterGroup before = editor.gpuImageView.getShader();

        FilterVo tapped = tapFilter("PinkLady 01");

        // A different FilterGroup object must now be installed; changing the old one's settings in
        // place would fail this check.
        assertNotSame(before, editor.gpuImageView.getShader());
        // The selected item must be the very instance the panel row holds.
        assertSame(tapped, editor.filterController.getSelectedItem());
    }

    @Test
    public void okSavesTheFilteredPhotoAsANewFileThatTheAlbumLists() throws Exception {
        tapFilter("PinkLady 01");

        // No settle follows, so the file checks below rely on the save having finished by the time
        // tap returns.
        tap(album, album.findViewById(R.id.btn_edit_ok)); // under the open filter panel

        File[] files = new File(dir.getRoot(), "Pictail").listFiles();
        // Two files means the original photo.jpg is kept and the edit is written beside it.
        assertEquals(2, files.length);
        // listFiles gives no order, so the saved file is whichever entry is not photo.jpg.
        File saved = files[0].getName().equals("photo.jpg") ? files[1] : files[0];
        Bitmap written = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(40, written.getWidth());
        assertEquals(30, written.getHeight());
        AlbumGridFragment grid = (AlbumGridFragment) album.getSupportFragmentManager().findFragmentByTag("frag_grid_album");
        // The new file has to head the album grid, at item 0.
        assertEquals(saved.getPath(), ((AlbumGridItem) grid.getItems().get(0)).filePath);
    }

    @Test
    public void aLockedFilterHidesTheStrengthBar() throws Exception {
        View strength = album.findViewById(R.id.sb_strength);

        tapFilter("PinkLady 01");
        // After PinkLady 01 the bar is fully shown, at alpha 1; visibility is judged by alpha, not
        // getVisibility.
        assertEquals(1f, strength.getAlpha(), 0f);

        tapFilter("Original"); // filter.json gives it no strength
        assertEquals(0f, strength.getAlpha(), 0f);
    }

    @Test
    public void strengthStaysBetweenZeroAndHundred() throws Exception {
        FilterVo tapped = tapFilter("PinkLady 01");
        View bar = album.findViewById(R.id.sb_strength);
        int[] xy = new int[2];
        // Window coordinates are needed because the touches are dispatched to the activity, not to
        // the bar itself.
        bar.getLocationInWindow(xy);

        // end 0 drags from the bar's middle to its left edge and expects strength 0. end 1 drags
        // from the middle to the right edge, x = left + width, and expects 100.
        for (int end : new int[]{0, 1}) {
            long now = SystemClock.uptimeMillis();
            float y = xy[1] + bar.getHeight() / 2f;
            // Down, move and up are spaced 50 ms apart on one event time base, all at the bar's
            // vertical centre.
            album.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, xy[0] + bar.getWidth() / 2f, y, 0));
            album.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, xy[0] + bar.getWidth() * end, y, 0));
            album.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, xy[0] + bar.getWidth() * end, y, 0));
            settle();
            assertEquals(100 * end, tapped.getStrength());
        }
    }
}
