/*
 * Handles a failed preview-session configuration for one session id and generation. A run that is
 * no longer current is discarded first. Otherwise the failed session is closed and the first
 * applicable fallback is taken in a fixed order: retry without optional YUV, drop wide color, drop
 * the direct realtime surface and reopen, or drop the RAW reader. The last three fallbacks each
 * set a CameraController flag that stops the same step from being chosen again. When none applies,
 * the error is shown and the camera is closed. Each path releases the pending flash diagnostic
 * with its own reason pair.
 */
package app.camera;

import ai.ellalin.lumaq.CameraCaptureActivity;

import android.hardware.camera2.CameraCaptureSession;
import android.media.ImageReader;
import android.util.Size;
import android.view.TextureView;

import app.camera3.CameraErrorTask;
import app.util.Logger;

public final class PreviewConfigureFailure implements Runnable {
    public final SessionStateCallback owner;
    public final int sessionId;
    public final int sessionGeneration;
    public final CameraCaptureSession captureSession;
    public final boolean yuvRequested;
    public final boolean previewFailureRecovery;
    public final SwipeHintController displayOutput;
    public final boolean trackedRealtime;
    public final Size yuvSize;
    public final int displayOrientation;

    public PreviewConfigureFailure(SessionStateCallback sessionStateCallback, int sessionId, int sessionGeneration, CameraCaptureSession captureSession, boolean yuvRequested, boolean previewFailureRecovery, SwipeHintController displayOutput, boolean trackedRealtime, Size size, int displayOrientation) {
        this.owner = sessionStateCallback;
        this.sessionId = sessionId;
        this.sessionGeneration = sessionGeneration;
        this.captureSession = captureSession;
        this.yuvRequested = yuvRequested;
        this.previewFailureRecovery = previewFailureRecovery;
        this.displayOutput = displayOutput;
        this.trackedRealtime = trackedRealtime;
        this.yuvSize = size;
        this.displayOrientation = displayOrientation;
    }

