/*
 * Runnable that carries a controller, a generation and a reason string, and runs one of three
 * deferred jobs chosen by mode. Mode 0 rebuilds the still-capture ImageReaders and starts a new
 * preview session, or marks the rebuild pending when the camera is not ready. Any other mode
 * commits white balance, but only if AE and AWB are unlocked, the session generation still matches
 * and the reason string equals a camera id.
 */
package app.camera;

import android.media.ImageReader;
import android.util.Size;
import android.view.TextureView;

import app.util.Logger;

public final class ControllerTask implements Runnable {

    public final int mode;
    public final CameraController controller;
    public final int generation;
    public final String reason;

    public ControllerTask(CameraController controller, int generation, String reason, int mode) {
        this.mode = mode;
        this.controller = controller;
        this.generation = generation;
        this.reason = reason;
    }

    public void run() {
        switch (mode) {
            // Rebuilding needs a current generation, an open device, no close in progress, no
            // reconfigure block and an available TextureView; otherwise the task takes the
            // deferral branch.
            case 0: {
                TextureView textureView = controller.textureView;
                if (controller.isState(generation) && !controller.closing
                        && !controller.reconfigureBlocked.get() && controller.cameraDevice != null
                        && textureView != null && textureView.isAvailable()) {
                    ImageReader oldJpegReader = controller.jpegReader;
                    ImageReader oldRawReader = controller.rawReader;
                    Size rawSize = controller.rawSize;
                    // Starting from the current readers means an output that is enabled and
                    // already has a reader is reused unchanged.
                    ImageReader jpegReader = oldJpegReader;
                    ImageReader rawReader = oldRawReader;
                    try {
                        if (controller.jpegOutputEnabled && oldJpegReader == null) {
                            Size jpegSize = controller.jpegSize;
                            if (jpegSize == null) {
                                throw new IllegalStateException("JPEG capture size unavailable");
                            }
                            // Buffers at most 2 images; no listener is attached yet, only the
                            // still-capture handler.
                            jpegReader = ImageReader.newInstance(jpegSize.getWidth(),
                                    controller.jpegSize.getHeight(), 256, 2);
                            jpegReader.setOnImageAvailableListener(null, controller.stillCaptureHandler);
                        } else if (!controller.jpegOutputEnabled) {
                            jpegReader = null;
                        }
                        if (controller.rawOutputEnabled && oldRawReader == null) {
                            // A null size leaves rawReader at the old value, which is null on this
                            // path. The session is then built without a RAW output, and
                            // rawReaderAvailable ends up false.
                            rawSize = controller.selectRawCaptureSize();
                            if (rawSize != null) {
                                rawReader = ImageReader.newInstance(rawSize.getWidth(), rawSize.getHeight(), 32, 3);
                                rawReader.setOnImageAvailableListener(null, controller.stillCaptureHandler);
                            }
                        } else if (!controller.rawOutputEnabled) {
                            rawSize = null;
                            rawReader = null;
                        }
                    } catch (IllegalArgumentException | IllegalStateException exception) {
                        // Drop any reader created before the failure and keep the previous ones.
                        CameraController.closeReaderIfReplaced(jpegReader, oldJpegReader, "JPEG", reason);
                        CameraController.closeReaderIfReplaced(rawReader, oldRawReader, "RAW", reason);
                        // Unlike the deferral branch, clearing both flags leaves no pending
                        // rebuild recorded. The controller fields still hold the old readers
                        // because nothing was published yet.
                        controller.stillOutputsReconfigureRequested = false;
                        controller.stillOutputsReconfigurePending = false;
                        Logger.error("CameraManagerHelper",
                                "reconfigureStillCaptureOutputs: create reader failed, reason=".concat(reason), exception);
                        controller.reportStillCaptureError("Still capture output unavailable");
                        return;
                    }
                    // The token is stored on the controller and also handed to
                    // createPreviewSession, which ties the new session to this reconfiguration.
                    int sessionToken = controller.pendingSessionToken =
                            controller.beginSessionReconfiguration("still_capture_outputs:".concat(reason));
                    // New readers are published before the old ones are closed, so the controller
                    // fields never point at a reader closed here.
                    controller.jpegReader = jpegReader;
                    controller.rawReader = rawReader;
                    controller.rawSize = rawSize;
                    controller.rawReaderAvailable = rawReader != null;
                    // The configured flags mirror the enabled flags even when no RAW size was
                    // found; rawReaderAvailable is what tells whether RAW output really exists.
                    controller.jpegOutputConfigured = controller.jpegOutputEnabled;
                    controller.rawOutputConfigured = controller.rawOutputEnabled;
                    // Release the readers that the new ones replaced.
                    CameraController.closeReaderIfReplaced(oldJpegReader, jpegReader, "JPEG", reason);
                    CameraController.closeReaderIfReplaced(oldRawReader, rawReader, "RAW", reason);
                    Logger.info("CameraManagerHelper",
                            "reconfigureStillCaptureOutputs: reason=" + reason + ", jpeg="
                            + CameraController.describeReader(jpegReader) + ", raw="
                            + CameraController.describeReader(rawReader) + ", lifecycleGeneration=" + generation);
                    controller.createPreviewSession(generation, false, sessionToken, false);
                } else {
                    controller.stillOutputsReconfigureRequested = false;
                    // Clears the request flag but records the rebuild as still owed.
                    controller.stillOutputsReconfigurePending = true;
                    Logger.info("CameraManagerHelper",
                            "reconfigureStillCaptureOutputs: defer reason=" + reason + ", lifecycleGeneration=" + generation);
                }
                return;
            }
            case 1:
                // Here reason is compared with cameraId, so it must carry the camera id the task
                // was created for. A task from an older session generation or for another camera
                // does nothing.
                if (!controller.aeLocked3 && !controller.awbLocked && generation == controller.sessionGeneration && reason.equals(controller.cameraId) && controller.getActiveSnapshot() != null) {
                    controller.commitWhiteBalance();
                    return;
                }
                return;
            default:
                // Same checks as mode 1, except that the expected camera id is resolved from the
                // zoom state's pendingCallback when the task runs.
                if (!controller.aeLocked3 && !controller.awbLocked && generation == controller.sessionGeneration && reason.equals(controller.resolveCameraIdForDevice(controller.zoomState.pendingCallback)) && controller.getActiveSnapshot() != null) {
                    controller.commitWhiteBalance();
                    return;
                }
                return;
        }
    }
}
