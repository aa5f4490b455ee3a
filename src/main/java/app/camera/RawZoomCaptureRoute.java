/*
 * Immutable record of how a zoom level is to be captured. It holds the display, anchor, device and
 * software-crop zoom factors, plus a camera id, a RAW flag and a reason string. toString prints
 * every field.
 */
package app.camera;

public final class RawZoomCaptureRoute {
    public final float anchorZoom;
    public final String cameraId;
    public final float deviceZoom;
    public final float displayZoom;
    public final String reason;
    public final boolean raw;
    public final float softwareCropZoom;

    public RawZoomCaptureRoute(float displayZoom, float anchorZoom, float deviceZoom,
                               float softwareCropZoom, String cameraId, boolean raw, String reason) {
        this.displayZoom = displayZoom;
        this.anchorZoom = anchorZoom;
        this.deviceZoom = deviceZoom;
        this.softwareCropZoom = softwareCropZoom;
        this.cameraId = cameraId;
        this.raw = raw;
        this.reason = reason;
    }

    @Override
    public final String toString() {
        return "RawZoomCaptureRoute{" +
                "display=" + this.displayZoom +
                ", anchor=" + this.anchorZoom +
                ", device=" + this.deviceZoom +
                ", softwareCrop=" + this.softwareCropZoom +
                ", camera='" + this.cameraId + '\'' +
                ", raw=" + this.raw +
                ", reason='" + this.reason + '\'' +
                '}';
    }
}
