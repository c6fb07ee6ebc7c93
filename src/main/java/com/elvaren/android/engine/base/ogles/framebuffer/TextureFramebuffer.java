/*
 * Owns a set of GLES2 framebuffer objects, each with one RGBA texture of width by height as its
 * color attachment. create() first deletes any existing set, then generates count texture and
 * framebuffer names and pairs them by index, so textures[i] backs framebuffers[i]. Until create
 * runs, and after destroy, the getters return -1 (or 0 for the count) and isCreated is false.
 * Every GL call here needs a current GL context on the calling thread. create leaves the last
 * framebuffer and texture bound, and unbind restores the defaults.
 */
package com.elvaren.android.engine.base.ogles.framebuffer;

import android.opengl.GLES20;
import android.opengl.GLU;
import android.util.Log;

public class TextureFramebuffer {

    private static final String TAG = "a";

    /**
     * Rebinds the pair at idx, attaches the texture again and logs the completeness status along
     * with one pending GL error. It does not throw, and it leaves that framebuffer and texture
     * bound; idx must be below the created count.
     */
    public void checkFramebuffer(int idx) {

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[idx]);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[idx]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textures[idx], 0);

        int fbret = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (fbret != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            int glerr = GLES20.glGetError();
            String errorString = GLU.gluErrorString(glerr);

            Log.e(TAG, "FBO != GL_FRAMEBUFFER_COMPLETE: num:" + idx + " fbo/tex:" + framebuffers[idx] + "/" + textures[idx] + " fbRet:" + fbret + " glError:" + glerr + " " + errorString);
        }
    }

    /**
     * Returns -1 before create or for i at or past the count; i must not be negative.
     */
    public int getFramebuffer(int i) {
        if (framebuffers != null && i < framebuffers.length) {
            return framebuffers[i];
        }
        return -1;
    }

    private int width;
    private int height;
    /**
     * Both arrays are null before create and after destroy, and otherwise both have length count.
     */
    private int[] framebuffers; //framebuffer names
    private int[] textures; //color attachment textures

    /**
     * Meant for a single-target set: with count 1 it returns the one texture, and with any other
     * count it returns -1.
     */
    public int getTexture() {
        if (textures != null && framebuffers != null && textures.length == 1) {
            return textures[0];
        }
        return -1;
    }

    public int getTextureCount() {
        return textures == null ? 0 : textures.length;
    }

    public int getWidth() {
        return width;
    }

    public boolean isCreated() {
        return (framebuffers != null && textures != null);
    }

    public void unbind() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * For a set with more than one texture, this prints tex:-1, because getTexture only answers
     * when count is 1.
     */
    @Override public String toString() {
        return "tex:" + this.getTexture() + " fbo:" + this.getFramebuffer(0);
    }

    public int getHeight() {
        return height;
    }

    public int getTextureAt(int i) {
        if (textures != null && i < textures.length) {
            return textures[i];
        }
        return -1;
    }

    /**
     * width and height are stored before destroy runs, so they take the new values even though the
     * old GL objects are deleted afterwards.
     */
    public void create(int width, int height, boolean isDefaultNotSmooth, int count) {
        this.width = width;
        this.height = height;

        // GL_NEAREST gives blocky sampling when scaled; GL_LINEAR blends neighbouring texels. The
        // same filter is used for magnification and minification.
        int textureScaleType = isDefaultNotSmooth ? GLES20.GL_NEAREST : GLES20.GL_LINEAR;

        //there is already memory -> so destroyed
        destroy();

        // These are fresh arrays because destroy has just set the old ones to null; with count 0
        // they are empty, and isCreated still reports true.
        textures = new int[count];
        framebuffers = new int[count];

        //generate texture and framebuffer names
        GLES20.glGenTextures(count, textures, 0);
        GLES20.glGenFramebuffers(count, framebuffers, 0);

        for (int i=0; i<count ; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            // The null data pointer reserves RGBA storage for the texture without filling it, so
            // its contents stay undefined until something renders into it.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, textureScaleType);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, textureScaleType);
            // Clamping on both axes keeps sampling at the edges from wrapping around to the
            // opposite side of the texture.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        //bind framebuffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[i]);

        //FBO color attachment에 texture를 assign
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textures[i], 0);
        }

    }

    /**
     * Deletes the GL objects and sets both arrays to null. glFinish then blocks until the GL has
     * carried out the queued commands. Calling destroy a second time only repeats the glFinish.
     */
    public void destroy() {
        if (textures != null) {
            Log.d(TAG, "destroyFramebuffer:glDeleteTextures:length:" + textures.length);
            GLES20.glDeleteTextures(textures.length, textures, 0);
            textures = null;
        }
        if (framebuffers != null) {
            Log.d(TAG, "destroyFramebuffer:glDeleteFramebuffers:length:" + framebuffers.length);
            GLES20.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
            framebuffers = null;
        }
        GLES20.glFinish();
    }

    /**
     * The RuntimeException is thrown on the first pending error, so at most one error flag is read
     * and logged per call.
     */
    public static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            String str = GLU.gluErrorString(error);
            String msg = op + ": glError " + error + " str:" + str;
            Log.e(TAG, msg);
            throw new RuntimeException(msg);
        }
    }
}
