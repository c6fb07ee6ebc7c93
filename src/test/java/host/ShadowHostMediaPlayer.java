package host;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the player's video decoder, which the host does not have: as a device's player
 * does while it prepares a video, prepare() tells the OnVideoSizeChangedListener the video's size,
 * which it reads from the file as the host's media reader knows it (ShadowMediaMetadataRetriever;
 * see ShadowHostMediaMuxer). The rest (states, prepared and completion events, the duration of
 * the media info) is Robolectric's player shadow.
 */
@Implements(MediaPlayer.class)
public class ShadowHostMediaPlayer extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void prepare() {
        super.prepare();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Shadow.<ShadowMediaMetadataRetriever>extract(retriever).setDataSource(getDataSource());
        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        if (width == null || height == null) {
            return;
        }
        postEvent((player, shadow) -> {
            MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
            if (listener != null) {
                listener.onVideoSizeChanged(player, Integer.parseInt(width), Integer.parseInt(height));
            }
        });
    }
}
