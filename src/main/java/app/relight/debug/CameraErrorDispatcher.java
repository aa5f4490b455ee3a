/*
 * Wraps one failure report for a CameraResultCallback as a Runnable, so the error can be handed to
 * an executor or handler and delivered later. Both branches of run pass the stored exception to
 * onFailure, so the action value never changes the outcome.
 */
package app.relight.debug;

import ai.ellalin.network.camera.CameraApiException;

public final class CameraErrorDispatcher implements Runnable {
    public final int action;
    public final CameraResultCallback callback;
    public final CameraApiException error;

    public CameraErrorDispatcher(CameraResultCallback cameraResultCallback, CameraApiException cameraApiException, int i) {
        this.action = i;
        this.callback = cameraResultCallback;
        this.error = cameraApiException;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                this.callback.onFailure(this.error);
                return;
            default:
                this.callback.onFailure(this.error);
                return;
        }
    }
}
