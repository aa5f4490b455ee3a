/*
 * Capture callback for a flash-cancel request. Whether the request completes or fails, it records
 * a flash-off status on the coordinator, then passes the stored phase, generation, finished flag,
 * follow-up task and handler to CameraController.dispatchSessionRequest. Either outcome continues
 * the same sequence; only the status string and log level differ.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;

import app.util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FlashCancelCallback extends CameraCaptureSession.CaptureCallback {
    public final CameraController controller;
    /**
     * All arguments are kept unchanged so either callback can forward them to
     * dispatchSessionRequest.
     */
    public FlashCancelCallback(CameraController controller0, RawJpegCaptureCoordinator state0, int phase0, int generation0, AtomicBoolean finished0, FlashOffTask callback0, Handler handler0) {
        this.controller = controller0;
        this.state = state0;
        this.phase = phase0;
        this.generation = generation0;
        this.finished = finished0;
        this.callback = callback0;
        this.handler = handler0;
    }

    public final RawJpegCaptureCoordinator state;
    public final int phase;
    public final int generation;
    public final AtomicBoolean finished;
    public final FlashOffTask callback;
    public final Handler handler;

    public void onCaptureCompleted(CameraCaptureSession session2, CaptureRequest request, TotalCaptureResult result) {
        super.onCaptureCompleted(session2, request, result);
        Logger.info("CameraManagerHelper", "Samsung Flip5 flash cancel completed: request=" + CameraController.describeRequest(request) + ", result=" + CameraController.describeCaptureState(result));
        // The status is set before dispatching, so it is already recorded when the dispatched step
        // runs.
        this.state.setFlashOffStatus("cancel_completed");
        CameraController.dispatchSessionRequest(controller, session2, this.phase, this.state, this.generation, this.finished, this.callback, this.handler);
    }

    public void onCaptureFailed(CameraCaptureSession session2, CaptureRequest request, CaptureFailure failure) {
        super.onCaptureFailed(session2, request, failure);
        Logger.warn("CameraManagerHelper", "Samsung Flip5 flash cancel failed: " + failure);
        // A failure does not stop the sequence; only this status value tells it apart.
        this.state.setFlashOffStatus("cancel_callback_failed");
        CameraController.dispatchSessionRequest(controller, session2, this.phase, this.state, this.generation, this.finished, this.callback, this.handler);
    }
}
