/*
 * Serves an in-memory byte array to Android media APIs as a MediaDataSource, answering size and
 * positioned reads straight from the array.
 */
package app.decode;

import android.media.MediaDataSource;

public final class ByteArrayMediaDataSource extends MediaDataSource {
    public final byte[] data;

    public ByteArrayMediaDataSource(byte[] data) {
        this.data = data;
    }

    @Override // android.media.MediaDataSource
    public final void close() {
    }

    @Override // android.media.MediaDataSource
    public final long getSize() {
        return this.data.length;
    }

    @Override // android.media.MediaDataSource
    public final int readAt(long position, byte[] buffer, int offset, int size) {
        byte[] data = this.data;
        // A position at or past the end returns -1, which marks end of stream.
        if (position >= data.length) {
            return -1;
        }
        // Clamps reads that run past the end: with 100 bytes, position 90 and size 20, 10 bytes
        // are copied and 10 is returned.
        if (position + size > data.length) {
            size = (int) (data.length - position);
        }
        System.arraycopy(data, (int) position, buffer, offset, size);
        return size;
    }
}
