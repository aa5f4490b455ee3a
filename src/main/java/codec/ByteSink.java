package codec;

import java.io.ByteArrayOutputStream;

/** A byte stream whose buffer can be copied from without another array copy. */
public final class ByteSink extends ByteArrayOutputStream {
    /** The internal array; only its first size() bytes are written. */
    public final byte[] getBuffer() {
        return buf;
    }
}
