/*
 * Pairs a timestamp with the camera id and lens facing copied from a CameraConfig, which must not
 * be null.
 */
package app.camera;

public final class CameraSnapshot {
    public final long timestamp;
    public final String cameraId;
    public final int lensFacing;
    public CameraSnapshot(long timestamp, CameraConfig configuration) {
        this.timestamp = timestamp;
        this.cameraId = configuration.cameraId;
        this.lensFacing = configuration.lensFacing;
    }
}
