/*
 * Turns the outcome of one capture request into a result token and a detail string, and hands
 * both, with the stored requestId and generation, to controller.onPrecaptureUpdate. A completed
 * capture is classified by CameraController.classifyAeMode from the value under captureResultKey,
 * together with the controller's flash-status and AE-mode support checks. Failed captures and
 * aborted sequences report the unknown token 6 directly.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

public final class CaptureResultCallback extends CameraCaptureSession.CaptureCallback {
    public final CameraController controller;
    public final int requestId;
    public final int generation;
    public CaptureResultCallback(CameraController controller, int requestId, int generation) {
        this.controller = controller;
        this.requestId = requestId;
        this.generation = generation;
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        CameraController controller = this.controller;
        // Starts as the unknown token, so an IllegalStateException from the result leaves both it
        // and the default detail in place.
        int resultToken = 6;
        String detail = "result unavailable";
        try {
            Integer state = (Integer) result.get(CameraController.captureResultKey);
            resultToken = CameraController.classifyAeMode(state, CameraController.hasOplusFlashStatus(controller), controller.supportsAeMode(3));
            detail = state == null ? "result field missing" : "result";
        } catch (IllegalArgumentException unavailable) {
            // A key the result does not support is classified as if its value were null, like a
            // missing field, but with its own detail text.
            resultToken = CameraController.classifyAeMode(null, CameraController.hasOplusFlashStatus(controller), controller.supportsAeMode(3));
            detail = "result field unavailable";
        } catch (IllegalStateException closed) {
            // Keep the unknown token.
        }
        controller.onPrecaptureUpdate(session, requestId, generation, resultToken, detail);
    }

    @Override
    public final void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        controller.onPrecaptureUpdate(session, requestId, generation, 6, "request failed");
    }

    @Override
    public final void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
        controller.onPrecaptureUpdate(session, requestId, generation, 6, "sequence aborted");
    }
}
