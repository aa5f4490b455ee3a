/*
 * Capture callback with two modes fixed by the constructor. Mode 1, built with a status map,
 * serves the normal still capture. Mode 0, built with a message string, serves a JPEG-only retry.
 * Both modes mark capture started. On completion both pass the result to the coordinator and
 * resume the repeating preview, and the still mode first raises finishedRequestId. On failure the
 * retry mode just fails delivery. The still mode first tries a RAW-only split retry, then a
 * JPEG-only retry, and only then fails delivery and resumes preview.
 */
package app.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import app.util.Logger;

import java.io.Serializable;
import java.util.LinkedHashMap;

public final class StillCaptureCallback extends CameraCaptureSession.CaptureCallback {
    public final CameraController controller;
    public final RawJpegCaptureCoordinator state;
    public final int generation;
    public final int requestId;
    // Reason string in JPEG-only retry mode, status map in still-capture mode.
    public final Serializable retryTag;
    /**
     * Set to 1 by the status-map constructor and to 0 by the message constructor. Every switch's
     * default branch handles mode 1.
     */
    public final int mode;

    /**
     * Still-capture mode. The status map is stored in retryTag and later cast back in
     * onCaptureFailed.
     */
    public StillCaptureCallback(CameraController controller, RawJpegCaptureCoordinator state, int generation, int requestId, LinkedHashMap<String, String> statusMap) {
        this.mode = 1;
        this.controller = controller;
        this.state = state;
        this.generation = generation;
        this.requestId = requestId;
        this.retryTag = statusMap;
    }

    /**
     * JPEG-only retry mode. The message is stored in retryTag and suffixed to the preview-resume
     * reason.
     */
    public StillCaptureCallback(CameraController controller, RawJpegCaptureCoordinator state, int generation, String message, int requestId) {
        this.mode = 0;
        this.controller = controller;
        this.state = state;
        this.generation = generation;
        this.retryTag = message;
        this.requestId = requestId;
    }

