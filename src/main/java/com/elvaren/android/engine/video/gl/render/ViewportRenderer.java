/*
 * Renders a texture into an offscreen RenderTarget at the target's size. Call init while a GL
 * context is current, then setSize. Each frame is beginFrame, one or more drawTexture calls, then
 * endFrame, which sends drawing back to the default framebuffer. release frees the filter and the
 * target, in the same context.
 */
package com.elvaren.android.engine.video.gl.render;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import render.filter.IdentityFilter;
import render.gl.RenderTarget;

/**
 * An offscreen pass at the encode size whose pixels are read back for the software encoder.
 */
public class ViewportRenderer {
    private static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEXTURE = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    /**
     * The same quad with each v value swapped between 0 and 1, so the texture's top row lands at
     * the bottom.
     */
    private static final float[] TEXTURE_FLIPPED = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private final RenderTarget target = new RenderTarget();
    private final IdentityFilter filter = new IdentityFilter();
    private final FloatBuffer cubeBuffer = buffer(CUBE);
    private final FloatBuffer textureBuffer = buffer(TEXTURE);
    private final FloatBuffer flippedBuffer = buffer(TEXTURE_FLIPPED);

    public void init() {
        filter.init();
    }

    public void setSize(int width, int height) {
        target.resize(width, height);
    }

    public int getWidth() {
        return target.getWidth();
    }

    public int getHeight() {
        return target.getHeight();
    }

    public void beginFrame() {
        target.bind();
        // The viewport follows the target, so a draw after setSize fills the new size.
        GLES20.glViewport(0, 0, target.getWidth(), target.getHeight());
    }

    /**
     * flip: turn the picture upside down (GL rows start at the bottom).
     */
    public void drawTexture(int textureId, boolean flip) {
        filter.draw(textureId, cubeBuffer, flip ? flippedBuffer : textureBuffer);
    }

    public void endFrame() {
        // Binds framebuffer 0, not whichever framebuffer was bound before beginFrame.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void release() {
        filter.destroy();
        target.release();
    }

    private static FloatBuffer buffer(float[] values) {
        FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(values).position(0);
        return b;
    }
}
