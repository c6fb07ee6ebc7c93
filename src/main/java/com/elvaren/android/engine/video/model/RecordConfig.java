package com.elvaren.android.engine.video.model;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

/**
 * Settings of the video recorder, shared by the recording screen and the engine.
 */
public class RecordConfig {
    /**
     * Full-screen quad: bottom-left, bottom-right, top-left, top-right.
     */
    public static float[] vertexCoords = {
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f,
    };

    public static boolean DEBUG = false;
    /**
     * Detailed per-frame logging, switched by the recorder.
     */
    public static boolean debug = false;

    /**
     * Video frames per second (VideoRecorder.setupFps picks it).
     */
    public static int fps = 30;
    /**
     * Record through MediaCodec/MediaMuxer (false: the FFmpeg path).
     */
    public static boolean useMediaCodec = true;
    public static boolean useHwAudioEncoder = true;
    /**
     * Audio sample rate in Hz.
     */
    public static int audioSampleRate = 44100;
    /**
     * Longest recording in milliseconds.
     */
    public static long maxDuration = 15000;
    public static long duration = maxDuration;
    public static long defaultDuration = maxDuration;
    public static boolean legacyTimer = false;
    /**
     * Milliseconds after the start request during which frames are not recorded yet.
     */
    public static int startDelayMs = 0;
    public static boolean audioEnabled = true;
    public static boolean audioThreadEnabled = true;
    /**
     * Frames in the recorder's framebuffer pool.
     */
    public static int frameBufferCount = 10;
    /**
     * FFmpeg path: video bit rate (kbit/s) and audio sample rate.
     */
    public static int kBits = 2000;
    public static int kSamples = 44100;

    public static boolean hasStoragePaths = true;
    public static String storageDir;
    public static String outputDir;
    public static String outputPath;
    public static String videoPath;
    public static String pcmPath;
    public static String pngDir;
    public static String tempAudioPath;
    public static String bgmDir;
    public static String firstItemName;
    public static boolean saveToMovies = true;
    public static int minFreeStorageMb = 50;
    public static int minFreeSpaceMb = 50;
    public static int maxSizeMb = 1024;

    public static float canvasScale = 1f;
    public static boolean forceMinSizeMode = false;
    public static boolean restrictLargeSize = false;

    // counters shown on the debug overlay
    public static int glThreadCount = 1;
    public static int mediaCodecMode = 1;
    public static int frameLoss;
    public static int encodedTextureCount;
    public static int encodedTimestampCount;
    public static int debugCountC, debugCountD, debugCountE;

    public static boolean isAudioEnabled() {
        return audioEnabled;
    }

    /**
     * MediaCodec with a surface input and MediaMuxer exist from Android 4.3.
     */
    public static boolean isHwEncoderAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Whether the device has a hardware (not software) H.264 encoder.
     */
    public static boolean isHwEncoder() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            String name = info.getName();
            if (!info.isEncoder() || name.startsWith("OMX.google.") || name.startsWith("c2.android.")) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase("video/avc")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasNoDurationLimit() {
        return maxDuration <= 0;
    }

    public static boolean isLegacyTimer() {
        return legacyTimer;
    }

    public static boolean shouldSaveToMovies() {
        return saveToMovies;
    }

    public static boolean hasOutputFile() {
        return outputPath != null;
    }

    public static String getOutputPath() {
        return outputPath;
    }
}
