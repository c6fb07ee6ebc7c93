/*
 * Holds one frame's presentation time in microseconds and its RecordFrame texture, with a
 * timestamp of -1 marking end of stream.
 */
package com.elvaren.android.engine.video.model;

import com.elvaren.android.engine.video.render.frame.RecordFrame;

public class FrameInfo {

    public enum FrameStatus {
        NORMAL,
        EOF,
        ;
    }

    public long timestampUs = 0;
    public RecordFrame texture = null;

    public FrameInfo() {
    }

    public void set( long timestampUs, boolean keyFrame, boolean last, RecordFrame texture ) {
        setTimestamp( timestampUs );
        setKeyFrame( keyFrame );
        setLast( last );
        setTexture( texture );
    }

    public long getTimestamp() {
        return timestampUs;
    }

    public FrameStatus getStatus() {
        // -1 is the end-of-stream marker written by setEndOfStream(); any other value, including
        // 0, counts as a normal frame.
        if( getTimestamp() == -1 ) {
            return FrameStatus.EOF;
        } else {
            return FrameStatus.NORMAL;
        }
    }

    /**
     * Sets the timestamp to -1 and clears the texture, so getStatus() then reports EOF.
     */
    public void setEndOfStream() {
        set( -1, /*keyFrame*/false, /*last*/false, null/*ref-work-texture*/ );
    }

    public void setTimestamp(long timestampUs) {
        this.timestampUs = timestampUs;
    }

    public void setLast(boolean last) {
    }

    public void setKeyFrame(boolean keyFrame) {
    }

    public void setTexture(RecordFrame texture ) {
        this.texture = texture;
    }

    public RecordFrame getTexture() {
        return texture;
    }
}
