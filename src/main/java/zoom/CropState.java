package zoom;

/**
 * How a zoom decision is applied to a request. status 1 sets CONTROL_ZOOM_RATIO, 2 sets
 * SCALER_CROP_REGION and 3 keeps the current framing; the flags tell which keys are written or
 * cleared.
 */
public final class CropState {
    public int status;
    public boolean applyFocalLength;
    public Float focalLength;
    public boolean clearZoomRatio;
    public boolean clearCropRegion;
    public boolean applyZoom;
    public Float zoomRatio;
    public CropRect cropRegion;

    public boolean isValid() {
        return status == 1 ? zoomRatio != null : status == 2 ? cropRegion != null : status == 3;
    }
}
