/*
 * Holds a software zoom crop as an origin (left and top) plus a width and height, compared and
 * hashed by value. RawGpuCropRect instead stores right and bottom edges.
 */
package app.render;

import app.platform.ComposeNodeHelper;
import app.camera.Strings;

public final class RawSoftwareZoomCrop {
    public final int height;
    public final int left;

    /**
     * Holds the top constructor argument; equals, hashCode and toString all treat it as the top
     * coordinate.
     */
    public final int f65top;
    public final int width;

    public RawSoftwareZoomCrop(int left, int top, int width, int height) {
        this.left = left;
        this.f65top = top;
        this.width = width;
        this.height = height;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RawSoftwareZoomCrop)) {
            return false;
        }
        RawSoftwareZoomCrop that = (RawSoftwareZoomCrop) obj;
        // Equal only when both the origin and the size match.
        if (this.left != that.left || this.f65top != that.f65top || this.width != that.width || this.height != that.height) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Left times 31 is folded with top and then width through combineHash, and height is added
        // last.
        int hash = Integer.hashCode(this.left) * 31;
        int hashCode = ComposeNodeHelper.combineHash(f65top, hash, 31);
        hashCode = ComposeNodeHelper.combineHash(width, hashCode, 31);
        return Integer.hashCode(this.height) + hashCode;
    }

    @Override
    public final String toString() {
        // Fields are printed in constructor order, labelled left, top, width and height.
        return Strings.buildPairPrefix(this.left, this.f65top, "RawSoftwareZoomCrop(left=", ", top=", ", width=")
                .append(this.width).append(", height=").append(this.height).append(")").toString();
    }
}
