/*
 * Holds a photo canvas width and height as a value compared and hashed by both fields.
 */
package app.render;

public final class StandardPhotoCanvasSize {
    public final int height;
    public final int width;

    public StandardPhotoCanvasSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof StandardPhotoCanvasSize) {
            StandardPhotoCanvasSize standardPhotoCanvasSize = (StandardPhotoCanvasSize) obj;
            // Both dimensions must match; a 4000x3000 canvas does not equal a 3000x4000 one.
            if (this.width == standardPhotoCanvasSize.width && this.height == standardPhotoCanvasSize.height) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the value itself, so 4000 wide by 3000 high hashes to
        // 4000*31+3000 = 127000, while 3000x4000 hashes to 97000.
        return Integer.hashCode(this.height) + (Integer.hashCode(this.width) * 31);
    }

    @Override
    public final String toString() {
        return kotlin.collections.unsigned.a_2.o(this.width, this.height, "StandardPhotoCanvasSize(width=", ", height=", ")");
    }
}
