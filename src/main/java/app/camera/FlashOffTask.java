/*
 * Resumes the repeating preview once after a Samsung Flip5 flash-off, using the session,
 * generation, coordinator and request id it was built with. The shared started flag ensures that
 * only one task holding the flag does the resume, even if several are scheduled.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FlashOffTask implements Runnable {
    public final CameraController controller;
    public final AtomicBoolean started;
    public final CameraCaptureSession session;
    public final int generation;
    public final String reason;
    public final RawJpegCaptureCoordinator state;
    public final int requestId;

    public FlashOffTask(CameraController controller, AtomicBoolean started, CameraCaptureSession session, int generation, String reason, RawJpegCaptureCoordinator state, int requestId) {
        this.controller = controller;
        this.started = started;
        this.session = session;
        this.generation = generation;
        this.reason = reason;
        this.state = state;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        CameraController camera = this.controller;
        // getClass() serves only as a null check, so the task throws at once if the controller is
        // null.
        camera.getClass();
        // Only the task that flips the shared flag from false to true goes on. Later runs return
        // without touching the preview.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        String resumeReason = Strings.concat(reason, " after Samsung Flip5 flash off");
        camera.resumeRepeatingPreview(this.session, this.generation, resumeReason, this.state, this.requestId);
    }
}
