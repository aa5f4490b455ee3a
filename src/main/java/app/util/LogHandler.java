package app.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Any failure while dispatching shuts the logger down, but an entry message still releases its
 * pending slot.
 */
public final class LogHandler extends Handler {

    public LogHandler(Looper looper) {
        super(looper);
    }

    @Override
    public final void handleMessage(Message msg) {
        // every log entry message (what == 1) holds one pending slot that is released here
        try {
            Logger.dispatch(msg);
        } catch (Throwable ignored) {
            try { Logger.shutdown(); } finally {
                if ((msg.what & 0xFF) == 1) Logger.releasePending();
            }
            return;
        }
        if ((msg.what & 0xFF) == 1) Logger.releasePending();
    }
}
