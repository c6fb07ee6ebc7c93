/*
 * Keeps one process-wide pool of offscreen textures and framebuffers for recorded frames, handed
 * out as RecordFrame objects through a bounded deque. configure() first creates the textures in
 * TextureFramebuffer, then wraps each texture and framebuffer index in a RecordFrame and queues
 * it. Users take() a frame and later giveBack() it to the front or back; release() destroys the GL
 * objects and empties the deque. Until buffers are created the deque is null, so take, giveBack,
 * hasFrames and getSize return null, do nothing, false and 0.
 */
package com.elvaren.android.engine.video.model;

import android.util.Log;

import app.ui.base.util.DebugLog;

import com.elvaren.android.engine.base.ogles.framebuffer.TextureFramebuffer;
import com.elvaren.android.engine.base.ogles.framebuffer.TimedBlockingDeque;
import com.elvaren.android.engine.video.render.frame.RecordFrame;

public class FrameBufferPool {
    private static final String TAG = FrameBufferPool.class.getSimpleName();

    private static FrameBufferPool INSTANCE = new FrameBufferPool();

    private TextureFramebuffer textureSet = new TextureFramebuffer();

    private TimedBlockingDeque<RecordFrame> textureQueue;
    private int textureCount;

    private FrameBufferPool() {

    }

    public static FrameBufferPool getInstance() {
        return INSTANCE;
    }


    public boolean configure(int previewWidth, int previewHeight, boolean isFrontCameraOn, int textureCount) {
        // Must be stored before configurePreview(), which passes textureCount to create().
        this.textureCount = textureCount;

        configurePreview(previewWidth, previewHeight, isFrontCameraOn);
        // Runs after configurePreview() because it does nothing unless textureSet reports it was
        // created.
        createPreviewBuffers(textureCount);

        return true;
    }

    public RecordFrame take() {
        if (textureQueue == null) {
            return null;
        }

        try {
            // An InterruptedException from the timed removal is logged and turned into a null
            // return.
            RecordFrame recvRecord = textureQueue.removeFirstTimed();

            if(RecordConfig.DEBUG) DebugLog.Logger.log( "get fb:"+recvRecord.toString() + " size:"+textureQueue.size() );

            return recvRecord;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getTextureWidth() {
        if (textureSet == null) {
            return 0;
        }

        return textureSet.getWidth();
    }

    public int getTextureHeight() {
        if (textureSet == null) {
            return 0;
        }

        return textureSet.getHeight();
    }

    public int getTextureCount() {
        return textureSet != null && textureSet.isCreated() ? textureSet.getTextureCount() : 0;
    }

    public boolean hasFrames() {
        if (textureQueue == null) {
            return false;
        }

        return textureQueue.size() > 0;
    }

    /**
     * The deque object is kept after release, so a later configure() reuses it after clearing it.
     */
    public void release() {
        if (textureSet != null) {
            textureSet.unbind();
            textureSet.destroy();
        }
        if (textureQueue != null) {
            textureQueue.clear();
        }
    }

    public void giveBack(RecordFrame record, boolean addFirst) {
        if (textureQueue == null) {
            return;
        }

        try {
            // addFirst puts the frame where the next take() gets it; otherwise it waits behind
            // every frame already queued.
            if(addFirst)
                textureQueue.addFirstTimed( record );
            else
                textureQueue.addLastTimed( record );

            if(RecordConfig.DEBUG) DebugLog.Logger.log( "ret fb:"+record + " size:"+textureQueue.size() + " toFront:"+addFirst );
        } catch (InterruptedException e) {
            Log.e(TAG, "failed returning fb:" + record + " size:"+textureQueue.size() + " toFront:"+addFirst);
            e.printStackTrace();
        }
    }

    public int getSize() {
        if (textureQueue == null) {
            return 0;
        }
        return textureQueue.size();
    }

    private void configurePreview(int width, int height, boolean flip) {
        // init
        TextureFramebuffer.checkGlError("preview-pre");

        if (textureSet != null) {
            textureSet.create(width, height, flip, textureCount);
        }

        TextureFramebuffer.checkGlError("preview-post");
    }

    public void createPreviewBuffers(int frameBufferCount) {

        if (frameBufferCount == 0) {

            Log.w(TAG, "createPreviewFB not called");
            return;
        }

        if (textureSet == null || !textureSet.isCreated()) {
            Log.w(TAG, "createPreviewFB not called");
            return;
        }
        Log.d(TAG, "FBNum:" + frameBufferCount);

        if (textureQueue == null) {
            // The deque is made once with the first count as its capacity and is only cleared on
            // later calls.
            textureQueue = new TimedBlockingDeque<>(frameBufferCount);
        }
        textureQueue.clear();

        for (int ii = 0; ii < frameBufferCount; ii++) {
            try {
                // Index ii pairs texture ii with framebuffer ii; a count of 3 queues three frames
                // in index order 0, 1, 2.
                textureQueue.addLastTimed(new RecordFrame(
                        textureSet.getTextureAt(ii),
                        textureSet.getFramebuffer(ii),
                        textureSet.getWidth(),
                        textureSet.getHeight()));

            } catch (InterruptedException e) {
                e.printStackTrace();
                throw new RuntimeException("mTextureQueue preparation error. wrong configuration?");
            }

        }

    }

}
