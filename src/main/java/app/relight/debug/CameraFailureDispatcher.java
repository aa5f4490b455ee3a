/*
 * Packages an AuthCallback and a CameraApiException as a Runnable, so the error reaches onError on
 * whatever thread later runs it. Case 0 and the default branch make the same call, so the action
 * value never changes the outcome.
 */
package app.relight.debug;

import ai.ellalin.network.camera.CameraApiException;

public final class CameraFailureDispatcher implements Runnable {
    public final int action;
    public final AuthCallback callback;
    public final CameraApiException error;

    public CameraFailureDispatcher(AuthCallback authCallback, CameraApiException cameraApiException, int i) {
        this.action = i;
        this.callback = authCallback;
        this.error = cameraApiException;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                this.callback.onError(this.error);
                return;
            default:
                this.callback.onError(this.error);
                return;
        }
    }
}
