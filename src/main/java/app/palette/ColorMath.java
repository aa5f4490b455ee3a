/*
 * Converts packed RGB colors to rounded CIE Lab values and picks points or palette entries by
 * squared distance. rgbToLab runs srgbChannelToLinear on each channel, labPivot on each axis, then
 * roundTo4Places.
 */
package app.palette;

import app.filter.ComparatorFn;

import app.image.DispatchingRefFunction;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesExtKt;

public abstract class ColorMath {
    /**
     * CIE Lab f(t): the cube root above (6/29)^3, about 0.008856, and otherwise the linear piece
     * t·841/108 + 4/29, which avoids an infinite slope at zero.
     */
    public static final double labPivot(double d) {
        if (d > 0.008856451679035631d) {
            return Math.cbrt(d);
        }
        return (d * 841.0d) / 108.0d + 0.13793103448275862d;
    }

    /**
     * For example, channel 10 gives 0.0392, which is under 0.04045, so the result is 0.0392 /
     * 12.92, about 0.00304; channel 255 gives exactly 1.
     */
    public static final double srgbChannelToLinear(int channel) {
        double d = channel / 255.0d;
        if (d <= 0.04045d) {
            return d / 12.92d;
        }
        return Math.pow((d + 0.055d) / 1.055d, 2.4d);
    }

    public static double[] rgbToLab(int color) {
        // Only the low 24 bits are read, so any alpha byte is ignored.
        double red = srgbChannelToLinear((color >>> 16) & 255);
        double green = srgbChannelToLinear((color >>> 8) & 255);
        double blue = srgbChannelToLinear(color & 255);
        // X and Z are divided by the D65 white point, and Y needs no division since its white
        // value is 1; white 0xFFFFFF comes out as L 100, a 0, b 0.
        double pivotX = labPivot(((red * 0.4124564d) + (green * 0.3575761d) + (blue * 0.1804375d)) / 0.95047d);
        double pivotZ = labPivot(((red * 0.0193339d) + (green * 0.119192d) + (0.9503041d * blue)) / 1.08883d);
        double pivotY = labPivot((red * 0.2126729d) + (green * 0.7151522d) + (0.072175d * blue));
        return new double[]{roundTo4Places((116.0d * pivotY) - 16.0d), roundTo4Places((pivotX - pivotY) * 500.0d), roundTo4Places((pivotY - pivotZ) * 200.0d)};
    }

    public static final double roundTo4Places(double d) {
        return Math.rint(d * 10000.0d) / 10000.0d;
    }

    public static int nearestIndex(double x, double y, double[] xs, double[] ys, int count) {
        int nearest = 0;
        // Ties keep the earlier index because the test is strict; count must be at least 1, since
        // index 0 is always read.
        double best = ((x - xs[0]) * (x - xs[0])) + ((y - ys[0]) * (y - ys[0]));
        for (int i = 1; i < count; i++) {
            double distance = ((x - xs[i]) * (x - xs[i])) + ((y - ys[i]) * (y - ys[i]));
            if (distance < best) {
                nearest = i;
                best = distance;
            }
        }
        return nearest;
    }

    public static int findBestCandidate(Candidate candidate, ArrayList palette, ArrayList usedIndices) {
        Sequence indices = SequencesExtKt.r(CollectionsKt.asSequence(CollectionsKt.getIndices(palette)), new DispatchingRefFunction(1, usedIndices, List.class, "contains", "contains(Ljava/lang/Object;)Z", 0, 29));
        CandidateDistanceComparator comparator = new CandidateDistanceComparator(palette, candidate);
        Integer best = (Integer) SequencesExtKt.v(indices, new ComparatorFn(comparator, 6));
        if (best != null) {
            return best.intValue();
        }
        throw new IllegalStateException("At least three palette cards are required");
    }
}
