package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;

import app.camera.DispatchTask;
import app.camera.PhotoCaptureState;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The still capture's result callback, one per shutter press: the encoded JPEG goes to the
 * activity's save step, and a failure ends the capture, both on the main thread.
 */
public final class CaptureResultHandler {
    public final CameraCaptureActivity activity;
    public final int requestId;

    public CaptureResultHandler(CameraCaptureActivity activity, int requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }

    public void onImageReady(PhotoCaptureState state) {
        byte[] jpeg = state.jpegBytesValue;
        activity.runOnUiThread(() -> activity.handleCapturedBytes(requestId, jpeg));
    }

    /**
     * app.camera.DispatchTask kind 3 finishes the capture and shows the error; the source kind is
     * left empty, so it is reported as a plain capture error.
     */
    public void onCaptureFailed(Exception error) {
        activity.runOnUiThread(new DispatchTask(requestId, 3, this, new AtomicReference<>(), error));
    }
}
