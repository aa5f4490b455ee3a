/*
 * Copies one three-plane YUV camera image into a pooled frame slot, then publishes the slot to the
 * pool or gives it back. The lease holds the pool, the slot and two stamps. writeImage checks the
 * slot stamp under the pool lock, copies the planes without holding the lock, and records strides
 * and limits on the slot. commitFrame checks both stamps again under the lock and either marks the
 * slot committed or releases it. close gives the slot back unless a commit succeeded, so the
 * expected order is writeImage, then commitFrame, then close.
 */
package app.camera;

import android.media.Image;

import java.nio.ByteBuffer;

public final class YuvWriteLease implements AutoCloseable {
    public final FramePool pool;
    public final YuvFrameData slot;
    /**
     * Stamp expected in slot.timestampNs; a mismatch means the slot was reassigned after this
     * lease was issued.
     */
    public final long generation;
    /**
     * Expected value of pool.generation at commit time; if the pool's generation has moved on, the
     * frame is rejected.
     */
    public final long token;
    public boolean closed;
    /**
     * Set by commitFrame to record whether the commit succeeded; close reads it to decide whether
     * to release the slot.
     */
    public boolean acquired;

    public YuvWriteLease(FramePool pool, YuvFrameData slot, long generation, long token) {
        this.pool = pool;
        this.slot = slot;
        this.generation = generation;
        this.token = token;
    }

