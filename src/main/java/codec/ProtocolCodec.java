package codec;

import app.image.NativeBridgeHandler;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes method calls and their result envelopes. A call is a NativeBridgeHandler holding the
 * method name as primary and the arguments as secondary.
 */
public interface ProtocolCodec {
    NativeBridgeHandler decodeMessageCall(ByteBuffer buffer);

    ByteBuffer encodeMessageCall(NativeBridgeHandler methodCall);

    ByteBuffer encodeSuccess(Object result);

    /** The result of a success envelope; an error envelope throws RemoteCallException. */
    Object decodeEnvelope(ByteBuffer envelope);

    ByteBuffer encodeError(String code, String message) throws IOException;

    ByteBuffer encodeErrorWithDetails(String code, String message, Object details);
}
