package app.camera;

import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;

/**
 * One auto white balance snapshot taken from a capture result: the camera and session it came
 * from, the Kelvin and tint read from the reported gains (auto) and from the normalized gains
 * (effective), the two gain vectors, the color transform and where the reading came from. Several
 * callers read the same value under another name; those names hold the same value.
 */
public final class CameraParams {
    public final String cameraId;
    public final int sessionGeneration;
    public final int sessionId;
    public final int generation;
    public final int calibrationIndex;
    public final String physicalCameraId;
    public final String sourceLabel;
    public final int autoKelvin;
    public final int autoTint;
    public final int kelvin;
    public final int effectiveKelvin;
    public final int tint;
    public final int effectiveTint;
    public final boolean tintReportedByHal;
    public final boolean tintExplicit;
    public final RggbChannelVector autoGains;
    public final RggbChannelVector colorGains;
    public final RggbChannelVector effectiveGains;
    public final RggbChannelVector gains;
    public final ColorSpaceTransform transform;
    public final ColorSpaceTransform colorTransform;
    public final ColorSpaceTransform colorCorrectionTransform;
    public final String source;
    public final String awbSource;
    public final String vendorCctKey;
    public final String awbSourceDetail;
    public Float zoomRatio;

    public CameraParams(String cameraId, int sessionGeneration, int calibrationIndex, String physicalCameraId,
            int autoKelvin, int autoTint, int kelvin, int tint, boolean tintReportedByHal,
            RggbChannelVector autoGains, RggbChannelVector effectiveGains, ColorSpaceTransform transform,
            String source, String vendorCctKey) {
        this.cameraId = cameraId;
        this.sessionGeneration = sessionGeneration;
        this.sessionId = sessionGeneration;
        this.generation = sessionGeneration;
        this.calibrationIndex = calibrationIndex;
        this.physicalCameraId = physicalCameraId;
        this.sourceLabel = physicalCameraId;
        this.autoKelvin = autoKelvin;
        this.autoTint = autoTint;
        this.kelvin = kelvin;
        this.effectiveKelvin = kelvin;
        this.tint = tint;
        this.effectiveTint = tint;
        this.tintReportedByHal = tintReportedByHal;
        this.tintExplicit = tintReportedByHal;
        this.autoGains = autoGains;
        this.colorGains = autoGains;
        this.effectiveGains = effectiveGains;
        this.gains = effectiveGains;
        this.transform = transform;
        this.colorTransform = transform;
        this.colorCorrectionTransform = transform;
        this.source = source;
        this.awbSource = source;
        this.vendorCctKey = vendorCctKey;
        this.awbSourceDetail = vendorCctKey;
    }
}
