/*
 * Follows the life of one configured capture session, tagged by sessionId and requestId. Every
 * callback logs through CameraController.logSessionLifecycle with its own event code, flags for
 * which of the four output surfaces exist, and repeatingEnabled. A configure success or failure
 * hands the values captured at construction to a PreviewSessionReady or PreviewConfigureFailure
 * task, run by ThreadPools under the name camera.lifecycle.release. Closing drops the session's
 * reference token on the owner, and surface preparation is logged with the surface's role.
 */
package app.camera;

import ai.ellalin.lumaq.diagnostics.SessionEventFilter;
import app.util.ThreadPools;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.util.Size;
import android.view.Surface;

public final class SessionStateCallback extends CameraCaptureSession.StateCallback {
    public final CameraController owner;
    public final SessionEventFilter diagnostics;
    /**
     * sessionId and requestId tag every log entry and are passed on to the follow-up tasks.
     */
    public final int sessionId;
    public final int requestId;
    public final Surface directPreviewSurface;
    public final Surface yuvSurface;
    public final Surface jpegSurface;
    public final Surface rawSurface;
    public final boolean repeatingEnabled;
    public final boolean flashEnabled;
    public final boolean zslEnabled;
    /**
     * A nonzero token whose reference owner.decrementRef drops when the session closes; zero means
     * none is held.
     */
    public final long releaseToken;
    public final boolean closeDeferred;
    /**
     * Fixed at construction, so the tasks receive the cancellation state from when this callback
     * was created, not from when it fires.
     */
    public final boolean cancelled;
    public final CaptureRequest.Builder repeatBuilder;
    public final boolean lockAe;
    public final SwipeHintController precaptureTracker;
    public final Size outputSize;
    public final int sessionFlags;
    public final boolean nonRawFlash;
    public final Surface previewSurface;

    public SessionStateCallback(
            CameraController owner,
            SessionEventFilter diagnostics,
            int sessionId,
            int requestId,
            Surface directPreviewSurface,
            Surface yuvSurface,
            Surface jpegSurface,
            Surface rawSurface,
            boolean repeatingEnabled,
            boolean flashEnabled,
            boolean zslEnabled,
            long releaseToken,
            boolean closeDeferred,
            boolean cancelled,
            CaptureRequest.Builder repeatBuilder,
            boolean lockAe,
            SwipeHintController precaptureTracker,
            Size outputSize,
            int sessionFlags,
            boolean nonRawFlash,
            Surface previewSurface) {
        this.owner = owner;
        this.diagnostics = diagnostics;
        this.sessionId = sessionId;
        this.requestId = requestId;
        this.directPreviewSurface = directPreviewSurface;
        this.yuvSurface = yuvSurface;
        this.jpegSurface = jpegSurface;
        this.rawSurface = rawSurface;
        this.repeatingEnabled = repeatingEnabled;
        this.flashEnabled = flashEnabled;
        this.zslEnabled = zslEnabled;
        this.releaseToken = releaseToken;
        this.closeDeferred = closeDeferred;
        this.cancelled = cancelled;
        this.repeatBuilder = repeatBuilder;
        this.lockAe = lockAe;
        this.precaptureTracker = precaptureTracker;
        this.outputSize = outputSize;
        this.sessionFlags = sessionFlags;
        this.nonRawFlash = nonRawFlash;
        this.previewSurface = previewSurface;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        // Surfaces are logged only as present-or-absent flags; the trailing null means no surface
        // role applies to this event.
        CameraController.logSessionLifecycle(owner,
                diagnostics,
                1,
                session,
                sessionId,
                requestId,
                directPreviewSurface != null,
                yuvSurface != null,
                jpegSurface != null,
                rawSurface != null,
                repeatingEnabled,
                null);
        // The follow-up gets this callback, the session and the captured capture settings; of the
        // surfaces it gets only the yuv and direct-preview ones.
        ThreadPools.executeNamed("camera.lifecycle.release", new PreviewSessionReady(
                this,
                sessionId,
                requestId,
                session,
                flashEnabled,
                zslEnabled,
                releaseToken,
                closeDeferred,
                cancelled,
                repeatBuilder,
                yuvSurface,
                directPreviewSurface,
                lockAe,
                precaptureTracker,
                outputSize,
                sessionFlags,
                nonRawFlash));
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        CameraController.logSessionLifecycle(owner,
                diagnostics,
                2,
                session,
                sessionId,
                requestId,
                directPreviewSurface != null,
                yuvSurface != null,
                jpegSurface != null,
                rawSurface != null,
                repeatingEnabled,
                null);
        // The failure task gets fewer values: no release token, repeat builder or surfaces, so
        // within this class the token is released only from onClosed.
        ThreadPools.executeNamed("camera.lifecycle.release", new PreviewConfigureFailure(
                this,
                sessionId,
                requestId,
                session,
                cancelled,
                nonRawFlash,
                precaptureTracker,
                zslEnabled,
                outputSize,
                sessionFlags));
    }

    @Override
    public void onReady(CameraCaptureSession session) {
        // onReady, onActive and onCaptureQueueEmpty only log, each with its own event code.
        CameraController.logSessionLifecycle(owner,
                diagnostics,
                3,
                session,
                sessionId,
                requestId,
                directPreviewSurface != null,
                yuvSurface != null,
                jpegSurface != null,
                rawSurface != null,
                repeatingEnabled,
                null);
    }

    @Override
    public void onActive(CameraCaptureSession session) {
        CameraController.logSessionLifecycle(owner,
                diagnostics,
                4,
                session,
                sessionId,
                requestId,
                directPreviewSurface != null,
                yuvSurface != null,
                jpegSurface != null,
                rawSurface != null,
                repeatingEnabled,
                null);
    }

    @Override
    public void onCaptureQueueEmpty(CameraCaptureSession session) {
        CameraController.logSessionLifecycle(owner,
                diagnostics,
                5,
                session,
                sessionId,
                requestId,
                directPreviewSurface != null,
                yuvSurface != null,
                jpegSurface != null,
                rawSurface != null,
                repeatingEnabled,
                null);
    }

    @Override
    public void onClosed(CameraCaptureSession session) {
        CameraController.logSessionLifecycle(owner,
                diagnostics,
                7,
                session,
                sessionId,
                requestId,
                directPreviewSurface != null,
                yuvSurface != null,
                jpegSurface != null,
                rawSurface != null,
                repeatingEnabled,
                null);
        // A zero token was never acquired, so there is nothing to decrement.
        if (releaseToken != 0L) {
            owner.decrementRef(releaseToken);
        }
    }

    @Override
    public void onSurfacePrepared(CameraCaptureSession session, Surface surface) {
        // Compared by identity in a fixed order, and the first match wins: if the preview and
        // direct-preview fields hold the same Surface, it is reported as preview, and a surface
        // matching none is unknown.
        String role = surface == previewSurface
                ? "preview"
                : surface == directPreviewSurface
                        ? "direct_preview"
                        : surface == yuvSurface
                                ? "yuv"
                                : surface == jpegSurface
                                        ? "jpeg"
                                        : surface == rawSurface
                                                ? "raw"
                                                : "unknown";
        // Only this event passes a role string as the last argument.
        CameraController.logSessionLifecycle(owner,
                diagnostics,
                6,
                session,
                sessionId,
                requestId,
                directPreviewSurface != null,
                yuvSurface != null,
                jpegSurface != null,
                rawSurface != null,
                repeatingEnabled,
                role);
    }
}
