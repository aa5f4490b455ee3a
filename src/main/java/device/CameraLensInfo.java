package device;

import android.util.Range;

import app.camera.FocalLengthRecord;
import app.camera.FocalLengthTable;
import app.camera.LensOptics;

import java.util.Collections;
import java.util.Set;

/**
 * Lens facts in two forms. The per-camera form (one entry a camera id found at discovery) holds
 * the facing, zoom ranges, focal lengths and crop factor of that camera. The topology form (the
 * selected lens setup) holds the main camera, its zoom range and default zoom, the logical,
 * physical and auxiliary ids, and the front camera with its zoom range.
 */
public final class CameraLensInfo {
    public final String cameraId;
    public final boolean frontFacing;
    public final Float controlMinZoom;
    public final Float controlMaxZoom;
    public final Float minZoom;
    public final Float maxZoom;
    public final float maxDigitalZoom;
    public final float[] focalLengths;
    public final float cropFactor;
    public final boolean logicalMultiCamera;
    public final int score;

    public final LensOptics backOptics;
    public final LensOptics frontOptics;
    public final Range<Float> zoomRange;
    public final float defaultZoom;
    public final Set logicalIds;
    public final Set physicalIds;
    public final Set auxIds;
    public final String lensId;
    public final Float focalLength;
    public final Float aperture;
    public final String rangeCameraId;
    public final boolean forceRange;
    public volatile boolean zoomLocked;
    public volatile Set flashIds = Collections.emptySet();
    public volatile Set optionalFlashIds = Collections.emptySet();
    /** The focal table of the selected setup, stored with it by the controller. */
    public volatile FocalLengthTable focalTable;

    /**
     * Per-camera form. backFacing is true for LENS_FACING_BACK; score is the number of physical
     * cameras behind a logical one.
     */
    public CameraLensInfo(String cameraId, boolean backFacing, Float controlMinZoom, Float controlMaxZoom, Float minZoom,
            Float maxZoom, float maxDigitalZoom, float[] focalLengths, float cropFactor, boolean logicalMultiCamera,
            int score) {
        this.cameraId = cameraId;
        this.frontFacing = !backFacing;
        this.controlMinZoom = controlMinZoom;
        this.controlMaxZoom = controlMaxZoom;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.maxDigitalZoom = maxDigitalZoom;
        this.focalLengths = focalLengths;
        this.cropFactor = cropFactor;
        this.logicalMultiCamera = logicalMultiCamera;
        this.score = score;
        this.backOptics = null;
        this.frontOptics = null;
        this.zoomRange = controlMinZoom != null && controlMaxZoom != null ? new Range<>(controlMinZoom, controlMaxZoom) : null;
        this.defaultZoom = 1.0f;
        this.logicalIds = Collections.emptySet();
        this.physicalIds = Collections.emptySet();
        this.auxIds = Collections.emptySet();
        this.lensId = null;
        this.focalLength = null;
        this.aperture = null;
        this.rangeCameraId = cameraId;
        this.forceRange = false;
    }

    /**
     * Topology form. lensId is the front camera, focalLength and aperture its zoom range.
     */
    public CameraLensInfo(LensOptics backOptics, LensOptics frontOptics, Range<Float> zoomRange, String cameraId, float defaultZoom,
            boolean logicalMultiCamera, float[] focalLengths, Set logicalIds, Set physicalIds, Set auxIds, String lensId,
            Float focalLength, Float aperture) {
        this.backOptics = backOptics;
        this.frontOptics = frontOptics;
        this.zoomRange = zoomRange;
        this.cameraId = cameraId;
        this.defaultZoom = defaultZoom;
        this.logicalMultiCamera = logicalMultiCamera;
        this.focalLengths = focalLengths;
        this.logicalIds = logicalIds;
        this.physicalIds = physicalIds;
        this.auxIds = auxIds;
        this.lensId = lensId;
        this.focalLength = focalLength;
        this.aperture = aperture;
        this.rangeCameraId = cameraId;
        this.forceRange = logicalMultiCamera;
        this.frontFacing = false;
        this.controlMinZoom = zoomRange != null ? zoomRange.getLower() : null;
        this.controlMaxZoom = zoomRange != null ? zoomRange.getUpper() : null;
        this.minZoom = this.controlMinZoom;
        this.maxZoom = this.controlMaxZoom;
        this.maxDigitalZoom = 1.0f;
        this.cropFactor = 1.0f;
        this.score = 0;
    }

    /** The lens-wide digital zoom reach (1 for the topology form). */
    public float getDigitalZoom() {
        return maxDigitalZoom;
    }

    /** The topology form's focal lengths relative to the main lens. */
    public float[] getLogicalFocalRatios() {
        return focalLengths;
    }

    public boolean isLogical(String id) {
        return id != null && logicalIds.contains(id);
    }

    /**
     * A physical camera that the system also lists on its own, outside any logical camera.
     */
    public boolean isIndependentPhysical(String id) {
        return id != null && physicalIds.contains(id) && !logicalIds.contains(id);
    }

    public boolean hasLens(String id) {
        return id != null && (id.equals(cameraId) || logicalIds.contains(id) || physicalIds.contains(id) || auxIds.contains(id));
    }

    /**
     * Auxiliary cameras are hidden from the system list; they may only be used on the main one.
     */
    public boolean isRestricted(String id) {
        return id != null && auxIds.contains(id);
    }

    public boolean hasFlashUnit(String id) {
        return id != null && flashIds.contains(id);
    }

    public boolean hasFlashOptional(String id) {
        return id != null && optionalFlashIds.contains(id);
    }

    /**
     * The record of the main camera closest to the table's wide anchor, else the anchor record.
     */
    public FocalLengthRecord homeRecord(FocalLengthTable table) {
        FocalLengthRecord best = null;
        for (FocalLengthRecord record : table.records) {
            if (record.cameraId.equals(cameraId)
                    && (best == null || Math.abs(record.baseFocal - table.anchorFocal) < Math.abs(best.baseFocal - table.anchorFocal))) {
                best = record;
            }
        }
        return best != null ? best : table.getRecordByFocal(table.anchorFocal);
    }

    public FocalLengthRecord pickRecord(FocalLengthTable table) {
        return homeRecord(table);
    }
}
