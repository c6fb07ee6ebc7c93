package com.elvaren.android.engine.video.model;

/**
 * Encoder를 중지하는 상황에 따라 전달되는 정보.
 */
public enum StopMode {

    /**
     * FINISH drains and ends the stream. CANCEL goes to the encoder's stop path.
     */
    CANCEL, FINISH;
}
