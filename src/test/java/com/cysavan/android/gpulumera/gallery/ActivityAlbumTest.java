/*
 * Drives the gallery album screen under Robolectric against a fake media store. Each test adds
 * rows and matching empty files, then opens the activity with the intent extra that picks a mode.
 * It lets settle run the background load and the delayed main-thread work, then asserts on the
 * grid, folder sheet, pager, dialogs or media player. setUp installs a fresh FakeMediaStore per
 * test and tearDown shuts Glide down. Files live under the TemporaryFolder rule, so expected paths
 * and URIs are built from dir.getRoot().
 */
package com.cysavan.android.gpulumera.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.cysavan.android.gpulumera.ui.InfoDialog;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.config.FakeMediaStore;
import app.filter.ui.AppState;

@RunWith(RobolectricTestRunner.class)
public class ActivityAlbumTest {

    /**
     * Media type value that marks a row as an image; photo passes it to store.add for every row it
     * adds.
     */
    private static final int IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;

    /**
     * Each test gets its own root folder; bucket subfolders are made under it, and the delete test
     * checks that a real file under it disappears.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Installed fresh before each test; the rows added through it are what the album's queries
     * see.
     */
    private FakeMediaStore store;

    @Before
    public void setUp() {
        store = FakeMediaStore.install();
    }

    @After
    public void tearDown() {
        Glide.tearDown(); // the thumbnails started Glide on this test's application
    }

