/*
 * Holds a single positive millisecond timestamp, compared, hashed and printed by that field alone.
 */
package app.image;

public final class TimestampSnapshot {
    public final long dateMillis;

    public TimestampSnapshot(long dateMillis) {
        this.dateMillis = dateMillis;
        // Zero and negative values are rejected, so no instance can be built holding them even
        // though the field is assigned first.
        if (dateMillis <= 0) {
            throw new IllegalArgumentException("Timestamp date must be positive");
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TimestampSnapshot)) {
            return false;
        }
        return this.dateMillis == ((TimestampSnapshot) other).dateMillis;
    }

    @Override
    public final int hashCode() {
        // Agrees with equals, since both depend on dateMillis only.
        return Long.hashCode(this.dateMillis);
    }

    @Override
    public final String toString() {
        return "TimestampSnapshot(dateMillis=" + this.dateMillis + ")";
    }
}
