package app.gpu;

import android.os.Build;
import android.os.StatFs;

import java.io.File;

/**
 * What the device can do: the GL texture limit (set from the GL thread), a performance level
 * derived from it (1 slow, 2 middle, 3 fast), free storage and the device families the app
 * treats apart.
 */
public class DeviceInfo {

    public static int maxTextureSize;
    public static int rawMaxTextureSize;
    public static int maxBitmapSize;

    private static int performanceLevel = 2;

    public static void initLevel(int maxTexSize) {
        rawMaxTextureSize = maxTexSize;
        maxTextureSize = maxTexSize;
        maxBitmapSize = maxTexSize;
        if (maxTexSize >= 8192) {
            performanceLevel = 3;
        } else if (maxTexSize >= 4096) {
            performanceLevel = 2;
        } else {
            performanceLevel = 1;
        }
    }

    /** 2 (middle) until initLevel has run. */
    public static int getPerformanceLevel() {
        return performanceLevel;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** Free space in MB on the volume that holds the file (or its nearest existing parent). */
    public static double getAvailableStorageMb(File file) {
        File dir = file;
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            return 0;
        }
        StatFs stat = new StatFs(dir.getPath());
        return stat.getAvailableBytes() / (1024.0 * 1024.0);
    }

    public static boolean is64Bit() {
        return Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    public static boolean isNexus() {
        return Build.MODEL != null && Build.MODEL.contains("Nexus");
    }

    /** Galaxy Alpha (SM-G850*). */
    public static boolean isSamsungG850Family() {
        return Build.MODEL != null && Build.MODEL.toUpperCase().startsWith("SM-G850");
    }

    /**
     * Devices whose encoder needs the low portrait resolution. Which ones those are is not known
     * in this build, so no device counts as one.
     */
    public static boolean isKnownBadDevice() {
        return false;
    }
}
