/*
 * Holds a crop rectangle as four edge coordinates (left, top, right and bottom), compared and
 * hashed by value. Unlike RawSoftwareZoomCrop, the last two values are edges, not a width and
 * height.
 */
package app.render;

import app.platform.ComposeNodeHelper;
import app.camera.Strings;

public final class RawGpuCropRect {
    public final int bottom;
    public final int left;
    public final int right;

    /**
     * Holds the top constructor argument; equals, hashCode and toString all treat it as the top
     * edge.
     */
    public final int f63top;

    public RawGpuCropRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.f63top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RawGpuCropRect)) {
            return false;
        }
        RawGpuCropRect rawGpuCropRect = (RawGpuCropRect) obj;
        // Equal only when all four edges match.
        if (this.left != rawGpuCropRect.left || this.f63top != rawGpuCropRect.f63top || this.right != rawGpuCropRect.right || this.bottom != rawGpuCropRect.bottom) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hashCode;
        // Left times 31 is folded with top and then right through combineHash, and the hash of
        // bottom is added last.
        int hash = Integer.hashCode(this.left) * 31;
        hashCode = Integer.hashCode(this.bottom);
        return hashCode + ComposeNodeHelper.combineHash(this.right, ComposeNodeHelper.combineHash(this.f63top, hash, 31), 31);
    }

    @Override
    public final String toString() {
        // Fields are printed in constructor order, labelled left, top, right and bottom.
        return Strings.buildIntPair(this.left, this.f63top, "RawGpuCropRect(left=", ", top=", ", right=").append(this.right).append(", bottom=").append(this.bottom)
                .append(")").toString();
    }
}
