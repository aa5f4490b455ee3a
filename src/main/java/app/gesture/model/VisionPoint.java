/*
 * Holds an unvalidated x, y float pair as a value type that accepts any float, NaN included.
 * Equality uses Float.compare, so two NaN points are equal while 0.0 and -0.0 differ.
 */
package app.gesture.model;

public final class VisionPoint {

    public final float x;
    public final float y;
    public VisionPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof VisionPoint)) return false;
        VisionPoint point = (VisionPoint) other;
        if (Float.compare(this.x, point.x) != 0) return false;
        return Float.compare(this.y, point.y) == 0;
    }

    @Override
    public final int hashCode() {
        int hash = Float.hashCode(this.x);
        return hash * 31 + Float.hashCode(this.y);
    }

    @Override
    public final String toString() {
        return "StarCollageVisionPoint(x=" + this.x + ", y=" + this.y + ")";
    }
}
