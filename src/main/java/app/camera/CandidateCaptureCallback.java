/*
 * Reacts to the outcome of one controlled RAW source candidate capture for a
 * RawJpegCaptureCoordinator. On completion, under the coordinator's lock, it merges the result
 * into the candidate metadata, stores the result keyed by sensor timestamp, encodes candidate RAW
 * frames and tries delivery. On failure it records the candidate failure and tries delivery. Both
 * paths then resume the repeating preview outside the lock, using the coordinator's generation and
 * this callback's request id.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import app.util.Logger;

public final class CandidateCaptureCallback extends CameraCaptureSession.CaptureCallback {
    public final RawJpegCaptureCoordinator state;
    public final int requestId;

    public CandidateCaptureCallback(RawJpegCaptureCoordinator state, int requestId) {
        super();
        this.state = state;
        this.requestId = requestId;
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        super.onCaptureCompleted(session, request, result);
        RawJpegCaptureCoordinator camera = this.state;
        synchronized (camera) {
            // Because of the short-circuit, cancelCapture is asked only when the coordinator is
            // not finished. A finished or cancelled request skips all result handling but still
            // resumes preview below.
            if (!camera.finished && !camera.cancelCapture("candidate_capture_completed")) {
                CameraController.applyCaptureResult(camera.controller, camera.candidateMetadata, result, camera.generation);
                Long sensorTimestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
                if (sensorTimestamp != null) {
                    // Results with no sensor timestamp are not stored, so no frame can be paired
                    // with them by timestamp.
                    camera.candidateResults.put(sensorTimestamp, result);
                }
                camera.encodeCandidateRawFrames();
                camera.deliverIfReady(false);
            }
        }
        RawJpegCaptureCoordinator camera2 = this.state;
        // This runs outside the synchronized block and whether or not the result was used, so
        // preview restarts even for a cancelled request.
        camera2.controller.resumeRepeatingPreview(session, camera2.generation, "controlled raw source candidate completed", camera2, this.requestId);
    }

    @Override
    public final void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        super.onCaptureFailed(session, request, failure);
        Logger.warn("CameraManagerHelper", "controlledRawSourceCandidate.onCaptureFailed: failure=" + failure);
        IllegalStateException error = new IllegalStateException("Controlled RAW source candidate failed: " + failure);
        RawJpegCaptureCoordinator camera = this.state;
        // The failure is recorded on the candidate path first, so the delivery check that follows
        // sees the failed state.
        camera.failCandidateSubmit("capture_failed", error);
        camera.deliverIfReady(false);
        RawJpegCaptureCoordinator camera2 = this.state;
        camera2.controller.resumeRepeatingPreview(session, camera2.generation, "controlled raw source candidate failed", camera2, this.requestId);
    }
}
