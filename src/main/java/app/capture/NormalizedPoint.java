/*
 * Immutable pair of float coordinates with value equality, so equal points can be compared
 * directly or used as hash keys.
 */
package app.capture;

public final class NormalizedPoint {
    public final float x;
    public final float y;

    public NormalizedPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Hash is x hash times 31 plus y hash, which matches equals: Float.compare treats NaN as equal
     * to NaN and 0.0f as different from -0.0f, and Float.hashCode does the same.
     */
    @Override
    public final int hashCode() {
        return (Float.hashCode(this.x) * 31) + Float.hashCode(this.y);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NormalizedPoint)) {
            return false;
        }
        NormalizedPoint p = (NormalizedPoint) other;
        if (Float.compare(this.x, p.x) != 0) {
            return false;
        }
        return Float.compare(this.y, p.y) == 0;
    }

    @Override
    public final String toString() {
        return "RetroSparkleNormalizedPoint(x=" + this.x + ", y=" + this.y + ")";
    }
}
