/*
 * Performs a two-stage check for a RAW still capture whose completion timed out. Mode 0 only
 * re-posts itself in mode 1 on the "camera.lifecycle.release" thread pool. Mode 1, under the
 * coordinator's lock, confirms the coordinator is active and that generation, session and
 * lifecycle generation still match the controller. It then tests a narrow set of conditions, and
 * when all hold it marks the coordinator closed and the controller's session unconfigured. Outside
 * the lock it reopens preview on the texture view, or closes the camera for good when there is no
 * view.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.view.TextureView;

import app.util.ThreadPools;

public final class LifecycleTask implements Runnable {
    public final int mode;
    public final RawJpegCaptureCoordinator controller;
    public final int generation;
    public final CameraCaptureSession session;
    public final int requestId;
    public final int captureId;

    public LifecycleTask(RawJpegCaptureCoordinator camera, int generation, CameraCaptureSession session, int requestId, int captureId, int mode) {
        this.mode = mode;
        this.controller = camera;
        this.generation = generation;
        this.session = session;
        this.requestId = requestId;
        this.captureId = captureId;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                RawJpegCaptureCoordinator camera = this.controller;
                int generation = this.generation;
                CameraCaptureSession session = this.session;
                int requestId = this.requestId;
                int captureId = this.captureId;
                // Moves the work off the calling thread. All captured values are passed unchanged
                // into the new task.
                ThreadPools.executeNamed("camera.lifecycle.release", new LifecycleTask(camera, generation, session, requestId, captureId, 1));
                break;
            default:
                RawJpegCaptureCoordinator camera2 = this.controller;
                int generation2 = this.generation;
                CameraCaptureSession session2 = this.session;
                int requestId2 = this.requestId;
                int captureId2 = this.captureId;
                boolean completionTimedOut = false;
                synchronized (camera2) {
                    boolean isGuardCurrent = false;
                    if (camera2.isActive()) {
                        CameraController controller = camera2.controller;
                        int i = controller.sessionGeneration;
                        CameraController controller2 = camera2.controller;
                        // The guard fails if the controller has started a newer session generation
                        // or replaced the session object since this task was made.
                        if (generation2 == i && session2 == controller2.captureSession2) {
                            isGuardCurrent = true;
                        }
                    }
                    // The lifecycle generation rejects tasks from an earlier lifecycle even when
                    // session and generation still match.
                    if (isGuardCurrent && requestId2 == camera2.controller.lifecycleGeneration.get()) {
                        boolean rawExpected = camera2.rawExpected;
                        int rawBanks = camera2.bracketExpectedCount;
                        boolean stillRequired = camera2.stillRequired;
                        boolean finished = camera2.finished;
                        boolean rawFallbackTimeout = "timeout".equals(camera2.metadata.get("raw_fallback_reason"));
                        int currentStage = camera2.captureStage;
                        int pendingCount = camera2.pendingCount;
                        // All of these must hold: exactly one expected RAW bracket frame, no still
                        // required, a finished request whose RAW fallback reason was "timeout",
                        // and a positive captureId equal to the current stage with fewer pending
                        // items than that id. For example, captureId 2, stage 2 and pendingCount 1
                        // qualifies, but pendingCount 2 does not.
                        if (rawExpected && rawBanks == 1 && !stillRequired && finished && rawFallbackTimeout && captureId2 > 0 && captureId2 == currentStage && pendingCount < captureId2) {
                            camera2.closed = true;
                            // sessionConfigured is written under the controller's captureLock2,
                            // nested inside the coordinator's lock.
                            synchronized (camera2.controller.captureLock2) {
                                camera2.controller.sessionConfigured = false;
                            }
                            completionTimedOut = true;
                        }
                    }
                }
                // When any condition failed, nothing else happens.
                if (!completionTimedOut) {
                    break;
                }
                // The preview is reopened outside the request lock.
                CameraController controller3 = camera2.controller;
                TextureView view = controller3.textureView;
                if (view == null) {
                    // With no TextureView there is nothing to reopen preview on, so the camera is
                    // closed instead.
                    controller3.closeCameraTerminal();
                } else {
                    controller3.reopenPreviewAfterSessionFailure(view, "still_capture_raw_completion_timeout", false, false);
                }
                break;
        }
    }
}
