/*
 * Submits a single capture of the controller's repeating request on the current session and
 * reports whether it was sent. It reads the session, builder and generation from the owning
 * CameraController, builds the request, and only submits it if all three are still unchanged.
 */
package app.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import app.util.Logger;

public final class OneShotAfTrigger {
    public final CameraController owner;

    public OneShotAfTrigger(CameraController cameraController) {
        this.owner = cameraController;
    }

    public boolean triggerAfOneShot() {
        CameraCaptureSession currentRequest2 = this.owner.captureSession2;
        CaptureRequest.Builder targetRequestBuilder = this.owner.requestBuilder;
        int generation = this.owner.sessionGeneration;
        if (currentRequest2 == null || targetRequestBuilder == null) {
            return false;
        }
        try {
            CaptureRequest repeatingRequest = this.owner.buildRepeatingRequest(targetRequestBuilder);
            // Building the request can race with session recreation, so all three values are
            // compared again. For example, a generation that moved from 4 to 5 logs "4->5" and
            // returns false.
            if (currentRequest2 == this.owner.captureSession2 && targetRequestBuilder == this.owner.requestBuilder && generation == this.owner.sessionGeneration) {
                currentRequest2.capture(repeatingRequest, this.owner.repeatingCallback, this.owner.backgroundHandler);
                return true;
            }
            Logger.info("CameraManagerHelper",
                    "pointOfInterestAfTriggerStart: skip replaced one-shot request, generation=" + generation + "->" + this.owner.sessionGeneration);
            return false;
        }
        catch (CameraAccessException | IllegalArgumentException | IllegalStateException exception) {
            Logger.log(5, "CameraManagerHelper", "pointOfInterestAfTriggerStart: skip stale one-shot request", exception);
            return false;
        }
    }
}
