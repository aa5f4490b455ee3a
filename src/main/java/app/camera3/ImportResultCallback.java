/*
 * Receives the outcome of processing an imported image and moves it to the UI thread. Going by its
 * log messages, importMode 0 is the DNG path through the RAW camera mode and any other value is
 * the JPEG qualification path. On success, a CameraCallbackTask is posted with the token, output
 * path, index and kind 2 or 3. On failure, the error is logged and a task carrying the token and
 * exception is posted with kind 6 or 7.
 */
package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;
import app.camera.CameraCallbackTask;
import app.util.Logger;

import android.net.Uri;

import androidx.media3.common.util.c_2;

public final class ImportResultCallback {
  public final int importMode;
  public final CameraCaptureActivity activity;
  public final int token;
  public final int index;

  public ImportResultCallback(CameraCaptureActivity activity, int token, int index, int importMode) {
    this.importMode = importMode;
    this.activity = activity;
    this.token = token;
    this.index = index;
  }

  public final void onImportReady(Uri uri, String outputPath) {
    switch (importMode) {
      case 0:
        activity.runOnUiThread(
                new CameraCallbackTask(
                    token, this, outputPath, index, 2));
        return;
      default:
        activity.runOnUiThread(
                new CameraCallbackTask(
                    token, this, outputPath, index, 3));
        return;
    }
  }

  public final void onImportFailed(Exception e) {
    switch (importMode) {
      case 0:
        Logger.error(
            "CameraCaptureActivity",
            "Failed to process imported DNG with RAW camera mode",
            e);
        activity.runOnUiThread(
            new c_2(this, token, e, 6));
        return;
      default:
        Logger.error(
            "CameraCaptureActivity",
            "Failed to process imported JPEG with qualification camera mode",
            e);
        activity.runOnUiThread(
            new c_2(this, token, e, 7));
        return;
    }
  }
}
