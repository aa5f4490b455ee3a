/*
 * Failure path for a continuous non-RAW flash precapture. After claiming the finished flag, it
 * clears the flash key on the builder if the status map says it was applied. When enabled, it then
 * cancels the precapture trigger. If the precapture is current and neither step failed, it resets
 * precapture state and resumes preview. Otherwise it completes the request and reports the first
 * failed step. Both paths end by failing delivery with the recorded reason.
 */
package app.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import app.util.Logger;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FlashPrecaptureFailureTask implements Runnable {
    public final CameraController controller;
    public final AtomicBoolean finished;
    public final LinkedHashMap<String, String> statusMap;
    public final CaptureRequest.Builder builder;
    public final CameraCaptureSession session;
    public final RawJpegCaptureCoordinator state;
    public final int generation;
    public final boolean honorCancelEnabled;
    public final int requestId;

    public FlashPrecaptureFailureTask(CameraController controller, AtomicBoolean finished, LinkedHashMap<String, String> statusMap,
                                      CaptureRequest.Builder builder, CameraCaptureSession session,
                                      RawJpegCaptureCoordinator state, int generation, boolean honorCancelEnabled, int requestId) {
        this.controller = controller;
        this.finished = finished;
        this.statusMap = statusMap;
        this.builder = builder;
        this.session = session;
        this.state = state;
        this.generation = generation;
        this.honorCancelEnabled = honorCancelEnabled;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        // A repeated run returns here, so the cleanup and the failed delivery below happen at most
        // once for a given flag.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        // Set when the flash key was applied but could not be cleared, either because there is no
        // builder or because setting it threw.
        boolean flashStatusClearFailureRecorded = false;
        if (Boolean.parseBoolean(statusMap.get("oplus_flash_status_applied"))) {
            CaptureRequest.Builder localBuilder = builder;
            if (localBuilder == null) {
                flashStatusClearFailureRecorded = true;
            } else {
                try {
                    // Writes null for CameraController.flashModeKey. Either exception counts as a
                    // failed clear rather than propagating.
                    localBuilder.set(CameraController.flashModeKey, null);
                } catch (IllegalArgumentException | IllegalStateException e) {
                    flashStatusClearFailureRecorded = true;
                }
            }
        }
        String reason = statusMap.get("flash_precapture_result");
        // A missing or empty result becomes "unavailable", so the tag passed below reads
        // "failure_unavailable" and the delivered message ends in ": unavailable".
        if (reason == null || reason.isEmpty()) {
            reason = "unavailable";
        }
        boolean honorCancelFailureRecorded = false;
        // stale holds the isPrecaptureCurrent result, so true means the precapture is still
        // current. The cancel and the normal preview resume both require it.
        boolean stale = controller.isPrecaptureCurrent(session, session, state, generation, "failure_" + reason, statusMap);
        // The cancel is sent only when the feature is enabled and the map records that the AE
        // precapture trigger was actually sent.
        if (stale && honorCancelEnabled && Boolean.parseBoolean(statusMap.get("ae_precapture_triggered"))) {
            try {
                controller.cancelPrecaptureTrigger(session);
                statusMap.put("honor_flash_precapture_cancel", "submitted");
                Logger.info("CameraManagerHelper", "Honor flash precapture cancel submitted, generation=" + generation);
            } catch (CameraAccessException | IllegalArgumentException | IllegalStateException cancelException) {
                honorCancelFailureRecorded = true;
                statusMap.put("honor_flash_precapture_cancel", "submit_failed");
                Logger.log(5, "CameraManagerHelper", "Honor flash precapture cancel submit failed", cancelException);
            }
        }
        // Normal recovery needs a current precapture and no failed cleanup step. Otherwise the
        // request is completed, and a failed flash clear is reported before a failed cancel.
        if (stale && !flashStatusClearFailureRecorded && !honorCancelFailureRecorded) {
            controller.resetFlashPrecaptureState();
            controller.resumeRepeatingPreview(session, generation, "continuous non-RAW flash precapture failed", state, requestId);
        } else {
            controller.completeRequest(state, requestId);
            if (flashStatusClearFailureRecorded) {
                controller.notifyPreviewFailure("oplus_flash_status_clear_failed");
            } else if (honorCancelFailureRecorded) {
                controller.notifyPreviewFailure("honor_flash_precapture_cancel_failed");
            }
        }
        // Reached on both branches, so the caller's delivery is failed even when the preview
        // recovered normally.
        state.failDelivery(new IllegalStateException("Continuous non-RAW flash precapture failed: " + reason));
    }
}
