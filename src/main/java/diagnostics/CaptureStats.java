/*
 * Immutable value that carries eight long health counters and the pending queue depth, so a caller
 * gets all the readings in one object.
 */
package diagnostics;

/** One reading of the tracer's health counters and the pending queue depth. */
public final class CaptureStats {
    public final long eventsEnqueued;
    public final long queueDropped;
    public final long storageWriteFailed;
    public final long attributeSupplierFailed;
    public final long attributeRejected;
    public final long duplicateTerminal;
    public final long snapshotFailed;
    public final long snapshotLineRejected;
    public final int pendingQueueDepth;

    /**
     * All eight counters are longs taken in the same order as the fields, so a swapped argument
     * still compiles and silently mislabels a count; keep call sites in this order.
     */
    public CaptureStats(long eventsEnqueued, long queueDropped, long storageWriteFailed,
                        long attributeSupplierFailed, long attributeRejected, long duplicateTerminal,
                        long snapshotFailed, long snapshotLineRejected, int pendingQueueDepth) {
        this.eventsEnqueued = eventsEnqueued;
        this.queueDropped = queueDropped;
        this.storageWriteFailed = storageWriteFailed;
        this.attributeSupplierFailed = attributeSupplierFailed;
        this.attributeRejected = attributeRejected;
        this.duplicateTerminal = duplicateTerminal;
        this.snapshotFailed = snapshotFailed;
        this.snapshotLineRejected = snapshotLineRejected;
        this.pendingQueueDepth = pendingQueueDepth;
    }
}
