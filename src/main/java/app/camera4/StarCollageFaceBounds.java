/*
 * Immutable face rectangle made of four float edges, with value equality, a matching hash and a
 * readable string.
 */
package app.camera4;

import app.camera.ValueHelpers;

public final class StarCollageFaceBounds {

    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    /**
     * Edges are stored as given, with no check that left is at most right or that top is at most
     * bottom.
     */
    public StarCollageFaceBounds(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StarCollageFaceBounds)) {
            return false;
        }
        StarCollageFaceBounds other = (StarCollageFaceBounds) o;
        // Float.compare treats NaN as equal to NaN and keeps 0.0 apart from -0.0, which matches
        // the bit-based Float.hashCode.
        if (Float.compare(left, other.left) != 0) {
            return false;
        }
        if (Float.compare(top, other.top) != 0) {
            return false;
        }
        if (Float.compare(right, other.right) != 0) {
            return false;
        }
        return Float.compare(bottom, other.bottom) == 0;
    }

    @Override
    public final int hashCode() {
        // The hash starts from left times 31, threads top and right through a shared helper with
        // factor 31, and then adds bottom, so equal bounds give equal hashes.
        int result = Float.hashCode(left) * 31;
        result = com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.c(top, result, 31);
        result = com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.c(right, result, 31);
        return Float.hashCode(bottom) + result;
    }

    @Override
    public final String toString() {
        return ValueHelpers.buildFloatPair("StarCollageFaceBounds(left=", left, ", top=", top, ", right=").append(right)
                .append(", bottom=").append(bottom).append(")").toString();
    }
}
