/*
 * Immutable value that holds an output size in pixels, a translation and a rotation in degrees.
 * Its equals and hashCode both use all five fields, so two transforms built from identical numbers
 * compare equal.
 */
package app.capture;

public final class TimemarkPreviewTransform {
    public final int outputWidth;
    public final int outputHeight;
    public final float translateX;
    public final float translateY;
    /**
     * Rotation is stored as given and never normalized, so 0 and 360 degrees compare unequal.
     */
    public final float rotationDegrees;

    public TimemarkPreviewTransform(int outputWidth, int outputHeight, float translateX, float translateY, float rotationDegrees) {
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.translateX = translateX;
        this.translateY = translateY;
        this.rotationDegrees = rotationDegrees;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TimemarkPreviewTransform(outputWidth=").append(this.outputWidth).append(", outputHeight=").append(this.outputHeight).append(", translateX=").append(this.translateX).append(", translateY=").append(this.translateY).append(", rotationDegrees=");
        sb.append(this.rotationDegrees).append(")");
        return sb.toString();
    }

    /**
     * Starts from width times 31 plus height, multiplies by 31, then passes that running value
     * through a_2.c with translateX and again with translateY, each time with 31 as the last
     * argument, and finally adds the rotation hash.
     */
    @Override
    public final int hashCode() {
        int iHashCode = Integer.hashCode(this.outputWidth);
        return Float.hashCode(this.rotationDegrees)
                + com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.c(this.translateY,
                        com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.c(this.translateX,
                                ((iHashCode * 31) + Integer.hashCode(this.outputHeight)) * 31, 31),
                        31);
    }

    /**
     * Compares fields in declaration order, ints by value and floats with Float.compare, so NaN
     * matches NaN while 0.0f and -0.0f differ.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TimemarkPreviewTransform)) {
            return false;
        }
        TimemarkPreviewTransform that = (TimemarkPreviewTransform) other;
        if (this.outputWidth != that.outputWidth) {
            return false;
        }
        if (this.outputHeight != that.outputHeight) {
            return false;
        }
        if (Float.compare(this.translateX, that.translateX) != 0) {
            return false;
        }
        if (Float.compare(this.translateY, that.translateY) != 0) {
            return false;
        }
        return Float.compare(this.rotationDegrees, that.rotationDegrees) == 0;
    }
}
