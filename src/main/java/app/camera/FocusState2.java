package app.camera;

import java.util.HashMap;

public final class FocusState2 {
    public int lastFocusId = -1;
    public final HashMap map = new HashMap<>();
    public int pendingId = -1;
    public String lastKey;
    public String lastValue;
    public String pendingKey;
    public FrameResultTracker manualSettings = new FrameResultTracker();
    public int lockedCount;
    public long lockedAt;
    public long lockTimestamp;
    public boolean locked;
    public int version;
    public float targetDistance;
    public float focusDistance;

    /**
     * Clears the lock and the pending request. Incrementing version lets holders of an older value
     * detect the reset. lastFocusId and the distances are kept.
     */
    public final synchronized void reset() {
        this.locked = false;
        this.pendingKey = null;
        this.pendingId = -1;
        this.version++;
    }

    /**
     * Matches only while locked, with the same focus id and a distance within 0.001 of the target.
     */
    public final synchronized boolean matchesFocus(float distance, int focusId) {
        return this.locked && focusId == this.lastFocusId && Math.abs(this.targetDistance - distance) < 0.001f;
    }
}
