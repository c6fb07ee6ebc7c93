/*
 * Draws a bitmap on a GL surface in two passes. Bitmap uploads and rotation changes are queued
 * onto the GL thread through the texture view, which is where every buffer is refilled.
 * onDrawFrame first copies the uploaded texture into an offscreen render target through an
 * identity filter, applying rotation, flips and crop through its texture coordinates. It then has
 * the filter group draw that target's texture onto the screen with a quad sized to fit the
 * surface. onSurfaceCreated must run before onSurfaceChanged and onDrawFrame, because it creates
 * the render target and identity filter. The optional handler receives integer messages on surface
 * creation, on resize and when a filter group or padded bitmap is discarded.
 */
package com.elvaren.android.engine.view;

import app.ui.base.util.MessageHandler;
import app.ui.base.util.DebugLog.Logger;
import app.render.RenderConfig;
import app.gpu.GlUtil;
import app.gpu.Rotation;
import app.gpu.TexCoords;
import render.filter.FilterGroup;
import render.filter.IdentityFilter;
import render.gl.RenderTarget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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

public class ImageRenderer implements GLSurfaceView.Renderer {

    // Vertex data
    private final float squareVertices[] = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f,  1.0f,
            1.0f,  1.0f,
    };

    // Texture & framebuffer
    protected int textureId = -1;
    /**
     * Created in onSurfaceCreated; while it is null, onDrawFrame returns without drawing.
     */
    protected RenderTarget frameBuffer;
    /**
     * All GL-thread work is queued through this view; when it is null, queued work is dropped.
     */
    private GLTextureBase textureView;

    // Dimensions
    protected int surfaceWidth, surfaceHeight;
    /**
     * Taken from the bitmap as passed in, before any odd-width padding, so the fit uses the true
     * width.
     */
    protected int imageWidth, imageHeight;
    /**
     * Recomputed by updateAspectRatio, which overwrites any value set through the setters.
     */
    protected int outputWidth, outputHeight;

    // State flags
    protected boolean hasImage;
    /**
     * Set when the filter group is replaced or the GL context is recreated; the next frame then
     * rebuilds and resizes the filter's frame buffers on the GL thread.
     */
    protected boolean shaderDirty;

    // Transform & display
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipX, flipY;
    /**
     * Read only in updateAspectRatio, so a change takes effect at the next resize, upload or
     * rotation.
     */
    private GLTextureBase.ScaleType scaleType = GLTextureBase.ScaleType.CENTER_INSIDE;

    // Clear color
    private float clearRed = 0.9725f;
    private float clearGreen = 0.9725f;
    private float clearBlue = 0.9725f;

    // Filter chain
    protected FilterGroup shader;
    /**
     * Identity pass that copies the source texture into frameBuffer for the filter group to read.
     */
    protected IdentityFilter glFilter;

    // GPU buffers
    protected final FloatBuffer vertexBuffer;
    /**
     * Stays empty until updateAspectRatio fills it with the rotated, flipped and possibly cropped
     * coordinates.
     */
    protected final FloatBuffer texCoordBuffer;
    /**
     * Full-screen quad for the first pass, so the offscreen target is filled edge to edge.
     */
    protected final FloatBuffer defaultVertexBuffer;
    /**
     * Coordinates for a 180-degree rotation with an x flip, used when the filter group samples the
     * render target.
     */
    protected final FloatBuffer defaultTexCoordBuffer;
    /**
     * Holds the same coordinates as defaultTexCoordBuffer.
     */
    protected final FloatBuffer flippedTexCoordBuffer;

    // Message handler
    protected MessageHandler handler;

    /**
     * Buffers are direct and in native byte order with 4 bytes per float, which is the layout GL
     * reads vertex arrays from.
     */
    public ImageRenderer(FilterGroup shader, GLTextureBase textureView) {
        this.textureView = textureView;
        this.shader = shader;

        // Initialize vertex buffer
        this.vertexBuffer = ByteBuffer.allocateDirect(squareVertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Rewinding to position 0 makes GL read from the first vertex.
        this.vertexBuffer.put(squareVertices).position(0);

        // Initialize texture coordinate buffer
        this.texCoordBuffer = ByteBuffer.allocateDirect(TexCoords.NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        // Initialize default vertex buffer
        this.defaultVertexBuffer = ByteBuffer.allocateDirect(squareVertices.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        defaultVertexBuffer.clear();
        this.defaultVertexBuffer.put(squareVertices).position(0);

        // Initialize default texture coordinate buffer
        this.defaultTexCoordBuffer = ByteBuffer.allocateDirect(TexCoords.NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        defaultTexCoordBuffer.clear();
        defaultTexCoordBuffer.put(TexCoords.getCoords(Rotation.fromDegrees(180), true, false)).position(0);

        // Initialize flipped texture coordinate buffer
        this.flippedTexCoordBuffer = ByteBuffer.allocateDirect(TexCoords.NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        flippedTexCoordBuffer.clear();
        flippedTexCoordBuffer.put(TexCoords.getCoords(Rotation.fromDegrees(180), true, false)).position(0);
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public FilterGroup getShader() {
        return shader;
    }

    /**
     * A textureId of -1 means no texture is uploaded.
     */
    public boolean hasTexture() {
        return textureId != -1;
    }

    /**
     * The texture deletion is queued on the GL thread, while the render target and both filters
     * are released immediately on the calling thread.
     */
    public void release() {
        deleteTexture();
        if (frameBuffer != null) {
            frameBuffer.release();
        }
        if (glFilter != null) {
            glFilter.destroy();
        }
        if (shader != null) {
            shader.destroy();
        }
        handler = null;
    }

    @SuppressLint("WrongCall")
    @Override
    public void onDrawFrame(GL10 gl) {
        if (frameBuffer == null) return;

        GLES20.glViewport(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // The colour is set after the clear, so it applies to the next frame's clear; the first
        // frame after creation clears to the black set in onSurfaceCreated.
        GLES20.glClearColor(clearRed, clearGreen, clearBlue, 1f);

        // Without an image, only the background is drawn.
        if (!hasImage) return;

        if (shaderDirty) {
            if (shader != null) {
                shader.createFrameBuffers();
                shader.onSizeChanged(frameBuffer.getWidth(), frameBuffer.getHeight());
            }
            shaderDirty = false;
        }

        // First pass: render the uploaded texture into the offscreen target.
        frameBuffer.bind();
        GLES20.glViewport(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        try {
            if (hasImage) {
                // A full quad with texCoordBuffer, so rotation, flips and crop come only from the
                // texture coordinates.
                glFilter.draw(textureId, defaultVertexBuffer, texCoordBuffer);
            }
        } catch (Exception e) {
            Logger.debug("onDrawFrame first pass error : " + e);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            return;
        }

        // Second pass: the filter group draws the target's texture onto the screen with the fitted
        // quad from vertexBuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (shader != null) {
            shader.draw(frameBuffer.getTextureId(), 0, vertexBuffer, defaultTexCoordBuffer);
        }
    }

    @TargetApi(18)
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.debug("onSurfaceChanged " + hasTexture() + " surface size : " + width + " x " + height);

        // Assumes onSurfaceCreated has already created frameBuffer.
        frameBuffer.resize(width, height);
        if (shader != null) {
            shader.onSizeChanged(width, height);
        }

        surfaceWidth = width;
        surfaceHeight = height;
        // The fit is recomputed here because the buffers depend on the surface size.
        updateAspectRatio();

        if (handler != null) {
            handler.sendEmptyMessage(5859);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GlUtil.loadGlVersion();
        Logger.debug("onSurfaceCreated " + hasTexture() + " gpu level : " + GlUtil.gpuTier);

        // A new GL context invalidates earlier GL objects, so the render target and identity
        // filter are created again each time.
        frameBuffer = new RenderTarget();
        glFilter = new IdentityFilter();
        glFilter.init();

        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);

        if (shader != null) {
            // The existing filter group must rebuild its frame buffers in the new context before
            // its next draw.
            shaderDirty = true;
        }
        // Texture limits are queried only while maxTextureSize is still 0.
        if (RenderConfig.maxTextureSize == 0) {
            GlUtil.configureTextureLimits();
        }

        if (handler != null) {
            handler.sendEmptyMessage(5858);
        }
    }

    /**
     * Deletes the current texture on the GL thread.
     */
    public void deleteTexture() {
        // Queued, so the texture is deleted on the GL thread; after it runs, hasImage is false and
        // frames only clear.
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                textureId = -1;
                hasImage = false;
            }
        });
    }

    /**
     * Transfers the runnable to the GL thread.
     */
    protected void runOnGlThread(Runnable runnable) {
        // With no texture view, the runnable is dropped rather than run on the caller's thread.
        if (textureView != null) {
            textureView.queueEvent(runnable);
        }
    }

    public void setOutputWidth(int outputWidth) {
        this.outputWidth = outputWidth;
    }

    /**
     * Sets a new shader; the previous one is released and, if a handler is set, it is notified.
     */
    public void setShader(FilterGroup new_filter) {
        // A null filter is ignored. The old group is destroyed on the caller's thread, and 5863 is
        // sent only when an old group existed. The rebuild is deferred to onDrawFrame through
        // shaderDirty.
        if (new_filter != null) {
            if (shader != null) {
                shader.destroy();
                if(handler!=null) {
                    handler.sendEmptyMessage(5863);
                }
            }

            this.shader = new_filter;
            shaderDirty = true;
        }
    }

    /**
     * Convenience method for setting image bitmap.
     */
    public void setImageBitmap(Bitmap bitmap, boolean needClear, MessageHandler inputHandler) {
        setImageBitmapWithOptions(bitmap, needClear, inputHandler, null, null, false, false);
    }

    /**
     * Uploads the bitmap as a texture on the GL thread and applies the optional rotation,
     * flips and shader.
     */
    public void setImageBitmapWithOptions(final Bitmap bitmap, final boolean needClear, final MessageHandler inputHandler, final FilterGroup new_filter, Rotation inputImageRotation, boolean inputFlipX, boolean inputFlipY) {
        // A null bitmap is ignored before queueing. The recycled check repeats on the GL thread
        // because the bitmap may be recycled before the runnable runs.
        if(bitmap!=null) {
            runOnGlThread(new Runnable() {
                @Override
                public void run() {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        // The previous texture is deleted before the new upload so its id is not
                        // leaked.
                        if (textureId != -1) {
                            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                            textureId = -1;
                            hasImage = false;
                        }

                        Bitmap resizeBitmap = null;
                        Logger.debug("setImageBitmap start resizeBitmap jni : " + (bitmap.getWidth() % 2 == 1) + " " + bitmap.getHeight());

                        // if width is odd => 2의 배수
                        if (bitmap.getWidth() % 2 == 1) {
                            Paint paint = new Paint();
                            paint.setAntiAlias(true);
                            paint.setFilterBitmap(true);

                            resizeBitmap = Bitmap.createBitmap(bitmap.getWidth() + 1, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(resizeBitmap);
                            canvas.drawARGB(0, 0, 0, 0);
                            canvas.drawBitmap(bitmap, 0, 0, paint);
                        }

                        textureId = ImageNativeLibrary.glTexImage2D(resizeBitmap != null ? resizeBitmap : bitmap, -1);

                        // The temporary padded bitmap is recycled right after upload, and the
                        // handler is told with 5863.
                        if (resizeBitmap != null && resizeBitmap.isRecycled() == false) {
                            resizeBitmap.recycle();
                            if(handler!=null) {
                                handler.sendEmptyMessage(5863);
                            }
                        }

                        // 806 is sent once the texture exists, before the sizes, fit and hasImage
                        // are updated.
                        if (inputHandler != null) {
                            inputHandler.sendEmptyMessage(806);
                        }

                        // 플리핑 설정
                        if (inputImageRotation != null) {
                            rotation = inputImageRotation;
                            flipX = inputFlipX;
                            flipY = inputFlipY;
                        }

                        Logger.debug("setImageBitmap start resizeBitmap jni2 : " + inputImageRotation);
                        imageWidth = bitmap.getWidth();
                        imageHeight = bitmap.getHeight();

                        updateAspectRatio();

                        Logger.debug("setImageBitmap end : " + imageWidth + " " + imageHeight + " " + textureId + " " + needClear);
                        // Set only after the fit is recomputed, so the next frame draws the new
                        // texture with matching coordinates.
                        hasImage = true;

                        // setShader runs here on the GL thread, unlike direct calls from other
                        // threads.
                        if (new_filter != null) {
                            setShader(new_filter);
                        }

                    } else {
                        Logger.debug("setImageBitmap error : " + (bitmap == null) + " " + (bitmap == null || bitmap.isRecycled()));
                    }
                }
            });
        }
    }

    public void setScaleType(GLTextureBase.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setOutputHeight(int outputHeight) {
        this.outputHeight = outputHeight;
    }

    /**
     * Fits the image inside the surface and fills both GPU buffers. It does nothing while any size
     * is 0. For example, a 1080x1920 surface with a 4000x3000 image gives ratioW = 0.27 and ratioH
     * = 0.64, so the scale is 0.27 and the output is 1080x810. Then ratioHeight = 1920/810 ≈ 2.37,
     * and the quad spans y = ±0.42.
     */
    protected void updateAspectRatio() {
        if ((surfaceWidth != 0) && (surfaceHeight != 0) && (imageWidth != 0) && (imageHeight != 0)) {
            float actualImageWidth = imageWidth;
            float actualImageHeight = imageHeight;

            // A 90 or 270 degree rotation swaps the image sides before fitting.
            if (rotation == Rotation.ROTATION_90
                    || rotation == Rotation.ROTATION_270) {
                actualImageHeight = imageWidth;
                actualImageWidth = imageHeight;
            }

            // if surface size is odd => make 2의 배수
            int width = surfaceWidth;
            // Odd surface sizes are rounded up to even; for example, a 1081-pixel width is fitted
            // as 1082.
            if (width % 2 == 1)
                width += 1;
            int height = surfaceHeight;
            if (height % 2 == 1)
                height += 1;

            float ratioW = width / actualImageWidth;
            float ratioH = height / actualImageHeight;
            // The smaller ratio keeps the whole image inside the surface.
            float ratioMax = Math.min(ratioW, ratioH);

            outputWidth = Math.round(actualImageWidth * ratioMax);
            outputHeight = Math.round(actualImageHeight * ratioMax);

            Logger.debug("aspect collmode : " + hasTexture() + " imgRotation : " + rotation
                    + " - ratioW : " + ratioW + ", " + width + " / " + actualImageWidth
                    + " - ratioH : " + ratioH + ", " + height + " / " + actualImageHeight);
            Logger.debug("aspect - ratioMax : " + ratioMax + ", sWidth : " + outputWidth + " sHeight" + outputHeight + " " + (width / (float) outputWidth) + " " + (height / (float) outputHeight));

            // Both ratios are 1 or more; they say how many times larger the surface is than the
            // fitted output.
            float ratioWidth = width / (float) (outputWidth);
            float ratioHeight = height / (float) (outputHeight);

            float[] textureCords = TexCoords.getCoords(this.rotation, flipX, flipY);

            float[] cube = null;

            // Crop keeps the full-screen quad and moves the texture coordinates inward. For
            // example, ratioWidth = 1 and ratioHeight ≈ 2.37 give distHorizontal ≈ 0.29 and
            // distVertical = 0, so a coordinate of 0 becomes 0.29 and 1 becomes 0.71.
            if (scaleType == GLTextureBase.ScaleType.CENTER_CROP) {
                float distHorizontal = (1 - 1 / ratioHeight) / 2;
                float distVertical = (1 - 1 / ratioWidth) / 2;
                textureCords = new float[]{
                        flipCoord(textureCords[0], distHorizontal), flipCoord(textureCords[1], distVertical),
                        flipCoord(textureCords[2], distHorizontal), flipCoord(textureCords[3], distVertical),
                        flipCoord(textureCords[4], distHorizontal), flipCoord(textureCords[5], distVertical),
                        flipCoord(textureCords[6], distHorizontal), flipCoord(textureCords[7], distVertical),
                };

                cube = squareVertices.clone();
            } else {
                // Otherwise the quad is shrunk by the ratios; in the 1080x1920 example, ratioWidth
                // = 1 leaves x at ±1.
                cube = new float[]{
                        squareVertices[0] / ratioWidth, squareVertices[1] / ratioHeight,
                        squareVertices[2] / ratioWidth, squareVertices[3] / ratioHeight,
                        squareVertices[4] / ratioWidth, squareVertices[5] / ratioHeight,
                        squareVertices[6] / ratioWidth, squareVertices[7] / ratioHeight,
                };
            }

            // Both buffers are refilled in place and rewound, so the draw calls keep using the
            // same objects.
            vertexBuffer.clear();
            vertexBuffer.put(cube).position(0);
            texCoordBuffer.clear();
            texCoordBuffer.put(textureCords).position(0);
        }
    }

    /**
     * Treats the coordinate as 0 or 1: a 0 moves in to the inset, and any other value becomes 1
     * minus the inset.
     */
    private float flipCoord(float value, float flip) {
        return value == 0.0f ? flip : 1.0f - flip;
    }

    public void setRotation(Rotation inputImageRotation) {
        final Rotation nextRotation = inputImageRotation;
        // Queued so the rotation changes and the buffers are refilled on the GL thread, where the
        // buffers are read.
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                rotation = nextRotation;
                updateAspectRatio();
            }
        });
    }

    /**
     * The handler receives 5858 on surface creation, 5859 on resize and 5863 when a filter group
     * or padded bitmap is discarded; release clears it.
     */
    public void setHandler(MessageHandler handler) {
        this.handler = handler;
    }

}
