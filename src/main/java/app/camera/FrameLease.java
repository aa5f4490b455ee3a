/*
 * Hands out one YUV frame's plane buffers and metadata from a FramePool slot, and returns the slot
 * when closed. The slotToken is compared with the slot's timestampNs, which ties the lease to the
 * frame it was created for. Closing a lease whose slot timestamp has since changed leaves that
 * slot untouched.
 */
package app.camera;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FrameLease implements AutoCloseable {
    public final FramePool owner;
    public final YuvFrameData slot;
    public final long slotToken;
    public final int width;
    public final int height;
    public final int rowStride;
    public final int pixelStride;
    public final ByteBuffer planeY;
    public final ByteBuffer planeU;
    public final ByteBuffer planeV;
    public final ByteBuffer planeA;
    public final boolean readOnly;
    public final boolean direct;
    public final long timestampNs;
    public final long durationNs;
    public final int sequence;
    public final int flags;
    /**
     * Guards close so the slot is released at most once, even if close is called repeatedly or
     * from several threads.
     */
    public final AtomicBoolean released = new AtomicBoolean(false);

    public FrameLease(FramePool owner, YuvFrameData slot, long slotToken,
               int width, int height, int rowStride, int pixelStride,
               ByteBuffer planeY, ByteBuffer planeU, ByteBuffer planeV, ByteBuffer planeA,
               boolean readOnly, boolean direct, long timestampNs, long durationNs,
               int sequence, int flags) {
        this.owner = owner;
        this.slot = slot;
        this.slotToken = slotToken;
        this.width = width;
        this.height = height;
        this.rowStride = rowStride;
        this.pixelStride = pixelStride;
        this.planeY = planeY;
        this.planeU = planeU;
        this.planeV = planeV;
        this.planeA = planeA;
        this.readOnly = readOnly;
        this.direct = direct;
        this.timestampNs = timestampNs;
        this.durationNs = durationNs;
        this.sequence = sequence;
        this.flags = flags;
    }

    /** readOnly marks an interleaved (packed) chroma plane in planeA. */
    public boolean isDirectlyShared() {
        // Returns the readOnly flag given at construction; no buffer is inspected.
        return readOnly;
    }

    /** direct marks the interleaved plane's V-before-U order. */
    public boolean isMirrored() {
        // Returns the direct flag given at construction.
        return direct;
    }

    public void close() {
        // The check and reset run under the pool's monitor. The reset happens only while the slot
        // is still in state 4 and still holds this lease's token, and each reset adds one to
        // resetCount.
        if (released.compareAndSet(false, true)) {
            FramePool framePool = owner;
            YuvFrameData frameData = slot;
            long currentToken = slotToken;
            synchronized (framePool) {
                if (frameData.scaleFactor == 4 && frameData.timestampNs == currentToken) {
                    frameData.scaleFactor = 1;
                    framePool.resetCount = framePool.resetCount + 1L;
                }
            }
        }
    }
}
