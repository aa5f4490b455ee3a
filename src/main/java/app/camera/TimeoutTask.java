/*
 * Runnable fired on a timeout. Mode 0 reports precapture state 6 with the reason callback timeout;
 * other modes retry precapture with flash once, but only while everything is still current.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;

public final class TimeoutTask implements Runnable {

    public final int mode;
    public final CameraController controller;
    public final CameraCaptureSession session;
    public final int generation;
    public final int sequence;

    public TimeoutTask(CameraController controller0, CameraCaptureSession session0, int generation0, int sequence0, int mode0) {
        this.mode = mode0;
        this.controller = controller0;
        this.session = session0;
        this.generation = generation0;
        this.sequence = sequence0;
    }

    public void run() {
        switch (mode) {
            case 0:
                controller.onPrecaptureUpdate(this.session, this.generation, this.sequence, 6, "callback timeout");
                return;
            default:
                // The session, session generation and capture counter must all still match the
                // values captured for this task, and afMode must still be 6, so a stale timeout
                // does nothing.
                if (!controller.closing && this.session == controller.captureSession2 && this.generation == controller.sessionGeneration && this.sequence == controller.captureCounter && controller.afMode == 6 && controller.requestBuilder != null) {
                    controller.afMode = 1;
                    controller.retryPrecaptureWithFlashCopy(this.session, controller.requestBuilder, this.generation);
                    return;
                }
                return;
        }
    }
}
