/*
 * Runnable that performs one controller job selected by mode: sampling preview metadata (0),
 * pausing (1), releasing for background (2), stopping threads (3), discarding after the surface is
 * gone (4), and two white-balance commits (5 and any other value). Each close path increments
 * lifecycleGeneration before calling closeCameraTerminal and then sets closing, so every close is
 * logged with a fresh generation.
 */
package app.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Handler;

import app.util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PreviewTask implements Runnable {
    public final CameraController controller;

    public final int mode;

    public PreviewTask(CameraController controller0, int which) {
        this.mode = which;
        this.controller = controller0;
    }

    public void run() {
        switch (mode) {
            default:
                // Any mode outside 0 to 5 lands here.
                if (controller.aeLocked3 && controller.autoCalibrated && !controller.cctSupported) {
                    controller.commitWhiteBalance();
                    return;
                }
                return;
            case 5:
                if (!controller.aeLocked3 && !controller.awbLocked) {
                    String manufacturer = Build.MANUFACTURER;
                    String brand = Build.BRAND;
                    // Both conditions must hold: AE and AWB unlocked, and the CameraPolicy vendor
                    // check passing. The capture info then reports the controller's manual kelvin
                    // and tint.
                    if (CameraPolicy.isHuawei()) {
                        controller.commitWhiteBalance();
                        controller.postCaptureInfo(controller.manualKelvin, controller.manualTint);
                    }
                    return;
                } else {
                    return;
                }
            case 0: {
                Handler handler = controller.backgroundHandler;
                CameraCaptureSession previewSession = controller.captureSession2;
                CaptureRequest request = controller.previewRequest;
                // Each piece is read into a local once, so a field that changes meanwhile cannot
                // turn null between this check and the capture.
                if (handler != null && previewSession != null && request != null && !controller.closing && controller.sessionConfigured) {
                    try {
                        // A single capture, not a repeating request, so it yields one metadata
                        // sample through repeatingCallback.
                        previewSession.capture(request, controller.repeatingCallback, handler);
                    } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
                        Logger.log(5, "CameraManagerHelper", "capturePreviewMetadataSample: skip stale session", e);
                    }
                }
                return;
            }
            case 1:
                // With autoFocusLocked set, the pause closes the camera outright instead of only
                // stopping the repeating request.
                if (controller.autoFocusLocked.get()) {
                    int generation = controller.lifecycleGeneration.incrementAndGet();
                    Logger.info("CameraManagerHelper", "pausePreviewAsync: cancel active still capture, reason=CameraCaptureActivity.onPause, generation=" + generation);
                    controller.closeCameraTerminal();
                    controller.closing = true;
                    return;
                }
                CameraCaptureSession session = controller.captureSession2;
                if (session != null && controller.sessionConfigured) {
                    try {
                        session.stopRepeating();
                    } catch (CameraAccessException | IllegalStateException e) {
                        Logger.log(5, "CameraManagerHelper", "pausePreviewAsync: stopRepeating failed, reason=CameraCaptureActivity.onPause", e);
                    }
                }
                return;
            case 4:
                if (controller.closing && controller.busy2) {
                    Logger.info("CameraManagerHelper", "discardPreviewAfterSurfaceDestroyedAsync: generation=" + controller.lifecycleGeneration.incrementAndGet());
                    controller.closeCameraTerminal();
                    controller.closing = true;
                    return;
                }
                return;
            case 2:
                // If closing was cleared after this release was requested, the request is treated
                // as stale and ignored.
                if (!controller.closing) {
                    Logger.info("CameraManagerHelper", "releasePreviewForAppBackgroundAsync: skip stale request, reason=CameraCaptureActivity.processLifecycle.onStop");
                    return;
                }
                // While an open is still in flight and no device exists yet, nothing is closed
                // here; the task returns and leaves closing set.
                if (controller.cameraOpening && controller.cameraDevice == null) {
                    Logger.info("CameraManagerHelper", "releasePreviewForAppBackgroundAsync: wait pending open callback, reason=CameraCaptureActivity.processLifecycle.onStop, generation=" + controller.lifecycleGeneration.get());
                    return;
                }
                int generation2 = controller.lifecycleGeneration.incrementAndGet();
                Logger.info("CameraManagerHelper", "releasePreviewForAppBackgroundAsync: close active preview, reason=CameraCaptureActivity.processLifecycle.onStop, generation=" + generation2);
                controller.closeCameraTerminal();
                controller.closing = true;
                return;
            case 3:
                // The flag is captured before stopping threads, so finally clears it whether
                // stopAllThreads returns or throws a RuntimeException.
                AtomicBoolean capturing2 = controller.captureInProgress2;
                try {
                    controller.stopAllThreads();
                    return;
                } catch (RuntimeException e2) {
                    Logger.error("CameraManagerHelper", "stopPreviewAsync: release failed, reason=CameraCaptureActivity.onDestroy", e2);
                    return;
                } finally {
                    capturing2.set(false);
                }
        }
    }
}
