/*
 * Immutable width and height pair with value equality and hashing.
 */
package app.relight;

public final class Size2 {
    public final int width;
    public final int height;

    public Size2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Size2)) return false;
        Size2 size = (Size2) o;
        // Equal only when both dimensions match, so 3x4 differs from 4x3.
        return width == size.width && height == size.height;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(width);
        result = 31 * result + Integer.hashCode(height);
        return result;
    }

    @Override
    public String toString() {
        // The string form starts with "Size(" rather than the class name.
        return "Size(width=" + width + ", height=" + height + ")";
    }
}
