/*
 * Immutable 2D point with value equality; coordinates are compared with Float.compare, so NaN
 * equals NaN while 0.0f and -0.0f differ, which keeps equals consistent with hashCode.
 */
package app.collage;

public final class CollagePoint {
    public final float x;
    public final float y;

    public CollagePoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CollagePoint)) {
            return false;
        }
        CollagePoint point = (CollagePoint) other;
        if (Float.compare(x, point.x) != 0) return false;
        if (Float.compare(y, point.y) != 0) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hash is 31 times the hash of x plus the hash of y, so swapped coordinates usually hash
        // differently.
        return Float.hashCode(x) * 31 + Float.hashCode(y);
    }

    @Override
    public String toString() {
        return "StarCollagePoint(x=" + x + ", y=" + y + ")";
    }
}
