package androidx.media3.common.video;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.ImageProcessActivity;

import java.io.File;

import app.camera.CameraConfig;
import app.camera.PointOfInterestController;
import app.util.Logger;
import app.util.ToastUtils;

/**
 * A posted camera job carrying a generation: kind 2 is the continuous point-of-interest timeout
 * (PointOfInterestController, CameraConfig); kind 5 tells the camera screen that preview frames
 * of that generation will not be delivered (CameraCaptureActivity, reason String); kind 6 reports
 * a colour-match export to its editor (the saved File or null on failure, the colour-match time in
 * ms, ImageProcessActivity).
 */
public final class d_2 implements Runnable {
    public final Object target;
    public final long value;
    public final Object extra;
    public final int kind;

    public d_2(Object target, long value, Object extra, int kind) {
        this.target = target;
        this.value = value;
        this.extra = extra;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                ((PointOfInterestController) target).onContinuousTimeout(value, (CameraConfig) extra);
                break;
            case 5: {
                CameraCaptureActivity activity = (CameraCaptureActivity) target;
                Logger.info("CameraCaptureActivity", "previewFrameDeliveryUnavailable: generation=" + value + ", reason=" + extra);
                // No frame will mark the preview stable, so the screen stops waiting for one.
                activity.previewStable = true;
                activity.refreshCaptureReadiness();
                break;
            }
            case 6: {
                File file = (File) target;
                ImageProcessActivity activity = (ImageProcessActivity) extra;
                Logger.info("ImageProcessActivity", "export: file=" + file + ", colorMatchMs=" + value);
                ToastUtils.showToast(activity, file == null ? "Export failed" : "Saved " + file.getName() + " (color match " + value + " ms)", 0);
                break;
            }
            default:
                throw new IllegalArgumentException("d_2: unknown kind " + kind);
        }
    }
}
