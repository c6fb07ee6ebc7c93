package com.cysavan.android.jni;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Bitmap work for the renderers and the editor: texture upload, and a working copy that can be
 * scaled and turned by quarter turns.
 */
public class ImageNativeLibrary {

    public enum ScaleMethod {
        BilinearInterpolation
    }

    private Bitmap bitmap;

    /**
     * Keeps its own copy, so the caller may recycle the source.
     */
    public ImageNativeLibrary(Bitmap source) {
        bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Uploads the bitmap into a GL_TEXTURE_2D on the current GL thread. reuseTextureId -1 makes
     * a new texture; otherwise that texture's contents are replaced. Returns the texture name.
     */
    public static int glTexImage2D(Bitmap bitmap, int reuseTextureId) {
        int[] textures = new int[1];
        if (reuseTextureId == -1) {
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, reuseTextureId);
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
            textures[0] = reuseTextureId;
        }
        return textures[0];
    }

    public void scale(int width, int height, ScaleMethod method) {
        replace(Bitmap.createScaledBitmap(bitmap, width, height, method == ScaleMethod.BilinearInterpolation));
    }

    public void rotate90() {
        rotate(90);
    }

    public void rotate180() {
        rotate(180);
    }

    public void rotate270() {
        rotate(270);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    private void rotate(int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        replace(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    private void replace(Bitmap result) {
        if (result != bitmap) {
            bitmap.recycle();
            bitmap = result;
        }
    }
}
