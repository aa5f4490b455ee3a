package app.camera;

/**
 * The last preview frame presented on screen: its session and routing generations and its
 * timestamp.
 */
public final class PresentedFrameTracker {
    public int sessionGeneration = -1;
    public int routingGeneration = -1;
    public long timestampNs = -1L;
}