    @Override
    public final void run() {
        SessionStateCallback sessionStateCallback = this.owner;
        int sessionId = this.sessionId;
        int sessionGeneration = this.sessionGeneration;
        CameraCaptureSession cameraCaptureSession = this.captureSession;
        boolean yuvRequested = this.yuvRequested;
        boolean previewFailureRecovery = this.previewFailureRecovery;
        SwipeHintController displayOutput = this.displayOutput;
        boolean trackedRealtime = this.trackedRealtime;
        Size size = this.yuvSize;
        int displayOrientation = this.displayOrientation;
        // A session id that is no longer current belongs to an earlier camera open. The orphaned
        // session is closed, and its flash diagnostic is released as stale.
        if (!sessionStateCallback.owner.isState(sessionId)) {
            sessionStateCallback.owner.settings.releaseFlashCallback(sessionGeneration, "stale_session", "none");
            cameraCaptureSession.close();
            return;
        }
        // This branch does not close the session itself; it only passes the session and the
        // call-site label to isSessionCurrent.
        if (!CameraController.isSessionCurrent(sessionStateCallback.owner, sessionGeneration,
                "createCameraPreviewSession.onConfigureFailed", cameraCaptureSession)) {
            sessionStateCallback.owner.settings.releaseFlashCallback(sessionGeneration, "stale_session", "none");
            return;
        }
        // Every remaining path abandons this session, so it is closed once here before the chosen
        // fallback.
        cameraCaptureSession.close();
        // This retry keeps the same session id and yuvRequested and passes true as the last
        // argument, while the other restarts below pass false.
        if (previewFailureRecovery) {
            sessionStateCallback.owner.settings.releaseFlashCallback(sessionGeneration, "configuration_failed", "optional_yuv_retry");
            Logger.warn("CameraManagerHelper",
                    "createCameraPreviewSession: optional creative YUV failed; retry once without YUV.");
            sessionStateCallback.owner.jpegReady = false;
            sessionStateCallback.owner.startPreviewSession(sessionId, yuvRequested, true);
            return;
        }
        CameraController owner2 = sessionStateCallback.owner;
        // Wide color is dropped only when a color space was chosen and is not yet locked. Setting
        // colorSpaceLocked makes a second failure skip this step.
        if (owner2.colorSpaceName != null && !owner2.colorSpaceLocked) {
            sessionStateCallback.owner.settings.releaseFlashCallback(sessionGeneration, "configuration_failed", "wide_color_disabled");
            Logger.warn("CameraManagerHelper",
                    "createCameraPreviewSession: configuration failed; disable wide color and retry.");
            sessionStateCallback.owner.colorSpaceLocked = true;
            sessionStateCallback.owner.startPreviewSession(sessionId, yuvRequested, false);
            return;
        }
        // previewFailed marks this fallback as used. trackedRealtime decides whether afTriggered
        // is set or the camera id is recorded in frameListeners.
        if (displayOutput != null && !sessionStateCallback.owner.previewFailed) {
            sessionStateCallback.owner.settings.releaseFlashCallback(sessionGeneration, "configuration_failed", "direct_output_disabled");
            Logger.warn("CameraManagerHelper",
                    "createCameraPreviewSession: configuration failed; disable direct realtime surface and reopen with YUV fallback.");
            sessionStateCallback.owner.previewFailed = true;
            if (trackedRealtime) {
                sessionStateCallback.owner.afTriggered = true;
            } else {
                CameraController owner3 = sessionStateCallback.owner;
                String cameraId = owner3.cameraId;
                if (cameraId != null) {
                    // frameListeners is updated under cameraSetLock, the same lock used for the
                    // controller's other camera id sets in PreviewSessionReady.
                    synchronized (owner3.cameraSetLock) {
                        owner3.frameListeners.add(cameraId);
                    }
                }
            }
            // The aspect is updated from the last timestamp with the direct-output flag false,
            // before the reopen.
            sessionStateCallback.owner.updatePreviewAspect(sessionStateCallback.owner.getLastTimestamp(), size, displayOrientation, false);
            TextureView textureView = sessionStateCallback.owner.textureView;
            // Without a TextureView the flags stay set, but nothing reopens here.
            if (textureView != null) {
                sessionStateCallback.owner.focusLocked = true;
                sessionStateCallback.owner.reopenPreviewAfterSessionFailure(textureView, "realtime_preview_surface_unsupported", !yuvRequested, false);
            }
            return;
        }
        // After the RAW reader is dropped, rawSize is cleared and hasFaceDetection is set false
        // before the restart. A failed close is only logged, and the reader is still set to null.
        if (sessionStateCallback.owner.rawReader != null && !sessionStateCallback.owner.rawSessionDisabled) {
            sessionStateCallback.owner.settings.releaseFlashCallback(sessionGeneration, "configuration_failed", "raw_output_disabled");
            Logger.warn("CameraManagerHelper",
                    "createCameraPreviewSession: configuration failed; disable RAW surface and retry.");
            sessionStateCallback.owner.rawSessionDisabled = true;
            ImageReader rawReader = sessionStateCallback.owner.rawReader;
            if (rawReader != null) {
                try {
                    rawReader.close();
                }
                catch (Exception exception) {
                    Logger.log(5, "CameraManagerHelper", "closeRawImageReader: failed.", exception);
                }
                sessionStateCallback.owner.rawReader = null;
            }
            sessionStateCallback.owner.hasFaceDetection = false;
            sessionStateCallback.owner.rawSize = null;
            sessionStateCallback.owner.startPreviewSession(sessionId, yuvRequested, false);
            return;
        }
        // Terminal path with nothing left to disable. The error is posted to the UI thread, both
        // diagnostics are released as failed, the pending camera toggle is finished, and the
        // camera is closed.
        CameraCaptureActivity activity = sessionStateCallback.owner.activity2;
        if (activity != null) {
            activity.runOnUiThread(new CameraErrorTask(activity, 1, "Configuration failed", 0));
        }
        sessionStateCallback.owner.settings.releaseFlashCallback(sessionGeneration, "configuration_failed", "none");
        sessionStateCallback.owner.settings.releaseRecoveryCallback(sessionId, "recovery_failed");
        sessionStateCallback.owner.finishToggleCamera("configure_failed");
        sessionStateCallback.owner.closeCameraTerminal();
    }
}
