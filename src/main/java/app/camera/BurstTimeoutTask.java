/*
 * Watchdog for a still burst that has not reported back. It claims the shared finished flag,
 * records a callback timeout in the status map and fails the burst on the coordinator. It then
 * aborts still captures on the session and asks the controller for a JPEG-only retry. If that
 * retry is not submitted, delivery is failed and the repeating preview resumes at the
 * coordinator's current capture stage.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;

import app.util.Logger;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BurstTimeoutTask implements Runnable {
    public final CameraController controller;
    public final AtomicBoolean finished;
    public final int generation;
    public final LinkedHashMap<String, String> statusMap;
    public final RawJpegCaptureCoordinator state;
    public final CameraCaptureSession session;

    public BurstTimeoutTask(CameraController controller, AtomicBoolean finished, int generation, LinkedHashMap<String, String> statusMap, RawJpegCaptureCoordinator state, CameraCaptureSession session) {
        this.controller = controller;
        this.finished = finished;
        this.generation = generation;
        this.statusMap = statusMap;
        this.state = state;
        this.session = session;
    }

    @Override
    public final void run() {
        // compareAndSet lets the timeout act at most once: if the flag is already true, because
        // the burst ended or another holder claimed it, run does nothing.
        if (this.finished.compareAndSet(false, true)) {
            int generation = this.generation;
            Logger.warn("CameraManagerHelper", "captureStillBurstWithAeLock: burst callback timeout, generation=" + generation + ", timeoutMs=" + 8000L);
            LinkedHashMap<String, String> statusMap = this.statusMap;
            statusMap.put("raw_burst_watchdog_fired", "true");
            statusMap.put("ev_bracket_capture_failure", "callback_timeout");
            IllegalStateException timeoutException = new IllegalStateException("Burst still capture timed out after " + 8000L + "ms");
            RawJpegCaptureCoordinator state = this.state;
            // The burst is failed on the coordinator before captures are aborted, so the
            // coordinator already holds the timeout exception when the abort runs.
            state.failBurstCapture(timeoutException);
            CameraController.abortStillCaptures(this.session, statusMap, "raw_burst_timeout");
            // These three keys are written after the abort so that the map describes the JPEG-only
            // retry that follows rather than the RAW burst that timed out.
            statusMap.put("capture_request_retry_without_raw", "true");
            statusMap.put("raw_capture_used", "false");
            statusMap.put("ev_bracket_capture_reason", "raw_burst_timeout_jpeg_retry");
            CameraController cameraController = this.controller;
            // A false result means the retry was not submitted, so delivery is failed and the
            // preview is restored here.
            if (!cameraController.retryJpegOnlyStill(this.session, state, generation, statusMap, true, false, "raw_burst_timeout_jpeg_retry")) {
                state.failDelivery(new IllegalStateException("JPEG-only burst timeout retry submit failed"));
                cameraController.resumeRepeatingPreview(this.session, generation, "raw burst timeout retry failed", state, state.getCaptureStage());
            }
        }
    }
}
