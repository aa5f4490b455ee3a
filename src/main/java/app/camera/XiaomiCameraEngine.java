/*
 * Wraps the vendor camera SDK MiCamera. The constructor probes the SDK and collects camera ids for
 * a fixed list of lens types, and every other method is gated by isCameraAvailable. When the SDK
 * cannot be loaded or reports itself disabled, sdkEnabled stays false: size queries return empty
 * lists, openCamera returns false and applyCommonParameters does nothing, leaving the caller on
 * Camera2. SDK errors, including LinkageError, are logged and turned into these same fallback
 * results.
 */
package app.camera;

import ai.ellalin.lumaq.CameraCaptureActivity;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Handler;
import android.util.Range;

import app.util.Logger;

import com.xiaomi.camera.sdk.MiCamera;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class XiaomiCameraEngine {

    private static final String TAG = "XIAOMI_CAMERA_ENGINE";

    public final MiCamera sdk;
    public final boolean sdkEnabled;
    /**
     * Insertion-ordered and free of duplicates, so lens types that map to the same id keep a
     * single entry.
     */
    public final LinkedHashSet cameraIds = new LinkedHashSet();
    /**
     * Stays null unless the lookup for lens type 107 returns a non-blank id.
     */
    public String rearPhotoId;

    // Lens types queried from the vendor SDK; type 107 resolves the rear photo camera id.
    public static final int[] LENS_TYPES = {107, 3, 1, 104, 2};

    public XiaomiCameraEngine(CameraCaptureActivity activity) {
        boolean enabled = false;
        MiCamera localSdk = null;
        try {
            localSdk = new MiCamera(activity);
            enabled = localSdk.isSdkEnable();
        } catch (LinkageError | RuntimeException exception) {
            Logger.log(5, TAG, "initialize: Xiaomi camera framework unavailable; use Camera2 fallback.", exception);
        }
        sdk = localSdk;
        sdkEnabled = enabled;

        if (sdkEnabled && sdk != null) {
            for (int lensType : LENS_TYPES) {
                // Each lens type is tried on its own, so one failing lookup does not stop the
                // rest. Blank ids are skipped, and accepted ids are stored untrimmed.
                try {
                    String id = sdk.getCameraIdByType(lensType);
                    if (id != null && !id.trim().isEmpty()) {
                        cameraIds.add(id);
                        if (lensType == 107) {
                            rearPhotoId = id;
                        }
                        Logger.info(TAG, "resolveCameraIds: lensType=" + lensType + "; cameraId=" + id);
                    }
                } catch (LinkageError | RuntimeException exception) {
                    Logger.log(5, TAG, "resolveCameraIds: failed for lensType=" + lensType, exception);
                }
            }
        }

        Logger.info(TAG, "initialize: sdkEnabled=" + sdkEnabled + "; rearPhotoSat=" + rearPhotoId + "; cameraIds=" + cameraIds);
    }

    public boolean isCameraAvailable(String cameraId) {
        return sdkEnabled && cameraIds.contains(cameraId);
    }

    public boolean isMultiLensRearCamera(String cameraId, CameraCharacteristics characteristics) {
        if (cameraId == null || characteristics == null) {
            return false;
        }
        // The SDK's rear photo id counts as multi-lens without any look at the characteristics.
        if (isCameraAvailable(cameraId) && sdkEnabled) {
            if (cameraId.equals(rearPhotoId)) {
                return true;
            }
        }
        // CONTROL_ZOOM_RATIO_RANGE exists only from API 30, so older devices return false here.
        if (Build.VERSION.SDK_INT < 30) {
            return false;
        }
        Set physicalIds = characteristics.getPhysicalCameraIds();
        Range zoomRange = (Range) characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        Integer lensFacing = (Integer) characteristics.get(CameraCharacteristics.LENS_FACING);
        // Example: a back camera with physical ids and zoom range [0.6, 10] passes because 0.6 <
        // 0.999, while a range starting at 1.0 fails.
        return lensFacing != null
                && lensFacing == CameraCharacteristics.LENS_FACING_BACK
                && physicalIds != null
                && !physicalIds.isEmpty()
                && zoomRange != null
                && ((Float) zoomRange.getLower()) < 0.999f;
    }

    public void applyCommonParameters(CaptureRequest.Builder builder, String cameraId) {
        if (cameraId == null || !isCameraAvailable(cameraId) || sdk == null) {
            return;
        }
        try {
            // SDK errors are logged, and the builder is left for the caller to use as is.
            sdk.applyCommonParam(builder);
        } catch (LinkageError | RuntimeException exception) {
            Logger.log(5, TAG, "applyCommonParameters: failed for cameraId=" + cameraId, exception);
        }
    }

    public ArrayList getPreviewSizes(String cameraId) {
        if (!isCameraAvailable(cameraId) || sdk == null) {
            return new ArrayList();
        }
        try {
            // Returns a new list the caller may change freely; a null SDK result or an error gives
            // an empty list.
            List sizes = sdk.getPreviewSize(65290, cameraId);
            return sizes != null ? new ArrayList(sizes) : new ArrayList();
        } catch (LinkageError | RuntimeException exception) {
            Logger.log(5, TAG, "getPreviewSizes: failed for cameraId=" + cameraId, exception);
            return new ArrayList();
        }
    }

    public ArrayList getCaptureSizes(String cameraId) {
        if (!isCameraAvailable(cameraId) || sdk == null) {
            return new ArrayList();
        }
        try {
            // Same copy and fallback rules as getPreviewSizes.
            List sizes = sdk.getCaptureSize(65290, cameraId);
            return sizes != null ? new ArrayList(sizes) : new ArrayList();
        } catch (LinkageError | RuntimeException exception) {
            Logger.log(5, TAG, "getCaptureSizes: failed for cameraId=" + cameraId, exception);
            return new ArrayList();
        }
    }

    public boolean openCamera(String cameraId, CameraStateListener listener, Handler handler) {
        if (!isCameraAvailable(cameraId) || sdk == null) {
            return false;
        }
        try {
            // True only means the SDK call returned without throwing.
            sdk.openCamera(cameraId, listener, handler);
            Logger.info(TAG, "openCamera: cameraId=" + cameraId);
            return true;
        } catch (CameraAccessException | LinkageError | RuntimeException exception) {
            Logger.log(5, TAG, "openCamera: vendor path failed; use Camera2 fallback. cameraId=" + cameraId, exception);
            return false;
        }
    }
}
