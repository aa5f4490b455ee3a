/*
 * Timeout for the precapture trigger callback. It checks a finished flag and a cancelled flag,
 * then asks the controller whether this precapture is still current. A stale precapture hands off
 * to a required RAW or continuous retry, tagged as stale. A current one records a trigger-callback
 * timeout and runs one follow-up: the RAW retry first, then the continuous non-RAW failure task,
 * else the still-capture fallback.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;

import app.util.Logger;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TriggerTimeoutTask implements Runnable {
    public final CameraController controller;
    public final AtomicBoolean finished;
    public final AtomicBoolean cancelled;
    public final CameraCaptureSession session;
    public final RawJpegCaptureCoordinator state;
    public final int generation;
    public final LinkedHashMap<String, String> statusMap;
    public final boolean rawRequired;
    public final Runnable rawRetry;
    public final boolean continuousRequired;
    public final FlashPrecaptureFailureTask continuousRetry;
    public final StillCaptureTask fallback;

    public TriggerTimeoutTask(CameraController controller, AtomicBoolean finished, AtomicBoolean cancelled,
                              CameraCaptureSession session, RawJpegCaptureCoordinator state, int generation,
                              LinkedHashMap<String, String> statusMap, boolean rawRequired, Runnable rawRetry,
                              boolean continuousRequired, FlashPrecaptureFailureTask continuousRetry,
                              StillCaptureTask fallback) {
        this.controller = controller;
        this.finished = finished;
        this.cancelled = cancelled;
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
        // Both flags are only read, never set. Claiming is left to the follow-up, as
        // FlashPrecaptureFailureTask does with compareAndSet.
        if (finished.get() || cancelled.get()) {
            return;
        }
        // Unlike ConvergenceTimeoutTask, the stale case is handled first and returns early.
        if (!controller.isPrecaptureCurrent(session, session, state, generation, "trigger_timeout", statusMap)) {
            if (rawRequired) {
                statusMap.put("raw_flash_precapture_result", "stale_trigger_timeout");
                rawRetry.run();
            } else if (continuousRequired) {
                statusMap.put("flash_precapture_result", "stale_trigger_timeout");
                continuousRetry.run();
            }
            // A stale timeout never runs the fallback, and with neither retry required it does
            // nothing at all.
            return;
        }
        // From here the precapture is current, so the timeout is recorded under the AE-owned key
        // before a follow-up is chosen.
        statusMap.put("ae_owned_flash_precapture_result", "trigger_callback_timeout");
        Logger.warn("CameraManagerHelper", "rawFlashPrecapture: trigger_callback_timeout, timeoutMs=" + 800L + ", generation=" + generation + ", rawRequired=" + rawRequired + ", continuousNonRawRequired=" + continuousRequired);
        if (rawRequired) {
            statusMap.put("raw_flash_precapture_result", "trigger_callback_timeout");
            rawRetry.run();
        } else if (continuousRequired) {
            statusMap.put("flash_precapture_result", "trigger_callback_timeout");
            continuousRetry.run();
        } else {
            fallback.run();
        }
    }
}
