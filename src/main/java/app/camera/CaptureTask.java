/*
 * Runs one of four pieces of deferred camera work on a CameraController, chosen by kind; token
 * carries the generation or version the work was scheduled for. The branches compare token against
 * the owner's current sessionGeneration or the focus tracker's version, so work scheduled for an
 * earlier session or zoom request is dropped.
 */
package app.camera;

import ai.ellalin.lumaq.CameraCaptureActivity;

import android.os.SystemClock;
import android.view.TextureView;

import app.util.Logger;

/** Deferred camera tasks; {@code kind} selects which one runs for the given token. */
public final class CaptureTask implements Runnable {
    public final CameraController owner;
    public final int token;
    public final int kind;

    public CaptureTask(CameraController owner, int token, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.token = token;
    }

    @Override
    public final void run() {
        // Kind 0 resumes a deferred rebuild of still-capture outputs after a preview frame, and it
        // acts only while lutApplied is set.
        switch (kind) {
            case 0:
                CameraController owner = this.owner;
                int presentedGeneration = token;
                if (owner.lutApplied) {
                    // A frame from an older session is only logged, and both flags stay set for a
                    // later run.
                    if (presentedGeneration != owner.sessionGeneration) {
                        Strings.logAppendInt(Strings.buildIntString(presentedGeneration, "resumeDeferredStillCaptureOutputReconfigurationAfterPreviewFrame: ignore stale TextureView frame; presentedSessionGeneration=", ", currentSessionGeneration="), "CameraManagerHelper", owner.sessionGeneration);
                    } else if (!owner.cvDeliveryStopped) {
                        owner.lutApplied = false;
                        Logger.info("CameraManagerHelper", "resumeDeferredStillCaptureOutputReconfigurationAfterPreviewFrame: no deferred configuration remains");
                    } else {
                        TextureView textureView = owner.textureView;
                        boolean textureAvailable = textureView != null && textureView.isAvailable();
                        // A closing owner, an unconfigured session, a null captureSession2 or an
                        // unavailable TextureView keeps the work deferred, with both flags still
                        // set.
                        if (owner.closing || !owner.sessionConfigured || owner.captureSession2 == null || !textureAvailable) {
                            Strings.logAppendBool(new StringBuilder("resumeDeferredStillCaptureOutputReconfigurationAfterPreviewFrame: keep deferred; previewPaused=").append(owner.closing).append(", sessionConfigured=").append(owner.sessionConfigured).append(", textureAvailable="), textureAvailable, "CameraManagerHelper");
                        } else {
                            // Both flags are cleared before the restart, so a later run of this
                            // task finds nothing deferred and does not rebuild a second time.
                            owner.lutApplied = false;
                            owner.cvDeliveryStopped = false;
                            owner.finishToggleCamera("deferred_still_capture_outputs_resume_frame");
                            Logger.info("CameraManagerHelper", "resumeDeferredStillCaptureOutputReconfigurationAfterPreviewFrame: fresh TextureView frame presented; rebuild session with previewSize=" + owner.previewSize2);
                            owner.restartPreviewForStillCaptureOutputs("deferred_still_capture_outputs_after_resume_frame");
                        }
                    }
                }
                return;
            case 1:
                CameraController owner2 = this.owner;
                // Kind 1 reissues the repeating request only if the session generation is
                // unchanged and the session is still configured.
                if (token == owner2.sessionGeneration && owner2.sessionConfigured) {
                    owner2.updateRepeatingRequest("autoWhiteBalanceTransitionCompleted");
                }
                return;
            case 2:
                CameraController owner3 = this.owner;
                int requestGeneration = token;
                // The finally clears analysisPending whether the work ran, was skipped or threw,
                // so the flag never stays set after this task.
                try {
                    // All five conditions must hold: same generation, aeLocked3 off, not closing,
                    // session configured and autofocus not locked. The commit also needs
                    // isUltraWideZoomDevice.
                    if (requestGeneration == owner3.sessionGeneration && !owner3.aeLocked3 && !owner3.closing && owner3.sessionConfigured && !owner3.autoFocusLocked.get()) {
                        if (owner3.isUltraWideZoomDevice()) {
                            owner3.commitWhiteBalance();
                            owner3.postPreviewUpdate(owner3.shouldRefreshWhiteBalance());
                        }
                    }
                } finally {
                    owner3.analysisPending.set(false);
                }
                return;
            default:
                CameraController owner4 = this.owner;
                int zoomToken = token;
                // The default kind handles a zoom metadata timeout, checking and clearing focus
                // state under the tracker's lock.
                FocusState2 focusState2 = owner4.afTracker;
                long uptimeMillis = SystemClock.uptimeMillis();
                synchronized (focusState2) {
                    // Returns early if the tracker is no longer locked, has moved to another
                    // version, or the uptime clock is still before lockedAt.
                    if (!focusState2.locked || focusState2.version != zoomToken || uptimeMillis < focusState2.lockedAt) {
                        return;
                    }
                    // The map key is targetDistance in thousandths, rounded; for example, 0.5
                    // gives 500.
                    focusState2.map.remove(Integer.valueOf(Math.round(focusState2.targetDistance * 1000.0f)));
                    focusState2.lastValue = null;
                    focusState2.reset();
                }
                // The warning and the activity callback happen after the lock is released, so the
                // activity is never called while the tracker lock is held.
                Logger.warn("CameraManagerHelper", "logicalZoomPreview: metadata timeout, token=" + zoomToken);
                CameraCaptureActivity activity = owner4.activity2;
                // activity2 may be null, and then only the warning is logged.
                if (activity != null) {
                    activity.onZoomPreviewTimeout();
                    return;
                }
                return;
        }
    }
}
