/*
 * Delayed step of a capture that submits a prepared selection, but only while that capture is
 * still current. It does nothing if the token is stale, capturing has stopped, the activity is not
 * resumed or capture is disallowed. It abandons the capture when the material or analytics values
 * are missing. Otherwise it builds a PreparedSelection from the identity, the catalog's config and
 * schema versions, the material, the regions and the values, and submits it.
 */
package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;
import pelnerex.gallery.PelneRexAnalyticsValues;
import pelnerex.gallery.PelneRexIdentity;
import pelnerex.gallery.PlayMaterialsCatalog;
import pelnerex.gallery.PreparedMaterial;
import pelnerex.gallery.PreparedSelection;

import java.util.List;

public final class DeferredCaptureTask implements Runnable {
  public final CameraCaptureActivity activity;
  public final long token;
  public final PreparedMaterial request;
  public final PelneRexAnalyticsValues config;
  public final PelneRexIdentity listener;
  public final PlayMaterialsCatalog crop;
  public final List regions;

  public DeferredCaptureTask(
      CameraCaptureActivity activity,
      long token,
      PreparedMaterial request,
      PelneRexAnalyticsValues config,
      PelneRexIdentity listener,
      PlayMaterialsCatalog crop,
      List regions) {
    this.activity = activity;
    this.token = token;
    this.request = request;
    this.config = config;
    this.listener = listener;
    this.crop = crop;
    this.regions = regions;
  }

  @Override
  public final void run() {
    // For example, token 7 running after captureId has moved to 8 returns quietly without
    // abandoning the newer capture.
    if (token != activity.captureId
        || !activity.capturing
        || !activity.resumed
        || !activity.isCaptureAllowed()) {
      return;
    }
    if (request == null || config == null) {
      activity.abandonCapture(token);
      return;
    }
    activity.submitSelection(
        new PreparedSelection(
            listener, crop.getConfigVersion(), crop.getSchemaVersion(), request, regions, config),
        token,
        false);
  }
}
