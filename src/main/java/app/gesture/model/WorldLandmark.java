/*
 * Holds a landmark in world coordinates as three floats that must each be finite but have no range
 * limit. Any other input fails with INVALID_LANDMARK. Unlike NormalizedLandmark2 it has no 0 to 1
 * bounds on x and y, but it uses the same per-axis Float.compare equality and 31-based hash.
 */
package app.gesture.model;

public final class WorldLandmark {

    public final float x;
    public final float y;
    public final float z;
    public WorldLandmark(float x, float y, float z) throws VisionException {
        super();
        this.x = x;
        this.y = y;
        this.z = z;
        // NaN fails because every comparison with NaN is false, and infinity exceeds MAX_VALUE. A
        // large value such as 1e30 still passes.
        if (Math.abs(x) <= java.lang.Float.MAX_VALUE && Math.abs(y) <= java.lang.Float.MAX_VALUE && Math.abs(z) <= java.lang.Float.MAX_VALUE) {
        } else {
            throw new VisionException(ErrorCode.INVALID_LANDMARK, "World landmark is not finite.", null);
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof WorldLandmark)) return false;
        WorldLandmark landmark = (WorldLandmark) other;
        // Per-axis Float.compare makes 0.0 and -0.0 unequal, and the constructor accepts both.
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
        StringBuilder builder = app.camera.ValueHelpers.buildFloatPair("StarCollageVisionWorldLandmark(x=", this.x, ", y=", this.y, ", z=");
        return app.camera.Strings.appendStringFloat(builder, ")", this.z);
    }
}
