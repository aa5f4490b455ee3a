/*
 * Immutable wrapper around a generation number. Two instances are equal exactly when their
 * generations match, and hashCode and toString are derived from that number alone, so instances
 * can be compared or used as keys by value.
 */
package app.camera.session;

public final class CreativePresentationState {
    public CreativePresentationState(long generation) {
        this.generation = generation;
    }

    public final long generation;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CreativePresentationState)) {
            return false;
        }
        return generation == ((CreativePresentationState) obj).generation;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(generation);
    }

    @Override
    public String toString() {
        return "CreativePresentationState(generation=" + generation + ")";
    }
}
