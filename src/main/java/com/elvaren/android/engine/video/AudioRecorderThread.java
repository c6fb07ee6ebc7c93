/*
 * Captures mono 16-bit PCM from the camcorder audio source on its own thread and sends each block
 * it reads to one sink. The sink is a raw PCM file when onTheFly is false; otherwise it is the
 * hardware AudioEncoder, or FFmpeg.recordSample in 2048-byte chunks. Other threads control it
 * through pauseRecording, resumeRecording, requestResume and stopRecording, which share
 * recordingState, isStopped, stopRequested and pauseRequested with the loop in run(). The thread
 * starts paused, so a resume call is needed before any audio is kept. After the loop, a PCM file
 * is loaded again, faded around the pause points and at both ends, and written back.
 */
package com.elvaren.android.engine.video;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.elvaren.android.engine.video.model.EncoderConfig;
import com.elvaren.android.engine.video.model.RecordConfig;
import com.elvaren.android.engine.video.model.RecordingState;
import com.elvaren.android.engine.video.encoder.AudioEncoder;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioRecorderThread extends Thread {

    private static final String TAG = AudioRecorderThread.class.getSimpleName();
    /**
     * Created in the constructor, so construction itself acquires the recorder; run() starts it
     * and releases it on every path that gets past the null check.
     */
    private final AudioRecord audioRecord;    //from audioRecord
    private ByteBuffer audioBuffer;
    private int bufferSizeInBytes;            //audio data buffer size

    private boolean onTheFly;
    private AudioEncoder encoder;

    /**
     * Starts true, so blocks read before the first resume are thrown away.
     */
    private AtomicBoolean pauseRequested;

    private volatile RecordingState recordingState;

    private long bytesRecorded;

    /**
     * Set on the calling thread by pauseRecording and read by run() when it resumes; 0 means no
     * pause has been requested through pauseRecording.
     */
    private long pauseStartMs; //for pause
    private long resumeMs;     //for resume
    /**
     * Wall-clock milliseconds spent paused. It is subtracted from the hardware-encoder timestamps
     * so that pauses leave no gap.
     */
    private long totalPausedMs;
    /**
     * Sample indices (bytes recorded divided by 2) at which a pause took effect; they are used for
     * fading in the saved file.
     */
    private List<Integer> pausedPositions;
    /**
     * True while run() is throwing away reads because of a pause. pauseRecording and
     * resumeRecording wait on this flag.
     */
    private volatile boolean isStopped;
    private volatile boolean stopRequested;

    /**
     * Bytes returned by the latest read; zero or a negative value counts as a failed read.
     */
    private int lastReadSize;

    private EncoderConfig config;

    /**
     * The buffer size is worked out before the AudioRecord is created, so the recorder and
     * audioBuffer share the same 2048-aligned size.
     */
    public AudioRecorderThread(EncoderConfig config, boolean onTheFly, AudioEncoder encoder) {

        setName(TAG);
        Log.i(TAG, "AudioRecorderThread():onTheFlyRecording:" + onTheFly);
        this.config = config;

        this. bufferSizeInBytes = alignBufferSize(config.sampleRate);

        Log.i(TAG, "mBufferSizeInBytes:" + bufferSizeInBytes);

        //audio recording
        this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
                config.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                bufferSizeInBytes);

        recordingState = RecordingState.RECORDING_OFF;
        audioBuffer = ByteBuffer.allocateDirect(bufferSizeInBytes).order(ByteOrder.nativeOrder());
        totalPausedMs = 0;
        pausedPositions = new ArrayList<Integer>();
        isStopped = false;
        this.onTheFly = onTheFly;
        this.encoder = encoder;
        pauseRequested = new AtomicBoolean(true);

        // When the hardware encoder is configured and available, an encoder must be supplied,
        // otherwise construction fails.
        if (RecordConfig.useHwAudioEncoder && RecordConfig.isHwEncoderAvailable()) {
            if (this.encoder == null) {
                throw new RuntimeException("mHWAACEncoder is null");
            }
        }
    }

    /**
     * presentationTime is in microseconds and durationMs is in milliseconds. For example,
     * durationMs 5000 stops the loop once presentationTime reaches 5,000,000.
     */
    private boolean isDurationReached() {
        return config.presentationTime >= config.durationMs * 1000L;
    }

    /**
     * Two bytes per mono sample. With sampleIntervalUs 20, 4096 bytes give 2048 samples and ts
     * 40960.
     */
    private void updateTimestamp() {
        long ts = (long) ((bytesRecorded / 2) * config.sampleIntervalUs);

        // An update is skipped only when ts equals a nonzero current time. That happens when no
        // bytes were kept since the last call, for example during a pause or after a failed read,
        // because bytesRecorded did not grow.
        boolean coldStart = (config.presentationTime==0);
        boolean duplicate = (config.presentationTime == ts);
        if (!coldStart && duplicate)
        {
            Log.w(TAG, "updateTimestamp() **duplicate(skip cond):" + duplicate + " coldStart(run cond):" + coldStart);
        } else {
            config.presentationTime = ts;
        }
    }

    /**
     * Request a pause
     */
    public void pauseRecording() {

        Log.d(TAG, "recordPause()");

        // Taken before the flag is raised, so the resume branch in run() can measure the whole
        // pause from this moment.
        pauseStartMs = System.currentTimeMillis();

        // The caller then polls every 25 ms until run() sees the flag after its current blocking
        // read and sets isStopped, or until the thread ends. A pause can therefore take about one
        // read block.
        pauseRequested.set(true);
        //wait until the audio thread has actually paused
        while (!isStopped
                && recordingState != RecordingState.SIGNAL_END) {
            Log.d(TAG, "recordPause():wait audio thread mIsStop");
            sleepMs(25);
        }
    }

    /**
     * A non-blocking form of resumeRecording: it only clears the flag and does not wait for run()
     * to notice.
     */
    public void requestResume() {
        pauseRequested.set(false);
    }

    public void resumeRecording() {
        Log.d(TAG, "recordResume()");
        // If run() has not set isStopped yet, as before the first block is read, the wait below
        // returns at once.
        pauseRequested.set(false);
        //wait until the audio thread has actually resumed
        while (isStopped
                && recordingState != RecordingState.SIGNAL_END) {
            Log.d(TAG, "recordPause():wait audio thread alive");
            sleepMs(25);
        }
    }

    /**
     * Signal the recording thread to stop
     */
    public void stopRecording() {
        Log.i(TAG, "audioThread:signalStop()");
        // Marking SIGNAL_END releases anyone waiting in pauseRecording, resumeRecording or
        // waitForHwReady. Raising the pause flag makes the read in progress be thrown away instead
        // of encoded.
        stopRequested = true;
        recordingState = RecordingState.SIGNAL_END;
        pauseRequested.set(true);
    }

    /**
     * wait until the recorder has started (state INIT_CALLED_HW_READY or later)
     */
    public void waitForHwReady() {
        // Returns after run() has called startRecording(), or once the thread has ended.
        while (recordingState != RecordingState.SIGNAL_END
                && recordingState.getValue() < RecordingState.INIT_CALLED_HW_READY
                .getValue()) {
            sleepMs(10);
        }
    }

    /**
     * Rounds the platform minimum size up to a multiple of 2048 bytes, so the FFmpeg path splits
     * each block into whole 2048-byte chunks. For example, 3528 leaves a surplus of 1480, so 568
     * is added, giving 4096.
     */
    private static int alignBufferSize(int sampleRate) {
        int size = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Log.i(TAG, "getDeviceAudioSampleSizeInBytes:bytes:" + size);
        
        int surplusBytes = (size % 2048);

        if (surplusBytes != 0) {
            size += 2048 - surplusBytes;
        }
        return size;//aligned to 2048 bytes
    }

    @Override public void run() {
        Log.v(TAG, "run() - 0:threadId:" + android.os.Process.myTid());
        if (this.audioRecord == null) {
            Log.e(TAG, "mAudioRecord is null");
            return;
        }
        // Urgent audio priority helps the blocking reads keep up with the capture rate.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        recordingState = RecordingState.INIT_CALLED;
        Log.v(TAG, "run() - 1 : mAudioRecord != null");

        // An uninitialized recorder never becomes ready, so the thread ends here.
        if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            Log.e(TAG, "mAudioRecord is not initialized");
            this.audioRecord.release();
            // The muxer waits for the audio track to end before it closes the file.
            if (RecordConfig.useHwAudioEncoder && encoder != null) {
                encoder.signalEndOfInputStream();
            }
            recordingState = RecordingState.SIGNAL_END;
            return;
        }
        this.audioRecord.startRecording();

        Log.v(TAG, "run() - 2 : this.mAudioRecord.getState() != 0");
        // This state is set only after startRecording, which is the point that releases
        // waitForHwReady.
        recordingState = RecordingState.INIT_CALLED_HW_READY;

        bytesRecorded = 0;
        // Resetting both values makes the first updateTimestamp take its cold-start path and give
        // 0.
        config.presentationTime = 0;
        OutputStream os = null;
        WritableByteChannel channel = null;
        // The file sink is opened only for recording that is not done on the fly. If opening
        // fails, the recorder is stopped and released and the state ends without entering the
        // loop.
        if (!onTheFly) {
            try {
                os = new BufferedOutputStream(new FileOutputStream(config.outputName));
                channel = Channels.newChannel(os);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                this.audioRecord.stop();
                this.audioRecord.release();
                recordingState = RecordingState.SIGNAL_END;
                return;
            }
        }

        int failCnt = 0;
        recordingState = RecordingState.RECORDING_IN_LOOP;
        // The loop exits on stopRecording, on SIGNAL_END, or once the duration is reached by the
        // timestamp of the next block.
        while (!stopRequested && recordingState != RecordingState.SIGNAL_END && !isDurationReached()) //exit when stopRecording() is called
        {
            //update presentation time first
            updateTimestamp();

            //blocks until the buffer has been filled from audioRecord
            Log.d(TAG, "00:mAudioRecord.read:mBufferSizeInBytes:" + bufferSizeInBytes + " ++++ ");
            // Reading continues while paused, so the recorder keeps being drained. Each block
            // fills at most bufferSizeInBytes from position 0 of audioBuffer.
            lastReadSize = this.audioRecord.read(audioBuffer, bufferSizeInBytes);
            Log.d(TAG, "01:mAudioRecord.read:mBufferSizeInBytes: ---- ");

            long now = config.startTime;
            // Only the first paused iteration records a position. For example, after three kept
            // blocks of 4096 bytes it stores index 6144. The continue skips the bytesRecorded
            // update, so paused audio leaves no trace on the timeline.
            if (pauseRequested.get())
            {
                if (isStopped == false) {
                    isStopped = true;
                    int posIdx = (int) (bytesRecorded / 2);
                    pausedPositions.add(posIdx);
                    Log.d(TAG, "audioPause:mPausedPositionIndexs.add:" + bytesRecorded + " stopDelay:" + (System.currentTimeMillis() - pauseStartMs));
                }
                continue;
            }
            //resumed after a pause
            if (isStopped == true) {
                isStopped = false;
                resumeMs = System.currentTimeMillis();
                //accumulate the time spent paused
                if (pauseStartMs != 0) {
                    totalPausedMs += resumeMs - pauseStartMs;
                }
            }
            if (lastReadSize > 0) {
                try {
                    if (false == onTheFly) {
                        // Only the bytes actually read are written: position 0 and limit
                        // lastReadSize select them inside the larger buffer.
                        channel.write((ByteBuffer) audioBuffer.position(0).limit(lastReadSize));
                    } else {
                        if (RecordConfig.useHwAudioEncoder) {
                            // Each block is copied into a new array, so the encoder gets data that
                            // the next read will not overwrite.
                            byte[] buffer = new byte[lastReadSize];
                            ((ByteBuffer) audioBuffer.position(0).limit(lastReadSize)).get(buffer);
                            // Converts the paused milliseconds to nanoseconds before subtracting
                            // them; 1500 ms of pausing takes 1,500,000,000 off nanoTime.
                            long ptsNs = System.nanoTime() - totalPausedMs * 1000L * 1000L;
                            encoder.encodeFrame(buffer, ptsNs);
                        } else {
                            // Each 2048-byte chunk is 1024 samples, read through a short view in
                            // audioBuffer's native byte order. For example, a 4096-byte read gives
                            // two chunks; a tail shorter than 2048 bytes is not passed on.
                            for (int i = 0; i < (lastReadSize / 2048); i++) {
                                ShortBuffer asb = ((ByteBuffer) audioBuffer.position(i * 2048).limit((i + 1) * 2048)).asShortBuffer();
                                FFmpeg.recordSample(asb);
                            }
                        }
                    }
                } catch (IOException e) {
                    // A write failure is only printed; the block still counts toward bytesRecorded
                    // and the loop goes on.
                    e.printStackTrace();
                }

                Log.v(TAG, "03:mmReadBytesAcc:" + bytesRecorded);
                // Only kept blocks increase this count, and it drives updateTimestamp and the
                // pause positions.
                bytesRecorded += lastReadSize;
            } else {
                // After a failed read the loop sleeps 33 ms for each of the first 99 failures,
                // then 1 second for each later one. It logs every 1000th failure and keeps trying
                // until a stop condition holds.
                failCnt++;
                if (failCnt % 1000 == 0)
                    Log.e(TAG, "read size 0 state:" + audioRecord.getState());
                if (failCnt < 100) {
                    sleepMs(33);
                } else {
                    Log.e(TAG, "audioFailCnt: " + failCnt + " seems audio is broken... giving up... (sleep 1sec)");
                    sleepMs(1000);
                }
            }
        }
        Log.i(TAG, "run() 4 - thread exit : "
                + "\ncond1:" + (recordingState != RecordingState.RECORDING_OFF)
                + " mRecStatus" + recordingState
                + " \ncond3:" + (config.presentationTime < config.durationMs * 1000L)
                + " " + (config.presentationTime) + "<" + (config.durationMs * 1000L)
                + "\ncond4:" + (failCnt > 100)
                + " audioFailCnt:" + failCnt
                + "\n"
        );

        // Whenever the available hardware encoder is not in use, one extra sample of -1 goes to
        // FFmpeg after the loop, including when recording to a PCM file.
        if(!(RecordConfig.useHwAudioEncoder && RecordConfig.isHwEncoderAvailable())) {
            ShortBuffer buff = ShortBuffer.allocate(1);
            buff.put((short) -1);
            FFmpeg.recordSample(buff);
        }

        // SIGNAL_END is set before the file is post-processed, so threads waiting on the state go
        // on while the fading is still running.
        recordingState = RecordingState.SIGNAL_END;

        //smooth the cuts in the saved PCM file
        if(false == onTheFly) {
            try {
                // Closing flushes the BufferedOutputStream, so the file holds every recorded byte
                // before it is loaded again.
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Loads bytesRecorded bytes as little-endian; the short view below takes its byte
            // order from this buffer.
            ByteBuffer src = loadFromFile(config.outputName, (int) bytesRecorded);
            src.position(0);
            ShortBuffer asb = src.asShortBuffer();
            int posIdx, posIdx2;
            // fadeRange is counted in samples. The span to the next pause sets the fade length: a
            // span of 2000 samples gives 500, and one longer than 6144 gives 6144.
            int subLength, countForHalf, fadeRange = 6144;
            // Each step fades around one pause position, measured against the position that
            // follows it.
            for (int i = 0; i < pausedPositions.size() - 1; i++) {
                posIdx = pausedPositions.get(i);
                posIdx2 = (i == pausedPositions.size() - 1) ? asb.limit() : pausedPositions.get(i + 1);
                subLength = posIdx2 - posIdx;
                countForHalf = subLength>fadeRange ? fadeRange : (subLength / 4);

                applyFade(posIdx, countForHalf, asb, true);
            }
            //fade the start and the end of the recording
            applyFade(-1, fadeRange, asb, true);
            // A peak at the last index leaves nothing on the right. On the left it mutes the final
            // 3072 samples and ramps the 3072 samples before them down.
            applyFade(asb.limit() - 1, fadeRange, asb, true);
            // Only the position is reset; the limit from loading stays in place, so exactly the
            // loaded bytes are written back.
            src.position(0);
            saveToFile(src, config.outputName);
        }
        // The hardware encoder is told that input has ended only after the file work is done.
        if(RecordConfig.useHwAudioEncoder && encoder!=null) {
            encoder.signalEndOfInputStream();
        }
        Log.i(TAG, "mAudioRecord.stop() & release() ++++ ");
        this.audioRecord.stop();
        this.audioRecord.release();
        Log.i(TAG, "mAudioRecord.stop() & release() ---- ");
    }

    /**
     * Fades the samples on both sides of peakNoZeroIdx.
     * With silenceFirst the nearest half of count is muted and the rest fades in.
     */
    private void applyFade(int peakNoZeroIdx, int count, ShortBuffer buffer, boolean silenceFirst){
        // The right side starts one sample past the peak and the left side at the peak itself;
        // both move outward. Indices outside the buffer are skipped, and the faded counts are used
        // only for the log.
        int fadedCntLeft=0, fadedCntRight=0, fadeStartRightIdx = peakNoZeroIdx + 1, asbLimit = buffer.limit();
        if(silenceFirst){//make silence and fade in
            int halfCount = count/2;
            for (int i = 0; i < halfCount; i++) {
                if (fadeStartRightIdx + i < asbLimit) {
                    buffer.put(fadeStartRightIdx + i, (short) 0);
                    fadedCntRight++;
                }
                if (peakNoZeroIdx - i >= 0) {
                    buffer.put(peakNoZeroIdx - i, (short) 0);
                    fadedCntLeft++;
                }
            }
            for (int i = halfCount; i < count; i++) {
                if (fadeStartRightIdx + i < asbLimit) {
                    // The product is computed in int before the cast, so it cannot overflow a
                    // short. With count 8 and halfCount 4, distances 4 to 7 are scaled by 0/4,
                    // 1/4, 2/4 and 3/4.
                    buffer.put(fadeStartRightIdx + i, (short) (buffer.get(fadeStartRightIdx + i) * (i - halfCount) / halfCount));
                    fadedCntRight++;
                }
                if (peakNoZeroIdx - i >= 0) {
                    buffer.put(peakNoZeroIdx - i, (short) (buffer.get(peakNoZeroIdx - i) * (i - halfCount) / halfCount));
                    fadedCntLeft++;
                }
            }
        } else{
            for (int i = 0; i < count; i++) {
                if (fadeStartRightIdx + i < asbLimit) {
                    // Without silenceFirst, the ramp is linear over the whole count, scaling the
                    // sample at distance i by i/count.
                    buffer.put(fadeStartRightIdx + i, (short) (buffer.get(fadeStartRightIdx + i) * i / count));
                    fadedCntRight++;
                }
                if (peakNoZeroIdx - i >= 0) {
                    buffer.put(peakNoZeroIdx - i, (short) (buffer.get(peakNoZeroIdx - i) * i / count));
                    fadedCntLeft++;
                }
            }
        }
        Log.d(TAG, "audioFade:peakLeft:" + peakNoZeroIdx + " fadeLeft:" + fadedCntLeft + " fadeRight:" + fadedCntRight);
    }

    /**
     * An interrupt is caught and thrown away, which also clears the thread's interrupt flag.
     */
    private void sleepMs(int sleep) {
        try {
            Thread.sleep(sleep);
        } catch (InterruptedException e1) {
        }
    }

    private void saveToFile(ByteBuffer buffer, String path) {

        FileChannel channel = null;
        Log.i(TAG, "saveByteBufferToPath:" + path);
        try {
            // FileOutputStream truncates the existing file, and a single write call sends the
            // bytes from the buffer's position to its limit.
            channel = new FileOutputStream(path).getChannel();
            int written = channel.write(buffer);

            Log.i(TAG, "saveByteBufferToPath:written" + written);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (channel != null) {
                try { channel.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
    }
    /**
     * Reads up to bufferSize bytes in one read call. flip sets the limit to the number of bytes
     * actually read. Returns null on an IOException.
     */
    private ByteBuffer loadFromFile(String path, int bufferSize) {
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        FileChannel channel = null;
        try {
            channel = new FileInputStream(path).getChannel();
            channel.read(buffer);
            buffer.flip();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (channel != null) {
                try { channel.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
        return buffer;
    }

   }
