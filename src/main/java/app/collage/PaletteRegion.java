/*
 * Immutable axis-aligned rectangle given by four float edges, checked when built and compared by
 * value. The constructor rejects any non-finite edge and any rectangle without positive width and
 * height, and equals and hashCode cover all four edges with Float comparison semantics.
 */
package app.collage;

/** A rectangular collage region given by its four edges. */
public final class PaletteRegion {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    public PaletteRegion(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        // The abs <= MAX_VALUE test is false for both infinities and NaN, so any non-finite edge
        // throws here; the fields are already assigned, but no instance escapes when this throws.
        if (!(Math.abs(left) <= Float.MAX_VALUE && Math.abs(top) <= Float.MAX_VALUE
                && Math.abs(right) <= Float.MAX_VALUE && Math.abs(bottom) <= Float.MAX_VALUE)) throw new IllegalArgumentException("Failed requirement.");
        // Comparisons are strict: left 10 with right 10 is rejected, so every instance has
        // positive width and a bottom greater than its top.
        if (!(right > left && bottom > top)) throw new IllegalArgumentException("Failed requirement.");
    }

    @Override public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof PaletteRegion)) {
            return false;
        }
        PaletteRegion that = (PaletteRegion) other;
        if (Float.compare(left, that.left) != 0) return false;
        if (Float.compare(top, that.top) != 0) return false;
        if (Float.compare(right, that.right) != 0) return false;
        if (Float.compare(bottom, that.bottom) != 0) return false;
        return true;
    }
    @Override public int hashCode() {
        int result;
        result = Float.hashCode(left);
        result = (31 * result) + Float.hashCode(top);
        result = (31 * result) + Float.hashCode(right);
        result = (31 * result) + Float.hashCode(bottom);
        return result;
    }
    @Override public String toString() {
        return "StarCollagePaletteRegion(left=" + (float)left + ", top=" + (float)top + ", right=" + (float)right + ", bottom=" + (float)bottom + ")";
    }
}
