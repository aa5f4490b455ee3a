/*
 * Turns gestures on the preview into point-of-interest metering and handles callbacks from the
 * permission carousel. handlePointOfInterest converts a touch into photo-local coordinates. A long
 * press then locks a point; a tap applies a continuous metering point, commits it with the
 * repeating request and starts a 5-second timeout. onExposureInteraction suspends that timeout
 * while exposure is being adjusted and renews it afterward. Both lock on the same
 * PointOfInterestController, so their updates cannot interleave. The three carousel callbacks
 * choose an analytics event from the camera permission denial count (zero or less, one, more than
 * one); onPrevious and onNext then request permission or open the settings.
 */
package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;
import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import app.camera.CameraController;
import app.camera.CameraConfig;
import app.camera.MeteringState;
import app.camera.PointOfInterestController;
import app.image.NativeBridgeHandler;
import app.lumaq.support.LumaUtils;
import app.postcard.CarouselListener;
import app.postcard.PostcardGeometry;
import app.util.Logger;

import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.EnumSet;

public final class CameraInteractionHandler implements CarouselListener {

  public final CameraCaptureActivity activity;

  public CameraInteractionHandler(CameraCaptureActivity activity) {
      this.activity = activity;
  }

  /**
   * A value of true suspends the continuous timeout and false renews it. After a suspension,
   * readyAt is -1 and cancelled is true; releasing at uptime 20000 sets readyAt to 25000 and
   * reschedules the timeout.
   */
  public void onExposureInteraction(boolean active) {
      CameraController coordinator = activity.cameraController;
      PointOfInterestController poiCtrl = coordinator.poiController;
      CameraConfig session = coordinator.buildAeState(coordinator.requestBuilder);
      synchronized (poiCtrl) {
          MeteringState current = poiCtrl.stateHolder.snapshot();
          // True while a continuous POI of the current generation is in effect.
          boolean continuous = current.state == 2 && current.version == poiCtrl.generation;
          if (!active) {
              if (continuous) {
                  long now = SystemClock.uptimeMillis();
                  // The timeout is renewed only if this method suspended it for the current
                  // generation. A timeout that was never suspended keeps its original deadline.
                  if (poiCtrl.timing.generation == current.version && poiCtrl.timing.cancelled) {
                      poiCtrl.timing.readyAt = now + 5000L;
                      poiCtrl.timing.cancelled = false;
                      poiCtrl.scheduleContinuousTimeout(current.version, session);
                      Logger.info("CameraPOI",
                              "continuous POI timeout renewed after exposure interaction: generation=" + current.version
                              + ", timeoutMs=5000");
                  }
              }
              return;
          }
          if (continuous) {
              // A readyAt of -1 means the timeout is already suspended, so repeated active calls
              // cancel it only once.
              if (poiCtrl.timing.generation == current.version && poiCtrl.timing.readyAt != -1L) {
                  poiCtrl.timing.readyAt = -1L;
                  poiCtrl.timing.cancelled = true;
                  poiCtrl.cancelTimeouts(false);
                  Logger.info("CameraPOI",
                          "continuous POI timeout suspended for exposure interaction: generation=" + current.version);
              }
          }
      }
  }

