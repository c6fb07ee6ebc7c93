package com.elvaren.android.engine.video.encoder;

import android.annotation.TargetApi;
import android.opengl.EGLSurface;
import android.os.Build;
import android.util.Log;

import com.elvaren.android.engine.base.ogles.EglHelper;
import com.elvaren.android.engine.video.model.FrameBufferPool;
import com.elvaren.android.engine.video.model.RecordConfig;
import com.elvaren.android.engine.video.model.StopMode;
import com.elvaren.android.engine.video.render.frame.FrameDrawer;
import com.elvaren.android.engine.video.render.frame.RecordFrame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.ui.base.util.MessageHandler;

/**
 * The hardware recording path: each frame is drawn with the GL thread's context into the H.264
 * encoder's input surface; TextureMovieEncoder drains the encoder on its own thread.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoEncoder {
    private static final String TAG = "VideoEncoder";
    private static final float[] TEXTURE = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private MuxerStatus muxer;
    private TextureMovieEncoder movieEncoder;
    private EglHelper eglHelper;
    private EGLSurface surface;
    private FrameDrawer drawer;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;

    /**
     * Runs on the GL thread (the EGL context is current there).
     */
    public void init(String mp4Path, int width, int height, int fps, EglHelper eglHelper, MessageHandler handler) {
        try {
            muxer = new MuxerStatus(mp4Path, width, height, fps, RecordConfig.isAudioEnabled());
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "init", e);
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(6050, "video encoder init failed"));
            }
            return;
        }
        movieEncoder = new TextureMovieEncoder(muxer, handler);
        this.eglHelper = eglHelper;
        surface = eglHelper.createWindowSurface(muxer.getInputSurface());
        drawer = new FrameDrawer();
        drawer.init();
        vertexBuffer = buffer(RecordConfig.vertexCoords);
        textureBuffer = buffer(TEXTURE);
    }

    /**
     * The encoder core, which the audio encoder shares.
     */
    public MuxerStatus getEncoderSurface() {
        return muxer;
    }

    /**
     * Draws the frame into the encoder at ptsMs (divided by the speed), then hands the frame
     * back to the pool.
     */
    public void encodeFrame(RecordFrame frame, int width, int height, long ptsMs, float speed) {
        if (surface != null) {
            eglHelper.makeCurrent(surface);
            drawer.draw(frame.getTextureId(), vertexBuffer, textureBuffer, width, height, true);
            eglHelper.setPresentationTime(surface, (long) (ptsMs / speed) * 1000000L);
            eglHelper.swapBuffers(surface);
            eglHelper.makeCurrent();
            movieEncoder.frameAvailable();
        }
        FrameBufferPool.getInstance().giveBack(frame, false);
    }

    /**
     * Ends the video (FINISH drains it to the end of stream) and waits for the encoder thread.
     */
    public void stop(StopMode stopMode) {
        if (movieEncoder == null) {
            return;
        }
        movieEncoder.stopRecording(stopMode);
        movieEncoder.waitForExit();
        eglHelper.releaseSurface(surface);
        surface = null;
    }

    private static FloatBuffer buffer(float[] values) {
        FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(values).position(0);
        return b;
    }
}
