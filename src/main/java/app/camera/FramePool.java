/*
 * Passes YUV frames from a writer to a reader through two slots. acquire leases a slot for
 * writing, releaseSlot frees an abandoned write, takeReady leases a ready slot to the reader, and
 * close and reset discard ready frames. A generation value guards the leases: close increments it
 * and reset sets it, and acquire and takeReady refuse any other value. copyPlanes, planeSize and
 * the bounds checks are static helpers that pack a strided camera plane into a tight buffer.
 */
package app.camera;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Two-slot pool of reusable direct buffers for YUV frames passed from a writer to a reader. Slot states
 * (1 free, 2 being written, 3 ready, 4 taken by the reader) and the counters are guarded by this object's monitor.
 */
public final class FramePool implements AutoCloseable {
    public final YuvFrameData[] slots = new YuvFrameData[]{ new YuvFrameData(), new YuvFrameData() };
    public long lastId;
    public long dropCount;
    public long staleCount;
    public long reuseCount;
    public long allocCount;
    public long releaseCount;
    public boolean closed;
    public long generation;
    public long resetCount;
    public long trackCount;

    // The counters under the names the LUT preview renderer reads them by, in CaptureMetrics'
    // order (drops, overwritten, bufferResize, uvFast, planar, published, rendered).
    public long getOfferedFrames() { return dropCount; }
    public long getAcceptedFrames() { return staleCount; }
    public long getReplacedFrames() { return allocCount; }
    public long getDroppedFrames() { return reuseCount; }
    public long getTakenFrames() { return releaseCount; }
    public long getReleasedFrames() { return trackCount; }
    public long getStaleFrames() { return resetCount; }

    /**
     * Returns null while the pool is closed, on a generation mismatch, while a slot is in state 4
     * (taken), or when no ready slot matches.
     */
    public final synchronized FrameLease takeReady(long generationValue) {
        if (!this.closed && generationValue == this.generation) {
            for (YuvFrameData slot : this.slots) {
                if (slot.scaleFactor == 4) {
                    return null;
                }
            }

            // Select the ready slot whose generation is still current.
            YuvFrameData readySlot = null;
            for (YuvFrameData slot : this.slots) {
                // exposureNs holds the generation stamped by acquire, so a frame written under an
                // older generation is not handed out.
                if (slot.scaleFactor == 3 && slot.exposureNs == generationValue) {
                    readySlot = slot;
                    break;
                }
            }

            if (readySlot == null) {
                return null;
            }

            readySlot.scaleFactor = 4;
            return YuvFrameData.buildFrame(readySlot, this);
        } else {
            return null;
        }
    }

    @Override
    public final synchronized void close() {
        this.closed = true;
        // Incrementing the generation makes later acquire and takeReady calls with the old value
        // fail. Slots being written or taken keep their state; only ready ones become free.
        this.generation++;

        for (YuvFrameData slot : this.slots) {
            if (slot.scaleFactor == 3) {
                slot.scaleFactor = 1;
            }
        }

    }

    /**
     * Reuses dst when it is large enough; otherwise it allocates a new direct buffer in native
     * byte order and counts it. For example, capacity 1000 with 1200 required allocates 1200
     * bytes.
     */
    public final ByteBuffer ensureBuffer(ByteBuffer dst, int requiredCapacity) {
        if (dst != null && dst.capacity() >= requiredCapacity) {
            return dst;
        } else {
            synchronized(this) {
                ++this.allocCount;
            }

            return ByteBuffer.allocateDirect(requiredCapacity).order(ByteOrder.nativeOrder());
        }
    }

    public final synchronized void recordDrop() {
        ++this.dropCount;
    }

    /**
     * Frees a slot only if it is still being written under the same lease id. A mismatch, such as
     * a slot already re-acquired with a newer id, is ignored.
     */
    public final synchronized void releaseSlot(YuvFrameData slot, long tsNs) {
        if (slot.scaleFactor == 2 && slot.timestampNs == tsNs) {
            slot.scaleFactor = 1;
        }
    }

    /**
     * Reopens the pool under the given generation. Ready frames become free, while slots being
     * written or taken keep their state.
     */
    public final synchronized void reset(long generationValue) {
        this.generation = generationValue;
        this.closed = false;

        for (YuvFrameData slot : this.slots) {
            if (slot.scaleFactor == 3) {
                slot.scaleFactor = 1;
            }
        }

    }