  // type: 1 = tap, 2 = long press
  public void handlePointOfInterest(final float x, final float y, int type) {
      if (type == 1) {
          activity.onPreviewTapped();
      }
      // Geometry is used only when the preview is ready and an overlay exists; otherwise the raw
      // view coordinates pass through unchanged.
      PostcardGeometry current = activity.isPreviewReady() && activity.postcardOverlay != null
              ? activity.postcardOverlay.geometryOrNull()
              : null;
      CameraController coordinator = activity.cameraController;
      float localX = x;
      float localY = y;
      if (current != null) {
          // The photo's translation is subtracted; for example, a tap at x=300 with
          // photoTranslationX=40 becomes localX=260.
          localX = x - current.photoTranslationX;
          localY = y - current.photoTranslationY;
      }
      final float finalX = localX;
      final float finalY = localY;
      CameraConfig session = coordinator.buildAeState(coordinator.requestBuilder);
      // The method gives up without touching metering when there is no AE config, the session is
      // not configured, or the camera is closing.
      if (session == null || !coordinator.sessionConfigured || coordinator.closing) {
          Logger.warn("CameraManagerHelper", "handlePointOfInterest: preview unavailable, interaction="
                  + (type == 2 ? "LONG_PRESS" : type == 1 ? "TAP" : "null")
                  + ", camera=" + coordinator.cameraId
                  + ", sessionGeneration=" + coordinator.sessionGeneration);
          return;
      }
      synchronized (coordinator.poiController) {
          if (type == 2) {
              coordinator.poiController.lockPointOfInterest(finalX, finalY, session);
          } else {
              PointOfInterestController poiCtrl = coordinator.poiController;
              // Existing timeouts and any long-press lock are cleared before the new point is
              // applied, so no earlier lock can outlive a tap.
              poiCtrl.cancelTimeouts(true);
              poiCtrl.clearLock();
              EnumSet activeMeters = PointOfInterestController.applyPointOfInterest(finalX, finalY, session);
              // An empty set means no metering component took the point, so the state is reset to
              // the fallback.
              if (activeMeters.isEmpty()) {
                  Logger.warn("CameraPOI", "handlePointOfInterest: continuous POI failed, camera=" + session.cameraId + ", session=" + session.lensFacing);
                  poiCtrl.fallbackReset(session);
                  return;
              }
              // The new MeteringState's version tags the request and, once the commit succeeds,
              // becomes the controller's generation.
              NativeBridgeHandler submitted = poiCtrl.stateHolder.startMetering(finalX, finalY, activeMeters);
              PointOfInterestController.tagRequest(((MeteringState) submitted.primary).version, session);
              // If the commit fails, the same fallback reset runs and the generation, camera and
              // session fields keep their earlier values.
              if (!session.primaryTarget.owner.updateRepeatingRequest("pointOfInterestTap")) {
                  Logger.warn("CameraPOI", "handlePointOfInterest: continuous POI commit failed, camera=" + session.cameraId + ", session=" + session.lensFacing);
                  poiCtrl.fallbackReset(session);
                  return;
              }
              // These fields are recorded only after a successful commit, so the continuous check
              // in onExposureInteraction matches only an accepted point.
              poiCtrl.lockedCameraId = session.cameraId;
              poiCtrl.sessionId = session.lensFacing;
              poiCtrl.generation = ((MeteringState) submitted.primary).version;
              long now = SystemClock.uptimeMillis();
              // The timeout is tied to this generation, which lets a later tap with a newer
              // version make this deadline stale.
              poiCtrl.timing.generation = poiCtrl.generation;
              poiCtrl.timing.readyAt = now + 5000L;
              poiCtrl.timing.cancelled = false;
              poiCtrl.scheduleContinuousTimeout(poiCtrl.generation, session);
              Logger.info("CameraPOI", "continuous POI accepted: camera=" + session.cameraId
                      + ", session=" + session.lensFacing + ", previewPoint=" + finalX + "x" + finalY
                      + ", crop=" + PointOfInterestController.getActiveArea(session)
                      + ", timeoutMs=5000"
                      + ", components=" + activeMeters
                      + ", afRegions=" + Arrays.toString(session.requestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS))
                      + ", aeRegions=" + Arrays.toString(session.requestBuilder.get(CaptureRequest.CONTROL_AE_REGIONS)));
              poiCtrl.host.onPointOfInterestAccepted();
              poiCtrl.host.onMeteringStateCommitted(submitted.primary);
          }
      }
  }

  @Override
  public void onSettled() {
    // For example, a count of 1 tracks the once-rejected swipe event, and a count of 2 or more
    // tracks the no-permission event.
    int permissionDenialCount = LumaUtils.getCameraPermissionDenialCount();
    AnalyticsTracker.track(
        permissionDenialCount <= 0
            ? AnalyticsEvent.SAMPLE_PREVIEW_SWIPE
            : permissionDenialCount == 1
                ? AnalyticsEvent.ONCE_REJECT_SAMPLE_PREVIEW_SWIPE
                : AnalyticsEvent.NO_PERMISSION_SAMPLE_PREVIEW_SWIPE);
  }

  @Override
  public void onPrevious() {
    int permissionDenialCount = LumaUtils.getCameraPermissionDenialCount();
    AnalyticsTracker.track(
        permissionDenialCount <= 0
            ? AnalyticsEvent.NO_PERMISSION_SHUTTER_NEW_CLICK
            : permissionDenialCount == 1
                ? AnalyticsEvent.ONCE_REJECT_NO_PERMISSION_SHUTTER_CLICK
                : AnalyticsEvent.NO_PERMISSION_SHUTTER_CLICK);
    // After tracking, a permission request is made with "shutter" as its source.
    activity.requestPermissionFor("shutter");
  }

  @Override
  public void onNext() {
    int permissionDenialCount = LumaUtils.getCameraPermissionDenialCount();
    AnalyticsTracker.track(
        permissionDenialCount <= 0
            ? AnalyticsEvent.GRANT_PERMISSION_NEW_CLICK
            : permissionDenialCount == 1
                ? AnalyticsEvent.ONCE_REJECT_GRANT_PERMISSION_CLICK
                : AnalyticsEvent.GRANT_PERMISSION_CLICK);
    activity.openPermissionSettings();
  }
}