    @Override
    public final void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
        // Both branches behave the same: the coordinator is told the capture started.
        switch (this.mode) {
            case 0:
                super.onCaptureStarted(session, request, timestamp, frameNumber);
                this.state.markCaptureStarted();
                return;
            default:
                super.onCaptureStarted(session, request, timestamp, frameNumber);
                this.state.markCaptureStarted();
                return;
        }
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        switch (this.mode) {
            case 0:
                LogHelper.logWithInt(new StringBuilder("submitJpegOnlyRetry.onCaptureCompleted: session=").append(session).append("; request=").append(request).append("; generation="), "CameraManagerHelper", this.generation);
                super.onCaptureCompleted(session, request, result);
                this.state.onCaptureCompleted(result, request);
                // The stored message gets " completed" appended, so a message "X" resumes preview
                // with reason "X completed" for this requestId.
                this.controller.resumeRepeatingPreview(session, this.generation, ((String) this.retryTag).concat(" completed"), this.state, this.requestId);
                return;
            default:
                LogHelper.logWithInt(new StringBuilder("takePicture.onCaptureCompleted: session=").append(session).append("; request=").append(request).append("; requestTrace=").append(CameraController.describeRequest(request)).append("; resultTrace=").append(CameraController.describeCaptureState(result)).append("; generation="), "CameraManagerHelper", this.generation);
                super.onCaptureCompleted(session, request, result);
                RawJpegCaptureCoordinator completedState = this.state;
                // Math.max under the coordinator's lock stops finishedRequestId from moving back.
                // Example: if it is 7 and this callback holds request 5, it stays 7.
                synchronized (completedState) {
                    completedState.finishedRequestId = Math.max(completedState.finishedRequestId, this.requestId);
                }
                // The result reaches the coordinator only after finishedRequestId covers this
                // request.
                completedState.onCaptureCompleted(result, request);
                this.controller.resumeRepeatingPreview(session, this.generation, "capture completed", this.state, this.requestId);
                return;
        }
    }

    @Override
    public final void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        switch (this.mode) {
            case 0:
                Logger.warn("CameraManagerHelper", "submitJpegOnlyRetry.onCaptureFailed: session=" + session + "; request=" + request + "; failure=" + failure + "; generation=" + this.generation);
                super.onCaptureFailed(session, request, failure);
                // A failed retry is not retried again: delivery fails and preview resumes with the
                // message plus " failed".
                this.state.failDelivery(new IllegalStateException("JPEG-only retry failed: " + failure));
                this.controller.resumeRepeatingPreview(session, this.generation, ((String) this.retryTag).concat(" failed"), this.state, this.requestId);
                return;
            default:
                String sessionText = String.valueOf(session);
                String requestText = String.valueOf(request);
                CameraController cameraController = this.controller;
                Logger.warn("CameraManagerHelper", "takePicture.onCaptureFailed: session=" + sessionText + "; request=" + requestText + "; requestTrace=" + CameraController.describeRequest(request) + "; failure=" + failure + "; generation=" + this.generation);
                super.onCaptureFailed(session, request, failure);
                RawJpegCaptureCoordinator coordinator = this.state;
                synchronized (coordinator) {
                    coordinator.finishedRequestId = Math.max(coordinator.finishedRequestId, this.requestId);
                }
                int generation = this.generation;
                @SuppressWarnings("unchecked")
                LinkedHashMap<String, String> statusMap = (LinkedHashMap<String, String>) this.retryTag;
                boolean handled = false;
                // A split retry is tried only while the coordinator still expects RAW and has not
                // finished.
                if (coordinator.isRawExpected() && !coordinator.isDone()) {
                    statusMap.put("capture_request_split_after_combined_failure", "true");
                    statusMap.put("raw_capture_retry_strategy", "split_raw_then_jpeg");
                    statusMap.put("raw_combined_capture_failure", failure.toString());
                    boolean splitRetrySubmitted = false;
                    // The split retry needs both the camera device and the RAW reader. Without
                    // them the status becomes "unavailable" and the JPEG-only fallback is tried.
                    if (cameraController.cameraDevice != null && cameraController.rawReader != null) {
                        // The capture stage is advanced before the request is built, so a later
                        // getCaptureStage sees the new stage.
                        coordinator.nextCaptureStage();
                        try {
                            // True when the failure says no image was captured. This value goes to
                            // both the request builder and the split-retry callback.
                            boolean captureFailureWasReported = !failure.wasImageCaptured();
                            CaptureRequest.Builder builder = cameraController.buildStillCaptureRequest(false, true, captureFailureWasReported, statusMap);
                            builder.setTag(new StillCaptureTag(0, 0, 1));
                            statusMap.put("split_raw_retry_status", "submitted");
                            statusMap.put("split_raw_retry_target_policy", "raw_only_first");
                            CameraController.recordRequestParams(builder, statusMap);
                            CaptureRequest rawOnlyRequest = cameraController.buildRepeatingRequest(builder);
                            SplitRawRetryCallback splitRetryCallback = new SplitRawRetryCallback(cameraController, coordinator, generation, statusMap, captureFailureWasReported);
                            // The RAW-only request goes out on the controller's still-capture
                            // handler. Once capture returns without throwing, this callback does
                            // nothing more about the failure.
                            session.capture(rawOnlyRequest, splitRetryCallback, cameraController.stillCaptureHandler);
                            Logger.info("CameraManagerHelper", "submitRawOnlySplitRetry: submitted RAW-only retry after combined failure, generation=" + generation + ", originalFailure=" + failure);
                            splitRetrySubmitted = true;
                        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException splitRetryError) {
                            Logger.log(5, "CameraManagerHelper", "submitRawOnlySplitRetry: failed to submit RAW-only retry.", splitRetryError);
                            statusMap.put("split_raw_retry_status", "submit_failed");
                            // Falls back to the exception's simple class name when it has no
                            // message.
                            statusMap.put("split_raw_retry_error", splitRetryError.getMessage() != null ? splitRetryError.getMessage() : splitRetryError.getClass().getSimpleName());
                        }
                    } else {
                        statusMap.put("split_raw_retry_status", "unavailable");
                    }
                    if (splitRetrySubmitted) {
                        handled = true;
                    } else if (coordinator.isRawExpected() && !coordinator.isDone()) {
                        coordinator.failRawPartialDelivery("single_raw_capture_failed", new IllegalStateException("Still capture failed: " + failure));
                        statusMap.put("capture_request_retry_without_raw", "true");
                        statusMap.put("raw_capture_used", "false");
                        statusMap.put("ev_bracket_expected_raw_count", "0");
                        statusMap.put("ev_bracket_capture_reason", "single_raw_capture_failed_jpeg_retry");
                        // handled takes the submission result, so a retry that fails to submit
                        // drops through to the generic failure below.
                        handled = cameraController.retryJpegOnlyStill(session, coordinator, generation, statusMap, true, !failure.wasImageCaptured(), "single_raw_capture_failed_jpeg_retry");
                    }
                }
                // Reached when RAW was not expected, the coordinator was done, or neither retry
                // was submitted.
                if (!handled) {
                    coordinator.failDelivery(new IllegalStateException("Still capture failed: " + failure));
                    // Preview resumes with the coordinator's current capture stage instead of this
                    // callback's requestId.
                    cameraController.resumeRepeatingPreview(session, generation, "capture failed", coordinator, coordinator.getCaptureStage());
                }
                return;
        }
    }
}