    public final synchronized YuvWriteLease acquire(int width, int height, long generationValue) {
        // Refuses the request and counts a drop when the pool is closed, on a generation mismatch,
        // or for a non-positive size.
        if (!this.closed && generationValue == this.generation && width > 0 && height > 0) {
            // Prefer overwriting a ready frame nobody has taken yet (counted as stale); otherwise use a free slot.
            YuvFrameData target = null;
            for (YuvFrameData slot : this.slots) {
                if (slot.scaleFactor == 3) {
                    ++this.staleCount;
                    target = slot;
                    break;
                }
            }

            if (target == null) {
                for (YuvFrameData slot : this.slots) {
                    if (slot.scaleFactor == 1) {
                        target = slot;
                        break;
                    }
                }
            }

            // When both slots are being written or taken, the frame has nowhere to go and is
            // counted as dropped.
            if (target == null) {
                ++this.dropCount;
                return null;
            }

            target.scaleFactor = 2;
            // Lease ids start at 1 and grow by one with each successful acquire; timestampNs keeps
            // the id so that releaseSlot can match it.
            final long id = ++this.lastId;
            target.timestampNs = id;
            target.exposureNs = generationValue;

            return new YuvWriteLease(this, target, id, generationValue);
        } else {
            ++this.dropCount;
            return null;
        }
    }

    public static void copyPlanes(ByteBuffer src, int rowStride, int pixelStride, int width, int height, ByteBuffer dst) {
        // Reads through a duplicate so the position and limit of src stay unchanged. dst is
        // cleared first and flipped at the end, so it comes back ready to read the packed bytes.
        ByteBuffer source = src.duplicate();
        int basePosition = source.position();
        if (rowStride > 0 && pixelStride > 0) {
            ((Buffer) dst).clear();
            int writtenBytes;
            // For a contiguous plane, such as width 640 with rowStride 640, all 640 * height bytes
            // are copied in one bulk put.
            if (pixelStride == 1 && rowStride == width) {
                writtenBytes = width * height;
                checkBounds(source, basePosition, writtenBytes);
                ((Buffer) source).position(basePosition);
                ((Buffer) source).limit(basePosition + writtenBytes);
                dst.put(source);
            } else {
                writtenBytes = 0;
                // For padded rows, each row copies width bytes from basePosition + row * rowStride
                // and skips the padding after them.
                if (pixelStride == 1) {
                    final ByteBuffer rowSlice = source.duplicate();

                    for (int rowIndex = writtenBytes; rowIndex < height; ++rowIndex) {
                        final int rowSourcePosition = basePosition + rowIndex * rowStride;
                        checkBounds(source, rowSourcePosition, width);
                        ((Buffer) rowSlice).clear();
                        ((Buffer) rowSlice).limit(rowSourcePosition + width);
                        ((Buffer) rowSlice).position(rowSourcePosition);
                        dst.put(rowSlice);
                    }
                } else {
                    // For interleaved samples (pixelStride > 1), each byte is read at its own
                    // position; pixelStride 2 takes every second byte of a row.
                    for (int rowIndex = 0; rowIndex < height; ++rowIndex) {
                        final int rowSourcePosition = basePosition + rowIndex * rowStride;

                        for (int columnIndex = 0; columnIndex < width; ++columnIndex) {
                            final int samplePosition = rowSourcePosition + columnIndex * pixelStride;
                            checkBounds(source, samplePosition, 1);
                            dst.put(source.get(samplePosition));
                        }
                    }
                }
            }

            ((Buffer) dst).flip();
        } else {
            throw new IllegalArgumentException("YUV plane strides must be positive");
        }
    }

    public static boolean isInBounds(ByteBuffer buffer, int position, int byteCount) {
        return position >= 0 && byteCount >= 0 && position + byteCount <= buffer.limit();
    }

    /**
     * With pixelStride 1, the last row needs only width bytes: rowStride 704, width 640 and height
     * 480 give 479 * 704 + 640 = 337856. Other strides give width * height, and overflow throws
     * ArithmeticException.
     */
    public static int planeSize(int rowStride, int pixelStride, int width, int height) {
        if (width > 0 && height > 0) {
            if (pixelStride == 1 && rowStride >= width) {
                return Math.addExact(Math.multiplyExact(height - 1, rowStride), width);
            } else {
                return Math.multiplyExact(width, height);
            }
        } else {
            throw new IllegalArgumentException("YUV plane dimensions must be positive");
        }
    }

    public static void checkBounds(ByteBuffer buffer, int position, int byteCount) {
        if (!isInBounds(buffer, position, byteCount)) {
            throw new IllegalArgumentException("YUV plane stride exceeds buffer bounds");
        }
    }
}
