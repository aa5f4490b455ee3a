/*
 * Builds camera2 metadata keys from their string tag names, for use with CameraCharacteristics,
 * CaptureRequest and CaptureResult. They cover several vendor-specific tags and the platform's
 * color-correction tags. Each call creates a new Key object.
 */
package app.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

public abstract class KeyFactory {
    /**
     * Vendor tag, read from static characteristics, holding a 35 mm equivalent focal length as a
     * float.
     */
    public static CameraCharacteristics.Key<Float> focalLength35mmKey() {
        return new CameraCharacteristics.Key<>("com.xiaomi.sensor.info.focalLength35mm", float.class);
    }

    public static CaptureRequest.Key<Integer> manualWbColorTempKey() {
        // Vendor request key that sets a manual white balance color temperature as an int.
        return new CaptureRequest.Key<>("com.oplus.manualWB.color_temperature", int.class);
    }

    public static CaptureResult.Key<Integer> colorTemperatureResultKey() {
        return new CaptureResult.Key<>("com.oplus.pf.colortemperature", int.class);
    }

    /**
     * Request and result keys share this tag name; flashStatusResultKey reads it back from
     * results.
     */
    public static CaptureRequest.Key<Integer> flashStatusRequestKey() {
        return new CaptureRequest.Key<>("com.oplus.flash.status", int.class);
    }

    /**
     * Same tag name as colorTemperatureResultKey, but typed as an int array instead of a single
     * int.
     */
    public static CaptureResult.Key<int[]> colorTemperatureArrayKey() {
        return new CaptureResult.Key<>("com.oplus.pf.colortemperature", int[].class);
    }

    public static CaptureResult.Key<Integer> awbCctFrameControlKey() {
        return new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AWBFrameControlCCT", int.class);
    }

    public static CaptureResult.Key<Integer> awbCctKey() {
        return new CaptureResult.Key<>("com.qti.stats.awbwrapper.AWBCCT", int.class);
    }

    public static CaptureResult.Key<Float> awbColorSensorCctKey() {
        return new CaptureResult.Key<>("com.oplus.awb.colorsensor.CCT", float.class);
    }

    public static CaptureResult.Key<Integer> flashStatusResultKey() {
        return new CaptureResult.Key<>("com.oplus.flash.status", int.class);
    }

    public static CaptureResult.Key<Integer> awbCctMediatekKey() {
        return new CaptureResult.Key<>("com.mediatek.3afeature.awbCct", int.class);
    }

    /**
     * Array-typed twin of the preceding single-int key, with the same tag name.
     */
    public static CaptureResult.Key<int[]> awbCctArrayKey() {
        return new CaptureResult.Key<>("com.mediatek.3afeature.awbCct", int[].class);
    }

    /**
     * The platform's color temperature and tint controls and ranges, published from API 36. Read
     * on an older device, they yield null.
     */
    public static CaptureRequest.Key<Integer> colorTemperatureRequestKey() {
        return new CaptureRequest.Key<>("android.colorCorrection.colorTemperature", int.class);
    }

    public static CaptureRequest.Key<Integer> colorTintRequestKey() {
        return new CaptureRequest.Key<>("android.colorCorrection.colorTint", int.class);
    }

    public static CaptureResult.Key<Integer> colorTemperatureKey() {
        return new CaptureResult.Key<>("android.colorCorrection.colorTemperature", int.class);
    }

    public static CaptureResult.Key<Integer> colorTintKey() {
        return new CaptureResult.Key<>("android.colorCorrection.colorTint", int.class);
    }

    /**
     * The range is typed as a raw Range, so its element type is not checked at compile time.
     */
    public static CameraCharacteristics.Key<android.util.Range> colorTemperatureRangeKey() {
        return new CameraCharacteristics.Key<>("android.colorCorrection.colorTemperatureRange", android.util.Range.class);
    }

    /**
     * Lists the color correction modes a device reports, as an int array.
     */
    public static CameraCharacteristics.Key<int[]> availableColorCorrectionModesKey() {
        return new CameraCharacteristics.Key<>("android.colorCorrection.availableModes", int[].class);
    }
}
