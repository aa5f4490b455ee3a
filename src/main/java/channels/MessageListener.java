package channels;

import app.image.NativeBridgeHandler;

/**
 * Handles the decoded messages of a message channel. The reply must be answered exactly once,
 * with the value sent back.
 */
public interface MessageListener {
    void onMessage(Object message, NativeBridgeHandler reply);
}
