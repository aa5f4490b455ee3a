package bridge;

import java.nio.ByteBuffer;

/** Sends the encoded answer to a message back to its sender; null for no answer. */
public interface BinaryReply {
    void reply(ByteBuffer reply);
}
