/*
 * Tracks one burst of still captures through camera2 callbacks and settles exactly once whether
 * the burst finished or failed. Each completed frame goes to the shared RawJpegCaptureCoordinator
 * and is counted. The shared finished flag is claimed by compareAndSet, so only the first deciding
 * event resumes the repeating preview or starts a JPEG-only retry; later callbacks only leave a
 * marker in the diagnostics map.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import app.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BurstCaptureCallback extends CameraCaptureSession.CaptureCallback {
    public final CameraController controller;
    /**
     * The size of the burstFrameIndexes0 list sets how many completions end the burst, while
     * totalExpected0 is only passed on to resumeRepeatingPreview. The finished flag and
     * diagnostics map are held by reference, not copied.
     */
    public BurstCaptureCallback(CameraController controller0, RawJpegCaptureCoordinator state0, int generation0, AtomicBoolean finished0, LinkedHashMap diagnostics0, ArrayList burstFrameIndexes0, int totalExpected0) {
        this.controller = controller0;
        this.state = state0;
        this.generation = generation0;
        this.finished = finished0;
        this.diagnostics = diagnostics0;
        this.requests = burstFrameIndexes0;
        this.total = totalExpected0;
    }

    public int completedCount = 0;
    public final RawJpegCaptureCoordinator state;
    public final int generation;
    public final AtomicBoolean finished;
    public final LinkedHashMap diagnostics;
    public final ArrayList requests;
    public final int total;

    public void onCaptureCompleted(CameraCaptureSession session2, CaptureRequest request, TotalCaptureResult result) {
        Logger.debug("CameraManagerHelper", "takePicture.onBurstCaptureCompleted: session=" + session2 + "; request=" + request + "; tag=" + request.getTag() + "; result=" + result + "; generation=" + this.generation);
        super.onCaptureCompleted(session2, request, result);
        // A frame that arrives after success or failure was settled is not forwarded to the
        // coordinator, so it cannot trigger a second completion.
        if (this.finished.get()) {
            this.diagnostics.put("raw_burst_late_callback_ignored", "true");
            return;
        }
        this.state.onCaptureCompleted(result, request);
        this.completedCount++;
        // Example: with three frame indexes, the third completion reaches 3 >= 3, wins the flag
        // and resumes preview once. With an empty list the first completion already does.
        if (this.completedCount >= this.requests.size() && this.finished.compareAndSet(false, true)) {
            controller.resumeRepeatingPreview(session2, this.generation, "burst capture completed", this.state, this.total);
        }
    }

    public void onCaptureFailed(CameraCaptureSession session2, CaptureRequest request, CaptureFailure failure) {
        Logger.warn("CameraManagerHelper", "takePicture.onBurstCaptureFailed: session=" + session2 + "; request=" + request + "; tag=" + request.getTag() + "; failure=" + failure + "; generation=" + this.generation);
        super.onCaptureFailed(session2, request, failure);
        // Only the first failure runs the recovery below, and only if no completion has already
        // finished the burst; every later one is recorded and dropped.
        if (!this.finished.compareAndSet(false, true)) {
            this.diagnostics.put("raw_burst_late_failure_ignored", "true");
            return;
        }
        this.diagnostics.put("ev_bracket_capture_failure", failure.toString());
        IllegalStateException failureCause = new IllegalStateException("Burst still capture failed: " + failure);
        // The coordinator is failed and pending still captures are aborted before the diagnostics
        // are rewritten for the JPEG-only retry.
        this.state.failBurstCapture(failureCause);
        CameraController.abortStillCaptures(session2, this.diagnostics, "raw_burst_failed");
        this.diagnostics.put("capture_request_retry_without_raw", "true");
        this.diagnostics.put("raw_capture_used", "false");
        this.diagnostics.put("ev_bracket_capture_reason", "raw_burst_failed_jpeg_retry");
        // If the retry cannot be submitted, delivery fails and preview resumes with the
        // coordinator's current capture stage instead of the burst total.
        if (!controller.retryJpegOnlyStill(session2, this.state, this.generation, this.diagnostics, true, false, "raw_burst_failed_jpeg_retry")) {
            this.state.failDelivery(new IllegalStateException("JPEG-only burst failure retry submit failed"));
            controller.resumeRepeatingPreview(session2, this.generation, "burst capture failed", this.state, this.state.getCaptureStage());
        }
    }

    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
        super.onCaptureStarted(session, request, timestamp, frameNumber);
        // Runs for every frame that starts, not only the first.
        this.state.markCaptureStarted();
    }
}
