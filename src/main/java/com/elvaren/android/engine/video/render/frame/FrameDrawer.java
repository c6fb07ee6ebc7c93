/*
 * Draws a texture through an IdentityFilter into whatever framebuffer is bound, setting the
 * viewport on each call. init must run with a GL context current, and release or reset drops the
 * program.
 */
package com.elvaren.android.engine.video.render.frame;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import render.filter.IdentityFilter;

/**
 * Copies a 2D texture into the bound framebuffer.
 */
public class FrameDrawer {
    private IdentityFilter filter;

    public void init() {
        filter = new IdentityFilter();
        filter.init();
    }

    /**
     * Builds the program again in the current context.
     */
    public void reset() {
        release();
        init();
    }

    public void release() {
        if (filter != null) {
            filter.destroy();
            filter = null;
        }
    }

    /**
     * clear: clear the framebuffer first.
     */
    public void draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer,
                     int viewportWidth, int viewportHeight, boolean clear) {
        // Before init or after release, only the viewport and the clear take effect.
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
        if (clear) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        if (filter != null) {
            filter.draw(textureId, vertexBuffer, textureBuffer);
        }
    }
}
