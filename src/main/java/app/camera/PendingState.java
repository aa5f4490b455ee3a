/*
 * reset sets timestamp to -1 and clears armed under the lock; count and index stay unchanged.
 */
package app.camera;

public final class PendingState {
    public long timestamp;
    public int count;
    public int index;
    public boolean armed;

    public final synchronized void reset() {
        this.timestamp = -1L;
        this.armed = false;
    }


}
