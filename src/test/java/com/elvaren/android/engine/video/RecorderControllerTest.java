/*
 * Drives CandyRecorderController end to end under Robolectric, with audio off, output in a
 * temporary folder and a shadow MediaCodec encoder for "video/avc". The controller reports
 * progress by sending messages to a MessageHandler whose sendMessageAtTime records each message's
 * what code in order, and tests compare that sequence. Frames go in through recordFrame at a
 * rising timestamp ts. The helpers poll with ten-second deadlines because the controller works on
 * other threads.
 */
package com.elvaren.android.engine.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.elvaren.android.engine.base.ogles.EglHelper;
import com.elvaren.android.engine.video.model.EncoderConfig;
import com.elvaren.android.engine.video.model.RecordConfig;
import com.elvaren.android.engine.video.model.StopMode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.ui.base.util.MessageHandler;

@RunWith(RobolectricTestRunner.class)
public class RecorderControllerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Integer> messages = new ArrayList<>();
    /**
     * Messages that carry a callback are posted Runnables, so only the what codes of plain
     * messages are kept; returning true reports every send as delivered. The list is locked
     * because the recorder sends from its own threads while awaitMessage reads it.
     */
    private final MessageHandler handler = new MessageHandler() {
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            if (msg.getCallback() == null) {
                synchronized (messages) {
                    messages.add(msg.what);
                }
            }
            return true;
        }
    };
    private final EglHelper egl = new EglHelper(null, null, 2);
    private CandyRecorderController recorder;
    /**
     * Frame timestamp, advanced on every recordFrame call so each frame is later than the one
     * before.
     */
    private long ts = 1000;

    @Before
    public void setUp() {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Copying input straight to output makes the shadow codec an identity
                        // encoder.
                        out.put(in);
                    }
                }));
        egl.start();
        // RecordConfig fields are static, so they are set again before every test, ahead of
        // building the controller.
        RecordConfig.outputDir = folder.getRoot().getPath();
        RecordConfig.audioEnabled = false;
        RecordConfig.audioThreadEnabled = false;
        RecordConfig.fps = 30;
        RecordConfig.maxDuration = 15000;
        recorder = new CandyRecorderController(new EncoderConfig(44100), handler);
        recorder.setOutput(folder.getRoot().getPath() + "/v.mp4", null, 320, 240);
        // The recording length comes from maxDuration here; tests that pass 0 instead expect the
        // start to fail.
        recorder.setRecTime(RecordConfig.maxDuration);
    }

    @Test
    public void recordsFromStartToFinishWithTheHostsMessages() throws Exception {
        recorder.startRecording(0, true);
        framesUntilOneIsWritten();
        assertTrue(recorder.isRecording());

        recorder.stopRecording(StopMode.FINISH);
        // 5885 is the last code of a finishing stop; the full list then fixes the order of every
        // message from start to finish.
        awaitMessage(5885);
        assertEquals("[5890, 5891, 6030, 5880, 5881, 5882, 5883, 5885]", messages.toString());
        assertFalse(recorder.isRecording());
    }

    @Test
    public void stopsByItselfAfterMaxDurationWorthOfFrames() throws Exception {
        // Set before startRecording, so at 30 fps the recording has room for 30 frames.
        RecordConfig.maxDuration = 1000;
        recorder.startRecording(0, true);
        framesUntilOneIsWritten();
        // Starts at 1 for the frame framesUntilOneIsWritten already wrote; the loop stops at the
        // first frame not written and encoded, so 30 counts every accepted frame.
        int written = 1;
        // 10 ms apart, so only the frame count (1 s at 30 fps) can end it
        while (recorder.recordFrame(egl, null, ts += 10, 1f) == CandyRecorderController.FrameWriteResult.WRITTEN_AND_ENCODED) {
            written++;
        }
        // One more frame is fed before waiting for 5885, the same code the finishing stop in the
        // first test ends with.
        recorder.recordFrame(egl, null, ts += 10, 1f);
        awaitMessage(5885);
        assertEquals(30, written);
    }

    @Test
    public void aStartWithoutALengthFailsAndAStopOutsideARecordingIsIgnored() throws Exception {
        // With a length of 0 the start is expected to end in 6050 right after 5890, and a stop
        // made once isRecording is false must add nothing.
        recorder.setRecTime(0);
        recorder.startRecording(0, true);
        recorder.recordFrame(egl, null, ts, 1f);
        awaitMessage(6050);
        while (recorder.isRecording()) {
            Thread.sleep(10);
        }
        recorder.stopRecording(StopMode.FINISH);
        // Gives the recorder's threads time to send anything a stray stop would produce before the
        // list is compared.
        Thread.sleep(100);
        assertEquals("[5890, 6050]", messages.toString());
    }

    @Test
    public void pauseAndResumeWorkWithoutTheAudioThread() throws Exception {
        recorder.startRecording(0, true);
        framesUntilOneIsWritten();

        // While paused a frame is expected to come back NOT_WRITTEN, and after the second toggle
        // frames are written again; codes 6040 and 6041 must both appear for the two toggles.
        recorder.togglePause();
        assertEquals(CandyRecorderController.FrameWriteResult.NOT_WRITTEN, recorder.recordFrame(egl, null, ts += 33, 1f));
        recorder.togglePause();
        assertEquals(CandyRecorderController.FrameWriteResult.WRITTEN_AND_ENCODED, recorder.recordFrame(egl, null, ts += 33, 1f));
        assertTrue(messages.toString(), messages.contains(6040) && messages.contains(6041));
    }

    @Test
    public void aStopDuringAFailedStartDoesNotEndTheNextRecording() throws Exception {
        recorder.setRecTime(0);
        recorder.startRecording(0, true);
        // This stop arrives while the zero-length start is still failing; the second half checks
        // that it does not carry over and end the next recording.
        recorder.stopRecording(StopMode.FINISH);
        recorder.recordFrame(egl, null, ts, 1f);
        awaitMessage(6050);
        while (recorder.isRecording()) {
            Thread.sleep(10);
        }
        Thread.sleep(100);

        recorder.setRecTime(RecordConfig.maxDuration);
        recorder.startRecording(0, true);
        framesUntilOneIsWritten();
        // Gives a leftover stop time to act before isRecording is checked.
        Thread.sleep(200);
        assertTrue(recorder.isRecording());
    }

    /**
     * Feeds frames 33 ms apart, about 30 fps, until one is written and encoded, and fails after
     * ten seconds; early frames can come back unwritten while the recording starts up.
     */
    private void framesUntilOneIsWritten() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (recorder.recordFrame(egl, null, ts += 33, 1f) != CandyRecorderController.FrameWriteResult.WRITTEN_AND_ENCODED) {
            assertTrue("recording did not start", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /**
     * Polls every 10 ms for a message code and fails, listing the codes seen so far, once ten
     * seconds pass; the check holds the same lock the handler takes when adding.
     */
    private void awaitMessage(int what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            synchronized (messages) {
                if (messages.contains(what)) {
                    return;
                }
                assertTrue("no message " + what + " in " + messages, System.currentTimeMillis() < deadline);
            }
            Thread.sleep(10);
        }
    }
}
