/*
 * Owns one GL framebuffer with an RGBA texture attached as its colour buffer, so passes can render
 * offscreen and later sample or read back the result. resize creates both objects, replacing any
 * earlier ones, and has to run on the GL thread before bind or captureBitmap have anything to work
 * with. release deletes them, zeroes the size and sets the released mark, which a later resize
 * clears. captureBitmap reads the pixels back into an upright Bitmap, optionally scaled.
 */
package render.gl;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An offscreen framebuffer with one RGBA colour texture. It is created without a size; resize
 * allocates (or reallocates) the storage on the GL thread.
 */
public class RenderTarget {
    private int frameBufferId;
    private int textureId;
    private int width, height;
    /**
     * Set only by release and cleared by resize; deleteGl alone leaves it untouched.
     */
    private boolean released;

    public RenderTarget() {
    }

    public void resize(int width, int height) {
        // Skips reallocation only when the size is unchanged and a texture exists. After release
        // the texture id is 0, so even a resize to the same size allocates again.
        if (width == this.width && height == this.height && textureId != 0) {
            return;
        }
        // Frees the old framebuffer and texture first, so a size change does not leave the
        // previous GL objects alive.
        deleteGl();
        this.width = width;
        this.height = height;
        released = false;

        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // A null data pointer allocates storage of the new size without initialising it; the
        // content is undefined until something is drawn into it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glGenFramebuffers(1, ids, 0);
        frameBufferId = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        // Leaves nothing bound, so later GL calls cannot change this target by accident; callers
        // must bind() before drawing into it.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getFrameBufferId() {
        return frameBufferId;
    }

    public void release() {
        deleteGl();
        width = height = 0;
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * Reads the target back as a bitmap, top row first. With resize and a positive targetWidth
     * the bitmap is scaled to that width, keeping the aspect ratio (filter: bilinear).
     */
    public Bitmap captureBitmap(int targetWidth, boolean resize, boolean filter) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        int[] previous = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous, 0);
        bind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // Rebinds whatever framebuffer was bound before the read, so reading back does not
        // redirect the caller's next draw.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous[0]);
        pixels.rewind();
        Bitmap read = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        read.copyPixelsFromBuffer(pixels);

        // GL rows start at the bottom
        Matrix matrix = new Matrix();
        matrix.preScale(1f, -1f);
        // Example: width 1080 and targetWidth 540 give a scale of 0.5 on both axes after the flip,
        // so the aspect ratio is kept. An equal width or a targetWidth of 0 or less skips scaling.
        if (resize && targetWidth > 0 && targetWidth != width) {
            float scale = (float) targetWidth / width;
            matrix.postScale(scale, scale);
        }
        Bitmap result = Bitmap.createBitmap(read, 0, 0, width, height, matrix, filter);
        // The intermediate bitmap is recycled only when createBitmap returned a different object,
        // since the returned bitmap may be the same one.
        if (result != read) {
            read.recycle();
        }
        return result;
    }

    private void deleteGl() {
        if (frameBufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
            frameBufferId = 0;
        }
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }
}
