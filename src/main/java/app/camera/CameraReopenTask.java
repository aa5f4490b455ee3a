/*
 * Runs one stage of a camera reopen that waits for the previous device to close, picked by step: a
 * close-timeout check, a validate-then-open check, or a cancellation when posting failed. The
 * stages coordinate through owner.activeReopen, which holds the one pending PendingClose, and
 * through that request's closeConfirmed, timedOut and cancelled flags. The timeout stage sets
 * timedOut, which later makes the open stage treat the request as stale. The open stage clears
 * activeReopen with a compare-and-set before calling openCamera, so only one task can claim the
 * request.
 */
package app.camera;

import ai.ellalin.lumaq.CameraCaptureActivity;
import app.camera3.CameraErrorTask;
import app.util.Logger;

import java.util.concurrent.atomic.AtomicReference;

public final class CameraReopenTask implements Runnable {
    /**
     * 0 runs the close-timeout check, 1 validates and opens, and any other value cancels the
     * request with reason post_failed.
     */
    public final int step;
    public final CameraController owner;
    public final PendingClose request;

    public CameraReopenTask(CameraController owner, PendingClose request, int step) {
        this.step = step;
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run() {
        switch (step) {
            case 0 -> {
                // Acts only while this request still owns activeReopen and no close confirmation
                // has arrived; a confirmed close or a newer request makes the timeout a no-op.
                if (owner.activeReopen.get() == request && !request.closeConfirmed) {
                    // Marking timedOut makes pendingCurrent false if the open stage later runs for
                    // this request, so a late close confirmation cannot reopen the camera.
                    request.timedOut = true;
                    Logger.error("CameraManagerHelper",
                            new StringBuilder("cameraDeviceReopen: close timeout requestId=").append(request.requestId)
                                    .append(", reason=").append(request.reason)
                                    .append(", expectedCameraId=").append(CameraController.cameraIdOf(request.expectedCamera))
                                    .append(", closingGeneration=").append(request.closingGeneration)
                                    .append(", targetGeneration=").append(request.targetGeneration)
                                    .append(", currentGeneration=").append(owner.lifecycleGeneration.get())
                                    .append(", previewPaused=").append(owner.previewPaused)
                                    .append(", textureCurrent=").append(owner.textureView == request.textureView)
                                    .append(", textureAvailable=").append(request.textureView.isAvailable())
                                    .toString());
                    owner.reportCameraFault("camera_close_timeout_" + request.reason);
                    // Recovery is released for the generation the reopen was aiming at, tagged
                    // close_timeout.
                    owner.settings.releaseRecoveryCallback(request.targetGeneration, "close_timeout");
                    // The user-facing error is posted to the activity's UI thread only when the
                    // request was not cancelled, the preview is not paused and an activity is
                    // attached.
                    if (!request.cancelled && !owner.previewPaused) {
                        CameraCaptureActivity activity = owner.activity;
                        if (activity != null) {
                            activity.runOnUiThread(new CameraErrorTask(activity, 3, "Camera device close timeout", 0));
                        }
                    }
                }
            }
            case 1 -> {
                // The request counts as pending only if it still owns activeReopen and has been
                // neither cancelled nor timed out.
                boolean pendingCurrent =
                        owner.activeReopen.get() == request && !request.cancelled && !request.timedOut;
                boolean textureCurrent = owner.textureView == request.textureView;
                boolean available = request.textureView.isAvailable();
                // Every condition must hold. With closeRequired set, the closed device must be the
                // exact instance expected (reference equality), so a close of another camera does
                // not qualify. Generations must match too: targetGeneration 5 with
                // lifecycleGeneration now 6 gives canReopen false, and the request is cancelled
                // with validation_failed.
                boolean canReopen = request.closeConfirmed
                        && (!request.closeRequired
                                || request.expectedCamera != null && request.expectedCamera == request.closedCamera)
                        && pendingCurrent
                        && request.targetGeneration == owner.lifecycleGeneration.get()
                        && !owner.previewPaused
                        && request.textureView != null
                        && request.textureView == owner.textureView
                        && available;
                StringBuilder builder = new StringBuilder("cameraDeviceReopen: validate open requestId=");
                builder.append(request.requestId);
                builder.append(", reason=");
                builder.append(request.reason);
                builder.append(", closeRequired=");
                builder.append(request.closeRequired);
                builder.append(", closeConfirmed=");
                builder.append(request.closeConfirmed);
                builder.append(", cancelled=");
                builder.append(request.cancelled);
                builder.append(", timedOut=");
                builder.append(request.timedOut);
                builder.append(", expectedCameraId=");
                builder.append(CameraController.cameraIdOf(request.expectedCamera));
                builder.append(", closedCameraId=");
                builder.append(CameraController.cameraIdOf(request.closedCamera));
                builder.append(", pendingCurrent=");
                builder.append(pendingCurrent);
                builder.append(", targetGeneration=");
                builder.append(request.targetGeneration);
                builder.append(", currentGeneration=");
                builder.append(owner.lifecycleGeneration.get());
                builder.append(", previewPaused=");
                LogText.appendBooleans(builder, owner.previewPaused, ", textureCurrent=", textureCurrent,
                        ", textureAvailable=");
                Logger.info("CameraManagerHelper",
                        builder.append(available).append(", canReopen=").append(canReopen).toString());
                if (canReopen) {
                    AtomicReference pending = owner.activeReopen;
                    // Claim the pending request; give up only once another request has replaced it
                    do {
                        if (pending.compareAndSet(request, null)) {
                            LogText.logInt(
                                    new StringBuilder("cameraDeviceReopen: open after close requestId=")
                                            .append(request.requestId)
                                            .append(", reason=").append(request.reason)
                                            .append(", targetGeneration="),
                                    "CameraManagerHelper",
                                    request.targetGeneration);
                            // activeReopen is already null here, so the device opens on the
                            // request's texture for its target generation; returning skips the
                            // cancellation below.
                            owner.openCamera(request.textureView, request.targetGeneration);
                            return;
                        }
                    } while (pending.get() == request);
                    // The loop only exits this way once another request has replaced this one in
                    // activeReopen. This request is then dropped without cancelReopen, leaving
                    // the replacement untouched.
                    LogText.logString(
                            new StringBuilder("cameraDeviceReopen: skip replaced open requestId=")
                                    .append(request.requestId)
                                    .append(", reason="),
                            request.reason,
                            "CameraManagerHelper");
                    return;
                }
                // Any failed condition cancels with validation_failed; the last argument is false
                // here and true on the post_failed path.
                owner.cancelReopen(request, "validation_failed", false);
            }
            default -> owner.cancelReopen(request, "post_failed", true);
        }
    }
}
