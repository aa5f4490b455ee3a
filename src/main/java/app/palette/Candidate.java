/*
 * Value object for a color candidate holding a position, a count, a score and CIE Lab coordinates,
 * with field-by-field equality, a matching hash and a readable toString.
 */
package app.palette;

import app.camera.Strings;

import app.platform.ComposeNodeHelper;

public final class Candidate {
    public final int count;
    public final int index;
    public final double labA;
    public final double labB;
    public final double labL;
    public final int score;

    /**
     * The Lab values come first and last in the parameter list while the fields are stored by
     * name, so callers must follow this parameter order, not the field order.
     */
    public Candidate(double labL, double labA, int index, int count, int score, double labB) {
        this.index = index;
        this.count = count;
        this.score = score;
        this.labL = labL;
        this.labA = labA;
        this.labB = labB;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Candidate)) {
            return false;
        }
        Candidate candidate = (Candidate) obj;
        // Double.compare counts NaN as equal to NaN and tells 0.0 from -0.0, which keeps equals
        // consistent with the Double.hashCode values used in hashCode.
        if (this.index != candidate.index || this.count != candidate.count || this.score != candidate.score || Double.compare(this.labL, candidate.labL) != 0 || Double.compare(this.labA, candidate.labA) != 0 || Double.compare(this.labB, candidate.labB) != 0) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Folds index, count, score, labL and labA in turn through ComposeNodeHelper.combineHash
        // with factor 31, then adds the hash of labB.
        return Double.hashCode(this.labB) + ComposeNodeHelper.combineHash(this.labA, ComposeNodeHelper.combineHash(this.labL, ComposeNodeHelper.combineHash(this.score, ComposeNodeHelper.combineHash(this.count, Integer.hashCode(this.index) * 31, 31), 31), 31), 31);
    }

    public final String toString() {
        int count = this.count;
        int score = this.score;
        double labL = this.labL;
        double labA = this.labA;
        double labB = this.labB;
        StringBuilder sb = Strings.buildIntPair(this.index, count, "Candidate(index=", ", count=", ", score=");
        sb.append(score);
        sb.append(", l=");
        sb.append(labL);
        sb.append(", a=");
        sb.append(labA);
        sb.append(", b=");
        sb.append(labB);
        sb.append(")");
        return sb.toString();
    }
}
