package app.base;

/**
 * App-wide switches, read and written as static fields (AppState extends this class). Flags
 * nothing sets keep the defaults below.
 */
public class AppFlags {
    /** The manifest's debuggable flag (RemoteConfigManager); logging and debug labels follow it. */
    public static boolean debuggable;

    /** Front-camera shots are saved mirrored, as previewed (pref "isFlipLeft"). */
    public static boolean isFlipped;
    public static boolean mirrorFront;

    /** Continuous shot (pref "isConShot"); not AppState.isAutoSave. */
    public static boolean isAutoSave;

    public static boolean glEs3Supported;
    public static boolean isSaveEnabled;
    public static boolean isTestMode;
    public static boolean isSkipUpdate;
    public static boolean isSkipped;
    public static int previewWidth;

    public static boolean animateProgress = true;
    public static boolean notifyVideoSaved = true;
    public static boolean useFlash = true;
    public static boolean defaultZoomEnabled = true;
    public static boolean faceDetectionEnabled;
    public static boolean keepPreviewOnRecord;
    public static boolean quickCapture;
    public static boolean shouldPausePreview;
    public static int captureMirror;
    public static float outputScale = 1f;

    /** Called on the GL thread when the surface is created; no flag depends on the GL context. */
    public static void init() {
    }
}