    /** A photo file in the bucket, modified at the given second; returns its row id. */
    private long photo(String bucket, String name, long modified) throws Exception {
        // The bucket becomes a subfolder, giving for example Pictail/old.jpg under the temp root;
        // mkdirs lets later calls for the same bucket reuse it.
        File file = new File(dir.getRoot(), bucket + "/" + name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        // The returned row id is what the pick-mode test expects to find appended to the result
        // URI.
        return store.add(IMAGE, file.getPath(), bucket, modified, 10);
    }

    /** Lets the loader's thread finish and the album's delayed steps (clicks come back after 500 ms) run. */
    private static void settle() throws InterruptedException {
        // Fifty rounds of a 10 ms real sleep, which gives the loader thread wall-clock time, each
        // followed by 20 ms of main-looper time; one call covers about 500 ms real and 1000 ms
        // looper time, past the 500 ms click delay.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Opens the album as the camera's album button does. */
    private ActivityAlbum open(boolean pick) throws InterruptedException {
        // The extra key selects the mode: isImageGetIntent for a pick request that returns a
        // result, isFromCamera for plain browsing; the video tests build their own intent with
        // fromVideo.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ActivityAlbum.class)
                .putExtra(pick ? "isImageGetIntent" : "isFromCamera", true);
        // setup drives the activity through create, start and resume before settle lets the first
        // load land.
        ActivityAlbum album = Robolectric.buildActivity(ActivityAlbum.class, it).setup().get();
        settle();
        return album;
    }

    /**
     * Sends a real down/up pair at (1,1), 50 ms apart, so the view's own touch handling produces
     * the click, then settles so the work the click schedules runs.
     */
    private static void tap(View view) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    /**
     * Keeps just the file names, so assertions don't depend on the temp root; each item is cast to
     * AlbumGridItem, so any other item type throws ClassCastException.
     */
    private static List<String> shownPaths(ActivityAlbum album) {
        List<String> paths = new ArrayList<>();
        for (Object item : album.gridFragment.getItems()) {
            paths.add(new File(((AlbumGridItem) item).filePath).getName());
        }
        return paths;
    }

    /**
     * Returns the laid-out view for an adapter position, or null if that position isn't attached,
     * so callers must have settled first.
     */
    private static View cell(ActivityAlbum album, int position) {
        RecyclerView grid = album.findViewById(R.id.recycler_view);
        return grid.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Three photos in two buckets: only Pictail is listed, newest modified second first (300
     * before 100), and the Camera photo at 200 is left out even though its time falls between
     * them.
     */
    @Test
    public void theGridListsTheAppFolderNewestFirst() throws Exception {
        photo("Pictail", "old.jpg", 100);
        photo("Pictail", "new.jpg", 300);
        photo("Camera", "other.jpg", 200);

        ActivityAlbum album = open(false);

        assertEquals("Pictail", ((TextView) album.findViewById(R.id.tv_folder)).getText().toString());
        assertEquals(List.of("new.jpg", "old.jpg"), shownPaths(album));
        // Two attached children shows the cells were actually laid out, not just that the item
        // list holds two entries.
        assertEquals(2, ((RecyclerView) album.findViewById(R.id.recycler_view)).getChildCount());
    }

    @Test
    public void theFolderSheetNarrowsTheGridToTheChosenFolder() throws Exception {
        photo("Pictail", "mine.jpg", 100);
        photo("Camera", "other.jpg", 200);
        ActivityAlbum album = open(false);

        // The folder rows are matched by label text below, so the test doesn't depend on the order
        // of the folders.
        tap(album.findViewById(R.id.layout_folder));
        RecyclerView folders = album.findViewById(R.id.lv_folder);
        View cameraRow = null;
        for (int i = 0; i < folders.getChildCount(); i++) {
            TextView label = folders.getChildAt(i).findViewById(R.id.tv_folder);
            if (label.getText().toString().equals("Camera")) {
                cameraRow = folders.getChildAt(i).findViewById(R.id.btn_background);
            }
        }
        // If no row is labelled Camera, cameraRow stays null and tap throws a
        // NullPointerException.
        tap(cameraRow);

        assertEquals("Camera", ((TextView) album.findViewById(R.id.tv_folder)).getText().toString());
        assertEquals(List.of("other.jpg"), shownPaths(album));
    }

    @Test
    public void pickModeReturnsTheTappedItemsContentUri() throws Exception {
        long id = photo("Pictail", "picked.jpg", 100);
        ActivityAlbum album = open(true);

        // No settle is needed before the asserts, because in pick mode the click must already have
        // finished the activity with a result.
        cell(album, 0).performClick();

        assertTrue(album.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        // The expected data is the external Files collection URI with the row id appended, not a
        // file URI.
        assertEquals(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id),
                shadowOf(album).getResultIntent().getData());
    }

    @Test
    public void aTappedPhotoOpensThePagerWhichSwipesAndHandsEachPhotoToTheEditor() throws Exception {
        photo("Pictail", "first.jpg", 300);
        photo("Pictail", "second.jpg", 200);
        ActivityAlbum album = open(false);

        // The extra settle after performClick lets the delayed step open the pager and editor.
        cell(album, 0).performClick();
        settle();
        ViewPager pager = album.findViewById(R.id.pager);
        // The editor reads the chosen photo from the static AppState, so the expected value is the
        // full temp path of the newest photo.
        assertEquals(new File(dir.getRoot(), "Pictail/first.jpg").getPath(), AppState.imagePath);
        assertTrue(album.editFragment.isVisible());

        // The drag runs from 90% to 10% of the pager width over 120 ms; each of the ten moves
        // shifts 8% to the left, ending at 0.1.
        long now = SystemClock.uptimeMillis();
        int width = pager.getWidth();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width * 0.9f, 100, 0));
        for (int step = 1; step <= 10; step++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, width * (0.9f - 0.08f * step), 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, width * 0.1f, 100, 0));
        settle();

        // Page 1 is the second-newest photo, and turning to it must also hand its file URI to
        // AppState.imageUri.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Uri.fromFile(new File(dir.getRoot(), "Pictail/second.jpg")), AppState.imageUri);
    }

