/*
 * Immutable pair of double coordinates with value equality and hashing.
 */
package app.relight;

public final class PointD {
    public final double x;
    public final double y;

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PointD)) return false;
        PointD pointD = (PointD) o;
        // Double.compare is used instead of ==, so NaN coordinates compare equal and 0.0 differs
        // from -0.0.
        return Double.compare(x, pointD.x) == 0 && Double.compare(y, pointD.y) == 0;
    }

    @Override
    public int hashCode() {
        int result = Double.hashCode(x);
        result = 31 * result + Double.hashCode(y);
        return result;
    }

    @Override
    public String toString() {
        return "PointD(x=" + x + ", y=" + y + ")";
    }
}
