/*
 * Draws either live camera frames from an external texture or an uploaded still bitmap through a
 * swappable FilterGroup, then shows the result on screen and feeds it to a VideoRecorder. A new
 * camera frame reaches onSourceChanged, which flags it and requests a render. onDrawFrame then
 * calls renderToTarget to draw the source into encodeTarget, run the pipeline from that texture
 * into previewTarget, and copy previewTarget to the default framebuffer. GL objects are built in
 * onSurfaceCreated, and setters called from other threads route GL work through runOnGlThread.
 * Dirty flags defer texture, pipeline and camera updates to the next frame or surface change, and
 * progress is reported as MessageHandler messages.
 */
package com.elvaren.android.engine.view;

import app.render.RenderConfig;
import app.gpu.GlUtil;
import app.gpu.Rotation;
import app.gpu.TexCoords;
import app.core.engine.base.camera.CameraHelper;
import render.filter.FilterGroup;
import render.filter.IdentityFilter;
import render.filter.PreviewDrawer;
import app.base.AppFlags;
import app.core.engine.gl.overlay.FrameRate;
import app.core.engine.gl.target.ExternalTexture;
import render.gl.RenderTarget;
import app.ui.base.util.MessageHandler;
import app.ui.base.util.DebugLog.Logger;
import com.elvaren.android.engine.base.ogles.GlRenderHost;
import com.elvaren.android.engine.video.VideoRecorder;
import com.elvaren.android.engine.video.model.ImageItem;
import com.elvaren.android.engine.video.model.Size;
import com.elvaren.android.engine.video.model.StopMode;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;

import com.cysavan.android.jni.ImageNativeLibrary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * onSurfaceCreated registers this renderer as the texture source's input, so each frame arrival
 * calls onSourceChanged.
 */
public class CameraGlRenderer implements GLSurfaceView.Renderer, TextureSource.TextureSourceListener {
    /**
     * Message ids sent through the MessageHandler; each must stay distinct so a receiver can tell
     * the events apart.
     */
    private static final int MSG_SURFACE_CREATED = 5858;
    private static final int MSG_SURFACE_CHANGED = 5859;
    private static final int MSG_DELETE_BITMAP = 5863;
    private static final int MSG_CAMERA_PREVIEW_READY = 6030;
    /**
     * updateAspectRatio rounds surface sides up to a multiple of this; with 2, an odd side such as
     * 1079 becomes 1080.
     */
    private static final int SURFACE_ASPECT_MULTIPLE = 2;
    private static final int MSG_ON_IMAGE_LOAD = 806;
    private static final int MSG_ON_SOURCE_CHANGED = 807;

    public enum SourceType {
        STILL_IMAGE, VIDEO
    }

    /**
     * Quad corners as x,y pairs in the order bottom-left, bottom-right, top-left, top-right;
     * updateAspectRatio scales copies of it and never changes this array.
     */
    private final float[] vertexCoords = new float[] {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f,  1.0f,
            1.0f,  1.0f,
    };

    // geometry

    private int cameraWidth;
    private int cameraHeight;

    // image
    private int imageWidth, imageHeight;
    /**
     * -1 means no still image is uploaded; hasImageTexture tests this sentinel, and loadBitmap and
     * deleteImageTexture reset it.
     */
    private int imageTexture = -1;
    /**
     * Chooses the draw path in renderToTarget: true draws imageTexture, false draws the camera's
     * external texture.
     */
    protected boolean usingImageTexture;
    private Rotation rotation = Rotation.NORMAL;
    private GLTextureAll.ScaleType scaleMode = GLTextureAll.ScaleType.CENTER_INSIDE;
    private boolean flipX, flipY;
    /**
     * Fitted image size from updateAspectRatio; the setters below can override it until the next
     * recalculation.
     */
    protected int outputWidth, outputHeight;

    // buffers

    private final FloatBuffer vertexBuffer;
    /**
     * Fitted texture coordinates from updateAspectRatio; the vertex buffer above holds the
     * matching fitted quad.
     */
    private final FloatBuffer texCoordBuffer;
    /**
     * Constant full quad used when the still image is drawn into encodeTarget.
     */
    private FloatBuffer cameraVertexBuffer;
    /**
     * Holds 180-degree, x-flipped coordinates; on the still-image path the pipeline samples
     * encodeTarget with these.
     */
    private FloatBuffer cameraTexBuffer;
    private FloatBuffer imageTexBuffer;

    // ------------------------------------------
    // Matrices

