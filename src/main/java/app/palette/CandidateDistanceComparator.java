/*
 * Orders palette entries, given by their index, by how close their Lab color is to a fixed target
 * candidate; ColorMath.findBestCandidate uses it to choose an entry.
 */
package app.palette;

import java.util.ArrayList;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class CandidateDistanceComparator implements Comparator {
    /**
     * Each element is a double[] holding L, a and b at positions 0, 1 and 2.
     */
    public final ArrayList palette;
    public final Candidate target;

    public CandidateDistanceComparator(ArrayList palette, Candidate candidate) {
        this.palette = palette;
        this.target = candidate;
    }

    // Orders palette indices by squared Lab distance to the target.
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        ArrayList palette = this.palette;
        double[] lab = (double[]) palette.get(((Number) obj).intValue());
        Candidate candidate = this.target;
        double deltaL = candidate.labL - lab[0];
        double labA = candidate.labA;
        double labB = candidate.labB;
        double deltaA = labA - lab[1];
        double deltaB = labB - lab[2];
        // The squared distance skips the square root, which keeps the order; for example, target
        // (50, 0, 0) against (53, 4, 0) gives 9 + 16 = 25.
        Double distance = deltaB * deltaB + deltaA * deltaA + deltaL * deltaL;
        double[] lab2 = (double[]) palette.get(((Number) obj2).intValue());
        double deltaL2 = candidate.labL - lab2[0];
        double deltaA2 = labA - lab2[1];
        double deltaB2 = labB - lab2[2];
        return ComparisonsKt.compareValues(distance, deltaB2 * deltaB2 + deltaA2 * deltaA2 + deltaL2 * deltaL2);
    }
}
