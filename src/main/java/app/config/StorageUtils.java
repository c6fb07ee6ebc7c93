package app.config;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.List;

/**
 * Where pictures can be stored: the primary shared storage and a removable (secondary) one, and
 * readable paths for document URIs of the storage provider.
 */
public class StorageUtils {

    /** Where removable cards were mounted before storage volumes had their own ids. */
    private static final String DEFAULT_SD_CARD = "/storage/sdcard1";

    public static boolean isExternalAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isSecondaryAvailable(Context context) {
        String dir = getSecondaryDir(context);
        return dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(new File(dir)));
    }

    /**
     * True for a URI that names a document of a provider (with or without its tree), the form
     * DocumentsContract.getDocumentId accepts.
     */
    public static boolean isDocumentUri(Uri uri) {
        if (uri == null || !"content".equals(uri.getScheme())) {
            return false;
        }
        List<String> segments = uri.getPathSegments();
        return (segments.size() == 2 && "document".equals(segments.get(0)))
                || (segments.size() == 4 && "tree".equals(segments.get(0)) && "document".equals(segments.get(2)));
    }

    /**
     * The root of the removable storage, e.g. /storage/1234-ABCD, or null when there is none.
     */
    public static String getSecondaryDir(Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null) {
                String path = dirs[i].getAbsolutePath();
                int end = path.indexOf("/Android/data");
                return end > 0 ? path.substring(0, end) : path;
            }
        }
        return null;
    }

    /**
     * The file system path of a document URI: "primary:DCIM/x" becomes <shared storage>/DCIM/x,
     * and "1234-ABCD:DCIM/x" becomes /storage/1234-ABCD/DCIM/x.
     */
    public static String getRealPath(Context context, Uri uri) {
        String docId = DocumentsContract.isTreeUri(uri) && !isDocumentUri(uri)
                ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
        String[] parts = docId.split(":", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        String root = "primary".equalsIgnoreCase(parts[0])
                ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/storage/" + parts[0];
        return rest.isEmpty() ? root : root + "/" + rest;
    }

    /** Whether a save location is on an external volume (a memory card), not the device's own storage. */
    public static boolean isOnExternalStorage(Context context, String path) {
        return path != null && !path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static String getSdCardPath(Context context) {
        String dir = getSecondaryDir(context);
        return dir != null ? dir : DEFAULT_SD_CARD;
    }

    public static String getSecondaryStorage(Context context) {
        return getSdCardPath(context);
    }

    /**
     * A readable path for a stored save location, which is either a path or a content URI.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("content".equals(uri.getScheme()) && (isDocumentUri(uri) || DocumentsContract.isTreeUri(uri))) {
            return getRealPath(context, uri);
        }
        return uri.getPath() != null ? uri.getPath() : uri.toString();
    }
}
