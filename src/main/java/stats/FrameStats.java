package stats;

/**
 * Frame statistics of a camera controller.
 */
public final class FrameStats {
    public FrameStats() {
    }
}
