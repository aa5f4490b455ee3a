/*
 * Immutable width and height pair with value equality, hashing and a readable string form.
 */
package app.relight;

public final class RelightImageSize {
    public final int width;
    public final int height;

    public RelightImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RelightImageSize)) return false;
        RelightImageSize that = (RelightImageSize) o;
        // Both dimensions must match. The class is distinct from ImageSize and Size2, so equals
        // never matches across those types.
        return width == that.width && height == that.height;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(width);
        result = 31 * result + Integer.hashCode(height);
        return result;
    }

    @Override
    public String toString() {
        // Prints like RelightImageSize(width=1080, height=1920).
        return "RelightImageSize(width=" + width + ", height=" + height + ")";
    }
}
