package vision;

import diagnostics.TraceSpan;

/**
 * One creative vision run on camera frames: whether it is running, the frame generation it
 * serves and the trace that records its outcome.
 */
public final class CreativeVisionSession {
    public volatile boolean running;
    public volatile long generation;
    public volatile TraceSpan trace;

    /**
     * Ends the run with a failure, once, if it is still running for the given generation.
     */
    public synchronized void fail(TraceSpan trace, String reason, long generation) {
        if (!running || this.generation != generation) {
            return;
        }
        running = false;
        if (trace != null) {
            trace.fail(reason);
        }
    }
}
