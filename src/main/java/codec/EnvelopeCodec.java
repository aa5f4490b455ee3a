/*
 * Encodes and decodes method calls and result envelopes as binary buffers, leaving each value to
 * ValueCodec. A call is the method name followed by its arguments. A result envelope starts with
 * one marker byte: 0 for success, followed by one value, or 1 for error, followed by a code, a
 * message and details. Decoding reads in native byte order, rejects buffers with bytes left over,
 * and throws a decoded error envelope as RemoteCallException instead of returning it.
 */
package codec;

import app.image.NativeBridgeHandler;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class EnvelopeCodec implements ProtocolCodec {
    public static final EnvelopeCodec INSTANCE;

    static {
        // Reading ValueCodec.INSTANCE here makes ValueCodec initialize before this instance is
        // created.
        ValueCodec valueCodec = ValueCodec.INSTANCE;
        INSTANCE = new EnvelopeCodec();
    }

    @Override // codec.ProtocolCodec
    public final NativeBridgeHandler decodeMessageCall(ByteBuffer buffer) {
        buffer.order(ByteOrder.nativeOrder());
        ValueCodec valueCodec = ValueCodec.INSTANCE;
        Object method = valueCodec.readValue(buffer);
        Object arguments = valueCodec.readValue(buffer);
        // The method must decode as a String and the buffer must be fully consumed; trailing bytes
        // count as corruption.
        if (!(method instanceof String) || buffer.hasRemaining()) {
            throw new IllegalArgumentException("Method call corrupted");
        }
        return new NativeBridgeHandler((String) method, arguments, 17);
    }

    @Override // codec.ProtocolCodec
    public final ByteBuffer encodeMessageCall(NativeBridgeHandler methodCall) {
        ByteSink byteSink = new ByteSink();
        ValueCodec valueCodec = ValueCodec.INSTANCE;
        // The cast assumes primary holds the method name; a non-String value throws
        // ClassCastException.
        String str = (String) methodCall.primary;
        valueCodec.writeValue(byteSink, str);
        valueCodec.writeValue(byteSink, methodCall.secondary);
        ByteBuffer allocateDirect = ByteBuffer.allocateDirect(byteSink.size());
        allocateDirect.put(byteSink.getBuffer(), 0, byteSink.size());
        return allocateDirect;
    }

    @Override // codec.ProtocolCodec
    public final ByteBuffer encodeSuccess(final Object obj) {
        try {
            ByteSink byteSink = new ByteSink();
            // Marker byte 0 tags a success envelope.
            byteSink.write(0);
            ValueCodec.INSTANCE.writeValue(byteSink, obj);
            ByteBuffer allocateDirect = ByteBuffer.allocateDirect(byteSink.size());
            allocateDirect.put(byteSink.getBuffer(), 0, byteSink.size());
            return allocateDirect;
        } catch (Throwable thrown) {
            // sneakyThrow rethrows whatever the writes threw, including checked exceptions,
            // without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    @Override // codec.ProtocolCodec
    public final Object decodeEnvelope(ByteBuffer buffer) {
        buffer.order(ByteOrder.nativeOrder());
        byte b = buffer.get();
        // If a success value is followed by trailing bytes, no value is returned; control falls
        // through, and the remaining bytes are parsed as error fields and must pass the checks
        // below.
        if (b == 0) {
            Object result = ValueCodec.INSTANCE.readValue(buffer);
            if (!buffer.hasRemaining()) {
                return result;
            }
        } else if (b != 1) {
            // Only markers 0 and 1 are valid.
            throw new IllegalArgumentException("Envelope corrupted");
        }
        ValueCodec valueCodec = ValueCodec.INSTANCE;
        Object errorCode = valueCodec.readValue(buffer);
        Object errorMessage = valueCodec.readValue(buffer);
        Object errorDetails = valueCodec.readValue(buffer);
        // A valid error needs a String code, a null or String message, and no trailing bytes;
        // details may be any value.
        if ((errorCode instanceof String) && (errorMessage == null || (errorMessage instanceof String)) && !buffer.hasRemaining()) {
            throw new RemoteCallException((String) errorCode, (String) errorMessage, errorDetails);
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }

    @Override // codec.ProtocolCodec
    public final ByteBuffer encodeError(String code, String message) throws IOException {
        ByteSink byteSink = new ByteSink();
        byteSink.write(1);
        ValueCodec valueCodec = ValueCodec.INSTANCE;
        valueCodec.writeValue(byteSink, code);
        valueCodec.writeValue(byteSink, message);
        // Details are written as null so the envelope always has three error fields, matching the
        // three reads in decodeEnvelope.
        valueCodec.writeValue(byteSink, null);
        ByteBuffer allocateDirect = ByteBuffer.allocateDirect(byteSink.size());
        allocateDirect.put(byteSink.getBuffer(), 0, byteSink.size());
        return allocateDirect;
    }

    @Override // codec.ProtocolCodec
    public final ByteBuffer encodeErrorWithDetails(final String code, final String message, final Object details) {
        try {
            ByteSink byteSink = new ByteSink();
            byteSink.write(1);
            ValueCodec valueCodec = ValueCodec.INSTANCE;
            valueCodec.writeValue(byteSink, code);
            valueCodec.writeValue(byteSink, message);
            // Throwable details are sent as their stack-trace text, so ValueCodec receives a
            // String and not the exception object.
            if (details instanceof Throwable) {
                valueCodec.writeValue(byteSink, Log.getStackTraceString((Throwable) details));
            } else {
                valueCodec.writeValue(byteSink, details);
            }
            ByteBuffer allocateDirect = ByteBuffer.allocateDirect(byteSink.size());
            allocateDirect.put(byteSink.getBuffer(), 0, byteSink.size());
            return allocateDirect;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable passes through unchanged while
        // callers need no throws clause.
        throw (T) thrown;
    }
}
