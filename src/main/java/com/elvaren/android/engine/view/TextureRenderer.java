/*
 * Draws a bitmap, uploaded as a GL texture, through a FilterGroup onto a GLSurfaceView, scaled so
 * the image covers the whole view. setBitmap uploads the texture and records the image size;
 * updateBuffers turns the view size, image size, rotation and flips into vertex and texture
 * coordinates. Surface callbacks store the view size and set needsLayout, so onDrawFrame rebuilds
 * the filter's frame buffers on the GL thread before its next draw. Drawing is skipped until a
 * texture is ready.
 */
package com.elvaren.android.engine.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.cysavan.android.jni.ImageNativeLibrary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.ui.base.util.MemoryUtils;
import app.ui.base.util.DebugLog.Logger;
import render.filter.FilterGroup;
import app.gpu.Rotation;
import app.gpu.TexCoords;

public class TextureRenderer implements GLSurfaceView.Renderer {

    /**
     * Corners of a full-view quad in clip space: bottom-left, bottom-right, top-left, top-right,
     * as x,y pairs.
     */
    private final float vertexCoords[] = {
        -1.0f, -1.0f,
        1.0f, -1.0f,
        -1.0f, 1.0f,
        1.0f, 1.0f
    };

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    private FilterGroup drawTarget;

    private int viewWidth;
    private int viewHeight;
    private int imageWidth;
    private int imageHeight;

    private boolean textureReady;
    /**
     * Defers frame buffer creation to onDrawFrame, where the GL context is current.
     */
    private boolean needsLayout;

    /**
     * -1 marks that no texture is held.
     */
    private int textureId = -1;
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipHorizontal = false;
    private boolean flipVertical = false;

    public TextureRenderer(FilterGroup filter) {
        drawTarget = filter;

        // Four bytes per float; direct native-order buffers are what GL attribute pointers read.
        vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(vertexCoords).position(0);

        // Stays empty until updateBuffers fills it, which happens only after a bitmap is set.
        texCoordBuffer = ByteBuffer.allocateDirect(TexCoords.DEFAULT_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
    }

    // Scales the vertex quad so the image fills the view (center-crop).
    private void updateBuffers() {
        // Example: a 1080x1920 view and a 1000x1000 image give imageScale max(1.08, 1.92) = 1.92
        // and a 1920x1920 render, so scaleX is about 1.778 and scaleY 1.0; the quad overhangs the
        // view horizontally, and the overhang is cropped.
        int rotatedWidth = viewWidth;
        int rotatedHeight = viewHeight;

        if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
            rotatedWidth = viewHeight;
            rotatedHeight = viewWidth;
        }

        float imageScale = Math.max(rotatedWidth / (float) imageWidth, rotatedHeight / (float) imageHeight);
        int renderWidth = Math.round(imageWidth * imageScale);
        int renderHeight = Math.round(imageHeight * imageScale);

        float scaleX = renderWidth / (float) rotatedWidth;
        float scaleY = renderHeight / (float) rotatedHeight;

        Logger.log(  "  " + renderWidth + " x " + renderHeight + "   " + scaleX + " x " + scaleY);

        // The quad lies in view space, so the scales are swapped back for a 90 or 270 degree
        // rotation.
        boolean swapped = rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90;
        float quadScaleX = swapped ? scaleY : scaleX;
        float quadScaleY = swapped ? scaleX : scaleY;

        float[] texCoords = TexCoords.getCoords(rotation, flipHorizontal, flipVertical);
        float[] coord = new float[8];
        coord[0] = vertexCoords[0] * (quadScaleX);
        coord[1] = vertexCoords[1] * (quadScaleY);
        coord[2] = vertexCoords[2] * (quadScaleX);
        coord[3] = vertexCoords[3] * (quadScaleY);
        coord[4] = vertexCoords[4] * (quadScaleX);
        coord[5] = vertexCoords[5] * (quadScaleY);
        coord[6] = vertexCoords[6] * (quadScaleX);
        coord[7] = vertexCoords[7] * (quadScaleY);

        // clear resets position and limit; position(0) after put leaves the buffers ready to read
        // from the start.
        vertexBuffer.clear();

        vertexBuffer.put(coord).position(0);
        texCoordBuffer.clear();
        texCoordBuffer.put(texCoords).position(0);
    }

