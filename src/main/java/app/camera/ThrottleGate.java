/*
 * Due only when the generation matches, the gate is not cancelled, readyAt is not -1, and nowNanos
 * has reached readyAt.
 */
package app.camera;

public final class ThrottleGate {
    public long generation;
    public long readyAt;
    public boolean cancelled;

    public boolean isDue(long expectedGeneration, long nowNanos) {
        if (generation != expectedGeneration || cancelled || readyAt == -1L) {
            return false;
        }
        return nowNanos >= readyAt;
    }
}
