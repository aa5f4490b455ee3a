/*
 * Immutable width and height pair with value equality and hashing.
 */
package app.relight;

public final class ImageSize {
    public final int width;
    public final int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImageSize)) return false;
        ImageSize that = (ImageSize) o;
        // Equal only when both dimensions match, so 100x200 differs from 200x100.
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
        return "ImageSize(width=" + width + ", height=" + height + ")";
    }
}
