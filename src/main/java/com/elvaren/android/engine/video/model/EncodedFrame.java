/*
 * Pairs a MediaCodec.BufferInfo with an end-of-stream flag; the no-argument constructor gives a
 * fresh BufferInfo and leaves the flag null until it is set.
 */
package com.elvaren.android.engine.video.model;

import android.media.MediaCodec;

public class EncodedFrame {
    public MediaCodec.BufferInfo bufferInfo;
    public Boolean endOfStream = null;

    public EncodedFrame(MediaCodec.BufferInfo bufferInfo, boolean endOfStream) {
        this.bufferInfo = bufferInfo;
        this.endOfStream = endOfStream;
    }

    public EncodedFrame() {
        this.bufferInfo = new MediaCodec.BufferInfo();
        this.endOfStream = null;
    }

}
