/*
 * Main-looper handler that forwards the publisher's weak-network, network-resume and encoder-error
 * events to one listener. Each notify method posts a runnable, so the listener runs on the main
 * thread in posting order, whichever thread called.
 */
package net.ossrs.yasea;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands the publisher's encoder and network events to the listener on the main thread.
 */
public class SrsEncodeHandler extends Handler {

    private final SrsEncodeListener listener;

    public SrsEncodeHandler(SrsEncodeListener listener) {
        // Binding to the main looper lets the constructor run on any thread, even one without a
        // looper.
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    public void notifyNetworkWeak() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onNetworkWeak();
            }
        });
    }

    public void notifyNetworkResume() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onNetworkResume();
            }
        });
    }

    public void notifyEncodeIllegalArgumentException(final IllegalArgumentException e) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onEncodeIllegalArgumentException(e);
            }
        });
    }

    /**
     * The publisher reports these events, and the handler delivers each one on the main thread,
     * where the listener may touch views.
     */
    public interface SrsEncodeListener {

        void onNetworkWeak();

        void onNetworkResume();

        void onEncodeIllegalArgumentException(IllegalArgumentException e);
    }
}
