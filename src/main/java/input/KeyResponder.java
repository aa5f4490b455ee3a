package input;

import android.view.KeyEvent;

import keys.KeyResponse;

/**
 * One responder of the key-event chain (app.devicemodel.RelightSyncHelper.handleKeyEvent hands every
 * event to each responder with its own response).
 */
public interface KeyResponder {
    void handleEvent(KeyEvent event, KeyResponse response);
}
