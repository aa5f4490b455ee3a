/*
 * Immutable value holding a point's x and y in normalized frame space, with value equality and a
 * hash that agree with each other.
 */
package animal.collage.snapshot;

/**
 * Point in normalized frame space.
 */
public final class CreativeNormalizedPoint {

    public final double x;
    public final double y;

    public CreativeNormalizedPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CreativeNormalizedPoint)) {
            return false;
        }
        CreativeNormalizedPoint other = (CreativeNormalizedPoint) o;
        // Double.compare makes NaN equal to NaN and keeps 0.0 apart from -0.0, which matches the
        // bit-based Double.hashCode below, so equal points always hash alike.
        if (Double.compare(x, other.x) != 0) {
            return false;
        }
        return Double.compare(y, other.y) == 0;
    }

    @Override
    public final int hashCode() {
        int result = Double.hashCode(x) * 31;
        return Double.hashCode(y) + result;
    }

    @Override
    public final String toString() {
        return "CreativeNormalizedPoint(x=" + x + ", y=" + y + ")";
    }
}
