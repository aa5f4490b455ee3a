package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;
import app.album2.CameraUtils;

/**
 * Self-reposting poll on uiHandler. Kind 0 refreshes the color temperature label every 100 ms, and
 * other kinds request a preview update every 120 ms.
 */
public final class PreviewPollingTask implements Runnable {
  public final int kind;
  public final CameraCaptureActivity activity;

  public PreviewPollingTask(CameraCaptureActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        // The loop ends as soon as the white balance leaves Auto (mode 1) or the expected state stops being 2.
        // Restarting needs a fresh post: the panel's opening, or Auto chosen with the panel open.
        if (activity.whiteBalanceMode == 1
            && activity.expectedPanelState == 2) {
          activity.colorTempKelvin = activity.cameraController.awbTemperatureE;
          activity.colorTempTint = activity.cameraController.awbMode;
          if (activity.viewHolder != null) {
            CameraUtils.INSTANCE.updateColorTemperatureLabel(
                activity.viewHolder, activity.colorTempKelvin, activity.colorTempTint);
          }
          activity.uiHandler.postDelayed(this, 100L);
        }
        return;
      default:
        // The loop stops for good while repeating is inactive, the activity is paused or a capture
        // is in flight.
        if (!activity.isRepeatingActive() || !activity.resumed || activity.captureInFlight.get()) {
          return;
        }
        activity.requestPreviewUpdate();
        activity.uiHandler.postDelayed(this, 120L);
    }
  }
}
