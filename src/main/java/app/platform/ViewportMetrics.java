/*
 * Immutable value holding a display id and left and top offsets.
 */
package app.platform;

/**
 * Value passed to {@link PlatformHost#applyMetrics}.
 */
public final class ViewportMetrics {

    public final int displayId;

    public final double left;

    public final double top;

    /**
     * The arguments come as left, top, displayId, which differs from the field order.
     */
    public ViewportMetrics(double left, double top, int displayId) {
        this.displayId = displayId;
        this.left = left;
        this.top = top;
    }
}
