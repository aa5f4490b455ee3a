/*
 * Fixed model geometry of 1088 by 1440 whose size field is the pixel count, 1,566,720. All
 * instances are equal.
 */
package app.relight;

/* Fixed model geometry of 1088 x 1440; size is the pixel count. */
public final class ModelGeometry {
    public final int size;

    public ModelGeometry() {
        this.size = 1088 * 1440;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ModelGeometry)) return false;
        // Any two instances compare equal because they carry no varying state.
        return true;
    }

    @Override
    public int hashCode() {
        // A constant hash from the fixed dimensions, consistent with every instance being equal.
        int result = Integer.hashCode(1088);
        result = 31 * result + Integer.hashCode(1440);
        return result;
    }

    @Override
    public String toString() {
        return "ModelGeometry(width=1088, height=1440)";
    }
}
