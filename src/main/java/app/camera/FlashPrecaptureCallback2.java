/*
 * Watches repeating-request results while a hardware flash precapture is pending and decides when
 * the still capture may go ahead. Each result is first checked with the owning controller for
 * staleness; a stale result writes a diagnostic and runs the RAW or flash fallback. A current
 * result is forwarded to the controller's repeating callback, and AE convergence is latched into
 * the shared aeConverged flag. Depending on the manual-exposure and RAW flags, the code then
 * either copies the metered exposure into a manual request or waits for a ready AE state before
 * running onSuccess. While the shared aeDone flag is true, every result is ignored.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import app.util.Logger;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FlashPrecaptureCallback2 extends CameraCaptureSession.CaptureCallback {

    public final CameraController owner;

    /**
     * Shared with other callbacks; this class only reads it and never sets it.
     */
    public final AtomicBoolean aeDone;
    public final CameraCaptureSession session;
    public final RawJpegCaptureCoordinator context;
    public final int generation;
    public final LinkedHashMap diagnostics;
    public final boolean rawFlash;
    public final Runnable rawFallback;
    public final boolean flashPrecapture;
    public final FlashPrecaptureFailureTask flashFallback;
    /**
     * Shared one-way latch: it is set here once AE reports PRECAPTURE or FLASH_REQUIRED, and
     * nothing in this class clears it.
     */
    public final AtomicBoolean aeConverged;
    public final boolean allowManualExposure;
    public final CaptureRequest.Builder requestBuilder;
    public final StillCaptureTask onSuccess;
    public final boolean rawSupported;
    public final boolean waitForAeLock;
    public final boolean clearOplusFlash;
    public final CaptureRequest.Builder oplusBuilder;

    public FlashPrecaptureCallback2(CameraController owner, AtomicBoolean aeDone, CameraCaptureSession session, RawJpegCaptureCoordinator context, int generation, LinkedHashMap diagnostics, boolean rawFlash, Runnable rawFallback, boolean flashPrecapture, FlashPrecaptureFailureTask flashFallback, AtomicBoolean aeConverged, boolean allowManualExposure, CaptureRequest.Builder requestBuilder, StillCaptureTask onSuccess, boolean rawSupported, boolean waitForAeLock, boolean clearOplusFlash, CaptureRequest.Builder oplusBuilder) {
        this.owner = owner;
        this.aeDone = aeDone;
        this.session = session;
        this.context = context;
        this.generation = generation;
        this.diagnostics = diagnostics;
        this.rawFlash = rawFlash;
        this.rawFallback = rawFallback;
        this.flashPrecapture = flashPrecapture;
        this.flashFallback = flashFallback;
        this.aeConverged = aeConverged;
        this.allowManualExposure = allowManualExposure;
        this.requestBuilder = requestBuilder;
        this.onSuccess = onSuccess;
        this.rawSupported = rawSupported;
        this.waitForAeLock = waitForAeLock;
        this.clearOplusFlash = clearOplusFlash;
        this.oplusBuilder = oplusBuilder;
    }

    @Override
    public final void onCaptureCompleted(
            CameraCaptureSession cameraCaptureSession,
            CaptureRequest captureRequest,
            TotalCaptureResult totalCaptureResult) {
        super.onCaptureCompleted(cameraCaptureSession, captureRequest, totalCaptureResult);
        if (this.aeDone.get()) {
            return;
        }
        boolean current = this.owner.isPrecaptureCurrent(
                this.session,
                cameraCaptureSession,
                this.context,
                this.generation,
                "convergence_result",
                this.diagnostics);
        // When neither rawFlash nor flashPrecapture is set, a stale result is dropped with no
        // fallback.
        if (!current) {
            if (this.rawFlash) {
                this.diagnostics.put("raw_flash_precapture_result", "stale_convergence_result");
                this.rawFallback.run();
            } else if (this.flashPrecapture) {
                this.diagnostics.put("flash_precapture_result", "stale_convergence_result");
                this.flashFallback.run();
            }
            return;
        }
        // Regular preview handling still sees every current result while precapture is pending.
        this.owner.repeatingCallback.onCaptureCompleted(
                cameraCaptureSession,
                captureRequest,
                totalCaptureResult);
        // Per the camera2 AE states, 5 is PRECAPTURE and 4 is FLASH_REQUIRED. After either one is
        // seen, later results count as converged even if the state changes.
        if (!this.aeConverged.get()) {
            Integer convergedState = totalCaptureResult.get(CaptureResult.CONTROL_AE_STATE);
            if (convergedState != null && (convergedState == 5 || convergedState == 4)) {
                this.aeConverged.set(true);
            }
        }
        Integer aeState = totalCaptureResult.get(CaptureResult.CONTROL_AE_STATE);
        // While AE is still in PRECAPTURE, the sequence is running, so the code waits for a later
        // result.
        if (aeState != null && aeState == 5) {
            return;
        }
        if (this.allowManualExposure && this.aeConverged.get()) {
            Integer currentAeState = totalCaptureResult.get(CaptureResult.CONTROL_AE_STATE);
            Integer flashState = totalCaptureResult.get(CaptureResult.FLASH_STATE);
            CaptureRequest.Builder builder = this.requestBuilder;
            // Manual path. Once the flag is latched and AE reports FLASH_REQUIRED (4), CONVERGED
            // (2) or LOCKED (3), the metered exposure time and ISO are copied into the request
            // with AE off (mode 0) and flash SINGLE (1). If either value is missing or not
            // positive, nothing further happens for this result, because the readiness checks
            // below apply only when manual exposure is disallowed.
            if (currentAeState != null && (currentAeState == 4 || currentAeState == 2 || currentAeState == 3)) {
                Long exposureTime = totalCaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                Integer sensitivity = totalCaptureResult.get(CaptureResult.SENSOR_SENSITIVITY);
                if (exposureTime != null && exposureTime.longValue() > 0L && sensitivity != null && sensitivity > 0) {
                    Integer aeMode = 0;
                    builder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
                    builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                    builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
                    builder.set(CaptureRequest.SENSOR_SENSITIVITY, sensitivity);
                    builder.set(CaptureRequest.FLASH_MODE, 1);
                    this.diagnostics.put("samsung_raw_flash_manual_exposure", "true");
                    this.diagnostics.put("samsung_raw_flash_exposure_reason", "repeating_result");
                    this.diagnostics.put("samsung_raw_flash_exposure_ns", Long.toString(exposureTime.longValue()));
                    this.diagnostics.put("samsung_raw_flash_sensitivity", Integer.toString(sensitivity));
                    this.onSuccess.run();
                    return;
                }
            }
        }
        // Readiness without manual exposure. A flash precapture on a device without RAW support
        // needs CONVERGED or LOCKED. Every other case also accepts FLASH_REQUIRED, but unless
        // waitForAeLock is set it first requires the convergence latch. Example: state 4 with
        // rawSupported true proceeds, while the same state with flashPrecapture true and
        // rawSupported false returns.
        if (!this.allowManualExposure) {
            if (this.flashPrecapture && !this.rawSupported) {
                Integer readyState = totalCaptureResult.get(CaptureResult.CONTROL_AE_STATE);
                if (readyState == null || (readyState != 2 && readyState != 3)) {
                    return;
                }
            } else {
                if (!this.waitForAeLock && !this.aeConverged.get()) {
                    return;
                }
                Integer readyState = totalCaptureResult.get(CaptureResult.CONTROL_AE_STATE);
                if (readyState == null || (readyState != 4 && readyState != 2 && readyState != 3)) {
                    return;
                }
            }
            this.diagnostics.put("ae_owned_flash_precapture_result", "repeating_ready");
            if (this.rawFlash) {
                this.diagnostics.put("raw_flash_precapture_result", "repeating_ready");
            } else if (this.flashPrecapture) {
                this.diagnostics.put("flash_precapture_result", "repeating_ready");
            }
            Logger.info("CameraManagerHelper",
                    "awaitHardwareFlashPrecapture: ready=" + CameraController.describeCaptureState(totalCaptureResult));
            // Success requires the flash key on oplusBuilder to be nulled first. A null builder,
            // or a set that throws IllegalArgumentException or IllegalStateException, diverts to
            // the flash fallback instead.
            if (this.clearOplusFlash) {
                CaptureRequest.Builder builder = this.oplusBuilder;
                boolean cleared = false;
                if (builder != null) {
                    try {
                        builder.set(CameraController.flashModeKey, null);
                        cleared = true;
                    } catch (IllegalArgumentException | IllegalStateException ignored) {
                    }
                }
                if (!cleared) {
                    this.diagnostics.put("flash_precapture_result", "oplus_flash_status_clear_failed");
                    this.flashFallback.run();
                    return;
                }
            }
            this.onSuccess.run();
        }
    }
}
