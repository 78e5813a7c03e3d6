package net.ossrs.yasea;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Holds the listener of recording events; the publisher records nothing to a file, so none are
 * sent yet.
 */
public class SrsRecordHandler extends Handler {

    private final SrsRecordListener listener;

    public SrsRecordHandler(SrsRecordListener listener) {
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    public interface SrsRecordListener {

        void onRecordPause();

        void onRecordResume();

        void onRecordStarted(String msg);

        void onRecordFinished(String msg);

        void onRecordIllegalArgumentException(IllegalArgumentException e);

        void onRecordIOException(IOException e);
    }
}
