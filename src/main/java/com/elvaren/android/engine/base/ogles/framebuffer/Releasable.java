/*
 * Declares prepare, a per-frame onFrame step taking a play flag, and release.
 */
package com.elvaren.android.engine.base.ogles.framebuffer;

public interface Releasable {
    public void release();
    public boolean onFrame(boolean playIfReady);
    public void prepare();
}
