package androidx.media3.common.video;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.ImageProcessActivity;

import androidx.annotation.Nullable;

import java.io.File;

import app.camera.CameraConfig;
import app.camera.PointOfInterestController;
import app.camera.creative.CameraOverlayController;
import app.camera3.TaskRunnable;
import app.tasks.PreviewPipeline;
import app.util.ThreadPools;
import app.vision.StarCollageVision;
import diagnostics.TraceSpan;
import app.util.Logger;
import app.util.ToastUtils;

/**
 * A posted camera job carrying a generation: kind 2 is the continuous point-of-interest timeout
 * (PointOfInterestController, CameraConfig); kind 3 opens the creative overlay once the entry bar's
 * tap has refreshed the material catalog (CameraCaptureActivity, the tap's creative generation,
 * CameraOverlayController); kind 5 tells the camera screen that preview frames
 * of that generation will not be delivered (CameraCaptureActivity, reason String); kind 6 reports
 * a colour-match export to its editor (the saved File or null on failure, the colour-match time in
 * ms, ImageProcessActivity); kind 10 readies the face detector of a preview session on the vision
 * thread (PreviewPipeline, stream token, the session's TraceSpan).
 */
public final class d_2 implements Runnable {
    public final Object target;
    public final long value;
    public final Object extra;
    public final int kind;

    public d_2(@Nullable Object target, long value, Object extra, int kind) {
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
            case 3: {
                CameraCaptureActivity activity = (CameraCaptureActivity) target;
                // Only the latest tap opens the overlay, and only the controller still on screen.
                if (value == activity.creativeGeneration) {
                    activity.creativeEntryPending = false;
                    if (activity.overlayController == extra) {
                        ((CameraOverlayController) extra).expand();
                    }
                }
                break;
            }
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
            case 10: {
                PreviewPipeline pipeline = (PreviewPipeline) target;
                TraceSpan trace = (TraceSpan) extra;
                long generation = pipeline.generation;
                StarCollageVision detector;
                try {
                    // A detector kept from the last session is reused; otherwise one is prepared
                    // for this stream token.
                    detector = pipeline.landmarker != null ? pipeline.landmarker : pipeline.createDetector(value);
                } finally {
                    pipeline.warmingUp = false;
                }
                if (detector == null) {
                    pipeline.failSession(trace, "prepare_failed", generation);
                } else {
                    // The detector's session for this generation starts on the main thread.
                    ThreadPools.postToMain(new TaskRunnable(pipeline, generation, detector, trace, 7));
                }
                break;
            }
            default:
                throw new IllegalArgumentException("d_2: unknown kind " + kind);
        }
    }
}
