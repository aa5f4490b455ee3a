/*
 * Resets still-capture fallback flags on the shared controller so realtime preview outputs can be
 * tried again; the arguments are captured at construction and applied when run. Nothing changes
 * unless fallbackActive is set and at least one of the two session flags is set. The final two
 * assignments then depend on retryEnabled.
 */
package app.camera;

import app.util.Logger;

/**
 * Clears still-capture stream fallbacks so realtime preview outputs are retried.
 */
public final class ReleaseRetryTask implements Runnable {
    public final CameraController session;
    public final boolean fallbackActive;
    public final boolean retryEnabled;
    public final long timestampNanos;

    public ReleaseRetryTask(CameraController session, boolean fallbackActive, boolean retryEnabled, long timestampNanos) {
        this.session = session;
        this.fallbackActive = fallbackActive;
        this.retryEnabled = retryEnabled;
        this.timestampNanos = timestampNanos;
    }

    @Override
    public void run() {
        CameraController session = this.session;
        boolean fallbackActive = this.fallbackActive;
        boolean retryEnabled = this.retryEnabled;
        long timestampNanos = this.timestampNanos;
        // The locals read session.afTriggered and session.lensCalibrationActive under other names;
        // the inner checks read the fields again and clear each pair only when its own flag is
        // set.
        boolean previousPreviewFailed = session.afTriggered;
        boolean previousAfTriggered = session.lensCalibrationActive;
        if (fallbackActive) {
            if (previousPreviewFailed || previousAfTriggered) {
                if (session.afTriggered) {
                    session.previewFailed = false;
                    session.afTriggered = false;
                }
                if (session.lensCalibrationActive) {
                    session.zslSessionDisabled = false;
                    session.lensCalibrationActive = false;
                }
                session.rawFlashRoutePending = retryEnabled;
                // With retry disabled, the timestamp is set to -1 instead of the captured time.
                session.lastCaptureTimestamp = retryEnabled ? timestampNanos : -1L;
                Logger.info("CameraManagerHelper",
                        "releaseStillCaptureOutputs: retry realtime preview outputs after still-capture stream fallback.");
            }
        }
    }
}
