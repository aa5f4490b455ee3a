/*
 * Converts between Java strings and UTF-8 bytes held in ByteBuffers, mapping null to null in both
 * directions. The instance methods only cast and delegate to the static helpers.
 */
package codec;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class StringCodec implements MessageCodec {
    public static final Charset UTF8_CHARSET = Charset.forName("UTF8");
    public static final StringCodec INSTANCE = new StringCodec();

    public static String decodeString(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        byte[] array;
        int length, offset;
        length = message.remaining();
        // An array-backed buffer is decoded straight from its array; any other buffer is first
        // copied into a new array, which moves its position forward by length.
        if (message.hasArray()) {
            array = message.array();
            offset = message.arrayOffset();
        } else {
            array = new byte[length];
            message.get(array);
            offset = 0;
        }
        return new String(array, offset, length, UTF8_CHARSET);
    }

    public static ByteBuffer encodeString(String message) {
        if (message == null) {
            return null;
        }
        byte[] bytes = message.getBytes(UTF8_CHARSET);
        // The returned buffer is direct, sized exactly to the encoded bytes, and its position is
        // left at its end after put.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        return buffer;
    }

    @Override // codec.MessageCodec
    public final ByteBuffer encode(Object message) {
        // A non-String message throws ClassCastException; null passes through and yields null.
        return encodeString((String) message);
    }

    @Override // codec.MessageCodec
    public final Object decode(ByteBuffer message) {
        return decodeString(message);
    }
}
