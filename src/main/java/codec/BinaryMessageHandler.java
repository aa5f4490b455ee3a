package codec;

import bridge.BinaryReply;

import java.nio.ByteBuffer;

/**
 * Handles the raw messages that arrive on one channel. The reply must be answered exactly once;
 * a null reply means no answer.
 */
public interface BinaryMessageHandler {
    void onMessage(ByteBuffer message, BinaryReply reply);
}
