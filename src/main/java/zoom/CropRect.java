/*
 * Holds a crop rectangle as four fixed edge coordinates and derives its width and height by
 * subtraction.
 */
package zoom;

/**
 * A crop rectangle in sensor active-array pixels.
 */
public final class CropRect {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public CropRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * The result is not clamped: left 100 and right 50 give a width of -50.
     */
    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }
}
