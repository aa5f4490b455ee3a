package app.camera;

/**
 * Remembers the key of the last preview white balance report, so an unchanged preview state is
 * reported once. Guarded by its own monitor.
 */
public final class WhiteBalanceTelemetry {
    public boolean hasLastPreviewKey;
    public int lastPreviewKey;
}
