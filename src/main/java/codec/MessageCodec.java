package codec;

import java.nio.ByteBuffer;

/**
 * Turns the messages of a channel into bytes and back. A null message may map to a null buffer.
 */
public interface MessageCodec<T> {
    ByteBuffer encode(T message);

    T decode(ByteBuffer message);
}
