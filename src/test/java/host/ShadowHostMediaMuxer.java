package host;

import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.shadows.util.DataSource.toDataSource;

/**
 * Stand-in for the MP4 container, which the host's muxer does not write (Robolectric's muxer
 * shadow writes the raw samples one after another): a file that a MediaMuxer wrote becomes known,
 * when the muxer stops, to the host's media reader (ShadowMediaMetadataRetriever: duration, video
 * width and height) and player (ShadowMediaPlayer media info with that duration), as the file's
 * header tells a device's. The duration is the span of the presentation times of the samples
 * written, the size that of the video track's format.
 */
@Implements(MediaMuxer.class)
public class ShadowHostMediaMuxer extends ShadowMediaMuxer {

    /** What a file holds so far: its path, video size and first and last sample time (us). */
    private static final class Movie {
        String path;
        String width;
        String height;
        long firstUs = Long.MAX_VALUE;
        long lastUs = Long.MIN_VALUE;
    }

    private static final Map<Long, Movie> movies = new ConcurrentHashMap<>();

    @RealObject
    private MediaMuxer realMuxer;

    @Implementation
    @Override
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        Movie movie = new Movie();
        movie.path = path;
        movies.put(ReflectionHelpers.<Long>getField(realMuxer, "mNativeObject"), movie);
    }

    @Implementation
    protected static int nativeAddTrack(long nativeObject, String[] keys, Object[] values) {
        Movie movie = movies.get(nativeObject);
        for (int i = 0; i < keys.length; i++) {
            if (movie != null && keys[i].equals("width")) {
                movie.width = String.valueOf(values[i]);
            } else if (movie != null && keys[i].equals("height")) {
                movie.height = String.valueOf(values[i]);
            }
        }
        return ShadowMediaMuxer.nativeAddTrack(nativeObject, keys, values);
    }

    @Implementation
    protected static void nativeWriteSampleData(long nativeObject, int trackIndex, ByteBuffer byteBuf, int offset, int size, long presentationTimeUs, int flags) {
        ShadowMediaMuxer.nativeWriteSampleData(nativeObject, trackIndex, byteBuf, offset, size, presentationTimeUs, flags);
        Movie movie = movies.get(nativeObject);
        if (movie != null) {
            synchronized (movie) {
                movie.firstUs = Math.min(movie.firstUs, presentationTimeUs);
                movie.lastUs = Math.max(movie.lastUs, presentationTimeUs);
            }
        }
    }

    @Implementation
    protected static void nativeStop(long nativeObject) {
        ShadowMediaMuxer.nativeStop(nativeObject);
        Movie movie = movies.remove(nativeObject);
        if (movie == null || movie.lastUs < movie.firstUs) {
            return;
        }
        int durationMs = (int) ((movie.lastUs - movie.firstUs) / 1000);
        ShadowMediaMetadataRetriever.addMetadata(movie.path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        if (movie.width != null && movie.height != null) {
            ShadowMediaMetadataRetriever.addMetadata(movie.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, movie.width);
            ShadowMediaMetadataRetriever.addMetadata(movie.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, movie.height);
        }
        ShadowMediaPlayer.addMediaInfo(toDataSource(movie.path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }
}
