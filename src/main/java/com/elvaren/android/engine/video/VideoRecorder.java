/*
 * Bridges a GL render thread and a recording controller: each drawn frame's texture is redrawn
 * through crop coordinates into a framebuffer taken from the shared FrameBufferPool singleton and
 * handed to CandyRecorderController. The expected order is setHandler, initRecorder,
 * initFromSurface (which sizes the pool through ensureTexFrames and sets initDone), startRecording
 * (which writes cropTexBuffer), onDrawFrame per frame, then stopRecording and release.
 * cropTexBuffer, initDone and unwrittenFrameCount are the state shared between these calls. Static
 * helpers pick the global frame rate, the encode size and a collage grid layout.
 */
package com.elvaren.android.engine.video;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Build;

import app.ui.base.util.DebugLog.Logger;
import app.ui.base.util.MessageHandler;
import app.gpu.DeviceInfo;
import app.gpu.Rotation;
import app.gpu.TexCoords;
import app.render.RenderConfig;

import com.elvaren.android.engine.base.ogles.EglHelper;
import com.elvaren.android.engine.base.ogles.framebuffer.TextureFramebuffer;
import com.elvaren.android.engine.video.model.EncoderConfig;
import com.elvaren.android.engine.video.model.FrameBufferPool;
import com.elvaren.android.engine.video.model.ImageItem;
import com.elvaren.android.engine.video.model.RecordConfig;
import com.elvaren.android.engine.video.model.Size;
import com.elvaren.android.engine.video.model.StopMode;
import com.elvaren.android.engine.video.render.frame.FrameDrawer;
import com.elvaren.android.engine.video.render.frame.RecordFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VideoRecorder {
    /**
     * Created once by initRecorder and set to null by release; togglePause, isPaused and
     * isFrameReady call it directly, so initRecorder must have run first.
     */
    private CandyRecorderController recorder;
    private FrameDrawer frameDrawer = new FrameDrawer();
    private MessageHandler handler;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    private FloatBuffer recordTexBuffer;
    private FloatBuffer previewTexBuffer;
    /**
     * Starts as TexCoords.coords and is rewritten by every successful startRecording; captureFrame
     * reads it as the texture coordinates for each pool frame.
     */
    private FloatBuffer cropTexBuffer;
    private FloatBuffer encodeVertexBuffer;
    private int videoWidth;
    private int videoHeight;
    private boolean initDone;
    /**
     * Set only by an initFromSurface call that changes the size, and passed to recordFrame on
     * every captured frame.
     */
    private EglHelper glRenderer;

    /**
     * Every buffer is direct and native-ordered at 4 bytes per float, as GL vertex attribute
     * pointers need.
     */
    public VideoRecorder() {
        // initialize vertex byte buffer for shape coordinates
        vertexBuffer = ByteBuffer.allocateDirect(RecordConfig.vertexCoords.length * 4).
                order(ByteOrder.nativeOrder()).
                asFloatBuffer();
        // put advances the position to the end, so it is reset to 0 for GL to read from the first
        // coordinate.
        vertexBuffer.put(RecordConfig.vertexCoords).position(0);

        textureBuffer = ByteBuffer.allocateDirect(RecordConfig.vertexCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        recordTexBuffer = ByteBuffer.allocateDirect(TexCoords.coords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        previewTexBuffer = ByteBuffer.allocateDirect(TexCoords.coords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        cropTexBuffer = ByteBuffer.allocateDirect(TexCoords.coords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();


        encodeVertexBuffer = ByteBuffer.allocateDirect(RecordConfig.vertexCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        encodeVertexBuffer.clear();
        encodeVertexBuffer.put(RecordConfig.vertexCoords);

        recordTexBuffer.clear();
        recordTexBuffer.put(TexCoords.coords).position(0);

        cropTexBuffer.clear();
        cropTexBuffer.put(TexCoords.coords).position(0);

        previewTexBuffer.clear();
        previewTexBuffer.put(TexCoords.getCoords(Rotation.NORMAL, false, true)).position(0);

        initTextureBuffer();
        // Stays false until ensureTexFrames has built the pool; onDrawFrame drops frames
        // meanwhile.
        initDone = false;
        unwrittenFrameCount = 0;


    }


    /**
     * Passes the GL maximum texture size to DeviceInfo.
     */
    private void initMaxTextureSize() {
        // glGetIntegerv needs a current GL context, so initRecorder's first call must run on the
        // GL thread.
        int mMaxTextureSize;
        int[] vals = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, vals, 0);
        mMaxTextureSize = vals[0];
        DeviceInfo.initLevel(mMaxTextureSize);
    }

    /**
     * Writes the global RecordConfig.fps in stages, each overriding the one before: a base by
     * performance level, then a MediaCodec table by encoder kind, level and SDK, then
     * RenderConfig.defaultLimit unless it is 9999, then a cap of 20 on Nexus. Example: level 2,
     * hardware MediaCodec, SDK 22 gives 15 then 20; a defaultLimit of 24 makes it 24; on Nexus it
     * ends at 20.
     */
    public static void setupFps() {
        int devLevel = DeviceInfo.getPerformanceLevel();

        if (1 == devLevel) {
            RecordConfig.fps = 10;
        } else if (2 == devLevel) {
            RecordConfig.fps = 15;
        } else {
            RecordConfig.fps = 20;
        }

        /**
         * 만약. 미디어 엔코더를 사용한다면...
         * 이하의 경우엔 이렇게 한다.
         */
        if (RecordConfig.useMediaCodec) {
            if (RecordConfig.isHwEncoder()) {
                if (devLevel == 1) {//slow hw
                    RecordConfig.fps = 15;
                } else {//med, high hw
                    if (DeviceInfo.getSdkVersion() < 21) {//under lol5.0
                        RecordConfig.fps = 15;
                    } else if (DeviceInfo.getSdkVersion() < 23) { //under mar6
                        RecordConfig.fps = 20;
                    } else {
                        RecordConfig.fps = 30;
                    }
                }
            } else {
                if (devLevel == 1) {//slow sw
                    RecordConfig.fps = 15;
                } else {//med, high sw
                    RecordConfig.fps = 30;
                }
            }
        }

        if (RenderConfig.defaultLimit != 9999 && RecordConfig.fps != RenderConfig.defaultLimit) {
            Logger.info("update to hw cam fps (" + RecordConfig.fps + "!=" + RenderConfig.defaultLimit + "*)");
            RecordConfig.fps = RenderConfig.defaultLimit;
        }

        if (DeviceInfo.isNexus()) {
            if (RecordConfig.fps > 20) {
                Logger.info("low cpu device => fps 20");
                RecordConfig.fps = 20;
            }
        }

        Logger.info("SetupFPS: devLevel:" + devLevel + " MedeaEnc:" + RecordConfig.useMediaCodec + " FPS:" + RecordConfig.fps);
    }

    /**
     * Rotating by 0 degrees about the centre maps the points onto themselves, so the buffer holds
     * the table as written, 8 floats.
     */
    private void initTextureBuffer() {
        float[] textureCords = new float[]{
                0, 1,
                1, 1,
                0, 0,
                1, 0
        };

        Matrix matrix = new Matrix();
        matrix.postRotate(0, .5f, .5f);
        matrix.mapPoints(textureCords);

        textureBuffer = ByteBuffer.allocateDirect(8 * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        textureBuffer.put(textureCords).position(0);
    }

    /**
     * ensureTexFrames runs first and sets initDone to true, so the early return happens whenever
     * width and height equal the stored video size. Example: a second call with 720x1280 returns
     * false and keeps the old glRenderer. On the first call the stored size is 0x0, so any
     * non-zero size returns true after the handler gets message 6030.
     */
    public boolean initFromSurface(int inWidth, int inHeight, int width, int height, EglHelper glRenderer) {
        Logger.info("Jordan memory w" + width + " h:" + height + " / " + inWidth + " / " + inHeight);
        ensureTexFrames(inWidth, inHeight);

        if (this.videoWidth == width && this.videoHeight == height && initDone) {
            Logger.info("Jordan memory: onSurfaceChanged() size is the same => stop init from surface change");
            return false;
        }

        if (handler != null)
            handler.sendEmptyMessage(6030);

        this.videoWidth = width;
        this.videoHeight = height;
        this.glRenderer = glRenderer;
        return true;
    }

    public Size getVideoSize() {
        return new Size(videoWidth, videoHeight);
    }

    public boolean isInitDone() {
        return initDone;
    }

    public boolean isFrameReady() {
        return recorder.isRecording();
    }

    /**
     * Unlike isFrameReady, returns false when no controller exists.
     */
    public boolean isRecording() {
        return recorder != null ? recorder.isRecording() : false;
    }

    /**
     * 만들때 한번..
     * 이것저것 만든다.
     */
    public void initRecorder() {
        if (recorder == null) {
            initMaxTextureSize();
            EncoderConfig encoderConfig = new EncoderConfig(RecordConfig.audioSampleRate);
            recorder = new CandyRecorderController(encoderConfig, handler);
        }

        if (frameDrawer != null) {
            frameDrawer.reset();
        }
    }

    /**
     * The pool is released first; with recorder null afterwards, a later initRecorder builds a new
     * controller.
     */
    public void release() {


        Logger.warn("memory: releaseGL()");
        releaseFrames();

        handler = null;
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        TextureFramebuffer.checkGlError("releaseGL");
    }

    /**
     * The pool is a process-wide singleton, so this frees it for every user; initDone false makes
     * onDrawFrame drop frames until ensureTexFrames runs again.
     */
    public void releaseFrames() {
        FrameBufferPool.getInstance().release();

        initDone = false;
    }


    public synchronized void togglePause() {
        recorder.togglePause();
    }

    public boolean isPaused() {
        return recorder.isPaused(true);
    }

    /**
     * Rounds a non-negative x up to the next multiple of n, which must be non-zero. Example:
     * alignUp(213, 8) has r = 5, giving 216; alignUp(216, 8) stays 216.
     */
    static int alignUp(int x, int n) {
        int r = x % n;
        if (r != 0) {
            x += n - r;
        }
        return x;
    }

    /**
     * Counts consecutive NOT_WRITTEN results for frames taken from the pool; only
     * WRITTEN_AND_ENCODED resets it, and frames recorded without a pool frame leave it unchanged.
     */
    private int unwrittenFrameCount;

    /**
     * Shares this instance's lock with captureFrame and togglePause. Example: after ten unwritten
     * frames in a row RecordConfig.debug turns false, muting per-frame logs until a frame is
     * written and encoded.
     */
    public synchronized void onDrawFrame(long ts, int vidRtwTex, float cvrdgbCrop) {
        if (!initDone) {
            Logger.warn("onDrawFrame() initDone false");
            return;
        }

        // detailed logging only while fewer than 10 frames in a row were not written
        RecordConfig.debug = unwrittenFrameCount < 10;

        captureFrame(vidRtwTex, cvrdgbCrop);
    }

    /**
     * Returns false without a controller or while one is recording; otherwise builds the crop
     * coordinates and starts the controller.
     */
    public boolean startRecording(ImageItem img, boolean useMediaCodec) {
        if (recorder == null) {
            Logger.error("mCandyRecorder is null");
            return false;
        }

        if (recorder.isRecording()) {
            Logger.warn("Recording is already started. ignore startRecording()");
            return false;
        }

        Rotation sizeSrcRot = toTexRotation(img.rotation);
        boolean isPortrait = Rotation.isPortrait(sizeSrcRot);

        Logger.info("Rotation:" + sizeSrcRot + " horzFlip:" + img.flipped);
        float[] sizeSrcVertex;

        // Portrait and landscape pass the flip flag in different positions, and landscape inverts
        // it.
        if (isPortrait) {
            sizeSrcVertex = TexCoords.getCoords(sizeSrcRot, img.flipped, true);
        } else {
            sizeSrcVertex = TexCoords.getCoords(sizeSrcRot, false, !img.flipped);
        }

        Logger.info("startRecording:RenderPreview WH:" + this.videoWidth + "/" + this.videoHeight + " encoderOutWH:" + img.region.width() + "/" + img.region.height());

        // For landscape the output region's sides are swapped so both ratios compare in the same
        // orientation. Example: preview 720x1280 gives 0.5625 and a portrait 480x480 region gives
        // 1.0; the difference 0.4375 exceeds 0.01, so the coordinates are cropped.
        float srcWhRatio = (float) this.videoWidth / this.videoHeight;
        float recAspW = isPortrait ? img.region.width() : img.region.height();
        float recAspH = isPortrait ? img.region.height() : img.region.width();
        float recVideoRatio = recAspW / recAspH;
        float aspectRatioDiff = Math.abs(srcWhRatio - recVideoRatio);

        if (aspectRatioDiff > 0.01) {
            int videoH = videoHeight;
            int videoW = videoWidth;
            // Example: 720x1280 gives (1280 - 720) / 1280 = 0.4375, so dy is 0.21875. A preview
            // wider than tall makes dy negative and reverses every shift below.
            float d_ext = (float) (videoH - videoW) / (float) videoH;
            final float dy = d_ext / 2.0f;

            Logger.debug("mPreviewSrcVertex:crop:isPortrait:" + isPortrait + "dy:" +dy);

            // Only the odd indices, the y values of the four vertices, move; the sign pattern
            // depends on rotation, so CW_0 raises indices 1 and 3 and lowers 5 and 7.
            if (isPortrait) {
                if (img.rotation == com.elvaren.android.engine.video.model.Rotation.CW_0) {
                    sizeSrcVertex[1] += dy;//left top y
                    sizeSrcVertex[3] += dy;//left btm y
                    sizeSrcVertex[5] -= dy;//rig top y
                    sizeSrcVertex[7] -= dy;//rig btm y
                } else {
                    sizeSrcVertex[1] -= dy;//left top y
                    sizeSrcVertex[3] -= dy;//left btm y
                    sizeSrcVertex[5] += dy;//rig top y
                    sizeSrcVertex[7] += dy;//rig btm y
                }
            } else {
                sizeSrcVertex[1] += dy;//left top y
                sizeSrcVertex[3] -= dy;//left btm y

                sizeSrcVertex[5] += dy;//rig top y
                sizeSrcVertex[7] -= dy;//rig btm y

            }
        }

        cropTexBuffer.clear();
        cropTexBuffer.put(sizeSrcVertex).position(0);

        // The controller gets the region's sides unswapped, whatever the rotation.
        recorder.setOutput(img.name, img.path, img.region.width(), img.region.height());
        recorder.setRecTime(RecordConfig.maxDuration);
        recorder.startRecording(RecordConfig.startDelayMs, useMediaCodec);
        return true;
    }

    public void stopRecording(StopMode mode) {
        if (recorder != null) {
            recorder.stopRecording(mode);
        }
    }

    public void setHandler(MessageHandler handler) {
        this.handler = handler;
    }


    /**
     * Returns (long, short) for CW_90 and CW_270 and (short, long) otherwise. Below JELLY_BEAN_MR2
     * it gives 360 by 640, or 360 by 480 when not 16:9. On LOLLIPOP and up with level above 2 it
     * gives 720 by 1280 or 960. Otherwise the short side is 480 and the long side 852 or 640,
     * unless MediaCodec is on, the device is known bad and the rotation is portrait; that case
     * keeps 360 by 640 or 480. Example: SDK 19, level 2, 16:9, CW_0 gives Size(480, 852).
     */
    public static Size computeEncodeSize(com.elvaren.android.engine.video.model.Rotation rotation, boolean isRatio16to9) {

        boolean isPortrait = (rotation == com.elvaren.android.engine.video.model.Rotation.CW_90 || rotation == com.elvaren.android.engine.video.model.Rotation.CW_270);
        int sdkInt = Build.VERSION.SDK_INT;
        int shortSide = 360;
        int longSide = 640;

        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (sdkInt >= Build.VERSION_CODES.LOLLIPOP && DeviceInfo.getPerformanceLevel() > 2) {//high device, high resolution
                shortSide = 720;
                if (isRatio16to9) {
                    longSide = 1280;
                } else {
                    longSide = 960;
                }
            } else if (!RecordConfig.useMediaCodec || !DeviceInfo.isKnownBadDevice() || !isPortrait) {
                longSide = isRatio16to9 ? 852 : longSide;
                shortSide = 480;
            } else if (!isRatio16to9) {
                longSide = 480;
            }
        } else if (!isRatio16to9) {
            longSide = 480;
        }

        if (isPortrait) {
            return new Size(longSide, shortSide);
        }
        return new Size(shortSide, longSide);
    }

    /**
     * Mutates the caller's encodeSz: it may swap its sides and always snaps them to a whole number
     * of blocks. blockRatioSquare is read before any swap. Example: encodeSz 480x852, 2 cols, 1
     * row, itemRatio 0.75, isHorizontal true: it swaps to 852x480, block width alignUp(426, 8) =
     * 432, height alignUp(576, 4) = 576, so encodeSz becomes 864x576 with rects (0,0,432,576) and
     * (432,0,864,576).
     */
    static public Rect[] computeCollageRects(Size encodeSz, int cols, int rows, float itemRatio, com.elvaren.android.engine.video.model.Rotation outImageRot) {
        Size inSz = new Size();
        inSz.width = encodeSz.width;
        inSz.height = encodeSz.height;

        boolean blockRatioSquare = encodeSz.width == encodeSz.height;

        Size blockSz = new Size();
        if (!com.elvaren.android.engine.video.model.Rotation.isHorizontal(outImageRot)) {
            itemRatio = 1f / itemRatio;
        }

        // Wide grids, or square grids when isHorizontal is false, size blocks from the width,
        // forcing a landscape encode size first; the other grids size them from the height.
        if (cols > rows || (cols == rows && !com.elvaren.android.engine.video.model.Rotation.isHorizontal(outImageRot))) {
            if (encodeSz.width < encodeSz.height) {
                inSz.swapDimensions();
                encodeSz.swapDimensions();
            }

            blockSz.width = alignUp(encodeSz.width / cols, 8);
            blockSz.height = alignUp(Math.round((float) blockSz.width * (1f / itemRatio)), blockRatioSquare ? (8) : (4));
        } else {
            blockSz.height = alignUp(encodeSz.height / rows, blockRatioSquare ? (8) : (4));
            blockSz.width = alignUp(Math.round((float) blockSz.height * itemRatio), 8);
        }

        encodeSz.width = blockSz.width * cols;
        encodeSz.height = blockSz.height * rows;

        Logger.debug("Coll:inputOutWH:" + inSz.width + "/" + inSz.height + " col:" + cols + " " + rows + " rot:"
                + com.elvaren.android.engine.video.model.Rotation.isHorizontal(outImageRot) + " colWH:" + blockSz.width + "/" + blockSz.height + " outWH:" + encodeSz.width + "/" + encodeSz.height);

        // Rects are stored row-major at index y * cols + x, tiling the adjusted encodeSz without
        // gaps.
        Rect[] blocks = new Rect[rows * cols];

        int blockWidth = blockSz.getWidth();
        int blockHeight = blockSz.getHeight();

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                final int left = x * blockWidth;
                final int top = y * blockHeight;

                Rect bounds = new Rect(left + 0, top + 0, left + blockWidth, top + blockHeight);
                blocks[y * cols + x] = bounds;
            }
        }

        return blocks;
    }


    /**
     * Reports 0x0 when no controller exists.
     */
    public Size getRecordSize() {
        if (recorder == null) {
            return new Size(0, 0);
        }

        return recorder.getRecordSize();
    }

    /**
     * A texture id of -1 returns at once, skipping glFlush as well.
     */
    private synchronized void captureFrame(int vidrgbTex, float cvrdgbCrop) {
        long clockStart = System.currentTimeMillis();
        long postClockStart = System.currentTimeMillis();
        if (vidrgbTex == -1) {
            return;
        }

        try {
            RecordFrame vidTexFrame = null;

            // When the pool has no free frame, recordFrame still runs, with a null frame.
            boolean previewStoreCond = FrameBufferPool.getInstance().getSize() != 0;
            if (RecordConfig.debug) {
                Logger.verbose("Record previewStoreCond(" + previewStoreCond + ")");
            }
            if (previewStoreCond) {
                vidTexFrame = FrameBufferPool.getInstance().take();
                vidTexFrame.begin();
                // Draws the source through encodeVertexBuffer and the crop coordinates at the
                // pool's texture size into the frame bound by begin.
                frameDrawer.draw(vidrgbTex, encodeVertexBuffer, cropTexBuffer, FrameBufferPool.getInstance().getTextureWidth(), FrameBufferPool.getInstance().getTextureHeight(), true);
                vidTexFrame.end();

            }


            CandyRecorderController.FrameWriteResult recRet = recorder.recordFrame(glRenderer, vidTexFrame, clockStart, cvrdgbCrop);

            if (RecordConfig.debug) {
                Logger.info("recRet:" + recRet);
            }
            if (vidTexFrame != null) {
                // Only a NOT_WRITTEN frame goes back to the pool here; on any other result this
                // method does not give it back.
                if (recRet == CandyRecorderController.FrameWriteResult.NOT_WRITTEN) {
                    unwrittenFrameCount++;
                    FrameBufferPool.getInstance().giveBack(vidTexFrame, true);
                } else if (recRet == CandyRecorderController.FrameWriteResult.WRITTEN_AND_ENCODED) {
                    unwrittenFrameCount = 0;
                }
            }


            long postClockStop = System.currentTimeMillis();
            if (RecordConfig.debug) {
                Logger.verbose("onDrawFrameCapture()-Prof " + (postClockStop - postClockStart));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("error!");
        }

        GLES20.glFlush();
    }


    /**
     * Builds a pool of 10 textures on first use and rebuilds it when the size changes; an
     * unchanged size keeps it. initDone becomes true in every case.
     */
    public void ensureTexFrames(int width, int height) {
        if (!FrameBufferPool.getInstance().hasFrames()) {
            Logger.info(" TexFrameStorage first make inW:" + width + " inH:" + height + " texNum:" + (10));
            FrameBufferPool.getInstance().configure(width, height, false, (10));
        } else if (FrameBufferPool.getInstance().getTextureWidth() != width
                || FrameBufferPool.getInstance().getTextureHeight() != height) {
            Logger.info(" TexFrameStorage remake new inW:" + width + " inH:" + height + " / before width :" + FrameBufferPool.getInstance().getTextureWidth() + " height : " + FrameBufferPool.getInstance().getTextureHeight());
            FrameBufferPool.getInstance().release();
            FrameBufferPool.getInstance().configure(width, height, false, (10));
        }

        initDone = true;
    }

    /**
     * Any value other than CW_0, CW_90 and CW_180, null included, maps to ROTATION_270.
     */
    Rotation toTexRotation(com.elvaren.android.engine.video.model.Rotation rotation) {
        if (rotation == com.elvaren.android.engine.video.model.Rotation.CW_0) {
            return Rotation.NORMAL;
        }

        if (rotation == com.elvaren.android.engine.video.model.Rotation.CW_90) {
            return Rotation.ROTATION_90;
        }

        if (rotation == com.elvaren.android.engine.video.model.Rotation.CW_180) {
            return Rotation.ROTATION_180;
        }

        return Rotation.ROTATION_270;
    }
}
