/*
 * For each completed preview capture, first checks that the session is the controller's current
 * configured one. If it is, the result may go to the point-of-interest controller and a limited
 * run of trace lines is logged. It is then passed to processCaptureResult, either directly or, on
 * devices matched by isHonorDevice, under captureLock2 after a second session check.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;

import app.util.Logger;

/**
 * Repeating-request callback for the preview session. Results of the current session are passed on to the
 * controller and the POI controller; results of stale sessions are logged a few times and dropped.
 */
public final class PreviewCaptureCallback extends CameraCaptureSession.CaptureCallback {
  public final CameraController owner;

  public PreviewCaptureCallback(CameraController owner) {
    this.owner = owner;
  }

  @Override
  public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
    super.onCaptureCompleted(session, request, result);
    // Read before any work, so the locked path can tell whether the session generation changed in
    // the meantime.
    final int callbackId = owner.sessionGeneration;
    if (session == owner.captureSession2 && owner.sessionConfigured) {
      // A null metering snapshot skips the point-of-interest step but not the processing of the
      // result.
      CameraConfig meteringSnapshot = owner.buildAeState(owner.requestBuilder);
      if (meteringSnapshot != null) {
        PointOfInterestController poi = owner.poiController;
        // The POI state and its locked camera, session id and generation are read together under
        // the controller's own lock.
        synchronized(poi) {
          MeteringState state = poi.stateHolder.snapshot();
          Object tag = result.getRequest().getTag();
          // The request tag may wrap the snapshot in a TaggedValue; any other tag type gives no
          // snapshot, so nothing is forwarded.
          if (tag instanceof TaggedValue) {
            tag = ((TaggedValue) tag).value;
          }
          CameraSnapshot snapshot;
          if (tag instanceof CameraSnapshot) {
            snapshot = (CameraSnapshot) tag;
          } else {
            snapshot = null;
          }
          if (snapshot != null) {
            final int stateValue = state.state;
            final long version = state.version;
            final String meteringCameraId = meteringSnapshot.cameraId;
            final int meteringLensFacing = meteringSnapshot.lensFacing;
            final String lockedCameraId = poi.lockedCameraId;
            final int sessionId = poi.sessionId;
            final long currentSequence = poi.generation;
            final String snapshotCameraId = snapshot.cameraId;
            final int lensFacing = snapshot.lensFacing;
            final long timestamp = snapshot.timestamp;
            // Accept the result only when the POI state, the metering snapshot and the request tag all match.
            if (stateValue == 3 && lockedCameraId != null && lockedCameraId.equals(meteringCameraId) && sessionId == meteringLensFacing && currentSequence == version && snapshotCameraId.equals(meteringCameraId) && lensFacing == meteringLensFacing && timestamp == currentSequence) {
              poi.onCaptureResult(result, meteringSnapshot, state);
            }
          }
        }
      }

      // Each result logs one trace line while afMode2 is positive and counts it down; afMode2 = 5
      // gives frames 1 to 5 over the next five results.
      if (owner.afMode2 > 0) {
        int stage = 6 - owner.afMode2;
        --owner.afMode2;
        StringBuilder builder = new StringBuilder();

        builder.append("blueFlashTrace: previewResult id=");
        Strings.appendIntPair(builder, owner.captureGeneration, ", frame=", stage, ", ");
        StringBuilder persisted = builder.append(owner.describeState());
        persisted.append(", request=");
        persisted.append(CameraController.describeRequest(request));
        StringBuilder withResult = persisted.append(", result=");
        withResult.append(CameraController.describeCaptureState(result));
        Logger.info("CameraManagerHelper", withResult.toString());
      }

      // When neither the manufacturer nor the brand matches, the result is processed right away
      // without taking the lock.
      if (!CameraController.isHonorDevice(Build.MANUFACTURER) && !CameraController.isHonorDevice(Build.BRAND)) {

        CameraController.processCaptureResult(owner, result, callbackId);
        return;
      }

      // On these devices the result is handled under the capture lock after re-checking the session.
      synchronized(owner.captureLock2) {
        // If the session was replaced, reconfigured or given a new generation between the first
        // check and taking the lock, this result is dropped.
        if (session != owner.captureSession2 || !owner.sessionConfigured || callbackId != owner.sessionGeneration) {
          return;
        }

        CameraController.processCaptureResult(owner, result, callbackId);
      }
    } else {
      // Stale results are logged only while captureAttempts is below 3; starting from 0, that
      // allows three lines.
      if (owner.captureAttempts < 3) {

        Logger.info("CameraManagerHelper", "previewCaptureCallback: ignore stale preview result, session=" + session + ", currentSession=" + owner.captureSession2 + ", generation=" + owner.sessionGeneration + ", frame=" + result.getFrameNumber());
        ++owner.captureAttempts;
      }
    }
  }


}
