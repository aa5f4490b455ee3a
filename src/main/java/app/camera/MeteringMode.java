package app.camera;

/**
 * Identifies a metering parameter: auto-focus or auto-exposure.
 */
public enum MeteringMode {
    /**
     * Reordering constants changes ordinal() and values() order.
     */
    AF,
    AE
}
