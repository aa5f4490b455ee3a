/*
 * Immutable pair of strength and angle values, with a masked copy helper and value equality.
 */
package app.relight;

/** Strength and angle values for relight analytics. */
public final class RelightAnalyticsSnapshot {
    public final int strength;
    public final int angle;

    public RelightAnalyticsSnapshot(int strength, int angle) {
        this.strength = strength;
        this.angle = angle;
    }

    /** Copies source; bit 1 of mask keeps source's strength, bit 2 keeps source's angle. */
    public static RelightAnalyticsSnapshot copy(RelightAnalyticsSnapshot source, int strength, int angle, int mask) {
        // For example, copy(source with strength 5 and angle 90, 1, 2, 1) gives strength 5 and
        // angle 2. A mask of 3 copies both values from source.
        int newStrength = (mask & 1) != 0 ? source.strength : strength;
        int newAngle = (mask & 2) != 0 ? source.angle : angle;
        return new RelightAnalyticsSnapshot(newStrength, newAngle);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RelightAnalyticsSnapshot)) return false;
        RelightAnalyticsSnapshot that = (RelightAnalyticsSnapshot) o;
        // Equal only when both strength and angle match.
        return strength == that.strength && angle == that.angle;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(strength);
        result = 31 * result + Integer.hashCode(angle);
        return result;
    }

    @Override
    public String toString() {
        return "RelightAnalyticsSnapshot(strength=" + strength + ", angle=" + angle + ")";
    }
}
