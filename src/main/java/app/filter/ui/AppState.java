/*
 * Keeps app-wide mutable state in public static fields that other classes read and write directly,
 * with no accessors or locking. Fields the static block does not set start at Java defaults (null,
 * 0, false). Two enums give the output quality levels and the camera screen to open first.
 */
package app.filter.ui;

import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.util.ArrayList;

import app.base.AppFlags;

public class AppState extends AppFlags {
    public static Bitmap lastBitmap;
    public static Uri lastCaptureUri;
    public static String lastFilterName;
    public static String lastFilterPath;
    /**
     * Starts at HIGH, set in the static block.
     */
    public static Quality quality;
    public static String outputPrefix;
    public static int outputCounter;
    public static boolean isPortrait = false;
    public static boolean isTablet = false;
    public static String albumPath;
    public static String albumName;
    public static float previewScale;
    public static int previewWidth;
    public static int cameraId;
    public static boolean isFilterMode;
    public static CameraPage startPage;
    public static boolean isSplashDone;
    public static int photoIndex;
    public static int maxPhotoCount;
    public static boolean isDirty;
    public static int lastSelection;
    public static String lastCaptureName;
    public static ArrayList<String> recentPaths;
    /**
     * Set by BottomMenuStyle.computeLayoutSizes, which resets it to false and then sets it to true
     * when screen height divided by width is at least 1.9.
     */
    public static boolean needsResize;
    public static boolean isAutoSave;
    /**
     * BottomMenuStyle.computeLayoutSizes stores the navigation bar height from getNavBarHeight()
     * here on API 19 and up, and 0 below that.
     */
    public static int statusBarHeight;
    public static int accentColor;
    /**
     * computeLayoutSizes only ever sets this to true, for screens whose height-to-width ratio is
     * at most 1.4. It then sizes the bottom bar from its content plus DisplayConstants.density.
     */
    public static boolean useBottomInset;
    public static boolean isGridVisible;
    /** The "save original" setting (pref "isSaveOrig"), handed to SaveImageManager. */
    public static boolean isFlashOn;
    public static Location lastLocation;
    public static boolean isLocationEnabled;
    public static int pendingCount;
    public static Uri pendingUri;
    public static boolean isRecording;
    public static String exportFormat;

    // The image the editor works on, and how it is saved.
    public static Bitmap imageBitmap;
    public static Uri imageUri;
    public static String imagePath;
    public static String imageName;
    public static String dateTaken;
    public static int imageId;
    public static boolean isSaved;
    public static Uri capturedImage;
    public static boolean attachExtra;
    public static Location extraData;
    public static String saveOption;
    public static String currentAlbumPath;

    // Capture.
    public static int lastRotation;
    public static boolean forceFrameCapture;
    public static int frameCaptureLevel;
    public static int frameCaptureThreshold;

    /**
     * Before API 30 this is an absolute path under the external storage root. From API 30 it is
     * only the relative DCIM subpath, with no storage root. It is worked out once at class load.
     */
    public static final String pictailDir = (Build.VERSION.SDK_INT < 30) ? Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DCIM + "/Pictail" : Environment.DIRECTORY_DCIM + "/Pictail";
    /**
     * Same starting value as pictailDir, but not final, so it can be reassigned.
     */
    public static String pictailDirPath = (Build.VERSION.SDK_INT < 30) ? Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DCIM + "/Pictail" : Environment.DIRECTORY_DCIM + "/Pictail";

    static {
        // Runs once at class load, after the field initializers above in textual order, so
        // isPortrait and isTablet are just set to false again.
        startPage = CameraPage.START_PAGE_MAIN;
        isRecording = false;
        quality = Quality.HIGH;
        cameraId = -1;
        isSplashDone = false;
        lastSelection = -1;
        isPortrait = false;
        isTablet = false;
        needsResize = false;
        useBottomInset = false;
        statusBarHeight = 0;
        accentColor = -12237499;
        isDirty = false;
    }

    public static enum Quality {
        HIGH,
        MEDIUM,
        NORMAL;

        private Quality() {
        }
    }

    public static enum CameraPage {
        START_PAGE_MAIN,
        FILTER_CAMERA_BACK,
        BEAUTY_CAMERA_FRONT;

        private CameraPage() {
        }
    }
}
