/*
 * Immutable value of an x and y coordinate pair plus a count, with value equality and hashing.
 */
package app.relight;

public final class MaskCentroid {
    public final double x;
    public final double y;
    public final int count;

    public MaskCentroid(double x, double y, int count) {
        this.x = x;
        this.y = y;
        this.count = count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MaskCentroid)) return false;
        MaskCentroid that = (MaskCentroid) o;
        // Double.compare treats NaN as equal to NaN, keeping equality consistent with
        // Double.hashCode.
        return Double.compare(x, that.x) == 0
                && Double.compare(y, that.y) == 0
                && count == that.count;
    }

    @Override
    public int hashCode() {
        int result = Double.hashCode(x);
        result = 31 * result + Double.hashCode(y);
        result = 31 * result + Integer.hashCode(count);
        return result;
    }

    @Override
    public String toString() {
        return "MaskCentroid(x=" + x + ", y=" + y + ", count=" + count + ')';
    }
}
