/*
 * Handles the result of an AE precapture trigger during a flash still capture and decides whether
 * to wait for AE or fall back. Each callback first asks owner.isPrecaptureCurrent whether the
 * session, coordinator and request id are still current; a stale event only runs a fallback. A
 * current completion records the result and raises precaptureSeen. Unless precaptureDone is
 * already set, it either cancels the trigger and captures at once, or installs a repeating preview
 * request watched by FlashPrecaptureCallback2 and posts a ConvergenceTimeoutTask. All of these
 * share precaptureDone. Fallbacks are tried in a fixed order: raw first, then flash, then the
 * plain repeatFallback.
 */
package app.camera;

import app.util.Logger;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FlashPrecaptureCallback extends CameraCaptureSession.CaptureCallback {
    public final CameraController owner;
    public final CameraCaptureSession session;
    public final RawJpegCaptureCoordinator requestUnit;
    public final int requestId;
    /**
     * Shared result map: outcome keys are written into it, and the three continuous-flash flags
     * are read back from it as strings.
     */
    public final LinkedHashMap<String, String> resultFields;
    public final boolean rawFlash;
    public final Runnable rawFallback;
    public final boolean flashEnabled;
    public final FlashPrecaptureFailureTask flashFallback;
    /**
     * Passed in rather than owned, so every holder of this AtomicBoolean sees it become true once
     * a current trigger result is handled.
     */
    public final AtomicBoolean precaptureSeen;
    /**
     * When it is already true at completion, no cancel, fallback or repeating request is started;
     * the same instance goes to FlashPrecaptureCallback2 and ConvergenceTimeoutTask.
     */
    public final AtomicBoolean precaptureDone;
    /**
     * False means AE convergence is not awaited: the trigger is cancelled and repeatFallback runs
     * right away.
     */
    public final boolean awaitRequired;
    public final CaptureRequest.Builder builder;
    public final StillCaptureTask repeatFallback;
    public final boolean zslFlag;
    public final boolean lockAe;
    public final Integer fpsRangeLower;
    public final Integer fpsRangeUpper;

    public FlashPrecaptureCallback(
            CameraController owner,
            CameraCaptureSession session,
            RawJpegCaptureCoordinator requestUnit,
            int requestId,
            LinkedHashMap<String, String> resultFields,
            boolean rawFlash,
            Runnable rawFallback,
            boolean flashEnabled,
            FlashPrecaptureFailureTask flashFallback,
            AtomicBoolean precaptureSeen,
            AtomicBoolean precaptureDone,
            boolean awaitRequired,
            CaptureRequest.Builder builder,
            StillCaptureTask repeatFallback,
            boolean zslFlag,
            boolean lockAe,
            Integer fpsRangeLower,
            Integer fpsRangeUpper) {
        this.owner = owner;
        this.session = session;
        this.requestUnit = requestUnit;
        this.requestId = requestId;
        this.resultFields = resultFields;
        this.rawFlash = rawFlash;
        this.rawFallback = rawFallback;
        this.flashEnabled = flashEnabled;
        this.flashFallback = flashFallback;
        this.precaptureSeen = precaptureSeen;
        this.precaptureDone = precaptureDone;
        this.awaitRequired = awaitRequired;
        this.builder = builder;
        this.repeatFallback = repeatFallback;
        this.zslFlag = zslFlag;
        this.lockAe = lockAe;
        this.fpsRangeLower = fpsRangeLower;
        this.fpsRangeUpper = fpsRangeUpper;
    }

    @Override
    public void onCaptureCompleted(
            CameraCaptureSession captureSession,
            CaptureRequest request,
            TotalCaptureResult result) {
        super.onCaptureCompleted(captureSession, request, result);
        // Stale result: only a fallback runs, raw before flash, and with neither flag set nothing
        // happens.
        if (!owner.isPrecaptureCurrent(session, captureSession, requestUnit, requestId, "trigger_result", resultFields)) {
            if (rawFlash) {
                resultFields.put("raw_flash_precapture_result", "stale_trigger_result");
                rawFallback.run();
            } else if (flashEnabled) {
                resultFields.put("flash_precapture_result", "stale_trigger_result");
                flashFallback.run();
            }
        } else {
            // For a current result, handleCaptureResult runs first, then precaptureSeen is raised,
            // and only then is precaptureDone checked.
            owner.handleCaptureResult(result, requestId, false);
            precaptureSeen.set(true);
            if (!precaptureDone.get()) {
                if (!awaitRequired) {
                    owner.cancelPrecaptureTrigger();
                    repeatFallback.run();
                } else {
                    // Boolean.parseBoolean gives false for a missing key or any text other than
                    // true (case-insensitive), so absent flags count as off. From here on,
                    // continuousFlash rather than flashEnabled decides whether flashFallback is
                    // used.
                    boolean oplusContinuousFlash =
                            Boolean.parseBoolean(resultFields.get("oplus_nonraw_continuous_flash"));
                    boolean vivoContinuousFlash =
                            Boolean.parseBoolean(resultFields.get("vivo_continuous_nonraw_flash"));
                    boolean honorZslTemplate =
                            Boolean.parseBoolean(resultFields.get("honor_nonraw_flash_template_zsl"));
                    boolean continuousFlash = oplusContinuousFlash || vivoContinuousFlash || honorZslTemplate;
                    // Currency is checked again with the stored session for both arguments and the
                    // stage label await_start, so a session replaced since the first check still
                    // falls back.
                    if (!owner.isPrecaptureCurrent(
                            session, session, requestUnit, requestId, "await_start", resultFields)) {
                        if (rawFlash) {
                            resultFields.put("raw_flash_precapture_result", "stale_await_start");
                            rawFallback.run();
                        } else if (continuousFlash) {
                            resultFields.put("flash_precapture_result", "stale_await_start");
                            flashFallback.run();
                        }
                    } else {
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // AE is already in precapture or has asked for the flash
                        AtomicBoolean aePrecaptureSeen = new AtomicBoolean(aeState != null
                                && (aeState.intValue() == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                                        || aeState.intValue() == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED));
                        Logger.info("CameraManagerHelper",
                                "awaitHardwareFlashPrecapture: initial=" + CameraController.describeAeState(result)
                                        + ", precaptureSeen=" + aePrecaptureSeen.get());
                        // The override is applied before the preview request is rebuilt from
                        // requestBuilder below.
                        owner.applyAeFlashOverride(fpsRangeLower, fpsRangeUpper);
                        // A null builder ends the wait with a fallback in every case: raw, then
                        // continuous flash, and otherwise repeatFallback, unlike the stale paths,
                        // which may run none.
                        CaptureRequest.Builder previewBuilder = owner.requestBuilder;
                        if (previewBuilder == null) {
                            resultFields.put("ae_owned_flash_precapture_result", "preview_request_unavailable");
                            if (rawFlash) {
                                resultFields.put("raw_flash_precapture_result", "preview_request_unavailable");
                                rawFallback.run();
                            } else if (continuousFlash) {
                                resultFields.put("flash_precapture_result", "preview_request_unavailable");
                                flashFallback.run();
                            } else {
                                repeatFallback.run();
                            }
                            return;
                        }
                        try {
                            // The built request is also stored as owner.previewRequest before the
                            // check below, so it stays assigned even when submission is then
                            // skipped.
                            CaptureRequest previewRequest = owner.previewRequest = owner.buildRepeatingRequest(previewBuilder);
                            // Last check before the session gets a new repeating request, so a
                            // stale session is not given one.
                            if (!owner.isPrecaptureCurrent(
                                    session, session, requestUnit, requestId, "before_repeating_submit",
                                    resultFields)) {
                                if (rawFlash) {
                                    resultFields.put("raw_flash_precapture_result", "stale_before_repeating_submit");
                                    rawFallback.run();
                                } else if (continuousFlash) {
                                    resultFields.put("flash_precapture_result", "stale_before_repeating_submit");
                                    flashFallback.run();
                                }
                                return;
                            }
                            // The repeating callback gets the shared precaptureDone, the initial
                            // AE flag computed above, the preview builder and the same fallbacks.
                            FlashPrecaptureCallback2 repeatingCallback = new FlashPrecaptureCallback2(
                                    owner,
                                    precaptureDone,
                                    session,
                                    requestUnit,
                                    requestId,
                                    resultFields,
                                    rawFlash,
                                    rawFallback,
                                    continuousFlash,
                                    flashFallback,
                                    aePrecaptureSeen,
                                    zslFlag,
                                    builder,
                                    repeatFallback,
                                    honorZslTemplate,
                                    lockAe,
                                    oplusContinuousFlash,
                                    previewBuilder);
                            // This replaces the session's repeating request; its results arrive on
                            // backgroundHandler.
                            session.setRepeatingRequest(previewRequest, repeatingCallback, owner.backgroundHandler);
                            // A timeout task with the same shared flag and fallbacks is posted on
                            // the same handler to run 2500 ms after submission.
                            owner.backgroundHandler.postDelayed(new ConvergenceTimeoutTask(
                                    owner,
                                    precaptureDone,
                                    session,
                                    requestUnit,
                                    requestId,
                                    resultFields,
                                    rawFlash,
                                    rawFallback,
                                    continuousFlash,
                                    flashFallback,
                                    repeatFallback), 2500L);
                        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
                            // Building or submitting the repeating request can throw. The error is
                            // logged, recorded as repeating_request_failed and routed through the
                            // same fallback order as a missing builder.
                            Logger.log(5, "CameraManagerHelper", "awaitHardwareFlashPrecapture: failed.", e);
                            resultFields.put("ae_owned_flash_precapture_result", "repeating_request_failed");
                            if (rawFlash) {
                                resultFields.put("raw_flash_precapture_result", "repeating_request_failed");
                                rawFallback.run();
                            } else if (continuousFlash) {
                                resultFields.put("flash_precapture_result", "repeating_request_failed");
                                flashFallback.run();
                            } else {
                                repeatFallback.run();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCaptureFailed(
            CameraCaptureSession captureSession,
            CaptureRequest request,
            CaptureFailure failure) {
        super.onCaptureFailed(captureSession, request, failure);
        // A failed trigger on a stale session only falls back, with the stage label
        // trigger_failure.
        if (!owner.isPrecaptureCurrent(
                session, captureSession, requestUnit, requestId, "trigger_failure", resultFields)) {
            if (rawFlash) {
                resultFields.put("raw_flash_precapture_result", "stale_trigger_failure");
                rawFallback.run();
            } else if (flashEnabled) {
                resultFields.put("flash_precapture_result", "stale_trigger_failure");
                flashFallback.run();
            }
        } else {
            Logger.warn("CameraManagerHelper", "captureWithPrecaptureAndAeLock: AE precapture failed. failure=" + failure);
            // failure.toString() is kept in the results for diagnostics.
            resultFields.put("ae_precapture_failure", failure.toString());
            if (rawFlash) {
                resultFields.put("raw_flash_precapture_result", "trigger_failed");
                rawFallback.run();
            } else if (flashEnabled) {
                resultFields.put("flash_precapture_result", "trigger_failed");
                flashFallback.run();
            } else {
                // Without raw or flash capture, AE is either held with the fps-range override
                // (lockAe) or the trigger is cancelled, and the plain still capture runs in both
                // cases.
                if (lockAe) {
                    owner.applyAeFlashOverride(fpsRangeLower, fpsRangeUpper);
                } else {
                    owner.cancelPrecaptureTrigger();
                }
                repeatFallback.run();
            }
        }
    }
}