    /**
     * Uses GLES calls, so it needs the GL thread with a current context; afterward textureReady is
     * false, and drawing stops until the next setBitmap.
     */
    public void deleteTexture() {
        int[] texture = new int[]{textureId};
        GLES20.glDeleteTextures(1, texture, 0);
        textureId = -1;
        textureReady = false;
    }

    public void release() {
        deleteTexture();
    }

    @Override
    @SuppressLint("WrongCall")
    public void onDrawFrame(GL10 gl) {
        if (gl == null) {
            return;
        }

        // Set by onSurfaceCreated and onSurfaceChanged, so frame buffers are rebuilt on the GL
        // thread at the first draw on a new or resized surface.
        if (needsLayout) {
            if (drawTarget != null) {
                drawTarget.createFrameBuffers();
                drawTarget.onSizeChanged(viewWidth, viewHeight);
            }

            needsLayout = false;
        }

        // The viewport is set on every frame, so a resize takes effect on the next draw.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        if (textureReady && drawTarget != null) {
            drawTarget.draw(textureId, null, vertexBuffer, texCoordBuffer);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
            viewWidth = width;
            viewHeight = height;
            if (drawTarget != null) needsLayout = true;
            // Rebuilds the coordinates for the new view size only if an image size is known;
            // otherwise setBitmap does it later.
            if (textureReady) updateBuffers();
            Logger.log("onSurfaceChanged width : " + width + " height : " + height);

    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if (drawTarget != null) needsLayout = true;
        Logger.log("onSurfaceCreated ");
    }

    /**
     * Replaces any previous texture; a null or recycled bitmap leaves the current texture and size
     * unchanged.
     */
    public void setBitmap(Bitmap bitmap, boolean force) {
            if (bitmap != null && !bitmap.isRecycled()) {
                deleteTexture();

                Bitmap temp = null;

                Logger.log("setImageBitmap start resizeBitmap jni : " + (bitmap.getWidth() % 2 == 1));
                // Pad odd-width bitmaps to an even width before upload.
                if (bitmap.getWidth() % 2 == 1) {
                    Paint paint = new Paint();
                    paint.setDither(false);
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);

                    // The extra rightmost column stays transparent, since the source is drawn at
                    // the origin.
                    temp = Bitmap.createBitmap(bitmap.getWidth() + 1, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(temp);
                    canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
                    canvas.drawBitmap(bitmap, 0, 0, paint);
                }

                textureReady = true;
                textureId = ImageNativeLibrary.glTexImage2D((temp != null)?temp:bitmap, -1);
                Logger.log("setImageBitmap start resizeBitmap jni end : " + (bitmap.getWidth() % 2 == 1));
                // The padded copy is needed only during upload, so it is recycled right after.
                if (temp != null && !temp.isRecycled()) {
                    temp.recycle();
                    MemoryUtils.collect();
                }

                // The original width, not the padded one, drives the crop scaling in
                // updateBuffers.
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();

                updateBuffers();
            }
            else {
                Logger.log("setImageBitmap error : " + (bitmap == null) + " " + (bitmap == null || bitmap.isRecycled()));
            }

    }

    /**
     * Only stored; the coordinates change at the next updateBuffers, run by setBitmap or
     * onSurfaceChanged.
     */
    public void setRotation(final Rotation rotation) {
            this.rotation = rotation;
    }

    public void setRotationAndFlip(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
            this.flipHorizontal = flipHorizontal;
            this.flipVertical = flipVertical;
            setRotation(rotation);
    }
}
