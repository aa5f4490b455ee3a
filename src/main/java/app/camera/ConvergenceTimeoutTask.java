/*
 * Timeout for AE convergence during a flash precapture. It asks the controller whether this
 * precapture is still current, records why it gave up, and hands off to one follow-up. A required
 * RAW retry wins over the continuous non-RAW failure task. When neither is required, the
 * still-capture fallback runs. For a precapture that is no longer current, the result is tagged as
 * stale and the fallback is never run.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;

import app.util.Logger;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConvergenceTimeoutTask implements Runnable {
    public final CameraController controller;
    public final AtomicBoolean finished;
    public final CameraCaptureSession session;
    public final RawJpegCaptureCoordinator state;
    public final int generation;
    public final LinkedHashMap<String, String> statusMap;
    public final boolean rawRequired;
    public final Runnable rawRetry;
    public final boolean continuousRequired;
    public final FlashPrecaptureFailureTask continuousRetry;
    public final StillCaptureTask fallback;

    public ConvergenceTimeoutTask(CameraController controller, AtomicBoolean finished, CameraCaptureSession session,
                                  RawJpegCaptureCoordinator state, int generation, LinkedHashMap<String, String> statusMap,
                                  boolean rawRequired, Runnable rawRetry, boolean continuousRequired,
                                  FlashPrecaptureFailureTask continuousRetry, StillCaptureTask fallback) {
        this.controller = controller;
        this.finished = finished;
        this.session = session;
        this.state = state;
        this.generation = generation;
        this.statusMap = statusMap;
        this.rawRequired = rawRequired;
        this.rawRetry = rawRetry;
        this.continuousRequired = continuousRequired;
        this.continuousRetry = continuousRetry;
        this.fallback = fallback;
    }

    @Override
    public final void run() {
        // The finished flag is only read here, never set, so a follow-up run below must do its own
        // claiming. FlashPrecaptureFailureTask does this with compareAndSet.
        if (finished.get()) {
            return;
        }
        // When the controller reports the precapture as current, the timeout is real: the AE-owned
        // key records it, then the RAW, continuous or fallback path runs in that order of
        // priority.
        if (controller.isPrecaptureCurrent(session, session, state, generation, "convergence_timeout", statusMap)) {
            statusMap.put("ae_owned_flash_precapture_result", "convergence_timeout");
            Logger.warn("CameraManagerHelper", "rawFlashPrecapture: convergence_timeout, timeoutMs=" + 2500L + ", generation=" + generation + ", rawRequired=" + rawRequired + ", continuousNonRawRequired=" + continuousRequired);
            if (rawRequired) {
                statusMap.put("raw_flash_precapture_result", "convergence_timeout");
                rawRetry.run();
            } else if (continuousRequired) {
                statusMap.put("flash_precapture_result", "convergence_timeout");
                continuousRetry.run();
            } else {
                fallback.run();
            }
        } else if (rawRequired) {
            statusMap.put("raw_flash_precapture_result", "stale_convergence_timeout");
            rawRetry.run();
        } else if (continuousRequired) {
            statusMap.put("flash_precapture_result", "stale_convergence_timeout");
            continuousRetry.run();
        }
    }
}