    private float[] mvpMatrix = new float[16];
    /**
     * renderToTarget combines these every frame: a frustum set from the surface aspect, the camera
     * rotation and zoom, and the look-at view.
     */
    private float[] projectionMatrix = new float[16];
    private float[] cameraMatrix = new float[16];
    private float viewMatrix[] = new float[16];
    private float[] textureMatrix = new float[16];
    /**
     * Preview width over height, e.g. 1280x720 gives about 1.778; previewDrawer receives it each
     * frame.
     */
    private float cameraAspect = 1;

    // ------------------------------------------
    private float zoomScale = 1f;
    /**
     * Must be set through setCameraHelper before startCameraPreview, which reads it before its try
     * block.
     */
    private CameraHelper cameraSource;
    protected MessageHandler handler;

    // flags

    private int frameCount;
    /**
     * Set by markCameraDirty; the next onSurfaceChanged then restarts the preview instead of only
     * reconfiguring video.
     */
    private boolean cameraDirty;
    /**
     * Set by onSourceChanged and cleared in renderToTarget once the new frame is pulled; both
     * sides hold this object's lock.
     */
    private boolean frameDirty = false;
    /**
     * Makes the next renderToTarget create the pipeline's framebuffers and size them.
     */
    protected boolean pipelineDirty;

    /**
     * Divides the height passed to the recorder; 0 is a special case in configureVideoSize.
     */
    private float previewScale = 1f;

    private FaceListener faceListener;

    private float videoSpeed = 1f; // default 1x
    private SourceType sourceType = SourceType.STILL_IMAGE;
    /**
     * cameraDrawer draws the still image into encodeTarget, previewDrawer draws camera frames, and
     * overlayDrawer copies previewTarget to the screen.
     */
    protected IdentityFilter cameraDrawer;
    private PreviewDrawer previewDrawer;
    /**
     * Receives the pipeline output; onDrawFrame returns at once while it is null or released.
     */
    protected RenderTarget previewTarget;
    private IdentityFilter overlayDrawer;
    private FrameRate overlay;
    /**
     * GL name generated in onSurfaceCreated and wrapped by textureSource.
     */
    private int textureId;
    private TextureSource textureSource;
    private GlRenderHost glHost;

    /**
     * Only CPU-side setup happens here, and GL objects wait for onSurfaceCreated. Each buffer is
     * direct, in native byte order and sized at 4 bytes per float, so GL can read it.
     */
    public CameraGlRenderer(FilterGroup doubleVibrancePipeline, GlRenderHost glHost) {
        // created but never registered with the camera
        new Camera.FaceDetectionListener() {
            @Override
            public void onFaceDetection(Camera.Face[] faces, Camera camera) {
                if(faceListener != null) {
                    faceListener.onFacesDetected(faces);
                }
            }
        };
        this.glHost = glHost;
        // The stored pipeline is destroyed later by release or when setEffectPipeline replaces it.
        this.effectPipeline = doubleVibrancePipeline;

        vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertexCoords).position(0);

