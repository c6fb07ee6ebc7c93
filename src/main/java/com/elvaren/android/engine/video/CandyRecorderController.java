/*
 * Turns a stream of per-frame calls into a recording session by running a state machine held in
 * recStatus. A start request arms it, and the first frame after that launches encoder setup on a
 * background thread. Later frames are timestamped against the session start minus paused time and
 * handed to an encoder, and a stop request ends in a background teardown that returns the state to
 * RECORDING_OFF. On the hardware path each frame goes to VideoEncoder; on the software path it is
 * wrapped in a FrameInfo, pushed into frameQueue and drained by GlWorkerThread, which copies the
 * pixels into an FFmpeg pool buffer. Callers set output with setOutput and setRecTime, call
 * startRecording, then call recordFrame once per rendered frame, and end with stopRecording;
 * recStatus changes are serialised on the monitor of lock, and pause bookkeeping on the monitor of
 * pauseToggleCount.
 */
package com.elvaren.android.engine.video;

import android.opengl.GLES20;
import android.os.Process;
import android.util.Log;

import app.ui.base.util.MessageHandler;
import app.ui.base.util.DebugLog;
import app.gpu.DeviceInfo;
import app.gpu.Rotation;
import app.gpu.TexCoords;

import com.elvaren.android.engine.base.ogles.EglHelper;
import com.elvaren.android.engine.base.ogles.framebuffer.Releasable;
import com.elvaren.android.engine.base.ogles.framebuffer.TextureFramebuffer;
import com.elvaren.android.engine.base.ogles.framebuffer.TimedBlockingDeque;
import com.elvaren.android.engine.video.encoder.AudioEncoder;
import com.elvaren.android.engine.video.encoder.MuxerStatus;
import com.elvaren.android.engine.video.encoder.VideoEncoder;
import com.elvaren.android.engine.video.render.frame.FrameDrawer;
import com.elvaren.android.engine.video.render.frame.RecordFrame;
import com.elvaren.android.engine.video.gl.render.ViewportRenderer;
import com.elvaren.android.engine.video.jni.NativeGL;
import com.elvaren.android.engine.video.model.EncoderConfig;
import com.elvaren.android.engine.video.model.FrameBufferPool;
import com.elvaren.android.engine.video.model.FrameInfo;
import com.elvaren.android.engine.video.model.RecordConfig;
import com.elvaren.android.engine.video.model.RecordingState;
import com.elvaren.android.engine.video.model.Size;
import com.elvaren.android.engine.video.model.StopMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class CandyRecorderController {
    private static final String TAG = "b";

    /**
     * Shared session record: output size, paths and duration are set before start, while
     * startTime, elapsedTime (total paused time) and frameCount are updated during recording.
     */
    private EncoderConfig recCtx;

    private VideoEncoder videoEncoder;
    /**
     * Created only when RecordConfig.audioThreadEnabled is set at start, and stopped and joined by
     * stopAvThreads or by the init-failure path.
     */
    private AudioRecorderThread audioThread;

    /**
     * Software mux thread, built in initRecorder only when useHwEncoder is false and started when
     * recording enters the loop.
     */
    private FFmpegMuxThread swEncoder;

    /**
     * Hardware-path audio encoder, built around the video encoder's surface when audio is enabled;
     * initRecorder resets the field to null.
     */
    private AudioEncoder audioEncoder;
    /**
     * May be null; every send and post is guarded, and stopRecording only takes stopLock when a
     * handler exists.
     */
    private MessageHandler handler;


    /**
     * Wall-clock ms of the accepted startRecording call, used with waitTime to hold back the first
     * frames.
     */
    private long startTime;
    /**
     * Delay in ms after startRecording before frames are encoded; the stop thread sets it to 0 so
     * that a pending start completes on the next frame.
     */
    private long waitTime;
    private boolean useHwEncoder;
    /**
     * Counts togglePause calls since the last looped frame, and only its parity matters; its
     * monitor also guards pausePts and resumePts.
     */
    private AtomicInteger pauseToggleCount;
    /**
     * pausePts and resumePts hold either a sentinel or a frame timestamp: -3 means idle, -1 a
     * requested pause and -2 a requested resume, and a positive pausePts with resumePts at -3
     * means paused since that timestamp.
     */
    private volatile long pausePts;
    private volatile long resumePts;
    /**
     * When false, recordFrameInternal applies neither the time limit nor the frame-count limit, so
     * in this class only stopRecording moves the state to SIGNAL_END.
     */
    private boolean checkTimeElapse;


    /**
     * Software-path hand-off from recordFrameInternal to GlWorkerThread.onFrame, built with 10 as
     * its size argument; release sets it to null.
     */
    private TimedBlockingDeque<FrameInfo> frameQueue;
    /**
     * Set when the SIGNAL_END branch spawns its stop thread, so that later frames arriving in
     * SIGNAL_END do not spawn another; the stop thread clears it.
     */
    private boolean processingStop;
    private Object lock;
    /**
     * volatile so that the polling loops in startRecording and in the stop thread see changes made
     * under lock.
     */
    private volatile RecordingState recStatus;
    private StopMode stopMode;
    /**
     * Counts frames seen while RECORDING_OFF so that only every hundredth one is logged.
     */
    private int skipNo = 0;
    /**
     * Software-path pixel copier, created and prepared on the frame-calling thread at start and
     * released after the end-of-stream markers.
     */
    private Releasable glWorker;
    /**
     * Used as a busy flag: while any thread holds it, further stopRecording calls return at once.
     */
    private ReentrantLock stopLock;

    /**
     * Stores the handler and session record and leaves the controller in RECORDING_OFF; encoders
     * and threads are created later, on the first frame after startRecording.
     */
    public CandyRecorderController(EncoderConfig rCtx, MessageHandler handler) {
        Log.v(TAG, "CandyRecorderController()");

        this.handler = handler;
        this.recCtx = rCtx;
        pauseToggleCount = new AtomicInteger(0);
        frameQueue = new TimedBlockingDeque<>(10);
        lock = new ReentrantLock();
        recStatus = RecordingState.RECORDING_OFF;
        stopLock = new ReentrantLock();
    }

    private void increaseEncodeCount() {
        recCtx.frameCount++;
    }

    /**
     * Runs on the init thread started from the SIGNAL_START branch. It rejects a session with zero
     * width, height or duration or no output path, resets the per-session counters and pause
     * sentinels, builds the software mux thread when needed and moves the state to
     * INIT_DONE_AND_TIMER_NOT_SET. A false return, from validation or from any exception, makes
     * the init thread undo the start and return the state to RECORDING_OFF.
     */
    private boolean initRecorder() {
        Log.i(TAG, "outW=" + recCtx.width + " outH="
                + recCtx.height + " totalRecTime=" + recCtx.durationMs
                + " mOutVideoPath=" + recCtx.outputPath
                + " mOutAudioPath=" + recCtx.outputName);
        try {
            if ((recCtx.width == 0)
                    || (recCtx.height == 0) || (recCtx.outputPath == null)
                    || (recCtx.durationMs == 0)) {
                Log.w(TAG, "initRecorder(): rCtx data not fullfilled");
                return false;
            }

            frameQueue.clear();

            // A negative startTime tells the loop branch to take the first encoded frame's
            // timestamp as the origin.
            recCtx.startTime = -1;
            recCtx.elapsedTime = 0;
            recCtx.frameCount = 0;
            pausePts = -3;
            resumePts = -3;

            audioEncoder = null;
            if (!useHwEncoder) {
                boolean audioOn = RecordConfig.isAudioEnabled();
                long maxDuration;
                // With audio on, -1 is passed as the mux thread's duration limit; without audio,
                // RecordConfig.maxDuration is passed.
                if (audioOn) {
                    maxDuration = -1;
                } else {
                    maxDuration = RecordConfig.maxDuration;
                }

                swEncoder = new FFmpegMuxThread(recCtx.outputPath, new Size(recCtx.width, recCtx.height), maxDuration, RecordConfig.fps,
                        audioOn ? FFmpegMuxThread.MuxMode.AUDIO_VIDEO : FFmpegMuxThread.MuxMode.VIDEO_ONLY, true);
            }
            
            Log.i(TAG, "Init done. mRecStatus = RecStatus.INIT_DONE_AND_TIMER_NOT_SET");
            recStatus = RecordingState.INIT_DONE_AND_TIMER_NOT_SET;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // The frame-thread limits apply only on a non-64-bit device or when audio is off; for
        // example, a 64-bit device recording audio gets false here.
        checkTimeElapse = !DeviceInfo.is64Bit() || !RecordConfig.isAudioEnabled();
        Log.d(TAG, "mCondCheckTimeElapse:" + checkTimeElapse);
        return true;
    }

    private void resetEncodeCount() {
        recCtx.frameCount = 0;
    }

    private void startSwEncoding() {
        Log.i(TAG, "startSWFFmpegEncoding()");
        swEncoder.start();
    }

    /**
     * Queues RecordConfig.frameBufferCount end-of-stream markers, then drains one entry through
     * glWorker.onFrame(false) on the calling thread, which makes GlWorkerThread publish pts -1 to
     * the FFmpeg pool. onFrame has to return false, meaning it consumed a non-normal entry. If a
     * normal frame were still queued ahead of the markers, onFrame would return true and this
     * method throws. The worker's GL objects are released afterwards.
     */
    private void sendEofFrames() {
        try {
            FrameInfo info = new FrameInfo();
            info.setEndOfStream();

            Log.i(TAG, "mInfoEncodingBridge.put(EOF)");
            for (int i = 0; i < RecordConfig.frameBufferCount; i++) {
                frameQueue.put(info);
            }
            boolean result = glWorker.onFrame(false);
            if (result) {
                throw new RuntimeException("EOF processing result should stop repeat!");
            }
            glWorker.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only records the request; the next looped frame applies it, and two toggles between frames
     * cancel out because only an odd count acts.
     */
    public void togglePause() {
        pauseToggleCount.incrementAndGet();
    }

    /**
     * True for any state whose value lies strictly between those of RECORDING_OFF and SIGNAL_END.
     */
    public boolean isRecording() {
        final int recStat = recStatus.getValue();
        return RecordingState.RECORDING_OFF.getValue() < recStat && recStat < RecordingState.SIGNAL_END.getValue();
    }

    /**
     * Marks a pause for the next looped frame, which replaces -1 with its own timestamp;
     * recordFrameInternal calls this while already holding the same monitor.
     */
    public void requestPause() {
        synchronized (pauseToggleCount) {
            pausePts = -1;
        }
    }

    /**
     * Marks a resume for the next looped frame, which replaces -2 with its timestamp and adds the
     * paused span to elapsedTime.
     */
    public void requestResume() {
        synchronized (pauseToggleCount) {
            resumePts = -2;
        }
    }

    /**
     * Stops the audio thread only when audioThreadEnabled is set, then drops the queue; because
     * frameQueue becomes null, initRecorder and the software path can no longer run on this
     * controller.
     */
    public void release() {
        Log.i(TAG, "release()");

        if (audioThread != null && RecordConfig.audioThreadEnabled) {
            audioThread.stopRecording();
        }

        audioThread = null;
        frameQueue.clear();
        frameQueue = null;
    }

    public Size getRecordSize() {
        return new Size(recCtx.width, recCtx.height);
    }

    /**
     * Runs on the stop thread, and video is finished first. The hardware encoder is stopped with
     * the given mode; on the software path the chain gets end-of-stream markers and is then
     * awaited through FFmpeg.waitMuxEnd and the mux thread's waitForFinish. Audio is then stopped
     * when cancelling or when audio is enabled, and it is joined in either case, so this returns
     * only after the audio thread ends.
     */
    private void stopAvThreads(StopMode stopMode) {
        Log.i(TAG, "SIGNAL_END:thread:stopAVThreads():stopMode:" + stopMode + " 1a ++++");
        // Wait Video

        if (useHwEncoder) {
            videoEncoder.stop(stopMode);
        } else {
            Log.v(TAG, "SIGNAL_END:thread:swEnd:1aa");
            sendEofFrames();
            Log.v(TAG, "SIGNAL_END:thread:swEnd:1ab");
            FFmpeg.waitMuxEnd();
            Log.v(TAG, "SIGNAL_END:thread:swEnd:1ac");
            swEncoder.waitForFinish();
            Log.v(TAG, "SIGNAL_END:thread:swEnd:1ad");
        }

        Log.i(TAG, "SIGNAL_END:thread:stopAVThreads(): 1b");
        if (this.audioThread != null) {
            // To stop audio recording
            if (stopMode == StopMode.CANCEL || RecordConfig.isAudioEnabled()) {
                audioThread.stopRecording();
            }

            Log.i(TAG, "SIGNAL_END:thread:stopAVThreads(): 1c");
            try {
                audioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "SIGNAL_END:thread:stopAVThreads(): 1d ----");
    }

    /**
     * Ignored when recCtx is null. These values are read when the first frame after startRecording
     * runs initRecorder, so they must be set before that frame.
     */
    public void setOutput(String outVideoPath, String outAudioPath, int w, int h) {
        Log.d(TAG, "setOutput:WH:" + w + "/" + h);
        if (recCtx != null) {
            recCtx.outputPath = outVideoPath;
            recCtx.outputName = outAudioPath;
            recCtx.width = w;
            recCtx.height = h;
        }
    }


    /**
     * durationMs must be non-zero, or initRecorder rejects the session.
     */
    public void setRecTime(long totalRecTime) {
        if (recCtx != null)
            recCtx.durationMs = totalRecTime;
    }


    /**
     * Only arms the state machine; nothing is created until the next recordFrame call sees
     * SIGNAL_START. It first polls every 1000/fps ms (33 ms at 30 fps) while a previous stop is
     * still in SIGNAL_END. Then, under lock, it accepts the request only from RECORDING_OFF; any
     * other state is logged and the mode, wait time and encoder choice are left unchanged.
     */
    public void startRecording(int waitTime, boolean useHwEncoder) {
        RecordingState status;
        while ((status = recStatus) == RecordingState.SIGNAL_END) {
            Log.d(TAG, "startRecording():RecStatus.SIGNAL_END => wait RECORDING_OFF");
            try {
                Thread.sleep(1000 / RecordConfig.fps);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        synchronized (lock) {
            // Re-read under the lock because the state can change between the polling loop and
            // this point.
            status = recStatus;
            if (status == RecordingState.RECORDING_OFF) {
                Log.i(TAG, "startRecording():recStatus RECORDING_OFF => SIGNAL_START");
                recStatus = RecordingState.SIGNAL_START;
                this.waitTime = waitTime;
                startTime = System.currentTimeMillis();
                this.useHwEncoder = useHwEncoder;
                this.stopMode = StopMode.FINISH;
                this.processingStop = false;
            } else
                Log.w(TAG, "startRecording():Launch failed encoder already running = " + recStatus);
        }
    }

    // Advances the recording state machine; called once per rendered frame.
    private FrameWriteResult recordFrameInternal(
            final EglHelper eglHelper, final RecordFrame fb, final long ts, final float volume) {
        // Stays NOT_WRITTEN unless the loop branch encodes or counts this frame; the off, start,
        // waiting, paused and stop paths all report NOT_WRITTEN.
        FrameWriteResult frameWriteResult = FrameWriteResult.NOT_WRITTEN;
        // lock serialises state transitions among this method, the stop thread and stopRecording.
        synchronized (lock) {
            if (recStatus == RecordingState.RECORDING_OFF) {
                if ((skipNo++ % 100) == 0)
                    Log.d(TAG, "_recordFrame:RECORDING_OFF skip processing");

                return frameWriteResult;
            }

            Log.d(TAG, "_recordFrame():mRecStatus:" + recStatus);
            if (recStatus == RecordingState.SIGNAL_START) {
                // Switching to INIT_CALLED first means later frames match no branch while
                // initRecorder runs on its own thread. That thread moves the state to
                // INIT_DONE_AND_TIMER_NOT_SET, or back to RECORDING_OFF on failure.
                recStatus = RecordingState.INIT_CALLED;
                Log.i(TAG, "1a - init");

                if (handler != null) {
                    handler.sendEmptyMessage(5890);
                }

                // mkdir creates only the last directory level, and its result is not checked.
                final File outdir = new File(RecordConfig.outputDir);
                if (!outdir.exists()) {
                    outdir.mkdir();
                }
                // Start a new recording
                if (useHwEncoder) {
                    videoEncoder = new VideoEncoder();
                    videoEncoder.init(recCtx.outputPath,
                            recCtx.width, recCtx.height, RecordConfig.fps, eglHelper, handler);

                    if (RecordConfig.isAudioEnabled()) {
                        audioEncoder = new AudioEncoder(videoEncoder.getEncoderSurface(),
                                handler);
                    }
                }

                if (RecordConfig.audioThreadEnabled) {
                    audioThread = new AudioRecorderThread(recCtx,
                            RecordConfig.isAudioEnabled(), audioEncoder);
                    audioThread.start();
                }


                // initRecorder runs on its own thread so that this call returns at once. On
                // failure that thread sends the handler an init-failed message, stops and joins
                // the audio thread, cancels the hardware encoder and sets RECORDING_OFF, which
                // lets a later startRecording be accepted.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        Log.i(TAG, "thread:initRecorder");
                        if (!initRecorder()) {
                            if (handler != null) {
                                handler.sendMessage(handler.obtainMessage(
                                        6050,
                                        "init failed!"));
                            }
                            if (audioThread != null) {
                                audioThread.stopRecording();
                                try {
                                    audioThread.join();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (useHwEncoder && videoEncoder != null) {
                                videoEncoder.stop(StopMode.CANCEL);
                            }
                            recStatus = RecordingState.RECORDING_OFF;
                        }
                    }
                };
                thread.start();

                // The software worker's GL objects are created here on the frame thread, which is
                // also where enqueueFrameInfo later drives onFrame.
                if (!useHwEncoder) {
                    glWorker = new GlWorkerThread(0);
                    glWorker.prepare();
                }
                RecordConfig.debugCountD = RecordConfig.debugCountC = RecordConfig.debugCountE = 0;
            } else if (recStatus == RecordingState.INIT_DONE_AND_TIMER_NOT_SET) {
                // Measured from the accepted startRecording call: with waitTime 500, a frame 300
                // ms after start is dropped and one at 520 ms proceeds.
                long touchWaitTime = System.currentTimeMillis() - startTime;
                Log.d(TAG, "touchWaitTime:" + touchWaitTime);

                // Frames arriving within waitTime ms of startRecording are dropped before any
                // encoder starts.
                if (touchWaitTime < waitTime) {
                    Log.i(TAG, "1b - touch and wait");
                    return FrameWriteResult.NOT_WRITTEN;
                }
                resetEncodeCount();

                if (RecordConfig.audioThreadEnabled) {
                    Log.i(TAG, "1c - set timer wait audio HW");
                    // waitForHwReady runs while lock is held, so this frame call and any other
                    // state change wait until it returns.
                    audioThread.waitForHwReady();
                    Log.i(TAG, "1d - run audio : audioThread" + audioThread);
                    audioThread.requestResume();
                }

                if (!useHwEncoder) {
                    startSwEncoding();
                }

                // INIT_DONE_AND_TIMER_SET is passed straight through to RECORDING_IN_LOOP; because
                // the loop check below is a separate if, this same frame is then encoded.
                recStatus = RecordingState.INIT_DONE_AND_TIMER_SET;
                Log.i(TAG, "1e - RecStatus.INIT_DONE_AND_TIMER_SET");
                recStatus = RecordingState.RECORDING_IN_LOOP;
                if (handler != null) {
                    handler.sendEmptyMessage(5891);
                    handler.sendEmptyMessage(6030);
                    handler.sendEmptyMessage(5880);
                }
            }

            if (recStatus == RecordingState.RECORDING_IN_LOOP) {

                recStatus = RecordingState.RECORDING_IN_LOOP;
                Log.i(TAG, "2 - rCtx.encodeCnt:" + recCtx.frameCount);

                // The first frame in the loop fixes recCtx.startTime, so its curTicks is 0 and
                // later frames are offset from it.
                long adjustedTs = ts;
                if (recCtx.startTime < 0) {
                    Log.d(TAG, "update firstTime:" + recCtx.startTime + " => " + adjustedTs);
                    recCtx.startTime = adjustedTs;
                }

                synchronized (pauseToggleCount) {
                    // apply toggle to current state
                    boolean paused = pauseToggleCount.getAndSet(0) % 2 == 1;
                    if (paused) {
                        boolean isNewTry = (pausePts == -3 && resumePts == -3);
                        boolean stillPause = pausePts > 0 && resumePts == -3;
                        if (isNewTry) {
                            requestPause();
                        } else if (stillPause) {
                            requestResume();
                        } else {
                            throw new RuntimeException("exception!");
                        }
                    }

                    // A pending pause takes this frame's timestamp, so this frame is already
                    // skipped by the paused check below.
                    if (pausePts == -1) {
                        pausePts = adjustedTs;
                        if (audioThread != null) {
                            audioThread.pauseRecording();
                        }
                        if (handler != null) {
                            handler.sendEmptyMessage(6040);
                        }
                    }

                    // Example: a pause at 5000 and a resume at 8000 add 3000 to elapsedTime. Both
                    // sentinels then return to -3, and this frame is encoded.
                    if (resumePts == -2) {
                        if (audioThread != null) {
                            audioThread.resumeRecording();
                        }
                        resumePts = adjustedTs;
                        // Accumulate the time spent paused
                        recCtx.elapsedTime += resumePts - pausePts;
                        Log.d(TAG, "Paused time:" + recCtx.elapsedTime);

                        resumePts = pausePts = -3;

                        if (handler != null) {
                            handler.sendEmptyMessage(6041);
                        }
                    }

                    // Paused frames return before counting, so they neither advance frameCount nor
                    // reach the limits.
                    if (pausePts != -3) {
                        Log.d(TAG, "Video Paused...");
                        return FrameWriteResult.NOT_WRITTEN;
                    }
                }
                // Example: with startTime 1000, elapsedTime 1500 and ts 6000, curTicks is 3500.
                long curTicks = adjustedTs - recCtx.elapsedTime - recCtx.startTime;

                // A frame whose curTicks is past maxDuration, such as 15001 against 15000, moves
                // the state to SIGNAL_END.
                if (checkTimeElapse && curTicks > RecordConfig.maxDuration) {
                    Log.i(TAG, "auto SIGNAL_END by recTime end:" + curTicks);
                    recStatus = RecordingState.SIGNAL_END;
                }

                // This check runs even when the time check above has just set SIGNAL_END. If the
                // frame limit is not reached, this frame is still encoded and counted, and the
                // stop branch runs on the next call. As an example of the limit, maxDuration 15000
                // ms at 30 fps gives 450 frames.
                if (checkTimeElapse && recCtx.frameCount >= RecordConfig.maxDuration
                        * RecordConfig.fps / 1000) {
                    Log.i(TAG, "auto SIGNAL_END by frameNum:" + recCtx.frameCount);
                    recStatus = RecordingState.SIGNAL_END;
                } else {
                    // A null frame still counts toward frameCount and reports WRITTEN_AND_ENCODED,
                    // though nothing is encoded.
                    if (fb == null) {
                        Log.w(TAG, "fb is null (exceed totalFrame = FPS*REC_TIME_SEC)");
                        ++RecordConfig.debugCountD;
                        frameWriteResult = FrameWriteResult.WRITTEN_AND_ENCODED;
                    } else {
                        Log.i(TAG, "encode queueing pts:" + curTicks);

                        // The hardware encoder gets the frame directly; the software path queues
                        // it for GlWorkerThread, which runs within this same call.
                        if (useHwEncoder)
                            videoEncoder.encodeFrame(fb, recCtx.width, recCtx.height, curTicks,
                                    volume);
                        else
                            enqueueFrameInfo(fb, curTicks);

                        frameWriteResult = FrameWriteResult.WRITTEN_AND_ENCODED;
                    }

                    increaseEncodeCount();
                    Log.d(TAG, "done - encodeCnt:++getEncodeCnt():" + getEncodeCount());
                }
            } else if (recStatus == RecordingState.SIGNAL_END) {
                if (processingStop) {
                    Log.i(TAG, "SIGNAL_END:mIsProcessingStop:true => ignore");
                    return frameWriteResult;
                }

                Log.i(TAG, "SIGNAL_END ++++ :mStopMode:" + stopMode);
                processingStop = true;
                // Stop the encoders on a separate thread
                Thread stopEncoders = new Thread() {
                    @Override
                    public void run() {
                        Log.i(TAG, "SIGNAL_END:thread 0 ++++");
                        if (handler != null) {
                            handler.sendEmptyMessage(5881);
                            handler.sendEmptyMessage(5882);
                        }

                        stopAvThreads(stopMode);

                        if (stopMode == StopMode.CANCEL) {
                            if (handler != null) {
                                handler.sendEmptyMessage(5883);
                            }
                        } else {
                            // On the hardware path the thread polls MuxerStatus every 50 ms until
                            // muxing ends, then reports completion; a cancelled session skips this
                            // wait.
                            if (useHwEncoder) {
                                while (MuxerStatus.isRunning()) {
                                    Log.d(TAG, "wait muxer ended...");
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (handler != null) {
                                handler.sendEmptyMessage(5883);
                                handler.sendEmptyMessage(5885);
                            }
                        }

                        Log.i(TAG, "SIGNAL_END:thread 3");
                        // Returning to RECORDING_OFF under lock is what releases the wait loop in
                        // startRecording.
                        synchronized (lock) {
                            recStatus = RecordingState.RECORDING_OFF;
                            processingStop = false;
                        }
                        Log.i(TAG, "SIGNAL_END:thread 4 ----");
                    }
                };
                stopEncoders.start();
                Log.v(TAG, "SIGNAL_END ---");
            }
        }

        return frameWriteResult;
    }

    /**
     * Public entry for each rendered frame: fb is the frame to encode and ts is its timestamp, and
     * the first looped ts becomes the session origin.
     */
    public FrameWriteResult recordFrame(final EglHelper eglHelper, final RecordFrame fb, final long ts, final float volume) {
        return recordFrameInternal(eglHelper, fb, ts, volume);
    }

    /**
     * The check followed by tryLock lets only one stop run at a time when a handler exists;
     * without a handler the lock is never taken, so repeated calls are not filtered here. States
     * whose value lies outside the range from SIGNAL_START to RECORDING_IN_LOOP are ignored and
     * the lock is released. Otherwise a stop thread does the rest, so the caller does not block.
     */
    public void stopRecording(final StopMode stopMode) {
        DebugLog.debug(TAG, "stopRecording():stopMode:" + stopMode + " " + stopLock.isLocked() + " " + stopLock.isHeldByCurrentThread());
        if (stopLock.isLocked() || stopLock.isHeldByCurrentThread()) {
            DebugLog.debug(TAG, "stopRecording():lock is taken");
            return;
        }
        if (handler != null) {
            stopLock.tryLock();
        }

        if (RecordingState.SIGNAL_START.getValue() > recStatus.getValue()
                || recStatus.getValue() > RecordingState.RECORDING_IN_LOOP.getValue()) {
            DebugLog.debug(TAG, "stopRecording():ignored due to recStatus:" + recStatus);
            try {
                if (stopLock.isHeldByCurrentThread()) {
                    stopLock.unlock();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        DebugLog.debug(TAG, "stopRecording():1a");

        // The stop thread zeroes waitTime so that a session still in its start delay enters the
        // loop on the next frame. It then polls every 1000/fps ms until the state is
        // RECORDING_IN_LOOP or RECORDING_OFF (a failed init), and it sets the stop mode and
        // SIGNAL_END only in the loop state.
        Thread stopThread = new Thread() {
            @Override
            public void run() {
                DebugLog.debug(TAG, "stopRecording():b");

                waitTime = 0;
                while (recStatus.getValue() != RecordingState.RECORDING_IN_LOOP.getValue()
                        && recStatus != RecordingState.RECORDING_OFF) {
                    try {
                        DebugLog.debug(TAG, "wait video running for proper stop:recStatus:" + recStatus);
                        Thread.sleep(1000 / RecordConfig.fps);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                DebugLog.debug(TAG, "stopRecording():2");
                synchronized (lock) {
                    if (recStatus == RecordingState.RECORDING_IN_LOOP) {
                        CandyRecorderController.this.stopMode = stopMode;
                        recStatus = RecordingState.SIGNAL_END;
                    }
                }
                DebugLog.debug(TAG, "stopRecording():3");
                // Runs the state machine once on this thread with no frame, so the SIGNAL_END
                // branch starts teardown without waiting for the next rendered frame; if a
                // rendered frame got there first, processingStop makes this call a no-op.
                recordFrameDefault(null, null, 0);
                DebugLog.debug(TAG, "stopRecording():4");
                // The unlock is posted to the handler, and a ReentrantLock can only be unlocked by
                // its owner, so the lock is freed here only when stopRecording was called on the
                // handler's thread.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.debug(TAG, "stopRecording():5 " + stopLock.isHeldByCurrentThread());
                        try {
                            if (stopLock.isHeldByCurrentThread()) {
                                stopLock.unlock();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        stopThread.start();
    }

    /**
     * Counts frames handled in the loop branch, including null frames, but not paused frames or
     * frames before the loop.
     */
    public int getEncodeCount() {
        return recCtx.frameCount;
    }

    // Returns whether recording is paused, optionally including a pending pause toggle.
    public boolean isPaused(boolean includePendingToggle) {
        synchronized (pauseToggleCount) {
            long pausePts = this.pausePts;
            boolean willChange = false;
            boolean actualPaused;
            // Example: pausePts 5000 with resumePts -3 counts as paused, and with an odd pending
            // toggle and includePendingToggle true the result becomes false.
            if (pausePts > 0 && resumePts == -3) {
                actualPaused = true;
            } else {
                actualPaused = false;
            }
            if (pauseToggleCount.get() % 2 == 1) {
                willChange = true;
            }
            boolean futurePaused;
            if (includePendingToggle && willChange) {
                futurePaused = !actualPaused;
            } else {
                futurePaused = actualPaused;
            }
            Log.d(TAG, "actualPaused:" + actualPaused + " willChange:" + willChange + " => futureIsPaused:" + futurePaused);
            return futurePaused;
        }
    }

    /**
     * Each put here is followed by one onFrame(false) on the same thread, which takes the queue's
     * first entry and reads it into the FFmpeg pool, so in the normal flow the queue is drained
     * one for one. If the put is interrupted, the frame is dropped without draining.
     */
    private void enqueueFrameInfo(RecordFrame fb, long pts) {
        Log.i(TAG, "enqueueFrameInfoForEncoding");
        try {
            FrameInfo info = new FrameInfo();
            info.set(pts, false, false, fb);
            Log.v(TAG, "mInfoEncodingBridge.offerLast2(info); ++++");
            frameQueue.putLast(info);
            glWorker.onFrame(false);
        } catch (InterruptedException e) {
            Log.i(TAG, "InterruptedException");
        }
    }

    /**
     * Fixes the volume at 1.0 for internal calls, such as the stop thread's frameless call.
     */
    private FrameWriteResult recordFrameDefault(EglHelper eglHelper, RecordFrame fb, long ts) {
        return recordFrameInternal(eglHelper, fb, ts, 1.0f);
    }

    /**
     * NOT_WRITTEN covers frames seen while off, starting, waiting, paused or stopping, and the
     * frame that reaches the frame limit.
     */
    public enum FrameWriteResult {
        NOT_WRITTEN,
        WRITTEN_AND_ENCODED
    }

    /**
     * Despite the name, it starts no thread: onFrame runs on whichever thread calls it, which is
     * the frame thread through enqueueFrameInfo and the stop thread through sendEofFrames. prepare
     * builds the offscreen framebuffer, drawer, renderer and coordinate buffers at the session
     * size, and release frees the GL objects.
     */
    private class GlWorkerThread implements Releasable {
        String logTag = GlWorkerThread.class.getSimpleName();
        int workerId;

        FrameDrawer glDrawer;
        TextureFramebuffer glContext;
        ViewportRenderer glRenderer;
        FloatBuffer vertexBuffer;
        FloatBuffer textureBuffer;
        /**
         * Set false in the constructor and never changed, so the loop in onFrame handles a single
         * entry unless repeat is true.
         */
        boolean repeatEnabled;

        public GlWorkerThread(final int idx) {
            workerId = idx;
            repeatEnabled = false;
        }

        @Override
        public void prepare() {
            Log.d(logTag, "glWorkPre:base:" + workerId + "threadId:" + Process.myTid() + " ++++");
            TextureFramebuffer.checkGlError("pre");

            glContext = new TextureFramebuffer();
            glDrawer = new FrameDrawer();
            glRenderer = new ViewportRenderer();

            Log.d(logTag, "glWorkPre:01");
            glRenderer.init();
            glDrawer.init();

            glRenderer.setSize(recCtx.width, recCtx.height);
            Log.d(logTag, "glWorkPre:02");
            glContext.create(recCtx.width, recCtx.height, false, RecordConfig.frameBufferCount);
            TextureFramebuffer.checkGlError("post");

            Log.d(logTag, "glWorkPre:03");
            // Direct buffers in native byte order at 4 bytes per float, the layout GL vertex
            // attribute pointers read.
            vertexBuffer = ByteBuffer
                    .allocateDirect(RecordConfig.vertexCoords.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            textureBuffer = ByteBuffer.allocateDirect(TexCoords.coords.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();

            Log.d(logTag, "glWorkPre:04");
            vertexBuffer.clear();
            vertexBuffer.put(RecordConfig.vertexCoords).position(0);
            textureBuffer.clear();
            // Texture coordinates use no rotation and no flips.
            textureBuffer.put(TexCoords.getCoords(Rotation.NORMAL, false, false)).position(0);
            Log.d(logTag, "glWorkPre:05");
            TextureFramebuffer.checkGlError("vertex");
            Log.d(logTag, "glWorkPre:base:" + workerId + " ----");
        }

        @Override
        public void release() {
            glContext.destroy();
            glRenderer.release();
            glDrawer.release();
        }

        @Override
        public boolean onFrame(final boolean repeat) {
            boolean eof;
            while (true) {
                eof = false;
                boolean intr = false;
                try {
                    final FrameInfo info = frameQueue.takeFirst();

                    final FrameInfo.FrameStatus status = info.getStatus();
                    eof = (status != FrameInfo.FrameStatus.NORMAL);

                    if (status == FrameInfo.FrameStatus.NORMAL) {
                        Log.i(logTag, workerId + ":Normal Frame");
                        final long stTime = System.currentTimeMillis();
                        final int texture = info.getTexture().getTextureId();

                        glContext.checkFramebuffer(0);
                        glDrawer.draw(texture, vertexBuffer, textureBuffer,
                                glContext.getWidth(), glContext.getHeight(), true);

                        glRenderer.beginFrame();
                        glRenderer.drawTexture(glContext.getTextureAt(0), false);

                        // An interrupt while waiting for muxLock lands in the catch below with eof
                        // set, before the lock is held, so no unlock is attempted.
                        FFmpeg.muxLock.lockInterruptibly();
                        long addr = FFmpeg.getVideoSemiFrame();

                        Log.d(logTag, "encodeCnt:" + CandyRecorderController.this.getEncodeCount() + " semiFrame:" + addr);

                        // Zero, -1 and a dead mux all skip the copy, but the code still unlocks
                        // and returns the frame to the pool.
                        if (addr == 0) {
                            Log.e(logTag, "null addr");
                        } else if (addr == -1) {
                            Log.e(logTag, "encoder closed");
                        } else if (FFmpeg.isMuxAlive() == 0) {
                            Log.i(logTag, "muxVideoPool is released (skip processing)");
                        } else {
                            long ptr = FFmpeg.VideoPoolGetBuffAddr(addr);
                            Log.d(logTag, "working " + glRenderer.getWidth() + " "
                                    + glRenderer.getHeight() + " addr:" + ptr);
                            NativeGL.glReadPixels(0, 0, glRenderer.getWidth(),
                                    glRenderer.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ptr);

                            // Converts the timestamp to a frame index at RecordConfig.fps: at 30
                            // fps, 1000 gives 30, and 1033 gives 30.99, which rounds to 31.
                            long pts = Math.round(info.getTimestamp()
                                    * RecordConfig.fps / 1000.0f);
                            FFmpeg.setVideoPoolPts(pts);
                            Log.d(logTag, "setPts(C) ts:" + info.getTimestamp() + " fps:" + RecordConfig.fps + " pts:" + pts);
                            FFmpeg.signalVideoProduced();
                        }

                        FFmpeg.muxLock.unlock();
                        RecordFrame fb = info.getTexture();
                        // The frame is returned to the pool whether or not its pixels were copied.
                        FrameBufferPool.getInstance().giveBack(fb, false);
                        glRenderer.endFrame();

                        long endTime = System.currentTimeMillis();
                        Log.v(logTag, workerId + "::glReadPixel:" + (endTime - stTime));
                    } else if (status == FrameInfo.FrameStatus.EOF) {
                        Log.i(logTag, workerId + ":EoF Frame");

                        Log.i(logTag, workerId + ":video got EOF - Send");
                        // End of stream is published as pts -1 through the same signal used for
                        // frames.
                        FFmpeg.setVideoPoolPts(-1L);
                        FFmpeg.signalVideoProduced();

                        Log.i(logTag, workerId + ":videoThread fished");
                    }
                } catch (final InterruptedException e) {
                    // An interrupt is treated like end of stream, so it ends the loop and makes
                    // onFrame return false.
                    eof = intr = true;
                    Log.i(logTag, workerId + ":interrupt");
                }

                // With repeat false, or with repeatEnabled set, one entry is handled per call;
                // with repeat true the loop continues until an EOF, a non-normal status or an
                // interrupt.
                if (eof || !repeat || repeatEnabled) {
                    if (repeat) {
                        Log.i(logTag, workerId + ":end EOF interrupt:" + intr);
                    } else {
                        Log.v(logTag, "non repeat glWorkBody end");
                    }
                    break;
                }
            }
            return !eof;
        }
    }
}
