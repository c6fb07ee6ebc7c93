/*
 * Builds one MediaStore video row from the caller's recording details and inserts it. The width
 * and height come from the encode options' canvas size, not from the file, and any failure of the
 * insert itself comes back as null rather than as an exception.
 */
package app.config;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;

import com.elvaren.android.engine.video.model.CollageValidator;

/**
 * Registers a recorded video file with MediaStore.
 */
public class VideoExporter {

    /**
     * Inserts a row for the video at path and returns its URI, or null when the insert failed.
     */
    public static Uri insertVideo(ContentResolver resolver, String title, String displayName, long dateTakenMs,
                                  int orientation, String path, long sizeBytes, Location location,
                                  CollageValidator encodeOptions) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, title);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_TAKEN, dateTakenMs);
        // DATE_TAKEN stays in milliseconds while the added and modified columns take whole
        // seconds, e.g. 1700000000123 ms becomes 1700000000.
        values.put(MediaStore.Video.Media.DATE_ADDED, dateTakenMs / 1000);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, dateTakenMs / 1000);
        values.put(MediaStore.MediaColumns.ORIENTATION, orientation);
        values.put(MediaStore.Video.Media.DATA, path);
        values.put(MediaStore.Video.Media.SIZE, sizeBytes);
        // encodeOptions and its canvasSize must be non-null; a null here throws before the try
        // below and is not caught.
        values.put(MediaStore.Video.Media.WIDTH, encodeOptions.canvasSize.getWidth());
        values.put(MediaStore.Video.Media.HEIGHT, encodeOptions.canvasSize.getHeight());
        // Without a location the latitude and longitude columns are left unset.
        if (location != null) {
            values.put(MediaStore.Video.Media.LATITUDE, location.getLatitude());
            values.put(MediaStore.Video.Media.LONGITUDE, location.getLongitude());
        }
        try {
            return resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
