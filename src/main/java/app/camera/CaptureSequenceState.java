/*
 * Holds a numbered capture sequence with every method synchronized. beginSequence starts a new id
 * at phase 0, markCompleted moves it to phase 2, and the query methods compare ids against the
 * current one.
 */
package app.camera;

public final class CaptureSequenceState {
    public int phase;
    public boolean ready;
    public int sequenceId;
    public boolean active;

    public final synchronized boolean isReadyFor(int i) {
        // This is true only for the current id after markCompleted has run, because beginSequence
        // leaves phase at 0.
        return isCurrent(i) && this.ready && this.phase > 0;
    }

    public final synchronized void markCompleted(boolean ready) {
        // A completion that arrives before any sequence has begun is ignored.
        if (!this.active) {
            return;
        }
        this.phase = 2;
        this.ready = ready;
    }

    public final synchronized int beginSequence(boolean ready) {
        int i;
        // Ids go up by one per sequence, for example 0 to 1 on the first call. Callers keep the
        // returned id to test with isCurrent later.
        i = this.sequenceId + 1;
        this.sequenceId = i;
        this.active = true;
        this.phase = 0;
        this.ready = ready;
        return i;
    }

    public final synchronized int getSequenceId() {
        return this.sequenceId;
    }

    public final synchronized boolean isCurrent(int i) {
        return this.active && i == this.sequenceId;
    }

    public final synchronized boolean isReadyToFinish() {
        return this.active && this.ready;
    }
}
