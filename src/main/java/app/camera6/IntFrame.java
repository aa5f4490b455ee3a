package app.camera6;

import app.camera.Strings;
import app.platform.ComposeNodeHelper;

/**
 * Rectangle in integer coordinates.
 *
 * @param left Left edge in pixels.
 * @param top Top edge in pixels.
 * @param width Rectangle width in pixels.
 * @param height Rectangle height in pixels.
 */
public final class IntFrame {

    /**
     * Fields are immutable and signs are not checked, so negative width or height is kept as
     * given.
     */
    public final int left;
    public final int top;
    public final int width;
    public final int height;

    public IntFrame(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object other) {
        // Equality compares all four fields, in the same order hashCode uses them.
        if (this == other) {
            return true;
        }
        if (!(other instanceof IntFrame)) {
            return false;
        }
        IntFrame r = (IntFrame) other;
        if (this.left != r.left) {
            return false;
        }
        if (top != r.top) {
            return false;
        }
        if (width != r.width) {
            return false;
        }
        return height == r.height;
    }

    @Override
    public int hashCode() {
        // This must use the same four fields as equals, so that equal frames hash equally.
        return Integer.hashCode(height) + ComposeNodeHelper.combineHash(width, ComposeNodeHelper.combineHash(top, Integer.hashCode(left) * 31, 31), 31);
    }

    @Override
    public String toString() {
        return Strings.buildIntPair(left, top, "IntFrame(left=", ", top=", ", width=").append(width).append(", height=").append(height).append(")").toString();
    }
}
