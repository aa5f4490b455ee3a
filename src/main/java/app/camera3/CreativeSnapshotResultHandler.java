/*
 * Handles the result of freezing a creative effect snapshot and either continues the capture or
 * unwinds it. The constructor stores the capture's request id, start time and output flags. On
 * success, an animal co-photo snapshot is marked as displayed in the shared cache and claimed as
 * the activity's single frozen snapshot, and the capture then proceeds with the stored parameters.
 * Every failure path clears captureInFlight. Only a lifecycle cancellation returns without showing
 * the failure toast.
 */
package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.R;
import animal.collage.snapshot.CreativeEffectSnapshotEnvelope;
import animal.collage.snapshot.AnimalCoPhotoSnapshot;
import pelnerex.gallery.PreparedSelectionCache;
import app.camera.session.CreativeOutcome;
import app.camera.session.CreativeStrategyManager;
import app.camera.session.FailedOutcome;
import app.camera.session.FailureReason;
import app.camera.session.FreezeOutcome;
import app.camera.session.SucceededOutcome;
import app.util.Logger;
import app.util.ToastUtils;

public final class CreativeSnapshotResultHandler {
  public final CameraCaptureActivity activity;
  public final CreativeStrategyManager callback;
  public final int requestId;
  public final long startedAtMs;
  public final boolean preferFullRes;
  public final boolean withOverlay;

  public final void onFreezeResult(CreativeOutcome result) {
      int captureRequestId = requestId;
      long captureStartedAtMs = startedAtMs;
      boolean captureOriginalFile = preferFullRes;
      boolean captureOverlay = withOverlay;
      if (result instanceof SucceededOutcome) {
          CreativeEffectSnapshotEnvelope freezeResult = ((SucceededOutcome) result).snapshot;
          if (freezeResult instanceof CreativeEffectSnapshotEnvelope) {
              try {
                  CreativeEffectSnapshotEnvelope snapshot = freezeResult;
                  if (snapshot.getSnapshot() instanceof AnimalCoPhotoSnapshot) {
                      AnimalCoPhotoSnapshot animalSnapshot = (AnimalCoPhotoSnapshot) snapshot.getSnapshot();
                      PreparedSelectionCache.INSTANCE.markDisplayed(animalSnapshot);
                      // The compareAndSet succeeds only when no snapshot is frozen yet. If another
                      // snapshot already holds the slot, this one is unmarked in the cache before
                      // the throw; if the slot reads as empty again, the loop retries.
                      while (!activity.creativeSnapshot.compareAndSet(null, animalSnapshot)) {
                          if (activity.creativeSnapshot.get() != null) {
                              PreparedSelectionCache.INSTANCE.unmarkDisplayed(animalSnapshot);
                              throw new IllegalStateException("animal_capture_already_frozen");
                          }
                      }
                  }
              } catch (RuntimeException e) {
                  activity.captureInFlight.set(false);
                  // A failure while claiming the snapshot is reported as FREEZE_FAILED, unlike the
                  // FAILURE reported below for errors inside the capture itself.
                  callback.finish(FreezeOutcome.FREEZE_FAILED, CameraCaptureActivity.buildCaptureContext());
                  activity.resetCaptureState();
                  ToastUtils.showToast(activity, activity.getString(R.string.camera_creative_capture_failed), 0);
                  return;
              }
          }
          try {
              activity.captureCreativeSnapshot(freezeResult, captureRequestId, captureStartedAtMs, captureOriginalFile, captureOverlay);
          } catch (RuntimeException | OutOfMemoryError e) {
              activity.cancelPendingCapture();
              activity.captureInFlight.set(false);
              callback.finish(FreezeOutcome.FAILURE, CameraCaptureActivity.buildCaptureContext());
              activity.resetCaptureState();
              ToastUtils.showToast(activity, activity.getString(R.string.camera_creative_capture_failed), 0);
          }
      } else {
          activity.captureInFlight.set(false);
          // Any outcome other than SucceededOutcome must be a FailedOutcome.
          FailureReason creativeError = ((FailedOutcome) result).getError();
          Logger.warn("CameraCaptureActivity", "takePicture: creative snapshot freeze failed, error=" + creativeError.name());
          // A lifecycle cancellation only resets capture state, with no abort and no toast.
          if (creativeError == FailureReason.LIFECYCLE_CANCELLED) {
              activity.resetCaptureState();
              return;
          }
          activity.abortCreativeCapture();
          ToastUtils.showToast(activity, activity.getString(R.string.camera_creative_capture_failed), 0);
      }
  }

  public CreativeSnapshotResultHandler(
      CameraCaptureActivity activity,
      CreativeStrategyManager callback,
      int requestId,
      long startedAtMs,
      boolean preferFullRes,
      boolean withOverlay) {
    this.activity = activity;
    this.callback = callback;
    this.requestId = requestId;
    this.startedAtMs = startedAtMs;
    this.preferFullRes = preferFullRes;
    this.withOverlay = withOverlay;
  }
}
