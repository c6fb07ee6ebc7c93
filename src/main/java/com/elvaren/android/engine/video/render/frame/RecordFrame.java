/*
 * Holds the ids of one framebuffer and its texture, but never creates or deletes them. begin binds
 * the framebuffer with a viewport of its size. end binds the default framebuffer 0, not one that
 * was bound before begin.
 */
package com.elvaren.android.engine.video.render.frame;

import android.opengl.GLES20;

/**
 * One framebuffer of the recorder's pool with its colour texture.
 */
public class RecordFrame {
    private final int textureId;
    private final int frameBufferId;
    private final int width;
    private final int height;

    public RecordFrame(int textureId, int frameBufferId, int width, int height) {
        this.textureId = textureId;
        this.frameBufferId = frameBufferId;
        this.width = width;
        this.height = height;
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Binds the framebuffer with a viewport of its size.
     */
    public void begin() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glViewport(0, 0, width, height);
    }

    public void end() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    public String toString() {
        return "tex:" + textureId + " fbo:" + frameBufferId + " " + width + "x" + height;
    }
}
