package app.config;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import io.reactivex.Observable;

import java.util.HashSet;
import java.util.concurrent.Callable;

/**
 * Lists the folders (buckets) that hold pictures or videos, newest first: one row per folder
 * with the id and path of its newest item, the folder name, the media type (flag column) and the
 * bucket id (category column). The first row, labelled MediaLoader.ALL_PHOTOS_LABEL, stands for
 * all items.
 */
public class MediaQuery {

    public static final Factory factory = new Factory();
    public static final Columns columns = new Columns();

    private final Context context;
    private final MediaKind kind;

    private MediaQuery(Context context, MediaKind kind) {
        this.context = context;
        this.kind = kind;
    }

    /**
     * Queries when subscribed to.
     */
    public Observable<Cursor> toObservable() {
        return Observable.fromCallable(new Callable<Cursor>() {
            @Override
            public Cursor call() {
                return query();
            }
        });
    }

    private Cursor query() {
        Uri uri = kind == MediaKind.IMAGE ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        int mediaType = kind == MediaKind.IMAGE ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        MatrixCursor folders = new MatrixCursor(new String[]{MediaStore.Files.FileColumns._ID,
                MediaStore.MediaColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                columns.getFlagColumn(), columns.getCategoryColumn()});
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns._ID,
                        MediaStore.MediaColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.BUCKET_ID},
                null, null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
        if (cursor == null) {
            return folders;
        }
        HashSet<Long> seen = new HashSet<>();
        try {
            while (cursor.moveToNext()) {
                long bucketId = cursor.getLong(3);
                if (cursor.isFirst()) {
                    folders.addRow(new Object[]{cursor.getLong(0), cursor.getString(1), MediaLoader.ALL_PHOTOS_LABEL, mediaType, 0});
                }
                if (seen.add(bucketId)) {
                    folders.addRow(new Object[]{cursor.getLong(0), cursor.getString(1), cursor.getString(2), mediaType, bucketId});
                }
            }
        } finally {
            cursor.close();
        }
        return folders;
    }

    /**
     * The names of the flag (media type) and category (bucket id) columns of a folder row.
     */
    public static class Columns {
        public String getFlagColumn() {
            return MediaStore.Files.FileColumns.MEDIA_TYPE;
        }

        public String getCategoryColumn() {
            return MediaStore.Images.Media.BUCKET_ID;
        }
    }

    public static class Factory {
        public MediaQuery create(Context context, MediaKind kind) {
            return new MediaQuery(context.getApplicationContext(), kind);
        }
    }
}
