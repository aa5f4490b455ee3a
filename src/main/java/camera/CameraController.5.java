package camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.RggbChannelVector;
import android.os.Handler;
import android.util.Rational;
import android.util.Size;
import android.view.TextureView;
import com.google.android.gms.internal.mlkit_vision_face_bundled.a_2;
import app.onboarding.AlignmentBackend;
import app.util.Logger;
import app.util.ThreadPools;
import zoom.CameraDeviceInfo;
import zoom.SettingsEntry;
import zoom.ZoomRequest;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class CameraController {

    private static final String TAG = "CameraManagerHelper";

    public static final CaptureRequest.Key flashModeKey;
    public Size previewSize;
    public CameraDevice cameraDevice;
    public Handler backgroundHandler;
    public String cameraId;
    public TextureView textureView;
    public CalibrationData backCalibration;
    public CalibrationData frontCalibration;
    public final CameraContext cameraContext;
    public volatile boolean closing;
    public volatile boolean previewStarted;
    public volatile int sessionGeneration;
    public volatile int updateGeneration;
    public boolean isFrontFacing;
    public final CameraDeviceInfo deviceInfo;
    public final AlignmentBackend cameraRouter;
    public int captureRetryCount;
    public volatile RggbChannelVector colorGains;
    public volatile boolean rawCaptureEnabled;
    public final SessionBridge sessionBridge;
    public final FocusState2 focusState;
    public volatile int zoomTrigger;
    public volatile int zoomVersion;
    public final AtomicBoolean openInProgress;
    public final AtomicInteger lifecycleGeneration;
    public final AtomicReference activeReopen;
    public volatile Set activeSurfaces;
    public final PreviewCallback previewCallback;

    /**
     * Applies a zoom level to the active camera. While the preview is closing or an open is in
     * flight, it only records the current lifecycle generation in deviceInfo.pendingGeneration and
     * returns without touching the session.
     */
    public final void setZoom(float f, int trigger) {
        // While the preview is paused or about to restart, remember the generation and apply later
        if (this.closing) {
            deviceInfo.pendingGeneration = lifecycleGeneration.get();
            Logger.info(TAG, "setZoom: defer while preview paused; zoom=" + f);
            return;
        }
        if (openInProgress.get()) {
            deviceInfo.pendingGeneration = lifecycleGeneration.get();
            Logger.info(TAG, "setZoom: defer to pending preview restart; zoom=" + f);
            return;
        }
        // The table follows the current facing. With no table for it, the call returns before
        // zoomTrigger is set and without releasing the capture lock.
        CalibrationData calibrationData = isFrontFacing ? frontCalibration : backCalibration;
        if (calibrationData == null) {
            Logger.warn(TAG, "setZoom: null active table");
            return;
        }
        // Stored before the request is built, so the trigger is in place for the capture
        // parameters that follow.
        zoomTrigger = trigger;
        ZoomRequest zoomRequest = buildCaptureParams(2, f, true, false);
        SettingsEntry settingsEntry = AlignmentBackend.infer(zoomRequest);
        StringBuilder sb = new StringBuilder("ZOOM_INFER operation type=");
        sb.append(a_2.y(settingsEntry.type));
        sb.append("; reason=");
        sb.append(a_2.x(settingsEntry.reason));
        sb.append("; zoom=");
        sb.append(f);
        sb.append("; cameraId=");
        sb.append(cameraId);
        sb.append("; record=");
        SettingsEntry settingsEntry2 = (SettingsEntry) settingsEntry.detail;
        // The logged record is null when the entry has no nested detail.
        sb.append(settingsEntry2 != null ? (FocalLengthRecord) settingsEntry2.detail : null);
        Logger.info(TAG, sb.toString());
        int operationType = settingsEntry.type;

        boolean z;
        switch (Strings.decrementChecked(operationType)) {
            case 0:
            case 1:
                z = false;
                break;
            case 2:
                z = applyZoom(f, false);
                break;
            case 3:
                TextureView textureView = this.textureView;
                if (textureView != null) {
                    SettingsEntry settingsEntry3 = (SettingsEntry) settingsEntry.detail;
                    String entityType;
                    // A null detail yields 0, which matches no case, so the restart is labelled
                    // "setZoom".
                    switch (settingsEntry3 != null ? Strings.decrementChecked(settingsEntry3.type) : 0) {
                        case 1:
                            entityType = "setRawStylePhysicalZoom";
                            break;
                        case 2:
                            entityType = "setXiaomiSatZoom";
                            break;
                        case 3:
                            entityType = "restoreMainZoom";
                            break;
                        case 5:
                            entityType = "setWideAngleZoom";
                            break;
                        default:
                            entityType = "setZoom";
                            break;
                    }
                    // The restart runs asynchronously, so this case reports success even before
                    // the new zoom takes effect. It also reports success when no TextureView is
                    // attached.
                    restartPreviewAsync(textureView, entityType, false);
                }
                z = true;
                break;
            case 4:
                // The zoom is applied on the current lens now, and the lens switch waits for the
                // gesture to end.
                Strings.logAppendString(new StringBuilder("setZoom: defer physical lens switch until zoom gesture ends; zoom=").append(f)
                        .append("; cameraId="), cameraId, "CameraManagerHelper");
                z = applyZoom(f, false);
                break;
            default:
                Logger.warn(TAG, "executeZoomOperation: unsupported type=".concat(a_2.y(operationType)));
                z = false;
                break;
        }
        // The capture lock is released only when no zoom was applied and the focus state still
        // matches this session generation.
        if (!z && focusState.matchesFocus(f, sessionGeneration)) {
            releaseCaptureLock();
        }
    }

    /**
     * Returns null when no camera is open, no id is set, or the characteristics lookup fails.
     */
    public final Rational getExposureCompensationStep() {
        if (cameraDevice != null && cameraId != null) {
            try {
                CameraCharacteristics chars = getCameraCharacteristics(cameraId);
                return chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
                Logger.log(5, TAG, "getExposureCompensationStepRational: failed.", e);
            }
        }
        return null;
    }

    /**
     * Does nothing while a reopen is pending or when requestId is no longer the current
     * generation.
     */
    public final void openCamera(TextureView textureView, int requestId) {
        PendingClose pendingState = (PendingClose) activeReopen.get();
        if (pendingState != null) {
            Strings.logAppendInt(new StringBuilder("openCameraForGeneration: blocked by pending close, requestId=").append(pendingState.requestId)
                    .append(", reason=").append(pendingState.reason).append(", targetGeneration="), TAG, pendingState.targetGeneration);
            return;
        }
        if (!isState(requestId)) {
            Logger.info(TAG, "openCameraForGeneration: ignored stale generation=" + requestId);
            return;
        }
        this.textureView = textureView;
        // The listener is attached before the availability check. If the texture is not ready yet,
        // the callback opens the camera once it becomes available.
        textureView.setSurfaceTextureListener(previewCallback);
        if (textureView.isAvailable()) {
            Logger.info(TAG, "openCamera: texture available, textureState=" + describeTextureView(textureView));
            int w = textureView.getWidth();
            int h = textureView.getHeight();
            // The open runs on a named pool with the current view size rather than on the calling
            // thread.
            ThreadPools.executeNamed("camera.lifecycle.release", new CameraOpenTask(this, w, h, requestId, 0));
        } else {
            Logger.info(TAG, "openCamera: texture not available, wait for SurfaceTextureListener");
        }
    }

}
