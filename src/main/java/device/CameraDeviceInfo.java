package device;

import android.os.Build;

import zoom.CropRect;
import zoom.SettingsEntry;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The controller's zoom state (current and applied zoom ratios, crop, selected lens and the
 * generations that order zoom requests), and, when built for one lens with the five-value
 * constructor, the device facts a zoom decision needs (SDK level, preferred camera and its zoom
 * range, build names). Fields are written from the camera threads without a common lock.
 */
public final class CameraDeviceInfo {
    public volatile float zoom = 1.0f;
    public volatile float baseZoom = 1.0f;
    public volatile float displayZoom = 1.0f;
    public volatile float appliedZoom = -1.0f;
    public volatile Float appliedZoomRatio;
    public volatile float previousZoom = -1.0f;
    public volatile float lastZoom = -1.0f;
    public volatile float lastZoomLimit = -1.0f;
    public volatile float lastAppliedRatio = -1.0f;
    public volatile float lastReportedRatio = -1.0f;
    public volatile float pendingCallback = 1.0f;
    public volatile float maxFocal;
    public volatile float sensorWidthMm;
    public volatile float sensorHeightMm;
    public volatile Float focalLength;
    public volatile CropRect cropRegion;
    public volatile CropRect lastZoomRegion;
    public volatile CropRect sensorRegion;
    public volatile SettingsEntry appliedRoute;
    public volatile SettingsEntry lastRoute;
    public volatile CameraLensInfo lens;
    public volatile CameraLensInfo lensInfo;
    public volatile CameraLensInfo lensSelection;
    public volatile Set physicalIds;
    public volatile String primaryLensId;
    public volatile String fallbackLensId;
    public volatile boolean huaweiRawFlashRoute;
    public volatile boolean logicalRoute;
    public volatile boolean routed;
    public volatile boolean switching;
    public volatile boolean zoomGestureActive;
    public volatile int pendingGeneration = -1;
    public volatile int pendingZoomGeneration = -1;
    public volatile float scaleFactor = 1.0f;
    public final AtomicInteger zoomGeneration = new AtomicInteger();
    public final AtomicInteger requestGeneration = new AtomicInteger();
    public final AtomicInteger routeGeneration = new AtomicInteger();
    public final AtomicInteger zoomRequestId = new AtomicInteger();
    public final AtomicInteger zoomSequence = new AtomicInteger();

    public final int sdkLevel;
    public final String preferredCameraId;
    public final Float preferredMinZoom;
    public final Float preferredMaxZoom;
    public final boolean isMultiLensRearCamera;
    public final String brand = Build.BRAND;
    public final String model = Build.MODEL;
    public final String manufacturer = Build.MANUFACTURER;
    public final String device = Build.DEVICE;

    public CameraDeviceInfo() {
        this(Build.VERSION.SDK_INT, null, null, null, false);
    }

    /**
     * preferredCameraId is the camera whose zoom range is preferredMinZoom..preferredMaxZoom.
     */
    public CameraDeviceInfo(int sdkLevel, String preferredCameraId, Float preferredMinZoom, Float preferredMaxZoom, boolean isMultiLensRearCamera) {
        this.sdkLevel = sdkLevel;
        this.preferredCameraId = preferredCameraId;
        this.preferredMinZoom = preferredMinZoom;
        this.preferredMaxZoom = preferredMaxZoom;
        this.isMultiLensRearCamera = isMultiLensRearCamera;
    }

    /**
     * A preferred camera with a known zoom range is reached by digital zoom on that camera.
     */
    public boolean usesDigital() {
        return preferredCameraId != null && preferredMinZoom != null && preferredMaxZoom != null;
    }

    /**
     * Multi-lens rear cameras from API 31 stream the full sensor resolution in preview.
     */
    public boolean prefersFullResolutionPreview() {
        return isMultiLensRearCamera && sdkLevel >= 31;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }
}
