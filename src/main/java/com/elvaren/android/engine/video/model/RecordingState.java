/*
 * Recording states, each carrying a fixed int from 0 for RECORDING_OFF to 7 for SIGNAL_END,
 * returned by getValue().
 */
package com.elvaren.android.engine.video.model;

public enum RecordingState {

    RECORDING_OFF(0),
    SIGNAL_START(1),
    INIT_CALLED(2),
    INIT_CALLED_HW_READY(3),
    INIT_DONE_AND_TIMER_NOT_SET(4),
    INIT_DONE_AND_TIMER_SET(5),
    RECORDING_IN_LOOP(6),
    SIGNAL_END(7);

    private final int value;

    private RecordingState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
