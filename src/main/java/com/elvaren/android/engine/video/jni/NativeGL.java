package com.elvaren.android.engine.video.jni;

/**
 * glReadPixels into native memory (the FFmpeg frame pool). It belongs to the FFmpeg libraries,
 * which this build does not have, so the software-encoder path cannot run here.
 */
public class NativeGL {
    public static native void glReadPixels(int x, int y, int width, int height, int format, int type, long nativeBuffer);
}
