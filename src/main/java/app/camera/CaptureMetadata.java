/*
 * Immutable record of one capture: its index, a timestamp in nanoseconds, exposure, an ISO that
 * may be null because it is boxed, and a label.
 */
package app.camera;

public final class CaptureMetadata {
    public final int index;
    public final long timestampNs;
    public final float exposure;
    public final Float iso;
    public final String label;

    public CaptureMetadata(int index, long timestampNs, float exposure, Float iso, String label) {
        this.index = index;
        this.timestampNs = timestampNs;
        this.exposure = exposure;
        this.iso = iso;
        this.label = label;
    }
}
