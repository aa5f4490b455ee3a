/*
 * Runs one step of camera start-up: kind 0 opens the camera for a lifecycle generation, and any
 * other kind configures the preview transform. The open path first stops on a pending close, a
 * paused preview or a stale generation. It then starts the background handler thread, checks the
 * camera permission, starts an open trace in the controller's CaptureState, sets up outputs and
 * posts a transform task before calling openCamera. Failures release the pending and recovery
 * callbacks with a reason string and end the toggle. Retryable open exceptions are rescheduled up
 * to five times per generation, with delays taken from CameraPolicy.retryDelaysMs.
 */
package app.camera;

import ai.ellalin.lumaq.CameraCaptureActivity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.TextureView;

import androidx.core.content.ContextCompat;

import app.camera3.CameraErrorTask;
import app.util.Logger;
import app.util.ThreadPools;
import diagnostics.TraceSpan;
import diagnostics.Tracer;

public final class CameraOpenTask implements Runnable {
    /**
     * Picks the branch in run: 0 runs the open sequence, any other value runs configureTransform.
     */
    public final int taskKind;
    public final CameraController controller;
    public final int width;
    public final int height;
    /**
     * Lifecycle generation captured when the task was built; both branches check it with
     * controller.isState and drop the work when it is no longer current.
     */
    public final int generation;
    public CameraOpenTask(CameraController controller, int width, int height, int generation, int taskKind) {
        this.taskKind = taskKind;
        this.controller = controller;
        this.width = width;
        this.height = height;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0:
                CameraController controller = this.controller;
                int width = this.width;
                int height = this.height;
                int generation = this.generation;
                // A non-null activeReopen blocks the open outright; only its details are logged,
                // since no thread or trace has been started yet.
                PendingClose pendingReopen = (PendingClose) controller.activeReopen.get();
                if (pendingReopen != null) {
                    Strings.logAppendInt(new StringBuilder("openCamera: blocked by pending close, requestId=")
                            .append(pendingReopen.requestId)
                            .append(", reason=")
                            .append(pendingReopen.reason)
                            .append(", targetGeneration="),
                            "CameraManagerHelper",
                            pendingReopen.targetGeneration);
                    return;
                }
                if (controller.closing) {
                    Logger.info("CameraManagerHelper", "openCamera: ignored while preview is paused");
                    return;
                }
                // Checked before any thread or trace is started, so a stale task leaves no state
                // behind.
                if (!controller.isState(generation)) {
                    Logger.info("CameraManagerHelper", "openCamera: ignored stale generation=" + generation);
                    return;
                }

                StringBuilder prefix = Strings.buildIntPair(width, height, "openCamera: requestedSize=", "x", ", textureState=");
                prefix.append(CameraController.describeTextureView(controller.textureView));
                prefix.append(", lifecycleGeneration=").append(generation);
                prefix.append(", isOpening=").append(controller.cameraOpening);
                CameraDevice device = controller.cameraDevice;
                prefix.append(", cameraDeviceId=").append(device != null ? device.getId() : "none");
                prefix.append(", currentPreviewSize=").append(controller.previewSize2);
                Logger.info("CameraManagerHelper", prefix.toString());
                // Held under the controller lock so two open tasks cannot both see a null
                // backgroundThread and start two loopers; the handler made here is the one passed
                // to the openCamera call below.
                synchronized (controller) {
                    Logger.info("CameraManagerHelper", "startBackgroundThread: " + controller.backgroundThread);
                    if (controller.backgroundThread == null) {
                        controller.backgroundThread = new HandlerThread("CameraBackground");
                        controller.backgroundThread.start();
                        controller.backgroundHandler = new Handler(controller.backgroundThread.getLooper());
                    }
                    controller.startStillCaptureThread();
                }
                // This generation's open trace has not been started yet, so only the recovery
                // callback is released.
                if (ContextCompat.checkSelfPermission(controller.activity, "android.permission.CAMERA")
                        != PackageManager.PERMISSION_GRANTED) {
                    Logger.info(
                            "CameraManagerHelper",
                            "openCamera: permission denied");
                    controller.settings.releaseRecoveryCallback(generation, "recovery_failed");
                    CameraCaptureActivity activity = controller.activity2;
                    if (activity != null) {
                        activity.runOnUiThread(new CameraErrorTask(activity, 2, "Permission denied", 0));
                    }
                    controller.finishToggleCamera("permission_denied");
                    return;
                }
                // Opens only when no open is in flight and no device is held; otherwise control
                // falls through to the branch that just ends the toggle.
                if (!controller.cameraOpening && controller.cameraDevice == null) {
                    CaptureState settings = controller.settings;
                    boolean wantFront = controller.frontFacing;
                    boolean wantRaw = controller.rawCaptureEnabled;
                    boolean targetHasCaptureSession = controller.configured;
                    // activeCaptureGeneration is read here as the count of failed open attempts,
                    // which the catch block increments for this generation.
                    final int retryAttempts = controller.activeCaptureGeneration;
                    // Any trace from an earlier open is cancelled before the new one is stored,
                    // and pendingToken is set to this generation to tie the new trace to it.
                    synchronized (settings) {
                        TraceSpan oldTrace = settings.pendingCallback;
                        settings.pendingCallback = null;
                        settings.pendingToken = -1;
                        if (oldTrace != null) {
                            oldTrace.cancel();
                        }
                        settings.pendingToken = generation;
                        TraceSpan openTrace = settings.pendingCallback = Tracer.start(
                                CaptureState.openEvent,
                                new RecoveryStateSnapshot(
                                        wantFront,
                                        wantRaw,
                                        targetHasCaptureSession,
                                        retryAttempts));
                        // The retry count is clamped to 0..20 before recording, so for example 25
                        // earlier attempts record 20.
                        if (retryAttempts > 0) {
                            openTrace.recordCount(Math.max(0, Math.min(20, retryAttempts)), "open_retry");
                        }
                    }
                    // If outputs cannot be configured, both callbacks are released, the pending
                    // one with the output failure reason, and the toggle ends without an open
                    // call.
                    if (!controller.setupCameraOutputs(width, height, generation)) {
                        Logger.error(
                                "CameraManagerHelper",
                                "openCamera: setupCameraOutputs failed, aborting open");
                        controller.settings.releasePendingCallback(generation, "output_setup_failed");
                        controller.settings.releaseRecoveryCallback(generation, "recovery_failed");
                        controller.finishToggleCamera("setup_failed");
                        return;
                    }
                    // The generation is checked again after output setup; unlike the first stale
                    // check, a trace now exists to release, and the camera is closed terminally
                    // instead of ending the toggle.
                    if (!controller.isState(generation)) {
                        Logger.info("CameraManagerHelper", "openCamera: discard stale configured generation=" + generation);
                        controller.settings.releasePendingCallback(generation, "stale_callback");
                        controller.settings.releaseRecoveryCallback(generation, "validation_failed");
                        controller.closeCameraTerminal();
                        return;
                    }
                    // Posts a kind-1 copy of this task, which runs the default branch and applies
                    // configureTransform for the same size and generation.
                    ThreadPools.postToMain(new CameraOpenTask(
                            controller,
                            width,
                            height,
                            generation,
                            1));
                    CameraManager manager = (CameraManager) controller.activity.getSystemService(Context.CAMERA_SERVICE);
                    try {
                        // Checked inside the try after the transform task is already posted; a
                        // null id releases both callbacks and ends the toggle.
                        if (controller.cameraId == null) {
                            Logger.error(
                                    "CameraManagerHelper",
                                    "openCamera: cameraId is null, cannot open camera");
                            controller.settings.releasePendingCallback(generation, "resources_unavailable");
                            controller.settings.releaseRecoveryCallback(generation, "recovery_failed");
                            controller.finishToggleCamera("camera_id_null");
                            return;
                        }
                        Logger.info(
                                "CameraManagerHelper",
                                "openCamera: opening camera=" + controller.cameraId + ", lifecycleGeneration="
                                        + generation + ", selectedPreviewSize="
                                        + controller.previewSize2 + ", jpegCaptureSize="
                                        + controller.previewSize + ", rawCaptureSize="
                                        + controller.rawSize + ", textureState="
                                        + CameraController.describeTextureView(controller.textureView));
                        // Set before the open call so another open task for this controller
                        // reaches the already-opening branch; the catch block clears it again.
                        controller.cameraOpening = true;
                        CameraStateListener camera3DeviceCallback = new CameraStateListener(controller, generation);
                        // The CameraStateListener carries the generation to the device callbacks;
                        // when cameraConfig.openCamera returns false, the system CameraManager
                        // opens the same id with the same callback and handler.
                        if (!controller.cameraConfig.openCamera(controller.cameraId, camera3DeviceCallback, controller.backgroundHandler)) {
                            manager.openCamera(controller.cameraId, camera3DeviceCallback, controller.backgroundHandler);
                        }
                        Logger.info("CameraManagerHelper", "openCamera: after camera");
                        return;
                    } catch (Exception e) {
                        controller.cameraOpening = false;
                        controller.settings.releasePendingCallback(generation, "open_failed");
                        TextureView textureView = controller.textureView;
                        // Only these three exception types count as retryable; any other exception
                        // goes straight to the exhausted path.
                        boolean retryableCameraOpenFailure = e instanceof CameraAccessException
                                || e instanceof IllegalArgumentException
                                || e instanceof IllegalStateException;
                        int previousAttempts;
                        int nextState;
                        // The attempt counter belongs to one generation: when activeFrameSlot
                        // names another generation it is reset to 0 before incrementing, so a new
                        // lifecycle starts at attempt 1.
                        synchronized (controller) {
                            if (controller.activeFrameSlot != generation) {
                                controller.activeFrameSlot = generation;
                                controller.activeCaptureGeneration = 0;
                            }
                            previousAttempts = controller.activeCaptureGeneration;
                            nextState = previousAttempts + 1;
                            controller.activeCaptureGeneration = nextState;
                        }
                        boolean validState = controller.isState(generation);
                        boolean closed = controller.closing;
                        boolean stillNeeded = textureView != null && textureView.isAvailable();
                        // A retry needs a retryable exception, a current generation, no close in
                        // progress and an available TextureView; nextState must lie in 1..5, so
                        // the sixth failure of a generation takes the exhausted path.
                        boolean shouldRetry = retryableCameraOpenFailure
                                && validState
                                && !closed
                                && stillNeeded
                                && nextState >= 1
                                && nextState <= 5;
                        if (shouldRetry) {
                            if (nextState < 1 || nextState > 5) {
                                throw new IllegalArgumentException(Strings.concatIntSuffix(nextState, "Unsupported camera open retry attempt="));
                            }
                            // Indexed by the attempts before this one: the first failure has
                            // previousAttempts 0 and uses retryDelaysMs[0], the fifth uses
                            // retryDelaysMs[4].
                            long delayMs = CameraPolicy.retryDelaysMs[previousAttempts];
                            controller.closeCamera("open_retry", false);
                            // The retry task carries nextState as its attempt number, with the
                            // same TextureView and generation.
                            CameraCallbackTask openRetry = new CameraCallbackTask(
                                    nextState,
                                    controller,
                                    textureView,
                                    generation,
                                    0);
                            // When the delayed post succeeds, the method returns here and the log
                            // carries the cause exception.
                            boolean scheduled = ThreadPools.postToMainDelayed(openRetry, delayMs);
                            if (scheduled) {
                                Logger.log(
                                        5,
                                        "CameraManagerHelper",
                                        "openCamera: schedule retry attempt=" + nextState + ", delayMs="
                                                + delayMs + ", lifecycleGeneration=" + generation
                                                + ", cause=" + e.getMessage(),
                                        e);
                                return;
                            }
                            // Retry could not be posted: clear here and continue with the exhausted path.
                            controller.clearCaptureGeneration(generation);
                        }
                        // Exhausted path: the counter is cleared, the recovery callback released,
                        // the camera closed terminally and the toggle ended before an error is
                        // posted to the UI thread.
                        controller.clearCaptureGeneration(generation);
                        controller.settings.releaseRecoveryCallback(generation, "recovery_failed");
                        controller.closeCameraTerminal();
                        controller.finishToggleCamera("open_exception_retries_exhausted");
                        CameraCaptureActivity activity2 = controller.activity2;
                        if (activity2 != null) {
                            activity2.runOnUiThread(new CameraErrorTask(
                                    activity2,
                                    4,
                                    "Camera open failed",
                                    0));
                        }
                        Logger.error(
                                "CameraManagerHelper",
                                "openCamera: retries exhausted: " + e.getMessage(),
                                e);
                        return;
                    }
                }
                // Reached when an open is already in flight or a device is held; only the toggle
                // is finished and no trace is started.
                Logger.info("CameraManagerHelper", "openCamera: camera already opening/open");
                controller.finishToggleCamera("already_opening_or_open");
                return;
            default:
                // Any taskKind other than 0 lands here; the transform is applied only while the
                // generation is still current.
                if (!this.controller.isState(this.generation)) {
                    Logger.info("CameraManagerHelper", "configureTransform: ignored stale generation=" + this.generation);
                    return;
                } else {
                    this.controller.configureTransform(this.width, this.height);
                    return;
                }
        }
    }
}
