/*
 * Holds a finite, positive float width and height used as a mapping size and rejects anything else
 * with INVALID_FRAME. The constructor routes that checked VisionException through sneakyThrow.
 * Callers therefore get it without any throws clause, though a catch for VisionException still
 * matches it at runtime.
 */
package app.gesture.model;

public final class VisionSize {

    public final float height;
    public final float width;
    public VisionSize(float width, float height) {
        super();
        this.width = width;
        this.height = height;
        // The abs check rejects NaN and infinities, and both sides must be strictly positive, so
        // 0.5 by 0 fails.
        if (Math.abs(width) <= Float.MAX_VALUE && Math.abs(height) <= Float.MAX_VALUE && width > 0.0F && height > 0.0F) {
        } else {
            // The throw keyword only satisfies the compiler; sneakyThrow never returns, so no
            // RuntimeException is ever produced.
            throw sneakyThrow(new VisionException(ErrorCode.INVALID_FRAME, "StarCollageVision mapping size must be finite and positive.", null));
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof VisionSize)) return false;
        VisionSize size = (VisionSize) other;
        if (Float.compare(this.width, size.width) != 0) return false;
        return Float.compare(this.height, size.height) == 0;
    }

    @Override
    public final int hashCode() {
        int hash = Float.hashCode(this.width);
        return hash * 31 + Float.hashCode(this.height);
    }

    @Override
    public final String toString() {
        return "StarCollageVisionSize(width=" + this.width + ", height=" + this.height + ")";
    }

    // Throws a checked exception without declaring it on the constructor.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so the given exception object itself is thrown.
        throw (T) thrown;
    }
}
