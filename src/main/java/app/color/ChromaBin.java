/*
 * Holds a mutable count and mean as floats for one chroma bin, with equality, hashing and a text
 * form that all read both fields.
 */
package app.color;

public final class ChromaBin {
    public float count;
    public float mean;

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChromaBin)) {
            return false;
        }
        ChromaBin chromaBin = (ChromaBin) obj;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which keeps
        // equals in line with Float.hashCode.
        if (Float.compare(this.mean, chromaBin.mean) != 0) {
            return false;
        }
        return Float.compare(this.count, chromaBin.count) == 0;
    }

    public final int hashCode() {
        return Float.hashCode(this.count) + (Float.hashCode(this.mean) * 31);
    }

    public final String toString() {
        return "ChromaBin(mean=" + this.mean + ", count=" + this.count + ")";
    }
}
