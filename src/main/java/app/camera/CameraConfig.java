/*
 * Holds one camera's setup as final fields set once in the constructor: the camera id and lens
 * facing, its CameraCharacteristics, a CaptureRequest.Builder, the preview size, width, height,
 * rotation, and two OneShotAfTrigger targets.
 */
package app.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.Size;

public final class CameraConfig {
    public final String cameraId;
    public final int lensFacing;
    public final CameraCharacteristics characteristics;
    /**
     * Only the reference is final; the builder itself stays mutable, so every holder of this
     * config edits the same request settings.
     */
    public final CaptureRequest.Builder requestBuilder;
    public final Size previewSize;
    public final int width;
    public final int height;
    public final int rotation;
    public final OneShotAfTrigger primaryTarget;
    public final OneShotAfTrigger secondaryTarget;
    public CameraConfig(String cameraId, int lensFacing, CameraCharacteristics characteristics, CaptureRequest.Builder requestBuilder,
            Size previewSize, int width, int height, int rotation, OneShotAfTrigger primaryTarget, OneShotAfTrigger secondaryTarget) {
        this.cameraId = cameraId;
        this.lensFacing = lensFacing;
        this.characteristics = characteristics;
        this.requestBuilder = requestBuilder;
        this.previewSize = previewSize;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.primaryTarget = primaryTarget;
        this.secondaryTarget = secondaryTarget;
    }
}
