/*
 * Holds the pixel width and height of a frame as an immutable value. Construction rejects a zero
 * or negative side with a VisionException coded INVALID_FRAME. Equality and hashing compare both
 * sides, so two geometries of the same size are interchangeable as map keys.
 */
package app.gesture.model;

public final class FrameGeometry {

    public final int height;
    public final int width;
    public FrameGeometry(int width, int height) throws VisionException {
        this.width = width;
        this.height = height;
        // Both sides must be strictly above zero, so 640 by 0 throws, and so does -1 by 480.
        if (width > 0 && height > 0) {
        } else {
            throw new VisionException(ErrorCode.INVALID_FRAME, "StarCollageVision frame geometry must be positive.", null);
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FrameGeometry)) return false;
        FrameGeometry geometry = (FrameGeometry) other;
        if (this.width != geometry.width) return false;
        return this.height == geometry.height;
    }

    @Override
    public final int hashCode() {
        int hash = Integer.hashCode(this.width);
        // For 640 by 480 the hash is 640 * 31 + 480 = 20320, since Integer.hashCode returns the
        // value itself.
        return hash * 31 + Integer.hashCode(this.height);
    }

    @Override
    public final String toString() {
        return kotlin.collections.unsigned.a_2.o(this.width, this.height, "StarCollageVisionFrameGeometry(width=", ", height=", ")");
    }
}
