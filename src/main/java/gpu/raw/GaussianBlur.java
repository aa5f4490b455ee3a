/*
 * Effect parameterized only by sigma, and compared, hashed and printed by that value.
 */
package gpu.raw;

public final class GaussianBlur extends Effect {
    public final float sigma;

    public GaussianBlur(float sigma) {
        this.sigma = sigma;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        // Float.compare treats NaN as equal to NaN and 0.0 as distinct from -0.0, which matches
        // Float.hashCode.
        return this == obj || (obj instanceof GaussianBlur && Float.compare(this.sigma, ((GaussianBlur) obj).sigma) == 0);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return Float.hashCode(this.sigma);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "GaussianBlur(sigma=" + this.sigma +")";
    }
}
