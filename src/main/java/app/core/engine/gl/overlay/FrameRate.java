/*
 * draw() counts frames in a window that init() opens. Once a call finds 1000 ms or more gone, it
 * turns the count into a rate, reopens the window at that moment and posts the rate through a
 * main-looper Handler. release() clears the flag and drops updates posted but not yet run, and
 * draw() itself never checks the flag.
 */
package app.core.engine.gl.overlay;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts the frames the renderer draws and reports the rate about once a second, on the main
 * thread.
 */
public class FrameRate {

    public interface FpsListener {
        void onFpsUpdated(int fps);
    }

    private final FpsListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean initialized;
    private long windowStartMs;
    private int frames;

    public FrameRate(FpsListener listener) {
        this.listener = listener;
    }

    public void init() {
        windowStartMs = System.currentTimeMillis();
        frames = 0;
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Called once per drawn frame on the GL thread.
     */
    public void draw() {
        frames++;
        long now = System.currentTimeMillis();
        long elapsed = now - windowStartMs;
        if (elapsed >= 1000) {
            // The rate is scaled by the real window length, so 61 frames over 1017 ms gives
            // round(61 * 1000 / 1017) = round(59.98) = 60.
            final int fps = Math.round(frames * 1000f / elapsed);
            frames = 0;
            windowStartMs = now;
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFpsUpdated(fps);
                    }
                });
            }
        }
    }

    public void release() {
        initialized = false;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
