/*
 * Holds one landmark whose x and y must lie in the closed range 0 to 1 and whose z need only be
 * finite. Any other input fails construction with INVALID_LANDMARK. Equality compares each axis
 * with Float.compare.
 */
package app.gesture.model;

public final class NormalizedLandmark2 {

    public final float x;
    public final float y;
    public final float z;
    public NormalizedLandmark2(float x, float y, float z) throws VisionException {
        super();
        this.x = x;
        this.y = y;
        this.z = z;
        // Math.abs(v) <= MAX_VALUE is false for NaN and both infinities, so this rejects
        // non-finite values. The bounds are inclusive: x = 1.0 passes and 1.0001 fails. z has no
        // range limit.
        if (Math.abs(x) <= java.lang.Float.MAX_VALUE && Math.abs(y) <= java.lang.Float.MAX_VALUE && Math.abs(z) <= java.lang.Float.MAX_VALUE && 0.0F <= x && x <= 1.0F && 0.0F <= y && y <= 1.0F) {
        } else {
            throw new VisionException(ErrorCode.INVALID_LANDMARK, "Normalized landmark is not finite or is outside [0, 1].", null);
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NormalizedLandmark2)) return false;
        NormalizedLandmark2 landmark = (NormalizedLandmark2) other;
        // Float.compare treats -0.0 and 0.0 as different. The range check accepts -0.0 for x, so
        // such a landmark is unequal to one at 0.0.
        if (Float.compare(this.x, landmark.x) != 0) return false;
        if (Float.compare(this.y, landmark.y) != 0) return false;
        return Float.compare(this.z, landmark.z) == 0;
    }

    @Override
    public final int hashCode() {
        int hash = Float.hashCode(this.x);
        hash = com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.c(this.y, hash * 31, 31);
        return hash + Float.hashCode(this.z);
    }

    @Override
    public final String toString() {
        StringBuilder builder = app.camera.ValueHelpers.buildFloatPair("StarCollageVisionLandmark(x=", this.x, ", y=", this.y, ", z=");
        return app.camera.Strings.appendStringFloat(builder, ")", this.z);
    }
}
