/*
 * Handles a failed RAW hardware flash precapture once, guarded by a shared started flag. It reads
 * the recorded precapture result from params and builds a "failure_" reason from it. When the
 * controller accepts the precapture as current, it restores the AE flash override and resumes
 * preview. It then fails delivery with an error that names the result.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PrecaptureFailureTask implements Runnable {
    public final CameraController controller;
    public final AtomicBoolean started;
    public final LinkedHashMap params;
    public final CameraCaptureSession session;
    public final RawJpegCaptureCoordinator state;
    public final int generation;
    public final Integer isoValue;
    public final Integer exposureValue;
    public final int requestId;

    public PrecaptureFailureTask(CameraController controller, AtomicBoolean started, LinkedHashMap params, CameraCaptureSession session, RawJpegCaptureCoordinator state, int generation, Integer isoValue, Integer exposureValue, int requestId) {
        this.controller = controller;
        this.started = started;
        this.params = params;
        this.session = session;
        this.state = state;
        this.generation = generation;
        this.isoValue = isoValue;
        this.exposureValue = exposureValue;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        String result = (String) params.get("raw_flash_precapture_result");
        // A missing or empty result is reported as "unavailable", which gives the reason
        // "failure_unavailable".
        if (result == null || result.isEmpty()) {
            result = "unavailable";
        }
        String failureReason = "failure_" + result;
        // When the controller does not accept this precapture as current, exposure and preview are
        // left alone.
        if (controller.isPrecaptureCurrent(session, session, state, generation, failureReason, params)) {
            controller.applyAeFlashOverride(isoValue, exposureValue);
            controller.resumeRepeatingPreview(session, generation, "RAW hardware flash precapture failed", state, requestId);
        }
        // This runs whether or not the precapture was current, so every task that gets past the
        // flag fails the request.
        state.failDelivery(new IllegalStateException("RAW hardware flash precapture failed: " + result));
    }
}
