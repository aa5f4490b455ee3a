/*
 * Runnable that carries one of two jobs, chosen by kind, with its shared fields holding that job's
 * arguments. Kind 0 toggles the camera: it advances the controller's lifecycle generation, clears
 * per-session capture flags and asks the controller to reopen the device for the requested facing.
 * Any other kind imports a capture into the album and may then resume recording.
 */
package app.camera;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.R;
import app.util.Logger;
import app.util.ToastUtils;

import android.view.TextureView;

public final class CameraTask implements Runnable {
    public final int kind;
    /**
     * For kind 0, target is the controller, flag is the back-facing choice and VALUE is the
     * TextureView. Otherwise target is the activity, index is the mode, flag is keepRecording,
     * count is the aspect mode and VALUE is the LUT id.
     */
    public final Object target;
    public final int index;
    public final boolean flag;
    public final int count;
    public final Object VALUE;

    public CameraTask(CameraController controller, boolean back, TextureView surface, int width, int height) {
        this.kind = 0;
        this.target = controller;
        this.flag = back;
        this.VALUE = surface;
        this.index = width;
        this.count = height;
    }

    public CameraTask(CameraCaptureActivity activity, int mode, boolean keepRecording, int aspectMode2, String lutId) {
        this.kind = 1;
        this.target = activity;
        this.index = mode;
        this.flag = keepRecording;
        this.count = aspectMode2;
        this.VALUE = lutId;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CameraController controller = (CameraController) this.target;
                boolean targetBack = this.flag;
                TextureView surface = (TextureView) this.VALUE;
                // The generation before the increment tags the close and the one after tags the
                // reopen, so a counter at 4 gives 4 and 5.
                int closingGeneration = controller.lifecycleGeneration.get();
                int recoveryGeneration = controller.lifecycleGeneration.incrementAndGet();
                try {
                    // previewFailed is cleared only if an autofocus trigger was active, and
                    // zslSessionDisabled only if lens calibration was active, before those markers
                    // are reset.
                    if (controller.afTriggered) {
                        controller.previewFailed = false;
                    }
                    if (controller.lensCalibrationActive) {
                        controller.zslSessionDisabled = false;
                    }
                    controller.afTriggered = false;
                    controller.lensCalibrationActive = false;
                    controller.rawFlashRoutePending = false;
                    controller.lastCaptureTimestamp = -1L;
                    Logger.info("CameraManagerHelper", "toggleCamera: keep callback thread while waiting onClosed, targetBack=" + targetBack + ", " + controller.describeState());
                    controller.reopenCameraDevice(surface, closingGeneration, recoveryGeneration, "toggle_camera_" + (targetBack ? "back" : "front"), 0L);
                } catch (RuntimeException error) {
                    Logger.error("CameraManagerHelper", "toggleCamera: close request failed", error);
                    controller.finishToggleCamera("release_failed");
                }
                return;
            default:
                CameraCaptureActivity activity = (CameraCaptureActivity) this.target;
                int mode = this.index;
                boolean keepRecording = this.flag;
                int aspectMode2 = this.count;
                String lutId = (String) this.VALUE;
                // A failed import shows no toast and never resumes recording.
                if (activity.importCaptureToAlbum(mode)) {
                    ToastUtils.showToast(activity, activity.getString(R.string.album_import_done), 0);
                    if (keepRecording) {
                        activity.continueRecording(mode, aspectMode2, lutId);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
