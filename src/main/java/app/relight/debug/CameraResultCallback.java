/*
 * Receiver for the outcome of a camera API call: either an exception or a result object.
 */
package app.relight.debug;

import ai.ellalin.network.camera.CameraApiException;

public interface CameraResultCallback {
    void onFailure(CameraApiException cameraApiException);

    void onSuccess(Object obj);
}
