package app.camera;

/**
 * Holds back the end of a raw-style zoom routing until the preview has presented stable frames:
 * either a frame matching the routing generation (matchFrames) or a number of further frames
 * (remainingFrames). Guarded by its own monitor.
 */
public final class RoutingFrameGate {
    public boolean active;
    public boolean matchFrames;
    public int remainingFrames;
    public int routingGeneration;

    public synchronized int generation() {
        return routingGeneration;
    }

    public synchronized boolean matchesFrame() {
        return active && matchFrames;
    }

    public synchronized boolean isWaitingFor(int generation) {
        return active && matchFrames && routingGeneration == generation;
    }
}
