/*
 * Repeatedly passes the current frame bytes to a callback on a timer thread, starting one second
 * after start() and then every 24 ms, about 41 calls a second. setFrame swaps the array that later
 * ticks send. The callback must be set before start(); a RuntimeException thrown by it cancels the
 * timer.
 */
package net.ossrs.yasea;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Image Frame Sender
 */
public class ImageFrameSender {
    /**
     * Volatile so an array set from another thread is seen by the timer thread on its next tick.
     */
    private volatile byte[] frame;

    private PreviewCallback previewCallback;
    private Context context;

    private Timer timer;

    public ImageFrameSender(Context context, byte[] frame) {
        this.frame = frame;
        this.context = context;
    }

    public ImageFrameSender setFrame(byte[] image) {
        this.frame = image;
        return this;
    }

    public ImageFrameSender setPreviewCallback(PreviewCallback cb) {
        this.previewCallback = cb;
        return this;
    }

    public void start() {
        // false makes this a non-daemon timer thread, which stays alive until stop() cancels it.
        timer = new Timer(false);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    previewCallback.onGetYuvFrame(frame);
                } catch (RuntimeException e) {
                    ImageFrameSender.this.stop();
                }
            }
        }, 1000, 24);
    }

    /**
     * The null check lets stop() be called more than once, or before start(), without failing.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    public interface PreviewCallback {
        void onGetYuvFrame(byte[] data);
    }
}
