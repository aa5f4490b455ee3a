/*
 * Issues the still capture for a RawJpegCaptureCoordinator once the shared started flag is
 * claimed. It drops cancelled requests and fails those whose session or generation is no longer
 * the controller's current one. It then decides the AWB and AE locks on the builder and records
 * each choice and its reason in params. With more than one exposure it hands off to the RAW
 * bracket burst; otherwise it tags the request, records params, submits one capture with a
 * StillCaptureCallback and schedules the bracket deadline. Camera access, argument and state
 * errors fail delivery and resume the repeating preview.
 */
package app.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import app.util.Logger;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class StillCaptureTask implements Runnable {
    public final CameraController controller;
    public final AtomicBoolean started;
    public final CameraCaptureSession session;
    public final CaptureRequest.Builder builder;
    public final RawJpegCaptureCoordinator state;
    public final int generation;
    public final LinkedHashMap params;
    /**
     * The length picks single shot or bracket: more than one entry takes the burst path.
     */
    public final int[] exposures;
    public final int sequence;
    public final boolean aeOwnedFlash;
    /**
     * Together with an expected RAW, this marks hardware flash as active, which keeps AE unlocked.
     */
    public final boolean captureFlag;

    public StillCaptureTask(CameraController controller, AtomicBoolean started, CameraCaptureSession session, CaptureRequest.Builder builder, RawJpegCaptureCoordinator state, int generation, LinkedHashMap params, int[] exposures, int sequence, boolean aeOwnedFlash, boolean captureFlag) {
        this.controller = controller;
        this.started = started;
        this.session = session;
        this.builder = builder;
        this.state = state;
        this.generation = generation;
        this.params = params;
        this.exposures = exposures;
        this.sequence = sequence;
        this.aeOwnedFlash = aeOwnedFlash;
        this.captureFlag = captureFlag;
    }

    @Override
    public final void run() {
        CameraController camera = this.controller;
        AtomicBoolean started = this.started;
        CameraCaptureSession session = this.session;
        CaptureRequest.Builder builder = this.builder;
        RawJpegCaptureCoordinator state = this.state;
        int generation = this.generation;
        LinkedHashMap params = this.params;
        int[] exposures = this.exposures;
        int sequence = this.sequence;
        boolean aeOwnedFlash = this.aeOwnedFlash;
        boolean captureFlag = this.captureFlag;
        // Only the task that claims the shared flag proceeds. If another task already claimed it,
        // this one does nothing.
        if (started.compareAndSet(false, true)) {
            // A cancelled request returns quietly without failing delivery.
            if (!state.isActive()) {
                Logger.info("CameraManagerHelper", "captureStillWithAeLock: ignore cancelled still capture.");
                return;
            }
            // A session that was replaced or regenerated since scheduling cannot take the request,
            // so delivery fails with an error.
            if (generation != camera.sessionGeneration || session != camera.captureSession2) {
                state.failDelivery(new IllegalStateException("Stale camera session for still capture"));
                // completeRequest runs only if the request is still active after the failure.
                if (state.isActive()) {
                    camera.completeRequest(state, sequence);
                    return;
                }
                return;
            }
            try {
                String requestedWbMode;
                boolean honorNonZeroEvPreview3aCompatibility = Boolean.parseBoolean((String) params.get("honor_nonzero_ev_preview_compatibility"));
                boolean hardwareFlashActive = false;
                // AWB stays unlocked for JPEG-only requests, when the preview-compatibility flag
                // is set, or when AE owns the flash. Only a RAW request with none of these gets
                // the AWB lock. The recorded reason takes the first match: compatibility, then
                // AE-owned flash, then JPEG-only.
                if (!state.isRawExpected() || honorNonZeroEvPreview3aCompatibility || aeOwnedFlash) {
                    params.put("awb_lock_applied", "false");
                    if (honorNonZeroEvPreview3aCompatibility) {
                        requestedWbMode = "honor_nonzero_ev_keep_preview_3a";
                    } else {
                        requestedWbMode = aeOwnedFlash ? "ae_owned_flash_keep_awb_unlocked" : "jpeg_only_device_auto_awb";
                    }
                    params.put("awb_lock_reason", requestedWbMode);
                } else {
                    camera.applyAwbLock(builder, params);
                }
                boolean useRawBracketBurst = exposures.length > 1;
                if (state.isRawExpected() && captureFlag) {
                    hardwareFlashActive = true;
                }
                // These flags are stored as strings. A missing entry parses as false.
                boolean continuousOplusNonRawFlash = Boolean.parseBoolean((String) params.get("oplus_nonraw_continuous_flash"));
                boolean continuousVivoNonRawFlash = Boolean.parseBoolean((String) params.get("vivo_continuous_nonraw_flash"));
                // The vendor continuous-flash flags take priority and lock AE regardless of RAW
                // state. When both are set, the reason names Oplus.
                if (continuousOplusNonRawFlash || continuousVivoNonRawFlash) {
                    builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                    params.put("ae_lock_requested", "true");
                    params.put("ae_lock_reason", continuousOplusNonRawFlash ? "oplus_nonraw_continuous_flash" : "vivo_nonraw_continuous_flash");
                } else if (!state.isRawExpected() || honorNonZeroEvPreview3aCompatibility || aeOwnedFlash || hardwareFlashActive) {
                    builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                    params.put("ae_lock_requested", "false");
                    // The reason takes the first match: compatibility, then hardware flash, then
                    // AE-owned flash, else JPEG-only. For example, RAW expected with captureFlag
                    // and no other flags gives "rear_hardware_flash_keep_ae_unlocked".
                    params.put("ae_lock_reason", honorNonZeroEvPreview3aCompatibility ? "honor_nonzero_ev_keep_preview_3a" : hardwareFlashActive ? "rear_hardware_flash_keep_ae_unlocked" : aeOwnedFlash ? "ae_owned_flash_keep_ae_unlocked" : "jpeg_only_processed_photo");
                } else {
                    // For a plain RAW request, a single frame locks AE and a bracket leaves it
                    // unlocked. For example, exposures of length 1 record "true" and "raw_single".
                    builder.set(CaptureRequest.CONTROL_AE_LOCK, !useRawBracketBurst);
                    params.put("ae_lock_requested", Boolean.toString(!useRawBracketBurst));
                    params.put("ae_lock_reason", useRawBracketBurst ? "raw_bracket" : "raw_single");
                }
                // This is recorded on every path, including the vendor flash ones.
                params.put("ev_bracket_ae_lock_disabled", Boolean.toString(useRawBracketBurst));
                if (useRawBracketBurst) {
                    // The burst takes over submission and the deadline, so nothing below runs for
                    // brackets.
                    camera.captureRawBracketBurst(session, builder, state, generation, params, exposures, sequence);
                    return;
                }
                builder.setTag(new StillCaptureTag(0, 0, 1));
                CameraController.recordRequestParams(builder, params);
                // The request may be cancelled while the locks are set up, so it is checked again
                // just before submitting.
                if (!state.isActive()) {
                    Logger.info("CameraManagerHelper", "captureStillWithAeLock: cancelled before capture request.");
                } else {
                    CaptureRequest stillRequest = camera.buildRepeatingRequest(builder);
                    session.capture(stillRequest, new StillCaptureCallback(camera, state, generation, sequence, params), camera.stillCaptureHandler);
                    // The deadline is scheduled only after capture() returned without throwing.
                    state.scheduleBracketDeadline(session, generation, sequence);
                    Logger.info("CameraManagerHelper", "takePicture: after active-session capture request, generation=" + generation);
                }
            } catch (CameraAccessException | IllegalArgumentException | IllegalStateException error) {
                Logger.log(5, "CameraManagerHelper", "captureStillWithAeLock: " + error.getMessage(), error);
                state.failDelivery(error);
                // Preview resumes with the sequence number as the request id.
                camera.resumeRepeatingPreview(session, generation, "capture exception", state, sequence);
            }
        }
    }
}
