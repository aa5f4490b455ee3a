package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;

import android.view.View;
import android.view.WindowManager;

import app.util.Logger;

/**
 * Kind 8 ends the front screen flash: the white overlay is hidden and the window brightness raised
 * for the capture is restored.
 */
public final class CameraUiTask implements Runnable {
    public final CameraCaptureActivity activity;
    public final int kind;

    public CameraUiTask(CameraCaptureActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        CameraCaptureActivity value = activity;
        value.frontFlashHideTask = null;
        View overlay = value.frontFlashOverlay;
        if (overlay != null) {
            overlay.animate().cancel();
            overlay.setVisibility(View.GONE);
        }
        // Restored only once; savedScreenBrightness is cleared so a later reset does nothing.
        if (value.savedScreenBrightness != null) {
            WindowManager.LayoutParams attributes = value.getWindow().getAttributes();
            attributes.screenBrightness = value.savedScreenBrightness;
            value.getWindow().setAttributes(attributes);
            value.savedScreenBrightness = null;
        }
        Logger.info("CameraCaptureActivity", "frontScreenFlash: hide");
    }
}
