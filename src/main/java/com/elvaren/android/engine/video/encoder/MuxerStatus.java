/*
 * Owns the H.264 encoder, whose input surface a GL context draws into, and the MP4 muxer that the
 * audio encoder also writes to. drain moves encoded video into writeSample. addTrack counts
 * formats and starts the muxer once the expected number is reached (one, or two with audio), then
 * replays the samples it kept. trackFinished counts track ends and closes the file through
 * release. addTrack, writeSample, trackFinished and release are synchronized because the audio
 * encoder calls them from its own thread.
 */
package com.elvaren.android.engine.video.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.elvaren.android.engine.video.model.RecordConfig;
import com.elvaren.android.engine.video.model.StopMode;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The H.264 encoder (fed through its input surface) and the MP4 muxer it shares with the audio
 * encoder. The muxer starts once every expected track has its format; samples that come before
 * are kept until then. It stops when every track has ended, or at once on stop().
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MuxerStatus {
    private static final String TAG = "MuxerStatus";
    private static final String MIME = "video/avc";

    public enum EncodeResult {
        OK, INSUF_STORAGE, ERROR
    }

    /**
     * Static, so it is shared by every instance; the constructor sets it and only release clears
     * it.
     */
    private static volatile boolean running;

    private final String path;
    private final MediaCodec videoCodec;
    private final Surface inputSurface;
    private final MediaMuxer muxer;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private final int expectedTracks;
    /**
     * Samples that arrive before the muxer starts, each kept as {track, copied data, copied info}
     * in arrival order.
     */
    private final List<Object[]> pending = new ArrayList<>();
    /**
     * One entry per track, indexed by the muxer's track index: {first raw pts, last written
     * relative pts}, both -1 until set.
     */
    private final List<long[]> trackTimes = new ArrayList<>();
    private int videoTrack = -1;
    private int finishedTracks;
    private boolean muxerStarted;
    private boolean released;

    public MuxerStatus(String path, int width, int height, int fps, boolean withAudio) throws IOException {
        this.path = path;
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Four bits per pixel per second, so 720 x 1280 gives 3,686,400 bit/s, with one key frame
        // per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        videoCodec = MediaCodec.createEncoderByType(MIME);
        videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface can only be created between configure and start.
        inputSurface = videoCodec.createInputSurface();
        videoCodec.start();
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            videoCodec.stop();
            videoCodec.release();
            inputSurface.release();
            throw e;
        }
        expectedTracks = withAudio ? 2 : 1;
        running = true;
    }

    /**
     * True from the start of a recording until its file is closed.
     */
    public static boolean isRunning() {
        return running;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * Moves the encoded video to the muxer; with endOfStream the video ends here.
     */
    public EncodeResult drain(boolean endOfStream) {
        try {
            // With a surface input, the end of stream is signalled on the codec, not through an
            // input buffer.
            if (endOfStream) {
                videoCodec.signalEndOfInputStream();
            }
            int waits = 0;
            while (true) {
                int index = videoCodec.dequeueOutputBuffer(bufferInfo, 10000);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // A normal drain takes only what is ready now; at the end it keeps polling, 10
                    // ms at a time, for the end-of-stream buffer.
                    if (!endOfStream) {
                        break;
                    }
                    if (++waits > 100) {
                        // no end-of-stream buffer within a second: the video ends here
                        endVideo();
                        break;
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    videoTrack = addTrack(videoCodec.getOutputFormat());
                } else if (index >= 0) {
                    // Config data reaches the muxer in the output format given to addTrack, so it
                    // is not written as a sample.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        bufferInfo.size = 0;
                    }
                    if (bufferInfo.size > 0 && videoTrack >= 0) {
                        writeSample(videoTrack, videoCodec.getOutputBuffer(index), bufferInfo);
                    }
                    videoCodec.releaseOutputBuffer(index, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        endVideo();
                        break;
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "drain", e);
            if (endOfStream) {
                release();
            }
            return EncodeResult.ERROR;
        }
        File dir = new File(path).getParentFile();
        // Checked after every drain: with minFreeSpaceMb at 50, the limit is 52,428,800 usable
        // bytes in the file's folder. The caller decides what to do on INSUF_STORAGE.
        if (dir != null && dir.getUsableSpace() < RecordConfig.minFreeSpaceMb * 1024L * 1024L) {
            return EncodeResult.INSUF_STORAGE;
        }
        return EncodeResult.OK;
    }

    /**
     * Ends the recording now; a cancelled one leaves no file.
     */
    public void stop(StopMode stopMode) {
        // If endVideo has already released the codec, this throws; the exception is only logged,
        // so the muxer is still closed below.
        try {
            videoCodec.stop();
            videoCodec.release();
        } catch (RuntimeException e) {
            Log.w(TAG, "stop: " + e);
        }
        release();
        // The file is deleted only after release, so it is closed before it goes.
        if (stopMode == StopMode.CANCEL) {
            new File(path).delete();
        }
    }

    private void endVideo() {
        videoCodec.stop();
        videoCodec.release();
        trackFinished();
    }

    /**
     * Each encoder calls this once, on its format change. trackTimes grows in the same order, so
     * its index matches the muxer's track index.
     */
    public synchronized int addTrack(MediaFormat format) {
        int track = muxer.addTrack(format);
        trackTimes.add(new long[]{-1, -1});
        if (trackTimes.size() == expectedTracks) {
            // No sample may be written before start, which is why earlier ones wait in pending.
            // With muxerStarted now true, the replay writes them straight through.
            muxer.start();
            muxerStarted = true;
            for (Object[] sample : pending) {
                writeSample((Integer) sample[0], (ByteBuffer) sample[1], (MediaCodec.BufferInfo) sample[2]);
            }
            pending.clear();
        }
        return track;
    }

    /**
     * Each track's time starts at its first sample; a sample earlier than the last is dropped.
     */
    public synchronized void writeSample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        // Samples that arrive after release, such as a late audio buffer, are dropped.
        if (released) {
            return;
        }
        data.position(info.offset);
        data.limit(info.offset + info.size);
        if (!muxerStarted) {
            // The codec reuses its output buffer once it is released, so a kept sample needs its
            // own copy, starting at offset 0.
            ByteBuffer copy = ByteBuffer.allocate(info.size);
            copy.put(data).flip();
            MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
            copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
            pending.add(new Object[]{track, copy, copyInfo});
            return;
        }
        long[] times = trackTimes.get(track);
        if (times[0] < 0) {
            times[0] = info.presentationTimeUs;
        }
        // For example, a first sample at 5,000,000 µs sets times[0] and is written at 0, and one
        // at 5,023,220 µs becomes 23,220. Because times[1] starts at -1, the first sample always
        // passes.
        long pts = info.presentationTimeUs - times[0];
        if (pts < times[1]) {
            return;
        }
        times[1] = pts;
        MediaCodec.BufferInfo out = new MediaCodec.BufferInfo();
        out.set(info.offset, info.size, pts, info.flags);
        muxer.writeSampleData(track, data, out);
    }

    /**
     * A track has ended; the file is closed when all have.
     */
    public synchronized void trackFinished() {
        // Calls beyond the expected count only reach release, which returns at once.
        if (++finishedTracks >= expectedTracks) {
            release();
        }
    }

    private synchronized void release() {
        // Runs once, although both stop() and the end of every track can reach it.
        if (released) {
            return;
        }
        released = true;
        try {
            // A muxer that never got all its formats was never started, and stop is only valid on
            // a started muxer.
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
        } catch (RuntimeException e) {
            Log.w(TAG, "muxer release: " + e);
        }
        if (inputSurface != null) {
            inputSurface.release();
        }
        running = false;
    }
}
