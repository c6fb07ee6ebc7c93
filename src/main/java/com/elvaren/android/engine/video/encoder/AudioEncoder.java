/*
 * Encodes the recording's PCM into AAC and passes the output to the shared MuxerStatus. The
 * constructor starts the codec, and encodeFrame queues PCM and drains whatever output is ready.
 * signalEndOfInputStream drains to the end of stream, frees the codec and ends the audio track,
 * which the muxer needs before it can close the file. If the codec fails to start, it stays null:
 * encodeFrame then does nothing, while the end call still finishes the track.
 */
package com.elvaren.android.engine.video.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.elvaren.android.engine.video.model.RecordConfig;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.ui.base.util.MessageHandler;

/**
 * AAC encoder of the recording's 16-bit mono PCM; it writes its track into the video's muxer.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioEncoder {
    private static final String TAG = "AudioEncoder";
    private static final String MIME = "audio/mp4a-latm";

    /**
     * Null when the video encoder could not start, and in that case no codec is created.
     */
    private final MuxerStatus muxer;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private final int sampleRate = RecordConfig.audioSampleRate;
    private MediaCodec codec;
    /**
     * Muxer track index, -1 until the codec reports its output format; samples that come before
     * that are not written.
     */
    private int track = -1;

    public AudioEncoder(MuxerStatus muxer, MessageHandler handler) {
        this.muxer = muxer;
        // Without the video's muxer (its encoder failed) there is nothing to write into.
        if (muxer == null) {
            return;
        }
        try {
            // One channel at RecordConfig.audioSampleRate, AAC-LC at 64 kbit/s, and a maximum
            // input size of 16384 bytes per input buffer.
            MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "init", e);
            if (codec != null) {
                codec.release();
            }
            codec = null;
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(6050, "audio encoder init failed"));
            }
        }
    }

    /**
     * pcm: 16-bit mono samples; ptsNs: the time of the first sample.
     */
    public void encodeFrame(byte[] pcm, long ptsNs) {
        if (codec == null) {
            return;
        }
        int offset = 0;
        // Spreads pcm over as many input buffers as it takes. When none frees up within 10 ms,
        // draining the output makes room, and the same offset is tried again.
        while (offset < pcm.length) {
            int index = codec.dequeueInputBuffer(10000);
            if (index < 0) {
                drain(false);
                continue;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            int size = Math.min(input.remaining(), pcm.length - offset);
            input.put(pcm, offset, size);
            // Each buffer's time is the first sample's time plus the samples before it (2 bytes
            // each, mono). For example, offset 4096 at 44100 Hz is 2048 samples, and 2048 *
            // 1000000 / 44100 gives 46439 µs later.
            long ptsUs = ptsNs / 1000 + (offset / 2) * 1000000L / sampleRate;
            codec.queueInputBuffer(index, 0, size, ptsUs, 0);
            offset += size;
        }
        drain(false);
    }

    public void signalEndOfInputStream() {
        if (codec == null) {
            // An encoder that failed to start still ends its track, so the muxer can close.
            if (muxer != null) {
                muxer.trackFinished();
            }
            return;
        }
        // The end-of-stream marker is an empty buffer. The codec is stopped and released and the
        // track ended even when no input buffer was free.
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(true);
        }
        codec.stop();
        codec.release();
        codec = null;
        muxer.trackFinished();
    }

    private void drain(boolean endOfStream) {
        // Without endOfStream it returns at the first empty poll; at the end it waits up to 100
        // polls of 10 ms each (about a second) for the end-of-stream buffer.
        int waits = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, 10000);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++waits > 100) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(codec.getOutputFormat());
            } else if (index >= 0) {
                // Codec config data is not written as a sample; the muxer gets it through the
                // output format passed to addTrack.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size > 0 && track >= 0) {
                    muxer.writeSample(track, codec.getOutputBuffer(index), bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }
}
