/*
 * Runnable that either reports a camera error to the capture activity or ends a capture loading
 * state as a watchdog, with kind choosing the branch. Kind 0 logs the error together with the
 * activity's preview and mode state, records and tracks it, cancels any pending capture and stops
 * the preview, then shows either a permission request or a toast. Any other kind treats key as a
 * loading token and finishes that loading only if the activity still has a start time for it.
 */
package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;
import app.camera.Strings;
import app.util.Logger;
import app.util.ToastUtils;

import android.os.SystemClock;
import android.util.SparseLongArray;

public final class CameraErrorTask implements Runnable {
  public final int kind;
  public final CameraCaptureActivity activity;
  public final int key;
  public final String detail;

  public CameraErrorTask(CameraCaptureActivity activity, int key, String detail, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.key = key;
    this.detail = detail;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        {
          int i = key;
          String str = detail;
          String reason;
          // Reason codes 1 to 4 map to names for the log line; any other code is logged as the
          // text "null".
          switch (i) {
            case 1: reason = "UNKNOWN"; break;
            case 2: reason = "PERMISSION_DENIED"; break;
            case 3: reason = "DEVICE_ERROR"; break;
            case 4: reason = "OPEN_FAILED"; break;
            default: reason = "null"; break;
          }
          // The log is written before any teardown below, so the preview and mode fields it prints
          // show the state at the moment of the error.
          Logger.error("CameraCaptureActivity",
              new StringBuilder("onCameraError: reason=")
                  .append(reason)
                  .append(", message=")
                  .append(str)
                  .append(", resumed=")
                  .append(activity.resumed)
                  .append(", realtimePreviewRequested=")
                  .append(activity.realtimePreviewRequested)
                  .append(", previewLutGeneration=")
                  .append(activity.previewLutGeneration)
                  .append(", mode=")
                  .append(activity.modeName(activity.cameraModeState))
                  .append(", camera=")
                  .append(activity.activeCameraId())
                  .toString());
          activity.recordCameraEvent("camera_error");
          activity.previewActive = false;
          activity.trackEvent("camera_error");
          activity.cancelPendingCapture();
          activity.setPreviewRunning(false);
          // Code 2 is PERMISSION_DENIED, which sends the user to a permission request instead of a
          // toast; the toast length argument 1 is the long duration.
          if (i == 2) {
            Logger.warn(
                "CameraCaptureActivity",
                "Camera permission unavailable during recovery.");
            activity.showPermissionRequest("camera_error");
          } else {
            ToastUtils.showToast(
                activity,
                "Camera Error: " + str,
                1);
          }
          return;
        }
      default:
        {
          // Watchdog: finish a capture loading state that is still registered.
          SparseLongArray startTimes = activity.captureLoadingStarts;
          if (startTimes.indexOfKey(key) >= 0) {
            // Elapsed time since loading began; for example, a start at 10000 ms and a current
            // time of 13500 ms logs elapsedMs=3500.
            long elapsedMs = SystemClock.elapsedRealtime() - startTimes.get(key);
            Logger.warn(
                "CameraCaptureActivity",
                Strings.buildMixed(key, "captureLoading: watchdog finish mode=", detail, ", token=", ", elapsedMs=")
                    .append(elapsedMs)
                    .toString());
            // A token that has already finished is missing from the array, so the watchdog then
            // does nothing and a loading state is never finished twice.
            activity.finishCaptureLoading(key);
          }
          return;
        }
    }
  }
}
