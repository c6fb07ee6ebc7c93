/*
 * Runs the native muxer on its own thread. The constructor calls FFmpeg.startMux with the save
 * path, size, duration, fps, the bitrate settings from RecordConfig and the mode, and throws
 * unless it returns 0. run() then calls doMux again while it returns a positive value and no stop
 * has been signalled. It ends the mux through endMuxSync only when endMuxOnExit is set.
 * waitForFinish joins the thread.
 */
package com.elvaren.android.engine.video;

import android.util.Log;

import com.elvaren.android.engine.video.model.RecordConfig;
import com.elvaren.android.engine.video.model.Size;

import java.io.FileNotFoundException;

public class FFmpegMuxThread extends Thread {
    private final String TAG = FFmpegMuxThread.class.getSimpleName();
    private boolean stopSignaled;
    private boolean endMuxOnExit;

    public FFmpegMuxThread(String savePath, Size videoSize, long durationMs, int fps, MuxMode mode, boolean endMuxOnExit) throws Exception {
        this.endMuxOnExit = endMuxOnExit;
        int status = FFmpeg.startMux(savePath, durationMs, fps, videoSize.getWidth(), videoSize.getHeight(), RecordConfig.kBits, RecordConfig.kSamples, mode.getValue());
        // A status of 1 becomes a FileNotFoundException, and any other nonzero status a plain
        // Exception; in both cases the thread object is never built.
        if (status != 0) {
            if (status == 1) {
                throw new FileNotFoundException("fail to open file");
            }
            else throw new Exception("fail init c encoder");
        }
        setName("FFmpegMuxThread");
        stopSignaled = false;
    }

    public void waitForFinish() {
        try {
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        int status;

        // With a do-while loop, doMux runs at least once even if a stop was signalled before the
        // thread started.
        do {
            status = FFmpeg.doMux();
        } while (status > 0 && !stopSignaled);
        Log.d(TAG, "run() deMux loop end:" + "status:" + status + " mSignalStop:" + stopSignaled);
        if (endMuxOnExit)
            FFmpeg.endMuxSync();
    }

    /**
     * getValue gives the int that the constructor passes to startMux as its mode argument.
     */
    public enum MuxMode {
        VIDEO_ONLY(0),
        AUDIO_VIDEO(1),
        AUDIO_ONLY(2),
        STREAM_COPY(3);

        private final int value;
        MuxMode(int value) {this.value = value;}
        public int getValue() {return value;}
    }
}
