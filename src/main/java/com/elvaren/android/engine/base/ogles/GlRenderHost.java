package com.elvaren.android.engine.base.ogles;

/**
 * What a renderer needs from the view that runs its GL thread.
 */
public interface GlRenderHost {
    /**
     * Asks for one more frame (the renderer draws only when asked).
     */
    void requestRender();

    void queueEvent(Runnable r);

    void runOnGlThread(Runnable r);

    EglHelper getEglHelper();
}
