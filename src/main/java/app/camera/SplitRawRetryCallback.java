/*
 * Handles the RAW-only request of a split RAW/JPEG retry, and whichever way that request ends,
 * chains a JPEG-only still through the controller. On completion the result goes to the
 * coordinator first, then the retry is submitted on the non-failure path. On failure the RAW part
 * is failed first, then the retry is submitted with the failure flag. In both cases, if the retry
 * can't be submitted, delivery fails and the repeating preview resumes at the coordinator's
 * current capture stage. Status and reason keys are written into the shared diagnostics map along
 * each path.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import app.util.Logger;

import java.util.LinkedHashMap;

public final class SplitRawRetryCallback extends CameraCaptureSession.CaptureCallback {

    public final CameraController owner;

    public final RawJpegCaptureCoordinator context;
    public final int generation;
    public final LinkedHashMap diagnostics;
    public final boolean allowJpegOnly;

    public SplitRawRetryCallback(CameraController owner, RawJpegCaptureCoordinator context, int generation, LinkedHashMap diagnostics, boolean allowJpegOnly) {
        this.owner = owner;
        this.context = context;
        this.generation = generation;
        this.diagnostics = diagnostics;
        this.allowJpegOnly = allowJpegOnly;
    }

    @Override
    public final void onCaptureCompleted(
            CameraCaptureSession cameraCaptureSession,
            CaptureRequest captureRequest,
            TotalCaptureResult totalCaptureResult) {
        Logger.debug("CameraManagerHelper", "submitRawOnlySplitRetry.onCaptureCompleted: session=" + cameraCaptureSession + "; request=" + captureRequest + "; generation=" + this.generation);
        super.onCaptureCompleted(cameraCaptureSession, captureRequest, totalCaptureResult);
        this.diagnostics.put("split_raw_retry_status", "completed");
        this.context.onCaptureCompleted(totalCaptureResult, captureRequest);
        this.diagnostics.put("capture_request_split_jpeg_without_raw", "true");
        this.diagnostics.put("split_jpeg_retry_reason", "split_raw_completed");
        // Passes false, false where the failure path passes true and the computed jpegOnly value.
        boolean submitted = this.owner.retryJpegOnlyStill(cameraCaptureSession, this.context, this.generation, this.diagnostics, false, false, "split_raw_completed");
        if (!submitted) {
            this.context.failDelivery(new IllegalStateException("JPEG-only split retry submit failed"));
            // The stage is read after failDelivery, so it reflects whatever that call changed.
            int stage = this.context.getCaptureStage();
            this.owner.resumeRepeatingPreview(cameraCaptureSession, this.generation, "jpeg-only split retry submit failed", this.context, stage);
        }
    }

    @Override
    public final void onCaptureFailed(
            CameraCaptureSession cameraCaptureSession,
            CaptureRequest captureRequest,
            CaptureFailure captureFailure) {
        Logger.warn("CameraManagerHelper", "submitRawOnlySplitRetry.onCaptureFailed: session=" + cameraCaptureSession + "; request=" + captureRequest + "; failure=" + captureFailure + "; generation=" + this.generation);
        super.onCaptureFailed(cameraCaptureSession, captureRequest, captureFailure);
        this.diagnostics.put("split_raw_retry_status", "failed");
        this.diagnostics.put("split_raw_retry_failure", captureFailure.toString());
        IllegalStateException exception = new IllegalStateException("RAW-only retry failed: " + captureFailure);
        // This failure is reported with its own reason before any JPEG retry. failDelivery runs
        // only if that retry can't be submitted.
        this.context.failRawPartialDelivery("split_raw_retry_failed", exception);
        // Example: with allowJpegOnly true and a failure that captured no image, the value is
        // true. If the sensor did capture an image, or allowJpegOnly is false, the value is false.
        boolean jpegOnly = this.allowJpegOnly && !captureFailure.wasImageCaptured();
        this.diagnostics.put("capture_request_split_jpeg_without_raw", "true");
        this.diagnostics.put("split_jpeg_retry_reason", "split_raw_failed");
        boolean submitted = this.owner.retryJpegOnlyStill(cameraCaptureSession, this.context, this.generation, this.diagnostics, true, jpegOnly, "split_raw_failed");
        if (!submitted) {
            this.context.failDelivery(new IllegalStateException("JPEG-only split retry submit failed"));
            int stage = this.context.getCaptureStage();
            this.owner.resumeRepeatingPreview(cameraCaptureSession, this.generation, "jpeg-only split retry submit failed", this.context, stage);
        }
    }

    @Override
    public final void onCaptureStarted(
            CameraCaptureSession cameraCaptureSession,
            CaptureRequest captureRequest,
            long l,
            long l2) {
        super.onCaptureStarted(cameraCaptureSession, captureRequest, l, l2);
        // Called for each RAW-only frame that starts, so the coordinator knows exposure has begun.
        this.context.markCaptureStarted();
    }
}
