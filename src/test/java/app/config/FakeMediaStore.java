package app.config;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The media provider (authority "media") that Robolectric does not have, for tests: its rows live
 * in a list. The Images and Video URIs see their media type and the Files URI sees all; a
 * selection "column = 'value'" or "column = ?" filters, rows come newest first, an insert adds
 * a row for its file (see insert), an update sets values, a row's file opens for reading and
 * writing, and a delete by id removes the row and its file.
 */
public class FakeMediaStore extends ContentProvider {

    private final List<Map<String, Object>> rows = new ArrayList<>();
    private long nextId = 1;

    public static FakeMediaStore install() {
        return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /**
     * @param mediaType MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE or MEDIA_TYPE_VIDEO
     * @return the new row's id
     */
    public synchronized long add(int mediaType, String path, String bucket, long dateModified, long size) {
        Map<String, Object> row = new HashMap<>();
        long id = nextId++;
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(MediaStore.MediaColumns.DATA, path);
        row.put(MediaStore.MediaColumns.TITLE, new File(path).getName());
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, bucket);
        row.put(MediaStore.MediaColumns.BUCKET_ID, (long) String.valueOf(bucket).hashCode());
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, dateModified);
        row.put(MediaStore.MediaColumns.SIZE, size);
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        rows.add(row);
        return id;
    }

    private static boolean matches(Map<String, Object> row, Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        if ((segments.contains("images") && !row.get(MediaStore.Files.FileColumns.MEDIA_TYPE).equals(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE))
                || (segments.contains("video") && !row.get(MediaStore.Files.FileColumns.MEDIA_TYPE).equals(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO))) {
            return false;
        }
        String last = uri.getLastPathSegment();
        if (last.matches("\\d+") && !row.get(MediaStore.MediaColumns._ID).equals(Long.parseLong(last))) {
            return false;
        }
        if (selection != null && selection.contains("'")) {
            String column = selection.substring(0, selection.indexOf('=')).trim();
            String value = selection.substring(selection.indexOf('\'') + 1, selection.lastIndexOf('\'')).replace("''", "'");
            return value.equals(row.get(column));
        }
        return true;
    }

    /** The selection with its "?" replaced by the quoted arguments. */
    private static String bind(String selection, String[] selectionArgs) {
        for (int i = 0; selectionArgs != null && i < selectionArgs.length; i++) {
            selection = selection.replaceFirst("\\?", java.util.regex.Matcher.quoteReplacement("'" + selectionArgs[i].replace("'", "''") + "'"));
        }
        return selection;
    }

    private List<Map<String, Object>> find(Uri uri, String selection, String[] selectionArgs) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (matches(row, uri, bind(selection, selectionArgs))) {
                found.add(row);
            }
        }
        return found;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Map<String, Object>> found = find(uri, selection, selectionArgs);
        Collections.sort(found, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Long.compare((Long) b.get(MediaStore.MediaColumns.DATE_MODIFIED), (Long) a.get(MediaStore.MediaColumns.DATE_MODIFIED));
            }
        });
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : found) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted = 0;
        for (Iterator<Map<String, Object>> it = rows.iterator(); it.hasNext(); ) {
            Map<String, Object> row = it.next();
            if (matches(row, uri, selection)) {
                new File((String) row.get(MediaStore.MediaColumns.DATA)).delete();
                it.remove();
                deleted++;
            }
        }
        return deleted;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * A row for the file at values' _data, in the folder it lies in; without _data (as apps insert
     * from Android 10 on), for a new file DISPLAY_NAME under RELATIVE_PATH of the external storage.
     * The row keeps the values given.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File file;
        if (values.containsKey(MediaStore.MediaColumns.DATA)) {
            file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        } else {
            file = new File(new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                    values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                return null;
            }
        }
        int type = uri.getPathSegments().contains("video") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        long id = add(type, file.getPath(), file.getParentFile().getName(), file.lastModified() / 1000, file.length());
        set(rows.get(rows.size() - 1), values);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Sets the values on the matching rows; a row's size is read again from its file. */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<Map<String, Object>> found = find(uri, selection, selectionArgs);
        for (Map<String, Object> row : found) {
            set(row, values);
            row.put(MediaStore.MediaColumns.SIZE, new File((String) row.get(MediaStore.MediaColumns.DATA)).length());
        }
        return found.size();
    }

    private static void set(Map<String, Object> row, ContentValues values) {
        for (String key : values.keySet()) {
            row.put(key, key.equals(MediaStore.MediaColumns.DATE_MODIFIED) ? values.getAsLong(key) : values.get(key));
        }
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<Map<String, Object>> found = find(uri, null, null);
        if (found.isEmpty()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File((String) found.get(0).get(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
    }
}
