/*
 * Keeps AE convergence results keyed by exposure time for only the newest (sequenceId, requestId)
 * pair, and answers whether a given exposure converged. recordResult and getCaptureStatus are
 * synchronized. advanceSequence is not synchronized, and recordResult calls it while holding the
 * lock.
 */
package app.camera;

import java.util.TreeMap;
import java.util.TreeSet;

public final class FrameResultTracker {
    public final TreeMap<Long, Boolean> results = new TreeMap<>();
    public final TreeSet<Long> pending = new TreeSet<>();
    public long lastConfirmedKey;
    public int requestId = -1;
    public int sequenceId = -1;

    /**
     * Rejects pairs older than the current one and resets all state on a newer one. Example: at
     * (5,3), frame (5,2) returns false, (5,3) returns true unchanged, and (6,0) clears results and
     * returns true.
     */
    public final boolean advanceSequence(int frameSequenceId, int frameRequestId) {
        int currentSequenceId = this.sequenceId;
        if (frameSequenceId < currentSequenceId || (frameSequenceId == currentSequenceId && frameRequestId < this.requestId)) {
            return false;
        }
        if (frameSequenceId != currentSequenceId || frameRequestId != this.requestId) {
            this.results.clear();
            this.pending.clear();
            this.lastConfirmedKey = 0L;
            this.sequenceId = frameSequenceId;
            this.requestId = frameRequestId;
        }
        return true;
    }

    public final synchronized void recordResult(int frameSequenceId, int frameRequestId, long aeExposureTime, boolean aeConverged) {
        // Non-positive exposure times are dropped before the sequence is checked, so they never
        // reset the tracker.
        if (aeExposureTime > 0 && advanceSequence(frameSequenceId, frameRequestId)) {
            this.results.put(aeExposureTime, aeConverged);
            // lastConfirmedKey moves only when a converged result matches an exposure already held
            // in pending.
            if (aeConverged && this.pending.contains(aeExposureTime)) {
                this.lastConfirmedKey = aeExposureTime;
            }
            // pollFirstEntry removes the smallest key, so the shortest exposures are evicted
            // first. A 33rd entry drops the lowest to keep 32.
            while (this.results.size() > 32) {
                this.results.pollFirstEntry();
            }
        }
    }

    /**
     * Returns 1 for converged, or 0 for not converged or exposure ≤ 0. It returns -1 for unknown:
     * another pair, no results, or an exposure above the largest recorded. Example: with keys
     * {100, 200}, 150 gives 0 and 300 gives -1.
     */
    public final synchronized int getCaptureStatus(int frameSequenceId, int frameRequestId, long aeExposureTime) {
        if (aeExposureTime <= 0) {
            return 0;
        }
        if (frameSequenceId != this.sequenceId || frameRequestId != this.requestId || this.results.isEmpty()) {
            return -1;
        }
        Boolean resultBool = this.results.get(aeExposureTime);
        if (resultBool != null) {
            return resultBool.booleanValue() ? 1 : 0;
        }
        return aeExposureTime > this.results.lastKey() ? -1 : 0;
    }
}
