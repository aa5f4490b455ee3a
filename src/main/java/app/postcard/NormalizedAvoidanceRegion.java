/*
 * Holds a center point and separate x and y radii as four floats, with no validation. The value is
 * immutable and compared field by field. Equality uses Float.compare, so two regions with NaN in
 * the same field are equal, while 0.0 and -0.0 make regions differ. The hash folds the four fields
 * in order with a factor of 31, and toString lists all four with their names.
 */
package app.postcard;

public final class NormalizedAvoidanceRegion {

    public final float centerX;
    public final float centerY;
    public final float radiusX;
    public final float radiusY;
    /**
     * No range check is made, so negative, zero or out-of-range radii are stored exactly as given.
     */
    public NormalizedAvoidanceRegion(float centerX, float centerY, float radiusX, float radiusY) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NormalizedAvoidanceRegion)) return false;
        NormalizedAvoidanceRegion region = (NormalizedAvoidanceRegion) other;
        // The fields are compared in declaration order, and the first mismatch returns false
        // without checking the rest.
        if (Float.compare(this.centerX, region.centerX) != 0) return false;
        if (Float.compare(this.centerY, region.centerY) != 0) return false;
        if (Float.compare(this.radiusX, region.radiusX) != 0) return false;
        return Float.compare(this.radiusY, region.radiusY) == 0;
    }

    @Override
    public final int hashCode() {
        int hash = Float.hashCode(this.centerX);
        int combined = com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.c(this.centerY, hash * 31, 31);
        combined = com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.c(this.radiusX, combined, 31);
        return combined + Float.hashCode(this.radiusY);
    }

    @Override
    public final String toString() {
        StringBuilder builder = app.camera.ValueHelpers.buildFloatPair("NormalizedAvoidanceRegion(centerX=", this.centerX, ", centerY=", this.centerY, ", radiusX=");
        // The helper writes the center and the radiusX label; radiusX, radiusY and the closing
        // parenthesis are appended here, giving text such as radiusX=0.1, radiusY=0.2).
        builder.append(this.radiusX);
        builder.append(", radiusY=");
        builder.append(this.radiusY);
        builder.append(")");
        return builder.toString();
    }
}