        texCoordBuffer = ByteBuffer.allocateDirect(TexCoords.DEFAULT_COORDS.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        cameraVertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        cameraVertexBuffer.clear();
        cameraVertexBuffer.put(vertexCoords).position(0);

        cameraTexBuffer = ByteBuffer.allocateDirect(TexCoords.DEFAULT_COORDS.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        cameraTexBuffer.clear();
        cameraTexBuffer.put(TexCoords.getCoords(Rotation.fromDegrees(180), true, false)).position(0);

        imageTexBuffer = ByteBuffer.allocateDirect(TexCoords.DEFAULT_COORDS.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        imageTexBuffer.clear();
        imageTexBuffer.put(TexCoords.getCoords(Rotation.fromDegrees(180), true, false)).position(0);

        recorder = new VideoRecorder();
        paused = false;
        // Starts as identity; on each new frame renderToTarget hands it to
        // textureSource.setTransform and then to previewDrawer.
        Matrix.setIdentityM(textureMatrix, 0);
    }

    /**
     * deleteImageTexture runs while glHost is still set, so its deletion task is still queued;
     * once glHost and handler are cleared, runOnGlThread and requestRender do nothing.
     */
    public void release() {
        if (previewTarget != null) {
            previewTarget.release();
        }
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }
        if (overlayDrawer != null) {
            overlayDrawer.release();
        }

        deleteImageTexture();
        glHost = null;
        handler = null;

        if (encodeTarget != null) {
            encodeTarget.release();
        }
        if (cameraDrawer != null) {
            cameraDrawer.release();
        }
        if (effectPipeline != null) {
            effectPipeline.destroy();
        }
        if (recorder != null) {
            recorder.release();
        }
    }

    protected void requestRender() {
        if (glHost != null) {
            glHost.requestRender();
        }
    }

    public void markCameraDirty() {
        cameraDirty = true;
    }

    /**
     * Rebuilds the camera transform and reads the preview size. It returns false only if something
     * inside the try fails, for example when textureSource is still null because onSurfaceCreated
     * has not run. Resetting frameCount re-arms MSG_ON_SOURCE_CHANGED.
     */
    public boolean startCameraPreview() {
        cameraDirty = false;
        frameCount = 0;

        Matrix.setIdentityM(cameraMatrix, 0);
        // zoomScale is read only here, so setZoom takes effect at the next call.
        int rotation = cameraSource.getRotation();
        Matrix.rotateM(cameraMatrix, 0, rotation, 0,0,1.0f);
        Matrix.scaleM(cameraMatrix, 0, zoomScale, zoomScale, 1f);

        // Skipped until a surface size is recorded; ratio is height over width, so 1080x1920 gives
        // 1.778 and the near plane spans ±1 in x and ±1.778 in y.
        if (surfaceHeight > 0 && surfaceWidth > 0) {
            float ratio = (float) surfaceHeight / surfaceWidth;
            Matrix.frustumM(projectionMatrix, 0, -1, 1, -ratio, ratio, 5, 7);
            Matrix.rotateM(projectionMatrix, 0, 0, 0, 0, 1.0f);
        }


        try {
            Camera.Size cameraSize = cameraSource.getPreviewSize();

            cameraWidth = cameraSize.width;
            cameraHeight = cameraSize.height;

            textureSource.setSize(cameraWidth, cameraHeight);
            textureSource.setCamera(cameraSource);


            Logger.log("ggg setCameraPreivew preview : " + cameraWidth + " x " + cameraHeight);
            cameraAspect = ((float) cameraWidth) / (cameraHeight);


            // The setup is queued to the GL thread, where it only acts in VIDEO mode.
            if (recorder != null) {
                runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        setupVideoPreview();
                    }
                });
                // The ready message goes out right away, not after the queued setup has run.
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_CAMERA_PREVIEW_READY);
                }
            }
            return true;
        } catch (Exception e) {
            Logger.log("ggg setCameraPreivew error : " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Cancels in VIDEO mode whether or not recording is active; stopVideoRecording checks
     * isRecording first and takes the mode from the caller.
     */
    public void stopVideo() {
        if (sourceType != SourceType.VIDEO) return;

        if (recorder != null) {
            recorder.stopRecording(StopMode.CANCEL);
        }
    }

    /**
     * The old pipeline is destroyed, so callers must not reuse it. The new one's framebuffers are
     * created lazily by the next renderToTarget. queueEffectPipeline runs this on the GL thread.
     */
    public void setEffectPipeline(FilterGroup pipeline) {
        if (pipeline == null) return;

        if (effectPipeline != null) {
            effectPipeline.destroy();
        }
        effectPipeline = pipeline;
        pipelineDirty = true;
        requestRender();
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    /**
     * Returns 0x0 outside VIDEO mode; the recorder's video size, unlike getVideoSize, which asks
     * for its record size.
     */
    public Size getVideoPreviewSize() {
        if (sourceType != SourceType.VIDEO) return new Size(0, 0);
        if (recorder == null) return new Size(0, 0);
        return recorder.getVideoSize();
    }

    /**
     * The field is written at once, so the queued task reads the latest value. Switching to VIDEO
     * clears paused, queues deletion of any still image and configures the recorder; switching to
     * STILL_IMAGE only changes the field.
     */
    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;

        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                Logger.log("width " + surfaceWidth);
                if (CameraGlRenderer.this.sourceType != SourceType.STILL_IMAGE) {
                    paused = false;
                    deleteImageTexture();
                    setupVideoPreview();
                }
            }
        });
    }

    /**
     * Does nothing unless in VIDEO mode with a camera helper and a preview size above zero;
     * exceptions are dropped.
     */
    private void setupVideoPreview() {
        if (sourceType == SourceType.VIDEO && cameraSource != null) {
            try {
                Camera.Size size = cameraSource.getPreviewSize();
                if (size != null && size.width > 0 && size.height > 0) {

                    Logger.log("TexFrameStorage mode2 " + sourceType);

                    configureVideoSize(size, surfaceWidth, surfaceHeight);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Holds the same lock as frameDirty. The recorder receives the computed h before w: a 1280x720
     * preview with scale 1 passes 720 and 1280, scale 0.5 makes h 1440, and scale 0 makes h 1280.
     */
    private synchronized void configureVideoSize(Camera.Size size, int previewWidth, int previewHeight) {
        Logger.log("TexFrameStorage mode3 " + sourceType);
        int h = size.height;
        int w = size.width;
        if(previewScale == 0f) {
            h = size.width;
        }
        else {
            h = (int)((float)h / previewScale);
        }
        boolean flag = recorder.initFromSurface(previewWidth, previewHeight, h, w, glHost.getEglHelper());
        Logger.log("setup b612 preview size: w:" + h + " h:" + h + " " + flag + " " + imageWidth + " " + imageHeight);
    }

    public FilterGroup getEffectPipeline() {
        return effectPipeline;
    }

    /**
     * Same test as isVideoPlaying: in VIDEO mode, whether the recorder finished initializing.
     */
    public boolean isVideoReady() {
        if (sourceType != SourceType.VIDEO) return false;
        if (recorder != null) {
            return recorder.isInitDone();
        }
        return false;
    }

    /**
     * Queued because glDeleteTextures needs the GL context. Afterwards hasImageTexture is false,
     * renderToTarget falls back to the camera path, and the surface callbacks no longer take their
     * still-image early return.
     */
    public void deleteImageTexture() {
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                GLES20.glDeleteTextures(1, new int[] { imageTexture }, 0);
                imageTexture = -1;
                usingImageTexture = false;
            }
        });
    }

    /**
     * Runs on the GL thread through setImageBitmapWithOptions. Any previous texture is deleted
     * first, so only one still image is held at a time.
     */
    private void loadBitmap(Bitmap bitmap, boolean willRecycle, MessageHandler handler,
                            FilterGroup groups, Rotation rotation, boolean flipX, boolean flipY) {
        if (bitmap == null) return;
        if (bitmap == null || (bitmap != null && bitmap.isRecycled())) {
            Logger.log("setImageBitmap error : " + (bitmap == null) + " " +(bitmap == null || bitmap.isRecycled()));
            return;
        }

        if (imageTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{imageTexture}, 0);
            imageTexture = -1;
            usingImageTexture = false;
        }

        Bitmap resizeBitmap = null;
        // pad odd widths by one pixel before uploading
        boolean resize = (bitmap.getWidth() % 2 == 1);

        Logger.log("setImageBitmap start resizeBitmap jni : " + resize + " " + bitmap.getHeight());

        if(resize == true) {
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setFilterBitmap(true);

            resizeBitmap = Bitmap.createBitmap(bitmap.getWidth() + (bitmap.getWidth() % 2), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resizeBitmap);
            canvas.drawARGB(0, 0,0,0);
            canvas.drawBitmap(bitmap, 0, 0, p);
        }


        usingImageTexture = true;
        if(resizeBitmap != null) {
            imageTexture = ImageNativeLibrary.glTexImage2D(resizeBitmap, -1);
        }
        else {
            imageTexture = ImageNativeLibrary.glTexImage2D(bitmap, -1);
        }


        // Sizes come from the source bitmap, not the padded copy, so a 1081-wide image still
        // reports 1081; they are read before the bitmap may be recycled below.
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();

        // MSG_DELETE_BITMAP goes to the field handler and can be sent twice, once for the caller's
        // bitmap and once for the padded copy; MSG_ON_IMAGE_LOAD goes to the handler argument.
        if (willRecycle && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            if(this.handler != null) {
                this.handler.sendEmptyMessage(MSG_DELETE_BITMAP);
            }
        }

        if (resizeBitmap != null && !resizeBitmap.isRecycled()) {
            resizeBitmap.recycle();
            if(this.handler != null) {
                this.handler.sendEmptyMessage(MSG_DELETE_BITMAP);
            }
        }

        if (handler != null) {
            handler.sendEmptyMessage(MSG_ON_IMAGE_LOAD);
        }

        // A null rotation keeps the previous orientation and flips, which is what setImageBitmap
        // relies on.
        if (rotation != null) {
            this.rotation = rotation;
            this.flipX = flipX;
            this.flipY = flipY;
        }

        Logger.log("setImageBitmap start resizeBitmap jni2 : " + rotation);

        // Recomputes the fitted geometry for the new size; it does nothing until a surface size is
        // known.
        updateAspectRatio();

        Logger.log("setImageBitmap end : " + imageWidth + " " + imageHeight + " " + imageTexture + " " + willRecycle);

        if (groups != null) {
            setEffectPipeline(groups);
        }
    }

    /**
     * Draws in two passes: the source into encodeTarget, then the pipeline from encodeTarget's
     * texture into finalTarget. It returns false without drawing when encodeTarget is missing or
     * released, and onDrawFrame then skips the screen copy.
     */
    private boolean renderToTarget(RenderTarget finalTarget) {
        if (encodeTarget == null || encodeTarget.isReleased()) return false;

        // Locked so a flag set concurrently by onSourceChanged is not cleared before its frame is
        // pulled.
        synchronized (this) {
            if (frameDirty) {
                textureSource.recycle();
                textureSource.setTransform(textureMatrix);
                frameDirty = false;
            }
        }

        // Sizes the pipeline to previewTarget, which onSurfaceChanged resized to the surface.
        if (pipelineDirty) {
            Logger.log("GLEncodingWork update shader");
            if (effectPipeline != null) {
                effectPipeline.createFrameBuffers();
                effectPipeline.onSizeChanged(previewTarget.getWidth(), previewTarget.getHeight());
            }
            pipelineDirty = false;
        }

        // Without a pipeline the source is drawn into whatever framebuffer is bound, which from
        // onDrawFrame is previewTarget, and the second pass draws nothing.
        if (effectPipeline != null) {
            encodeTarget.bind();
            GLES20.glViewport(0, 0, encodeTarget.getWidth(), encodeTarget.getHeight());
        }

        // apply the view transformation
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, cameraMatrix, 0);
        // apply the projection and view transformation
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
        // The still image uses the constant quad with the fitted texture coordinates; camera
        // frames use the combined matrix and aspect.
        if (usingImageTexture) {
            cameraDrawer.draw(imageTexture, cameraVertexBuffer, texCoordBuffer);
        } else {
            previewDrawer.draw(textureId, mvpMatrix, textureMatrix, cameraAspect);
        }

        finalTarget.bind();
        GLES20.glViewport(0, 0, finalTarget.getWidth(), finalTarget.getHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glClearColor(1f, 1f, 1f, 1f);
        if (effectPipeline != null) {
            if (usingImageTexture) {
                // The still-image path passes the fitted quad with the fixed cameraTexBuffer
                // coordinates, so the fitting happens in this pass.
                effectPipeline.draw(encodeTarget.getTextureId(), finalTarget, vertexBuffer, cameraTexBuffer);
            } else {
                effectPipeline.draw(encodeTarget.getTextureId(), finalTarget );
            }
        }
        return true;
    }

    /**
     * Zero until an onSurfaceChanged that does not return early; startCameraPreview and
     * updateAspectRatio skip their sizing while either is zero.
     */
    private int surfaceWidth, surfaceHeight;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.log("onSurfaceChanged " + hasImageTexture() + " surface size : " + width + " x " + height);
        if (hasImageTexture()) {
            if (handler != null) {
                handler.sendEmptyMessage(MSG_SURFACE_CHANGED);
            }
            return;
        }

        if (paused) {
            if (handler != null) {
                handler.sendEmptyMessage(MSG_SURFACE_CHANGED);
            }
            return;
        }


        if (previewTarget != null) {
            previewTarget.resize(width, height);
        }
        if (encodeTarget != null) {
            encodeTarget.resize(width, height);
        }
        if (overlayDrawer != null) {
            overlayDrawer.onSizeChanged(width, height);
        }
        if (effectPipeline != null) {
            effectPipeline.onSizeChanged(width, height);
        }

        surfaceWidth = width;
        surfaceHeight = height;
        updateAspectRatio();

        // The view matrix puts the eye at z=5 and the near plane is 5, so the z=0 quad lies on the
        // near plane: x spans ±1 and y spans ±height/width, e.g. ±1.778 for 1080x1920.
        float aspectRatio = ( (float) height / width);
        Matrix.frustumM(projectionMatrix, 0, -1f, 1f, -aspectRatio, aspectRatio, 5, 7);

        if (handler != null) {
            // Removing before sending leaves at most one pending MSG_SURFACE_CHANGED.
            handler.removeMessages(MSG_SURFACE_CHANGED);
            handler.sendEmptyMessage(MSG_SURFACE_CHANGED);
        }

        // A camera marked dirty is restarted in full; otherwise only the recorder is reconfigured
        // for the new size.
        if (cameraDirty) {
            startCameraPreview();
        } else {
            Logger.log("TexFrameStorage mode " + sourceType);
            setupVideoPreview();
        }
    }

    /**
     * Exceptions from renderToTarget are swallowed and drawing continues, while a false result
     * ends the frame before anything reaches the screen.
     */
    @SuppressLint("WrongCall")
    @Override
    public void onDrawFrame(GL10 gl) {
        if (previewTarget == null) return;
        if (previewTarget.isReleased()) return;

        previewTarget.bind();
        GLES20.glViewport(0, 0, previewTarget.getWidth(), previewTarget.getHeight());

        try {
            if (!renderToTarget(previewTarget)) return;
        } catch (Exception e) {

        }

        // Framebuffer 0 is the window surface; overlayDrawer copies previewTarget's texture onto
        // it.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, previewTarget.getWidth(), previewTarget.getHeight());
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        if (overlayDrawer != null) {
            overlayDrawer.draw(previewTarget.getTextureId(), null);
        }

        // The recorder gets the same texture with a wall-clock millisecond timestamp and the speed
        // factor.
        if (sourceType == SourceType.VIDEO) {
            if (recorder != null) {
                recorder.onDrawFrame(System.currentTimeMillis(), previewTarget.getTextureId(), videoSpeed);
            }
        }

        // An overlay set after onSurfaceCreated is initialized here on its first draw.
        if (overlay != null) {
            if (!overlay.isInitialized()) {
                overlay.init();
            }
            overlay.draw();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GlUtil.loadGlVersion();
        if (sourceType == SourceType.STILL_IMAGE) {
            Logger.log("onSurfaceCreated " + hasImageTexture() + " gpu level : " + GlUtil.gpuTier);
            if (hasImageTexture()) {
                if (effectPipeline != null) {
                    pipelineDirty = true;
                }
                return;
            }
        } else {
            Logger.log("onSurfaceCreated  gpu level : " + GlUtil.gpuTier);

            if(paused) {
                return;
            }
        }

        GLES20.glClearColor(0f, 0f, 0f,1f);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        // init texture

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];

        // setInput(this) makes the texture source report new frames through onSourceChanged.
        textureSource = new ExternalTexture(textureId);
        textureSource.setInput(this);

        // The value from textureSource.getTextureId is used as the bind target here, in
        // setTextureParams and in the PreviewDrawer constructor.
        GLES20.glBindTexture(textureSource.getTextureId(), textureId);
        GlUtil.setTextureParams(textureSource.getTextureId(), GLES20.GL_LINEAR, GLES20.GL_LINEAR);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        previewTarget = new RenderTarget();
        overlayDrawer = new IdentityFilter();
        overlayDrawer.init();

        encodeTarget = new RenderTarget();
        previewDrawer = new PreviewDrawer(textureSource.getTextureId());
        previewDrawer.init();

        // Cleared under the lock onSourceChanged uses, so no flag from before this setup survives.
        synchronized (this) {
            frameDirty = false;
        }
        if (overlay != null) {
            overlay.init();
        }
        if (effectPipeline != null) {
            pipelineDirty = true;
        }

        // Texture limits are queried only while RenderConfig.maxTextureSize is still 0.
        if (RenderConfig.maxTextureSize == 0) {
            GlUtil.configureTextureLimits();
        }

        AppFlags.init();

        // Eye at (0,0,5) looking at the origin with y up, matching the near plane of 5 in the
        // projection.
        Matrix.setLookAtM(viewMatrix, 0, 0, 0, 5, 0, 0, 0, 0, 1, 0);
        cameraDrawer = new IdentityFilter();
        cameraDrawer.init();

        if (recorder != null) {
            recorder.initRecorder();
        }

        // Removing before sending leaves at most one pending MSG_SURFACE_CREATED.
        if (handler != null) {
            handler.removeMessages(MSG_SURFACE_CREATED);
            handler.sendEmptyMessage(MSG_SURFACE_CREATED);
        }
    }

    private boolean paused;
    protected RenderTarget encodeTarget;
    protected FilterGroup effectPipeline;
    private VideoRecorder recorder;

    /**
     * Re-arms MSG_ON_SOURCE_CHANGED, which fires when frameCount reaches 1.
     */
    public void resetFrameCount() {
        frameCount = 0;
    }

    public void setCameraHelper(CameraHelper cameraHelper) {
        this.cameraSource = cameraHelper;
    }

    /**
     * Releases any current overlay; the new one is initialized in onSurfaceCreated or on its first
     * draw.
     */
    public void setOverlay(FrameRate rate) {
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }

        this.overlay = rate;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public void setFaceListener(FaceListener listener) {
        this.faceListener = listener;
    }

    /**
     * Silently drops the task when glHost is null, which is the case after release.
     */
    protected void runOnGlThread(Runnable runnable) {
        if (glHost != null) {
            glHost.queueEvent(runnable);
        }
    }

    @Override
    public synchronized void onSourceChanged(TextureSource source) {
        if (frameCount == 1) {
            if (handler != null) {
                handler.sendEmptyMessage(MSG_ON_SOURCE_CHANGED);
            }
        }
        frameCount++;

        frameDirty = true;
        requestRender();
    }
    
    /**
     * A coordinate of 0 moves in to cx and any other value moves to 1 - cx; with cx 0.359, 0
     * becomes 0.359 and 1 becomes 0.641.
     */
    private float flipCoord(float c, float cx) {
        return (c == 0f) ? cx : (1f - cx);
    }

    /**
     * Fits the rotated image into the rounded surface size and rewrites vertexBuffer and
     * texCoordBuffer, which renderToTarget reads. It does nothing while the surface or image size
     * is zero.
     */
    protected void updateAspectRatio() {
        if (surfaceWidth == 0 || surfaceHeight == 0) return;
        if (imageWidth == 0 || imageHeight == 0) return;


        float cumulRatioWidth = imageWidth;
        float cumulRatioHeight = imageHeight;

        // A quarter turn swaps sides: a 1080x540 image rotated 90 degrees is fitted as 540x1080.
        if (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270) {
            cumulRatioWidth = imageHeight;
            cumulRatioHeight = imageWidth;
        }

        int sWidth, sHeight;

        // Rounds an odd side up, so a 1079-wide surface is treated as 1080.
        if(surfaceWidth % SURFACE_ASPECT_MULTIPLE == 1) {
            sWidth = surfaceWidth + 1;
        } else {
            sWidth = surfaceWidth;
        }

        if(surfaceHeight % SURFACE_ASPECT_MULTIPLE == 1) {
            sHeight = surfaceHeight + 1;
        } else {
            sHeight = surfaceHeight;
        }

        //빈 화면을 최대한 좁힌다.
        float ratioW = sWidth / cumulRatioWidth;
        float ratioH = sHeight / cumulRatioHeight;

        // The smaller scale makes the whole image fit inside the surface. In the example,
        // ratioWidth is 1080/1080 = 1 and ratioHeight is 1920/540 ≈ 3.556, so the quad's y corners
        // shrink to about ±0.281 while x stays at ±1.
        float ratioMax = Math.min(ratioW, ratioH);
        // For the rotated example on 1080x1920, ratioW is 2 and ratioH about 1.778, so the output
        // is 960x1920.
        this.outputWidth = Math.round(cumulRatioWidth * ratioMax);
        this.outputHeight = Math.round(cumulRatioHeight * ratioMax);

        Logger.log("aspect collmode : " + hasImageTexture() + " imgRotation : " + rotation + " - ratioW : " + ratioW + ", " + sWidth + " / " + cumulRatioWidth + " - ratioH : " + ratioH + ", " + sHeight + " / " + cumulRatioHeight);
        Logger.log("aspect - ratioMax : " + ratioMax + ", sWidth : " + outputWidth + " sHeight" +  outputHeight + " " + ((float)sWidth / outputWidth) + " " + ((float)sHeight / outputHeight));

        // Both ratios are at least 1 and at least one is about 1; the rotated example gives 1.125
        // for width and 1 for height.
        float ratioHeight = ((float)sHeight / (float)outputHeight);
        float ratioWidth = ((float)sWidth / (float)outputWidth);

        float[] textureCords = TexCoords.getCoords(rotation, flipX, flipY);

        float[] modifyVertex = null;
        // CENTER_CROP keeps the full quad and trims texture coordinates; any other scale type
        // shrinks the quad instead.
        if (scaleMode == GLTextureAll.ScaleType.CENTER_CROP) {
            // Even-indexed texture coordinates are inset by distVertical, which comes from the
            // height ratio. Odd-indexed ones are inset by distHorizontal, which comes from the
            // width ratio. With ratioHeight ≈ 3.556, distVertical ≈ (1 - 0.281) / 2 ≈ 0.359, and
            // with ratioWidth = 1, distHorizontal is 0.
            float distVertical = (1f - 1f / ratioHeight)/ 2;
            float distHorizontal = (1f - 1f / ratioWidth) / 2;
            textureCords = new float[] {
                    flipCoord(textureCords[0], distVertical), flipCoord(textureCords[1], distHorizontal),
                    flipCoord(textureCords[2], distVertical), flipCoord(textureCords[3], distHorizontal),
                    flipCoord(textureCords[4], distVertical), flipCoord(textureCords[5], distHorizontal),
                    flipCoord(textureCords[6], distVertical), flipCoord(textureCords[7], distHorizontal),
            };

            modifyVertex = vertexCoords.clone();

        } else {
            // In the rotated example x corners become ±1/1.125 ≈ ±0.889 and y stays at ±1, leaving
            // side bars.
            modifyVertex = new float[] {
                    vertexCoords[0] / ratioWidth, vertexCoords[1] / ratioHeight,
                    vertexCoords[2] / ratioWidth, vertexCoords[3] / ratioHeight,
                    vertexCoords[4] / ratioWidth, vertexCoords[5] / ratioHeight,
                    vertexCoords[6] / ratioWidth, vertexCoords[7] / ratioHeight};
        }

        vertexBuffer.clear();
        vertexBuffer.put(modifyVertex).position(0);
        texCoordBuffer.clear();
        texCoordBuffer.put(textureCords).position(0);

    }

    public interface FaceListener {
        public void onFacesDetected(Camera.Face[] faces);
    }

    public interface FrameCaptureListener {
        public void onCaptured(Bitmap encodedBitmap, Bitmap renderedBitmap);
    }

    /**
     * Both bitmaps are captured on the calling thread before posting; only the listener call goes
     * through handler, which must be set, while listener may be null.
     */
    public void captureFrame(boolean needEncoded, int previewWidth, boolean resizeWidth, boolean filter, FrameCaptureListener listener) {
        final Bitmap encodedBitmap = needEncoded ? captureEncodedBitmap(previewWidth, resizeWidth, filter) : null;
        final Bitmap renderedBitmap = captureRenderedBitmap(previewWidth, resizeWidth, filter);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCaptured(encodedBitmap, renderedBitmap);
                }
            }
        });
    }

    public boolean hasImageTexture() {
        return (imageTexture != -1);
    }

    public void queueEffectPipeline(final FilterGroup pipeline) {
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                setEffectPipeline(pipeline);
            }
        });
    }

    /**
     * Keeps the current orientation and pipeline because rotation and groups are null.
     */
    public void setImageBitmap(Bitmap bitmap, boolean willRecycle, MessageHandler handler) {
        setImageBitmapWithOptions(bitmap, willRecycle, handler, null, null, false, false);
    }

    /**
     * A null bitmap is dropped before queueing; the recycled check and the upload happen in
     * loadBitmap on the GL thread.
     */
    public void setImageBitmapWithOptions(final Bitmap bitmap, final boolean willRecycle,
                                          final MessageHandler handler, final FilterGroup groups,
                                          final Rotation rotation, final boolean flipX, final boolean flipY) {
        if (bitmap == null) return;
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                loadBitmap(bitmap, willRecycle, handler, groups, rotation, flipX, flipY);
            }
        });
    }

    /**
     * Takes effect at the next updateAspectRatio call.
     */
    public void setScaleMode(GLTextureAll.ScaleType scaleType) {
        this.scaleMode = scaleType;
    }

    public void setOutputWidth(int previewWidth) {
        outputWidth = previewWidth;
    }

    public void setOutputHeight(int previewHeight) {
        outputHeight = previewHeight;
    }

    public Size getVideoSize() {
        if (sourceType != SourceType.VIDEO) return new Size(0, 0);
        if (recorder == null) return new Size(0, 0);
        return recorder.getRecordSize();
    }

    /**
     * Only still-image geometry uses this; camera frames take their rotation from the camera
     * helper in startCameraPreview.
     */
    public void setRotation(Rotation rotation) {
        this.rotation = rotation;

        updateAspectRatio();
    }

    /**
     * When a pipeline is set, encodeTarget holds the frame before it and previewTarget the result
     * after it; both targets exist only after onSurfaceCreated.
     */
    public Bitmap captureEncodedBitmap(int previewWidth, boolean resizeWidth, boolean filter) {
        return encodeTarget.captureBitmap(previewWidth, resizeWidth, filter);
    }

    public Bitmap captureRenderedBitmap(int previewWidth, boolean resizeWidth, boolean filter) {
        return previewTarget.captureBitmap(previewWidth, resizeWidth, filter);
    }

    public void setZoom(float zoomScale) {
        this.zoomScale = zoomScale;
    }

    /**
     * Also forwarded to the recorder so it can send its own messages.
     */
    public void setMessageHandler(MessageHandler handler) {
        this.handler = handler;
        if (recorder != null) {
            recorder.setHandler(handler);
        }
    }

    public boolean startVideoRecording(final ImageItem item, final boolean useMediaCodec) {
        if (sourceType != SourceType.VIDEO) return false;
        if (recorder != null) {
            return recorder.startRecording(item, useMediaCodec);
        }

        return false;
    }

    public void stopVideoRecording(StopMode stopMode) {
        if (sourceType != SourceType.VIDEO) return;
        if (recorder != null && recorder.isRecording()) {
            recorder.stopRecording(stopMode);
        }
    }

    /**
     * Same test as isVideoReady.
     */
    public boolean isVideoPlaying() {
        if (sourceType != SourceType.VIDEO) return false;
        if (recorder != null) {
            return recorder.isInitDone();
        }

        return false;
    }

    public boolean isVideoActive() {
        if (sourceType != SourceType.VIDEO) return false;
        if (recorder != null) {
            return recorder.isRecording();
        }

        return false;
    }

    /**
     * Pausing toggles only while a recording is active.
     */
    public void togglePauseRecording() {
        if (isVideoActive()) {
            recorder.togglePause();
        }
    }

    public boolean isRecordingPaused() {
        return isVideoActive() && recorder.isPaused();
    }

    /**
     * Read by onSurfaceChanged in any mode and by onSurfaceCreated only in VIDEO mode.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * 0 makes configureVideoSize use the preview width as height; other values divide the preview
     * height.
     */
    public void setPreviewScale(float previewScale) {
        this.previewScale = previewScale;
    }
}
