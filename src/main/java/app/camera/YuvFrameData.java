/*
 * Holds one reusable preview frame slot: timestamp, sizes, strides, exposure and either three
 * Y/U/V planes or one packed plane, with isPacked choosing which. buildFrame wraps the slot in a
 * FrameLease together with the pool it came from, using read-only views cut to the byte counts in
 * the limit fields.
 */
package app.camera;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class YuvFrameData {
    public long timestampNs;
    public int width;
    public int height;
    public int yRowStride;
    public int uvRowStride;
    public boolean isPacked;
    public boolean mirrored;
    public ByteBuffer yPlane;
    public ByteBuffer uPlane;
    public ByteBuffer vPlane;
    public ByteBuffer packedPlane;
    public int yBufferLimit;
    public int uvBufferLimit;
    public int packedLimit;
    public long exposureNs;
    public long frameDurationNs;
    public int rotation;
    public int format;
    public int scaleFactor = 1;

    /** The slot state that scaleFactor holds: 1 free, 2 being written, 3 ready, 4 taken. */
    public int getState() {
        return scaleFactor;
    }

    public static FrameLease buildFrame(YuvFrameData data, FramePool source) {
        final ByteBuffer y = readOnlySlice(data.yPlane, data.yBufferLimit);
        // Planar slots get U and V views and no packed view, packed slots the reverse; a planar
        // slot missing a U or V buffer throws from readOnlySlice, so no lease is built.
        final ByteBuffer u = data.isPacked ? null : readOnlySlice(data.uPlane, data.uvBufferLimit);
        final ByteBuffer v = data.isPacked ? null : readOnlySlice(data.vPlane, data.uvBufferLimit);
        final ByteBuffer packed = data.isPacked ? readOnlySlice(data.packedPlane, data.packedLimit) : null;
        return new FrameLease(
                source,
                data,
                data.timestampNs,
                data.width,
                data.height,
                data.yRowStride,
                data.uvRowStride,
                y,
                u,
                v,
                packed,
                data.isPacked,
                data.mirrored,
                data.exposureNs,
                data.frameDurationNs,
                data.rotation,
                data.format);
    }

    public static ByteBuffer readOnlySlice(ByteBuffer source, int limit) {
        if (source == null) {
            throw new IllegalStateException("YUV preview slot has no backing buffer");
        }
        // The read-only view shares content with the slot buffer but has its own position and
        // limit, so setting them to 0..limit leaves the slot's indices untouched; a limit above
        // capacity makes Buffer.limit throw IllegalArgumentException.
        final ByteBuffer copy = source.asReadOnlyBuffer();
        ((Buffer) copy).position(0);
        ((Buffer) copy).limit(limit);
        return copy;
    }
}
