package zoom;

import app.camera.FocalLengthTable;
import device.CameraDeviceInfo;
import device.CameraLensInfo;

import java.util.Set;

/**
 * One zoom request: the mode (3 preview zoom, 5 flash capture routing), the requested zoom, the
 * facing (given as front facing, kept as isBackCamera), the camera's focal table, lens topology and device facts, plus the request state the
 * controller fills in (locks, crop regions, exposure range, sensor size). zoomMax is the larger of
 * the topology's zoom range and the table's digital reach over its wide anchor.
 */
public final class ZoomRequest {
    public final int mode;
    public final float zoom;
    public final boolean isBackCamera;
    public final FocalLengthTable focalTable;
    public final CameraLensInfo lensInfo;
    public final CameraDeviceInfo params;
    public final float zoomMax;
    public Float zoomOverride;
    public float previousZoom;
    public float focalHint;
    public float lutStrength;
    public boolean isRawCapture;
    public boolean lockCameraId;
    public String cameraId;
    public boolean awbLockRequested;
    public boolean torchOn;
    public boolean aeLocked;
    public boolean awbLockActive;
    public String primaryLensId;
    public String fallbackLensId;
    public boolean noiseSuppressionEnabled;
    public boolean applyCapturePostWork;
    public CropRect captureCropRegion;
    public Float exposureRangeLower;
    public Float exposureRangeUpper;
    public boolean logicalMultiCamera;
    public CropRect activeArrayRegion;
    public float sensorWidthMm;
    public float sensorHeightMm;
    public CropRect sensorRegion;
    public Set physicalIds;

    public ZoomRequest(int mode, float zoom, boolean frontFacing, FocalLengthTable focalTable, CameraLensInfo lensInfo,
            CameraDeviceInfo params) {
        this.mode = mode;
        this.zoom = zoom;
        this.isBackCamera = !frontFacing;
        this.focalTable = focalTable;
        this.lensInfo = lensInfo;
        this.params = params;
        float max = 1.0f;
        if (lensInfo != null && lensInfo.zoomRange != null) {
            max = Math.max(max, ((Float) lensInfo.zoomRange.getUpper()).floatValue());
        }
        if (focalTable != null && focalTable.anchorFocal > 0.0f) {
            max = Math.max(max, focalTable.maxDigitalZoom / focalTable.anchorFocal);
        }
        this.zoomMax = max;
        this.previousZoom = params != null ? params.previousZoom : -1.0f;
        this.isRawCapture = mode == 5;
    }

    /**
     * A copy with the same values.
     */
    public ZoomRequest(ZoomRequest other) {
        this(other.mode, other.zoom, !other.isBackCamera, other.focalTable, other.lensInfo, other.params);
        zoomOverride = other.zoomOverride;
        previousZoom = other.previousZoom;
        focalHint = other.focalHint;
        lutStrength = other.lutStrength;
        isRawCapture = other.isRawCapture;
        lockCameraId = other.lockCameraId;
        cameraId = other.cameraId;
        awbLockRequested = other.awbLockRequested;
        torchOn = other.torchOn;
        aeLocked = other.aeLocked;
        awbLockActive = other.awbLockActive;
        primaryLensId = other.primaryLensId;
        fallbackLensId = other.fallbackLensId;
        noiseSuppressionEnabled = other.noiseSuppressionEnabled;
        applyCapturePostWork = other.applyCapturePostWork;
        captureCropRegion = other.captureCropRegion;
        exposureRangeLower = other.exposureRangeLower;
        exposureRangeUpper = other.exposureRangeUpper;
        logicalMultiCamera = other.logicalMultiCamera;
        activeArrayRegion = other.activeArrayRegion;
        sensorWidthMm = other.sensorWidthMm;
        sensorHeightMm = other.sensorHeightMm;
        sensorRegion = other.sensorRegion;
        physicalIds = other.physicalIds;
    }
}
