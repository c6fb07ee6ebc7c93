/*
 * Records a short video on the camera screen, saves it, and follows the album button into
 * ActivityAlbum to check the list and playback. A ShadowMediaPlayer create listener collects every
 * player shadow, so the one the video page made last can be inspected. The duration shown in the
 * grid cell is compared with the file's own length, read with MediaMetadataRetriever. Taps on the
 * playback surface must toggle between started and paused. videos counts store rows, so the test
 * can wait until the save lands.
 */
package com.cysavan.android.gpulumera.camera;

import static com.cysavan.android.gpulumera.camera.ActivityCameraInternalTest.settle;
import static com.cysavan.android.gpulumera.camera.ActivityCameraInternalTest.start;
import static com.cysavan.android.gpulumera.camera.ActivityCameraInternalTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.elvaren.android.engine.video.model.RecordConfig;
import com.elvaren.android.pictail.sub1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * A video recorded on the camera screen (as the launcher opens it on later starts, on the host of
 * host.Host) in the album that the camera's album button opens in video mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class RecordedVideoAlbumTest {

    @Test
    public void aRecordedVideoIsListedWithItsLengthAndItsPagePlaysAndPausesIt() throws Exception {
        ActivityCameraInternalTest.laterStart();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Set before start, so players created anywhere in the test are collected; only the last
        // one is checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityCameraInternal camera = start();
        tap(camera, R.id.btn_mode_switcher);
        tap(camera, R.id.btn_video_shot);
        // Read right after recording begins, while it names this recording's file.
        String recording = RecordConfig.outputPath;
        settle();
        tap(camera, R.id.btn_video_save);
        // Waits up to 20 settles for the saved video to reach the media store, so the album has a
        // row to list.
        for (int i = 0; i < 20 && videos() == 0; i++) {
            settle();
        }

        tap(camera, R.id.btn_gallery);
        // The album is built from the intent the gallery button started, which carries whatever
        // mode the camera chose.
        ActivityAlbum album = Robolectric.buildActivity(ActivityAlbum.class, shadowOf(camera).getNextStartedActivity()).setup().get();
        settle();
        RecyclerView grid = album.findViewById(R.id.recycler_view);
        assertEquals(1, grid.getAdapter().getItemCount());
        View cell = grid.getLayoutManager().findViewByPosition(0);
        MediaMetadataRetriever reader = new MediaMetadataRetriever();
        reader.setDataSource(recording);
        // Duration metadata is in milliseconds and is rounded to whole seconds: 2600 ms gives 3,
        // shown as 00:03.
        long seconds = Math.round(Long.parseLong(reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000f);
        // The mm:ss form with a fixed 00 minutes holds only for a video under a minute.
        assertEquals(String.format("00:%02d", seconds), ((TextView) cell.findViewById(R.id.tv_video_duration)).getText().toString());

        tap(album, cell);
        // The newest player is the one the video page just created.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        tap(album, album.findViewById(R.id.surface));
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        // A second tap on the surface resumes playback.
        tap(album, album.findViewById(R.id.surface));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    /** The videos in the media store. */
    private static int videos() {
        // No selection, so every video row counts; only DATA is asked for, since just the count is
        // used.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
