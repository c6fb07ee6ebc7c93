/*
 * Robolectric tests of MediaLoader reading from FakeMediaStore rows. load builds a loader for one
 * bucket and media type with a size limit, starts it, and idles the main looper until its
 * completion callback fires, collecting results as AlbumGridItem entries. The first test checks
 * bucket and type filtering, newest-first order, the exclusion of some files, the new mark, and
 * the video metadata copied onto items. The second checks that a photo without a bucket name is
 * listed when no bucket is requested.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.MediaStore;

import com.cysavan.android.gpulumera.gallery.AlbumGridItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaLoaderTest {

    private static final int IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    private static final int VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

    private static ArrayList<AlbumGridItem> load(MediaLoader.MediaType type) throws InterruptedException {
        return load(type, "Pictail");
    }

    private static ArrayList<AlbumGridItem> load(MediaLoader.MediaType type, String bucket) throws InterruptedException {
        final ArrayList<AlbumGridItem> items = new ArrayList<>();
        final boolean[] done = new boolean[1];
        // Results are added to items; 150 is passed as the size limit, and completion arrives
        // through the listener.
        new MediaLoader(RuntimeEnvironment.getApplication())
                .setArrayClass(AlbumGridItem.class)
                .setItems(items)
                .setSizeLimit(150)
                .setBucketName(bucket)
                .setMediaType(type)
                .setProgressListener(new MediaLoader.ProgressListener() {
                    @Override
                    public void onComplete() {
                        done[0] = true;
                    }

                    @Override
                    public void onProgress() {
                    }
                })
                .load();
        // Polls at most 500 times at 10 ms, about 5 s, idling the main looper each round so a
        // completion callback posted there can run.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
        return items;
    }

    @Test
    public void aFolderListsItsMediaNewestFirstWithoutGifsOrEmptyFilesAndMarksTheNewOnes() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        long older = store.add(IMAGE, "/sdcard/DCIM/Pictail/a.jpg", "Pictail", 100, 10);
        long newer = store.add(IMAGE, "/sdcard/DCIM/Pictail/b.jpg", "Pictail", 300, 10);
        // The assertions below expect the gif, the zero-size jpg, the photo in the Camera bucket
        // and the video all to be left out of the image list, leaving a.jpg and b.jpg.
        store.add(IMAGE, "/sdcard/DCIM/Pictail/c.gif", "Pictail", 400, 10);
        store.add(IMAGE, "/sdcard/DCIM/Pictail/empty.jpg", "Pictail", 500, 0);
        store.add(IMAGE, "/sdcard/DCIM/Camera/d.jpg", "Camera", 200, 10);
        store.add(VIDEO, "/sdcard/DCIM/Pictail/v.mp4", "Pictail", 250, 10);
        // Registers the metadata the retriever returns for this path: duration in milliseconds,
        // width, height and rotation.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/DCIM/Pictail/v.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "125400");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/DCIM/Pictail/v.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/DCIM/Pictail/v.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/DCIM/Pictail/v.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");

        ArrayList<AlbumGridItem> photos = load(MediaLoader.MediaType.IMAGES);
        assertEquals(2, photos.size());
        assertEquals(newer, photos.get(0).itemId);
        // b.jpg, dated 300, is expected to be marked new, and a.jpg, dated 100, is not.
        assertTrue(photos.get(0).isNew);
        assertEquals(older, photos.get(1).itemId);
        assertFalse(photos.get(1).isNew);
        // Photos carry -1 as their duration.
        assertEquals(-1, photos.get(0).durationSeconds);

        AlbumGridItem video = load(MediaLoader.MediaType.VIDEOS).get(0);
        // 125400 ms becomes 125 seconds, so the fraction is dropped. The width, height and
        // rotation are expected in thumbSize, count and position.
        assertEquals(125, video.durationSeconds);
        assertEquals(1920, video.thumbSize);
        assertEquals(1080, video.count);
        assertEquals(90, video.position);
    }

    @Test
    public void aPhotoInTheStorageRootIsListedWithThePhotosOfTheFolders() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        long inFolder = store.add(IMAGE, "/sdcard/DCIM/Pictail/a.jpg", "Pictail", 100, 10);
        // the media store gives a file in the storage root no bucket name
        long inRoot = store.add(IMAGE, "/sdcard/b.jpg", null, 200, 10);

        // With a null bucket, both the folder photo and the root photo come back, newest first:
        // the root photo (200) before the folder photo (100).
        ArrayList<AlbumGridItem> photos = load(MediaLoader.MediaType.IMAGES, null);
        assertEquals(2, photos.size());
        assertEquals(inRoot, photos.get(0).itemId);
        assertEquals(inFolder, photos.get(1).itemId);
    }
}
