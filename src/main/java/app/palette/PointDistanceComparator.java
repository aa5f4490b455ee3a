/*
 * Orders point indices, boxed as Number, by how near each point lies to a fixed center, reading
 * coordinates from two parallel arrays.
 */
package app.palette;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class PointDistanceComparator implements Comparator {
    public final double centerX;
    public final double centerY;
    /**
     * xs and ys are indexed by the same point number, and an index past the end of either array
     * throws.
     */
    public final double[] xs;
    public final double[] ys;

    public PointDistanceComparator(double[] xs, double[] ys, double centerX, double centerY) {
        this.xs = xs;
        this.ys = ys;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    // Orders point indices by squared distance to the center.
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        int first = ((Number) obj).intValue();
        double[] xs = this.xs;
        double[] ys = this.ys;
        double centerX = this.centerX;
        double centerY = this.centerY;
        double dx = xs[first] - centerX;
        double dy = ys[first] - centerY;
        // For example, center (0, 0) and point (3, 4) give 9 + 16 = 25; no square root is taken
        // since it would not change the order.
        Double distance = dy * dy + dx * dx;
        int second = ((Number) obj2).intValue();
        double dx2 = xs[second] - centerX;
        double dy2 = ys[second] - centerY;
        return ComparisonsKt.compareValues(distance, dy2 * dy2 + dx2 * dx2);
    }
}
