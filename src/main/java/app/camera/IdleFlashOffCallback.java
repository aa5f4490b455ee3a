/*
 * Watches the capture sent to turn the flash off while idle, for one RawJpegCaptureCoordinator and
 * generation. A completed capture whose FLASH_STATE still reads FIRED or PARTIAL, and any failed
 * capture, go to the controller's flash recovery method along with the shared fired flag.
 * Otherwise the coordinator is marked idle_off_completed and onComplete runs, so onComplete runs
 * only after a completed capture whose flash is not reported as fired.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import app.util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public final class IdleFlashOffCallback extends CameraCaptureSession.CaptureCallback {
    public final CameraController controller;
    public final RawJpegCaptureCoordinator request;
    public final int generation;
    /**
     * Shared flag passed unchanged to each recovery call; this class never reads or sets it.
     */
    public final AtomicBoolean fired;
    public final Runnable onComplete;
    public IdleFlashOffCallback(CameraController controller, RawJpegCaptureCoordinator request, int generation, AtomicBoolean fired,
            Runnable onComplete) {
        this.controller = controller;
        this.request = request;
        this.generation = generation;
        this.fired = fired;
        this.onComplete = onComplete;
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest completedRequest,
            TotalCaptureResult result) {
        super.onCaptureCompleted(session, completedRequest, result);
        Logger.info("CameraManagerHelper", "Samsung Flip5 idle flash-off completed: request="
                + CameraController.describeRequest(completedRequest)
                + ", result=" + CameraController.describeCaptureState(result));
        Integer flashState = result.get(CaptureResult.FLASH_STATE);
        final RawJpegCaptureCoordinator current = request;
        // A null FLASH_STATE, as on a device that does not report it, counts as off and continues
        // to onComplete.
        if (flashState != null
                && (flashState == CaptureResult.FLASH_STATE_FIRED
                || flashState == CaptureResult.FLASH_STATE_PARTIAL)) {
            controller.recoverSamsungFlashFlip(current, generation, fired, "idle_off_result_still_fired");
            return;
        }
        current.setFlashOffStatus("idle_off_completed");
        onComplete.run();
    }

    @Override
    public final void onCaptureFailed(CameraCaptureSession session, CaptureRequest failedRequest,
            CaptureFailure failure) {
        super.onCaptureFailed(session, failedRequest, failure);
        Logger.warn("CameraManagerHelper", "Samsung Flip5 idle flash-off failed: " + failure);
        controller.recoverSamsungFlashFlip(request, generation, fired, "idle_off_callback_failed");
    }
}
