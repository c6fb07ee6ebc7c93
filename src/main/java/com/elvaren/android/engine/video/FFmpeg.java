/*
 * A Java binding to native muxing and audio code. The static initializer loads the FFmpeg
 * libraries in the listed order, then the binding library, and calls initFFmpeg once when the
 * class loads. endMuxSync is the only public route to the private endMux, and it holds the static
 * muxLock for that call, so concurrent calls to endMuxSync take turns.
 */
package com.elvaren.android.engine.video;

import android.util.Log;

import java.nio.ShortBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FFmpeg {
    private static final String TAG = FFmpeg.class.getSimpleName();

    /**
     * Any other holder of this lock makes endMuxSync wait until the lock is released.
     */
    public static Lock muxLock = new ReentrantLock();
    public static void endMuxSync() {
        Log.d(TAG, "endMuxSync ++++");

        muxLock.lock();
        endMux();
        muxLock.unlock();

        Log.d(TAG, "endMuxSync ----");
    }

    public static native int startMux(String savePath, long durationMS, int fps,
                                      int width, int height, int kBits, int kSamples, int mode);

    public static native long getVideoSemiFrame();
    public static native void waitMuxEnd();
    public static native void signalVideoProduced();

    public static native long VideoPoolGetBuffAddr(long pts);
    public static native void setVideoPoolPts(long pts);

    public static native void recordSample(ShortBuffer buffer);
    public static native int isMuxAlive();
    public static native int doMux();
    private static native void endMux();
    private static native void initFFmpeg();

    static {
        System.loadLibrary("avutil");
        System.loadLibrary("swresample");
        System.loadLibrary("swscale");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("avdevice");
        System.loadLibrary("avfilter");
        System.loadLibrary("ffmpeg_prog");

        System.loadLibrary("ffmpeg");
        initFFmpeg();
    }
}
