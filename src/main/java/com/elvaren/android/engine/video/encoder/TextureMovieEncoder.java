/*
 * Runs a MuxerStatus encoder on its own thread with a Looper, so callers on other threads only
 * post messages to it. The constructor starts the thread and blocks until run() has built the
 * EncoderHandler and set ready under the shared lock. frameAvailable() posts a drain request and
 * stopRecording() posts a stop request, and both are dropped while ready is false. The stop
 * message finishes or stops the encoder and quits the Looper, after which run() clears the ready
 * state so later calls do nothing. Encoding problems go to the optional uiHandler as message 6050
 * or 6051.
 */
package com.elvaren.android.engine.video.encoder;

import app.ui.base.util.MessageHandler;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.elvaren.android.engine.video.model.StopMode;

import java.lang.ref.WeakReference;

/**
 * MuxerStatus (avc encoder)를 비디오 동작에 맞게 이벤트 전달/구현 하는 class
 * encoder를 thread로 동작하도록한다.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TextureMovieEncoder implements Runnable {
    private static final String TAG = "VideoEncoder";
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    /**
     * Guards ready, started, encoderRef and thread, and is the monitor the constructor waits on
     * until the encoder thread's handler exists.
     */
    private final Object lock = new Object();
    private MessageHandler uiHandler;
    private EncoderHandler encoderRef;
    /**
     * Set true by the encoder thread once encoderRef exists, and back to false after its Looper
     * quits; senders check it before touching encoderRef.
     */
    private boolean ready;
    private boolean started;
    private MuxerStatus encoder;
    private Thread thread;

    /**
     * Starts the encoder thread and waits until its Looper/Handler is ready.
     */
    public TextureMovieEncoder(MuxerStatus enc, MessageHandler handler) {

        encoder = enc;
        uiHandler = handler;

        synchronized (lock) {
            if (started) {
                Log.w(TAG, "Encoder thread already running");
                return;
            }
            started = true;

            thread = new Thread(this, "TextureMovieEncoder");
            thread.start();
            // Loops rather than waiting once, so a spurious wakeup or a swallowed interrupt only
            // leads to another wait until run() sets ready.
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }

        }

    }

    /**
     * Stops recording
     */
    public void stopRecording(StopMode stopMode) {
        synchronized (lock) {
            if (!ready) {
                return;
            }
            // The StopMode travels in Message.obj and is cast back in EncoderHandler; messages
            // already queued ahead of it are handled first.
            encoderRef.sendMessage(encoderRef.obtainMessage(MSG_STOP_RECORDING, stopMode));
        }
    }

    /**
     * Notifies the encoder thread that a new frame will be available soon.
     * <p>
     * We only send a message if there is actually a thread running.
     */
    public void frameAvailable() {

        synchronized (lock) {
            if (!ready) {
                return;
            }

            encoderRef.sendMessage(encoderRef.obtainMessage(MSG_FRAME_AVAILABLE));
        }
    }


    public MuxerStatus getEncoder() {
        return encoder;
    }

    @Override
    public void run() {
        // Establish a Looper for this thread, and define a Handler for it.
        Looper.prepare();
        // The handler is built after Looper.prepare() so it binds to this thread's Looper, and
        // notify wakes the waiting constructor.
        synchronized (lock) {
            encoderRef = new EncoderHandler(this);
            ready = true;
            lock.notify();
        }
        // Blocks here handling messages until the stop message calls quit().
        Looper.loop();
        synchronized (lock) {
            // Resetting under the lock makes stopRecording() and frameAvailable() return early
            // instead of posting to a Looper that has quit.
            ready = started = false;
            encoderRef = null;
        }
        Log.d(TAG, "terminated");
    }

    /**
     * "완료"보낸 경우에만 스트림의 끝을 표시합니다.
     */
    private void handleStopRecording(StopMode stopMode) {
        Log.d(TAG, "handleStopRecording():stopMode:" + stopMode);

        // FINISH drains with end of stream set and reports any non-OK result; the other mode,
        // CANCEL, goes to encoder.stop().
        if (stopMode == StopMode.FINISH)
        {
            //stop
            if (encoder.drain(true) != MuxerStatus.EncodeResult.OK)
            {
                //error
                if(uiHandler!=null)
                    uiHandler.sendMessage(uiHandler.obtainMessage(6050, "인코딩 중 에러가 발생하였습니다."));
            }
        }
        else
            encoder.stop(stopMode);
    }

    private void handleEncodeStatus() {
        // Drains without end of stream; only INSUF_STORAGE and ERROR are reported, and any other
        // result is ignored.
        MuxerStatus.EncodeResult ret = encoder.drain(false);
        if (ret == MuxerStatus.EncodeResult.INSUF_STORAGE){
            //저장 용량 부족,
            if(uiHandler!=null)
                uiHandler.sendEmptyMessage(6051);
        }
        else if(ret == MuxerStatus.EncodeResult.ERROR){
            //Recording Error
            if(uiHandler!=null)
                uiHandler.sendMessage(uiHandler.obtainMessage(6050, "인코딩 중 에러가 발생하였습니다."));
        }
    }

    /**
     * Handler for EncoderThread.  Used for messages sent from the UI thread (or whatever
     * is driving the encoder) to the encoder thread.
     */
    private static class EncoderHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep the TextureMovieEncoder reachable; once it
         * has been collected, messages are logged and dropped.
         */
        private WeakReference<TextureMovieEncoder> encoderRef;

        public EncoderHandler(TextureMovieEncoder encoder) {
            encoderRef = new WeakReference<TextureMovieEncoder>(encoder);
        }

        @Override  // runs on encoder thread
        public void handleMessage(Message inputMessage) {

            int what = inputMessage.what;
            Object obj = inputMessage.obj;
            Log.v(TAG, "handleMessage:what(1=Q,2=F):"+what);
            TextureMovieEncoder encoder = encoderRef.get();
            if (encoder == null) {
                Log.w(TAG, "EncoderHandler.handleMessage: encoder is null");
                return;
            }

            switch (what) {
                case MSG_STOP_RECORDING:
                    encoder.handleStopRecording((StopMode)obj);
                    // Quitting after the stop handling ends Looper.loop() in run(), so no later
                    // message is processed.
                    Looper.myLooper().quit();
                    break;
                case MSG_FRAME_AVAILABLE:
                    encoder.handleEncodeStatus();
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }

    }

    public void waitForExit() {
        Thread obj;
        synchronized (lock) {
            obj = thread;
        }
        if (obj != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
