/*
 * Immutable value holding a face rectangle and two Euler angles, with field-by-field equality,
 * hashing and a readable string form.
 */
package app.relight;

/* Debug model: face bounds and Euler angles. */
public final class DebugFace {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public final float eulerY;
    public final float eulerZ;

    public DebugFace(int left, int top, int right, int bottom, float eulerY, float eulerZ) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.eulerY = eulerY;
        this.eulerZ = eulerZ;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DebugFace)) return false;
        DebugFace that = (DebugFace) o;
        // Float.compare treats NaN as equal to NaN and 0.0f as unequal to -0.0f, which keeps
        // equals consistent with Float.hashCode.
        return left == that.left
                && top == that.top
                && right == that.right
                && bottom == that.bottom
                && Float.compare(eulerY, that.eulerY) == 0
                && Float.compare(eulerZ, that.eulerZ) == 0;
    }

    @Override
    public int hashCode() {
        // Combines the fields in declaration order with multiplier 31, so equal faces always hash
        // equal.
        int result = Integer.hashCode(left);
        result = 31 * result + Integer.hashCode(top);
        result = 31 * result + Integer.hashCode(right);
        result = 31 * result + Integer.hashCode(bottom);
        result = 31 * result + Float.hashCode(eulerY);
        result = 31 * result + Float.hashCode(eulerZ);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Output reads like DebugFace(left=1, top=2, right=3, bottom=4, eulerY=0.5, eulerZ=-1.0).
        sb.append("DebugFace(left=").append(left);
        sb.append(", top=").append(top);
        sb.append(", right=").append(right);
        sb.append(", bottom=").append(bottom);
        sb.append(", eulerY=").append(eulerY);
        sb.append(", eulerZ=").append(eulerZ);
        sb.append(")");
        return sb.toString();
    }
}
