package ai.ellalin.lumaq.diagnostics;

import ai.ellalin.lumaq.CameraCaptureActivity;
import android.os.Handler;
import android.os.Looper;
import app.camera.CameraController;
import app.camera.MeteringState;
import app.camera3.DispatchTask;

/**
 * Hands the point-of-interest controller's metering state to the camera screen's focus UI on the
 * main thread. Only the latest state matters: flushPending drops a publication not yet shown.
 */
public final class CameraHost {
    public final CameraController controller;
    public final int kind;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Runnable pending;

    public CameraHost(CameraController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    public synchronized void publishState(MeteringState snapshot) {
        CameraCaptureActivity activity = controller.activity;
        if (activity == null) {
            return;
        }
        Runnable task = new DispatchTask(activity, snapshot, 2);
        pending = task;
        mainHandler.post(task);
    }

    public synchronized void flushPending() {
        if (pending != null) {
            mainHandler.removeCallbacks(pending);
            pending = null;
        }
    }

    /** Exposure compensation index back to 0, and the camera screen's exposure reset as its chip's reset does. */
    public void resetUserExposure() {
        controller.awbRetryCount = 0;
        CameraCaptureActivity activity = controller.activity;
        if (activity != null) {
            mainHandler.post(activity::resetExposure);
        }
    }

    public void onPointOfInterestAccepted() {
        flushPending();
    }

    public void onMeteringStateCommitted(Object state) {
        publishState((MeteringState) state);
    }
}
