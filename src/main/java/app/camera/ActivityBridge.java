package app.camera;

import ai.ellalin.lumaq.CameraCaptureActivity;

/**
 * Links a controller to the camera screen that owns it.
 */
public final class ActivityBridge {
    public final CameraCaptureActivity activity;

    public ActivityBridge(CameraCaptureActivity activity) {
        this.activity = activity;
    }
}