    /**
     * Requires exactly three planes. Each target buffer already on the slot is passed to
     * pool.ensureBuffer, and the result is stored back on the slot.
     */
    public void writeImage(Image image) {
        if (closed) {
            throw new IllegalStateException("YUV preview write lease is closed");
        }
        synchronized (pool) {
            // The code treats state 2 as held-for-write, and commitFrame moves it to 3. The copy
            // below runs outside the lock, so commitFrame must repeat this check.
            if (slot.scaleFactor != 2 || slot.timestampNs != generation) {
                throw new IllegalStateException("YUV preview write lease is no longer valid");
            }
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        if (planes.length != 3) {
            throw new IllegalArgumentException("YUV preview image must contain three planes");
        }
        YuvFrameData yuvFrameData = slot;

        // Chroma is half size rounded up; a 641x481 image gives 321x241 chroma samples.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        // 1. Y Copy Logic
        Image.Plane yPlane = planes[0];
        int yRowStride = yPlane.getRowStride();
        int yPixelStride = yPlane.getPixelStride();
        int ySize = FramePool.planeSize(
                yRowStride, yPixelStride, width, height);
        ByteBuffer yBuffer = pool.ensureBuffer(
                yuvFrameData.yPlane, ySize);
        yuvFrameData.yPlane = yBuffer;

        ByteBuffer yPlaneBuffer = yPlane.getBuffer();

        int finalYRowStride;
        // Tightly sampled rows are bulk-copied with their row padding and keep the source row
        // stride. Any other layout is repacked to a stride equal to the width.
        if (yPixelStride == 1 && yRowStride >= width) {
            finalYRowStride = yRowStride;
            int requiredLength = FramePool.planeSize(
                    finalYRowStride, yPixelStride, width, height);
            // Only a duplicate is repositioned and limited, so the image buffer's own position and
            // limit stay as they were.
            ByteBuffer source = yPlaneBuffer.duplicate();
            int sourceStart = source.position();
            FramePool.checkBounds(
                    source, sourceStart, requiredLength);
            source.limit(sourceStart + requiredLength);
            source.position(sourceStart);
            yBuffer.clear();
            yBuffer.put(source);
            yBuffer.flip();
        } else {
            FramePool.copyPlanes(
                    yPlaneBuffer, yRowStride, yPixelStride,
                    width, height, yBuffer);
            finalYRowStride = width;
        }
        yuvFrameData.yRowStride = finalYRowStride;
        // 2. Chroma Copy Logic
        Image.Plane uPlaneInfo = planes[1];
        ByteBuffer uBuffer = uPlaneInfo.getBuffer();
        int uRowStride = uPlaneInfo.getRowStride();
        int uPixelStride = uPlaneInfo.getPixelStride();
        Image.Plane vPlaneInfo = planes[2];
        ByteBuffer vBuffer = vPlaneInfo.getBuffer();
        int vRowStride = vPlaneInfo.getRowStride();
        int vPixelStride = vPlaneInfo.getPixelStride();

        int chromaStride;
        // Only planes with pixel stride 2 and equal row strides can be views of one interleaved
        // buffer. At least two chroma columns are needed so that a sampled pair fits in the row.
        if (uPixelStride == 2 && vPixelStride == 2 && uRowStride == vRowStride && chromaWidth >= 2 && chromaHeight >= 1) {
            ByteBuffer uDuplicate = uBuffer.duplicate();
            ByteBuffer vDuplicate = vBuffer.duplicate();
            int remaining = uDuplicate.remaining() - vDuplicate.remaining();
            int uPosition = uDuplicate.position();
            int vPosition = vDuplicate.position();
            // Up to 3 rows and 4 columns are spread evenly from first to last. For 320x240 chroma
            // this checks rows 0, 120 and 239 and columns 0, 106, 212 and 318. Columns stop at
            // chromaWidth - 2 so the following byte exists.
            int rowsToTest = Math.min(chromaHeight, 3);
            int colsToTest = Math.min(chromaWidth - 1, 4);
            boolean uvMatches = true;
            boolean vuMatches = true;
            // Sample a few positions to tell whether the U and V planes share one interleaved buffer
            sampling:
            for (int row = 0; row < rowsToTest; row++) {
                int y = rowsToTest == 1 ? 0 : Math.round((chromaHeight - 1.0F) * row / (rowsToTest - 1.0F));
                for (int col = 0; col < colsToTest; col++) {
                    int x = colsToTest == 1 ? 0 : Math.round((chromaWidth - 2.0F) * col / (colsToTest - 1.0F));
                    int xOffset = x * 2;
                    int uIndex = uPosition + y * uRowStride + xOffset;
                    int vIndex = vPosition + y * vRowStride + xOffset;
                    // A UV match means the byte after each U sample equals the V sample at the
                    // same spot, as when the V view starts one byte into the U buffer. The VU test
                    // checks the mirror case.
                    boolean uvSample = FramePool.isInBounds(uDuplicate, uIndex, 2)
                            && FramePool.isInBounds(vDuplicate, vIndex, 1)
                            && uDuplicate.get(uIndex + 1) == vDuplicate.get(vIndex);
                    boolean vuSample = FramePool.isInBounds(vDuplicate, vIndex, 2)
                            && FramePool.isInBounds(uDuplicate, uIndex, 1)
                            && vDuplicate.get(vIndex + 1) == uDuplicate.get(uIndex);
                    uvMatches = uvMatches && uvSample;
                    vuMatches = vuMatches && vuSample;
                    if (!uvMatches && !vuMatches) {
                        break sampling;
                    }
                }
            }
            // 0: separate planes, 1: U plane holds interleaved UV, 2: V plane holds interleaved VU
            int packedLayout;
            // A match on only one side decides the layout directly. When both sides match, as on
            // flat content, the buffer that is exactly one byte longer is taken to hold the pairs;
            // otherwise the planes are treated as separate.
            if (uvMatches != vuMatches) {
                packedLayout = uvMatches ? 1 : 2;
            } else if (!uvMatches || Math.abs(remaining) != 1) {
                packedLayout = 0;
            } else {
                packedLayout = remaining > 0 ? 1 : 2;
            }
            Image.Plane secondPlane;
            ByteBuffer firstSource;
            ByteBuffer secondSource;
            if (packedLayout != 0) {
                Image.Plane firstPlane = packedLayout == 1 ? planes[1] : planes[2];
                secondPlane = packedLayout == 1 ? planes[2] : planes[1];
                firstSource = firstPlane.getBuffer();
                chromaStride = firstPlane.getRowStride();
                secondSource = secondPlane.getBuffer();
                int secondRowStride = secondPlane.getRowStride();
                // An even stride at least chromaWidth*2 wide is kept, and the limit omits padding
                // after the last row. For width 320, height 240 and stride 704, that is 239*704 +
                // 640 = 168896 bytes. A narrow or odd stride is packed to 640 bytes per row, and
                // multiplyExact throws on overflow.
                int contiguousRowBytes = Math.multiplyExact(chromaWidth, 2);
                int packedUvStride;
                int packedUvLimit;
                if (chromaStride >= contiguousRowBytes && (chromaStride & 1) == 0) {
                    packedUvStride = chromaStride;
                    packedUvLimit = Math.addExact(Math.multiplyExact(chromaHeight - 1, packedUvStride), contiguousRowBytes);
                } else {
                    packedUvStride = contiguousRowBytes;
                    packedUvLimit = Math.multiplyExact(contiguousRowBytes, chromaHeight);
                }
                yuvFrameData.packedPlane = pool.ensureBuffer(
                        yuvFrameData.packedPlane, packedUvLimit);
                ByteBuffer destination = yuvFrameData.packedPlane;

                // This is the same test as above, so this branch copies the whole block at once,
                // padding included.
                boolean directContiguous = chromaStride >= Math.multiplyExact(chromaWidth, 2) && (chromaStride & 1) == 0;
                if (directContiguous) {
                    int packedBytes = Math.multiplyExact(chromaWidth, 2);
                    int directLimit;
                    if (chromaStride >= packedBytes && (chromaStride & 1) == 0) {
                        directLimit = Math.addExact(Math.multiplyExact(chromaHeight - 1, chromaStride), packedBytes);
                    } else {
                        directLimit = Math.multiplyExact(packedBytes, chromaHeight);
                    }
                    ByteBuffer firstDuplicate = firstSource.duplicate();
                    ByteBuffer secondDuplicate = secondSource.duplicate();
                    int firstStart = firstDuplicate.position();
                    int directBytes = Math.min(directLimit, firstDuplicate.limit() - firstStart);
                    // The copy accepts a buffer one byte short of directLimit; a larger shortfall
                    // throws.
                    int required2 = directLimit - 1;
                    if (directBytes < required2) {
                        throw new IllegalArgumentException("Interleaved YUV plane exceeds buffer bounds");
                    }
                    firstDuplicate.limit(firstStart + directBytes);
                    firstDuplicate.position(firstStart);
                    destination.clear();
                    destination.put(firstDuplicate);
                    // The interleaved plane may end one byte short; take the last byte from the other plane
                    if (directBytes == required2) {
                        int secondStart = secondDuplicate.position();
                        int secondByte = secondStart + (chromaHeight - 1) * secondRowStride + (chromaWidth - 1) * 2;
                        FramePool.checkBounds(secondDuplicate, secondByte, 1);
                        destination.put(secondDuplicate.get(secondByte));
                    }
                    destination.flip();
                    // uvRowStride counts two-byte pairs, so the byte stride is halved (704 becomes
                    // 352). This matches the chromaWidth stride of the row-by-row path.
                    packedUvStride /= 2;
                } else {
                    ByteBuffer firstDuplicate = firstSource.duplicate();
                    ByteBuffer secondDuplicate = secondSource.duplicate();
                    int firstPosition = firstDuplicate.position();
                    int secondPosition = secondDuplicate.position();
                    int rowBytes = chromaWidth * 2;
                    destination.clear();
                    ByteBuffer rowSlice = firstDuplicate.duplicate();
                    // Each row contributes chromaWidth pairs with its padding dropped, so the
                    // output is tight.
                    packedUvStride = chromaWidth;
                    for (int row = 0; row < chromaHeight; row++) {
                        int firstRow = firstPosition + row * chromaStride;
                        int secondRow = secondPosition + row * secondRowStride;
                        int availableBytes = Math.min(rowBytes, firstDuplicate.limit() - firstRow);
                        int required3 = rowBytes - 1;
                        if (availableBytes < required3) {
                            throw new IllegalArgumentException("Interleaved YUV row exceeds buffer bounds");
                        }
                        rowSlice.clear();
                        rowSlice.limit(firstRow + availableBytes);
                        rowSlice.position(firstRow);
                        destination.put(rowSlice);
                        // The row may end one byte short; take the last byte from the other plane
                        if (availableBytes == required3) {
                            int secondByte = secondRow + (chromaWidth - 1) * 2;
                            FramePool.checkBounds(secondDuplicate, secondByte, 1);
                            destination.put(secondDuplicate.get(secondByte));
                        }
                    }
                    destination.flip();
                }
                // packedLimit stays in bytes, while uvRowStride counts pairs. mirrored marks
                // V-first byte order.
                yuvFrameData.uvRowStride = packedUvStride;
                yuvFrameData.packedLimit = packedUvLimit;
                yuvFrameData.isPacked = true;
                yuvFrameData.mirrored = packedLayout == 2;
                // The pool's counters are shared, so they are changed under its lock.
                synchronized (pool) {
                    pool.reuseCount++;
                }
            } else {
                // Each chroma plane is copied into its own tight chromaWidth*chromaHeight buffer
                // with stride chromaWidth.
                yuvFrameData.uPlane = pool.ensureBuffer(
                        yuvFrameData.uPlane, chromaWidth * chromaHeight);
                yuvFrameData.vPlane = pool.ensureBuffer(
                        yuvFrameData.vPlane, chromaWidth * chromaHeight);
                FramePool.copyPlanes(
                        uPlaneInfo.getBuffer(), uRowStride, uPixelStride,
                        chromaWidth, chromaHeight, yuvFrameData.uPlane);
                FramePool.copyPlanes(
                        vPlaneInfo.getBuffer(), vRowStride, vPixelStride,
                        chromaWidth, chromaHeight, yuvFrameData.vPlane);
                yuvFrameData.isPacked = false;
                yuvFrameData.mirrored = false;
                yuvFrameData.uvRowStride = chromaWidth;
                yuvFrameData.packedLimit = 0;
                synchronized (pool) {
                    pool.releaseCount++;
                }
            }
        } else {
            // This is the same separate-plane copy, used when the pixel or row strides rule out a
            // shared interleaved buffer.
            yuvFrameData.uPlane = pool.ensureBuffer(
                    yuvFrameData.uPlane, chromaWidth * chromaHeight);
            yuvFrameData.vPlane = pool.ensureBuffer(
                    yuvFrameData.vPlane, chromaWidth * chromaHeight);
            FramePool.copyPlanes(
                    uPlaneInfo.getBuffer(), uRowStride, uPixelStride,
                    chromaWidth, chromaHeight, yuvFrameData.uPlane);
            FramePool.copyPlanes(
                    vPlaneInfo.getBuffer(), vRowStride, vPixelStride,
                    chromaWidth, chromaHeight, yuvFrameData.vPlane);
            yuvFrameData.isPacked = false;
            yuvFrameData.mirrored = false;
            yuvFrameData.uvRowStride = chromaWidth;
            yuvFrameData.packedLimit = 0;
            synchronized (pool) {
                pool.releaseCount++;
            }
        }
        // Dimensions and limits are written last, once every buffer has been filled.
        yuvFrameData.width = width;
        yuvFrameData.height = height;
        yuvFrameData.yBufferLimit = ySize;
        yuvFrameData.uvBufferLimit = chromaWidth * chromaHeight;
    }

    /**
     * Publishes the frame only if the pool is open, its generation equals token, and the slot is
     * still in state 2 with this lease's stamp. Otherwise the slot is handed back through
     * releaseSlot. Returns whether the frame was published.
     */
    public boolean commitFrame(int rotation, int format, long frameDurationNs) {
        if (closed) {
            return false;
        }
        boolean committed = false;
        synchronized (pool) {
            if (!pool.closed
                    && pool.generation == token
                    && slot.scaleFactor == 2
                    && slot.timestampNs == generation) {
                slot.frameDurationNs = frameDurationNs;
                // Rotation is normalised into 0..359, so -90 becomes 270 and 450 becomes 90.
                slot.rotation = ((rotation % 360) + 360) % 360;
                slot.format = format;
                slot.scaleFactor = 3;
                pool.trackCount++;
                committed = true;
            } else {
                pool.releaseSlot(slot, generation);
            }
        }
        acquired = committed;
        return committed;
    }

    /**
     * Only the first call has any effect. It releases the slot unless commitFrame succeeded. After
     * close, writeImage throws and commitFrame returns false.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (!acquired) {
            pool.releaseSlot(slot, generation);
        }
    }
}
