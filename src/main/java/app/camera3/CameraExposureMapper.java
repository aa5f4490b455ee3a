/*
 * Computes an integer status for a frame timestamp by asking the controller's focus tracker first
 * and then its exposure tracker. Status 1 is the pass-through value, and any other value from the
 * focus step is returned at once. While the focus tracker is locked, the call either expires the
 * lock, or gets a status from the tracker's manual settings and, on 1, commits the target focus
 * distance. The exposure tracker is asked only when the controller allows zoom.
 */
package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;

import app.camera.CameraController;
import app.camera.FocusState2;

import android.os.SystemClock;

import java.util.function.LongToIntFunction;

public final class CameraExposureMapper implements LongToIntFunction {
    public final CameraCaptureActivity activity;

    public CameraExposureMapper(CameraCaptureActivity cameraCaptureActivity) {
        this.activity = cameraCaptureActivity;
    }

    @Override // java.util.function.LongToIntFunction
    public final int applyAsInt(long timestampNs) {
        CameraController cameraController = this.activity.cameraController;
        int result = 1;
        if (cameraController == null) {
            // With no controller, the neutral status 1 is returned.
            return 1;
        }
        FocusState2 focusState2 = cameraController.afTracker;
        int gen = cameraController.sessionGeneration;
        long nowMs = SystemClock.uptimeMillis();
        // Locks on the tracker so that its fields are read and reset as one step against other
        // holders of the same lock.
        synchronized (focusState2) {
            if (focusState2.locked) {
                // The lock expires when the session generation differs from lastFocusId or when
                // uptime has reached lockedAt.
                if (gen != focusState2.lastFocusId || nowMs >= focusState2.lockedAt) {
                    if (nowMs < focusState2.lockedAt) {
                        focusState2.reset();
                    } else {
                        // Removes the cached entry keyed by the target distance in thousandths;
                        // for example, 0.25f becomes key 250. lastValue is cleared before the
                        // reset.
                        focusState2.map.remove(Integer.valueOf(Math.round(focusState2.targetDistance * 1000.0f)));
                        focusState2.lastValue = null;
                        focusState2.reset();
                    }
                } else {
                    result = focusState2.manualSettings.getCaptureStatus(focusState2.lastFocusId, focusState2.version, timestampNs);
                    // On status 1 the pending key and the target distance become current before
                    // the lock is reset.
                    if (result == 1) {
                        focusState2.lastKey = focusState2.pendingKey;
                        focusState2.focusDistance = focusState2.targetDistance;
                        focusState2.reset();
                    }
                }
            }
        }
        if (result != 1) {
            return result;
        }
        if (cameraController.canUseZoom()) {
            return cameraController.aeTracker.getCaptureStatus(cameraController.sessionGeneration, cameraController.frameGate.getSequenceId(), timestampNs);
        }
        return 1;
    }
}
