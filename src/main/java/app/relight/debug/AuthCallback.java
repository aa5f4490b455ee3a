/*
 * Receives a session check's outcome: onSuccess, or onError with the API exception.
 */
package app.relight.debug;

import ai.ellalin.network.camera.CameraApiException;

public interface AuthCallback {
    void onError(CameraApiException exception);

    void onSuccess();
}