    @Test
    public void deletingTheShownPhotoRemovesItsRowAndFileFromTheAlbum() throws Exception {
        photo("Pictail", "gone.jpg", 300);
        photo("Pictail", "kept.jpg", 200);
        ActivityAlbum album = open(false);
        cell(album, 0).performClick();
        settle();

        // Deletes whatever the pager shows, here gone.jpg at position 0.
        album.deleteCurrentItem();
        settle();

        assertFalse(new File(dir.getRoot(), "Pictail/gone.jpg").exists());
        // Queries the images collection directly, so the row's removal is checked in the store and
        // not only in the album's own list.
        Cursor rows = album.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID}, null, null, null);
        assertEquals(1, rows.getCount());
        rows.close();
        assertEquals(List.of("kept.jpg"), shownPaths(album));
        // The pager adapter must also drop the deleted page, leaving one.
        assertEquals(1, ((ViewPager) album.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void theInfoButtonShowsTheShownItemsDetails() throws Exception {
        photo("Pictail", "info.jpg", 300);
        ActivityAlbum album = open(false);
        cell(album, 0).performClick();
        settle();

        // Called directly rather than through a button; the latest dialog must be an InfoDialog
        // and still showing.
        album.detailFragment.showContentInfo();

        assertTrue(ShadowDialog.getLatestDialog() instanceof InfoDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextBatch() throws Exception {
        // Modified seconds run from 1000 down to 896, so p0 is newest and grid order follows the
        // index.
        for (int i = 0; i < 105; i++) {
            photo("Pictail", "p" + i + ".jpg", 1000 - i);
        }
        ActivityAlbum album = open(false); // a load reads at most 100 rows

        ((RecyclerView) album.findViewById(R.id.recycler_view)).scrollToPosition(album.gridFragment.getItems().size() - 1);
        // With 100 rows loaded, the scroll reaches position 99; this settle lets the next load
        // run, so all 105 rows must be present afterwards.
        settle();

        assertEquals(105, album.gridFragment.getItems().size());
    }

    @Test
    public void backClosesTheAlbumAndLaterOnlyNewerMediaIsMarkedNew() throws Exception {
        photo("Pictail", "seen.jpg", 300);
        ActivityAlbum album = open(false);

        // onBackPressed must finish the album; the second open then sees one photo that didn't
        // exist at the first visit.
        album.onBackPressed();
        assertTrue(album.isFinishing());

        photo("Pictail", "fresh.jpg", 400);
        ActivityAlbum again = open(false);
        List<Object> items = new ArrayList<Object>(again.gridFragment.getItems());
        // fresh.jpg (400) is newest and first, and only it may carry the new mark; seen.jpg (300)
        // was listed on the first visit and must not.
        assertTrue(((AlbumGridItem) items.get(0)).isNew);
        assertFalse(((AlbumGridItem) items.get(1)).isNew);
    }

    @Test
    public void videoModeListsTheVideosWithTheirLength() throws Exception {
        File video = new File(dir.getRoot(), "Pictail/clip.mp4");
        video.getParentFile().mkdirs();
        video.createNewFile();
        // Added with the video media type directly, since photo only adds images.
        store.add(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, video.getPath(), "Pictail", 100, 10);
        photo("Pictail", "still.jpg", 200);
        // 125000 ms is 125 s, which the cell must show as 02:05; the still photo in the same
        // bucket must be left out in video mode.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");

        Intent it = new Intent(RuntimeEnvironment.getApplication(), ActivityAlbum.class).putExtra("fromVideo", true);
        ActivityAlbum album = Robolectric.buildActivity(ActivityAlbum.class, it).setup().get();
        settle();

        assertEquals(List.of("clip.mp4"), shownPaths(album));
        assertEquals("02:05", ((TextView) cell(album, 0).findViewById(R.id.tv_video_duration)).getText().toString());
    }

    @Test
    public void aPlayingVideoPlaysAgainWhenTheAlbumComesBackFromTheBackground() throws Exception {
        File video = new File(dir.getRoot(), "Pictail/clip.mp4");
        video.getParentFile().mkdirs();
        video.createNewFile();
        store.add(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, video.getPath(), "Pictail", 100, 10);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        // Registers the clip with the shadow player as 5000 ms long with no preparation delay, so
        // it can prepare and start during settle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each player shadow as it is created; the newest one after the tap is taken as
        // the one playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ActivityAlbum.class).putExtra("fromVideo", true);
        ActivityController<ActivityAlbum> controller = Robolectric.buildActivity(ActivityAlbum.class, it).setup();
        settle();
        tap(cell(controller.get(), 0));
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // a call in a wrong state fails, as on a device

        // Sends the album to the background and back, settling in each state; the same player must
        // end in STARTED again.
        controller.pause().stop();
        settle();
        controller.start().resume();
        settle();

        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }
}
