/*
 * Defers raw-style zoom routing and ties it to one frame-gate generation, so a task that runs
 * after the gate has moved on does nothing. A missing camera list, camera id or texture view ends
 * the zoom with "camera_unavailable". Otherwise the zoom is resolved through `ZoomRouter`, and the
 * routed flag is kept in step with the result. Then either the preview is restarted, or the zoom
 * is applied and the gate is set to phase 2 to await stable frames. If applying fails, the zoom is
 * finished with "repeating_request_unavailable".
 */
package app.camera;

import zoom.SettingsEntry;

/** Deferred raw-style zoom routing for one frame-gate generation. */
public final class ZoomRoutingTask implements Runnable {
    public final CameraController session;
    /**
     * The frame-gate generation captured when the task was created; every gate update in `run` is
     * conditional on it.
     */
    public final int generation;
    public final float zoom;
    public final boolean enabled;

    public ZoomRoutingTask(CameraController session, int generation, float zoom, boolean enabled) {
        this.session = session;
        this.generation = generation;
        this.zoom = zoom;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        if (!session.frameGate.isCurrent(generation)) return;
        // The camera list checked is picked by `frontFacing`, so only the list for the current
        // facing has to be non-null.
        if ((session.frontFacing ? session.frontCameras : session.backCameras) == null
                || session.cameraId == null || session.textureView == null) {
            session.finishRawStyleZoom(generation, "camera_unavailable");
            return;
        }
        // The result's payload is itself a `SettingsEntry` whose own payload, when present, is the
        // target `FocalLengthRecord`.
        SettingsEntry resolvedZoom = app.routing.ZoomRouter.resolve(session.buildCaptureParams(
                4, zoom, true, true));
        SettingsEntry routedEntry = (SettingsEntry) resolvedZoom.payload;
        boolean routedTypeOne;
        // A null routed entry counts as not routed.
        if (routedEntry != null) {
            routedTypeOne = routedEntry.type == 1;
        } else {
            routedTypeOne = false;
        }
        // The shared zoom state is written only when the routed flag actually changes.
        if (session.zoomState.routed != routedTypeOne) {
            session.zoomState.routed = routedTypeOne;
        }
        SettingsEntry routedPayload = (SettingsEntry) resolvedZoom.payload;
        FocalLengthRecord resolvedRoutedCamera = routedPayload != null
                ? (FocalLengthRecord) routedPayload.payload
                : null;
        // Outer type 4 marks a routing change that needs a camera restart rather than an
        // in-session zoom change.
        boolean resolvedCameraRestartNeeded = resolvedZoom.type == 4;
        Strings.logAppendInt(new StringBuilder("rawStyleZoomRouting: resolved generation=")
                        .append(generation)
                        .append(", enabled=")
                        .append(enabled)
                        .append(", zoom=")
                        .append(zoom)
                        .append(", sourceCameraId=")
                        .append(session.cameraId)
                        .append(", targetCameraId=")
                        .append(resolvedRoutedCamera != null
                                ? resolvedRoutedCamera.cameraId
                                : "none")
                        .append(", restartRequired=")
                        .append(resolvedCameraRestartNeeded)
                        .append(", lifecycleGeneration=")
                        .append(session.lifecycleGeneration.get())
                        .append(", sessionGeneration="),
                "CameraManagerHelper",
                session.sessionGeneration);
        // The restart path returns before `applyZoom`, so the gate phase is left untouched.
        if (resolvedCameraRestartNeeded) {
            session.restartPreviewAsync(session.textureView, "rawStyleZoomRoutingChanged", true);
            return;
        }
        boolean applied = session.applyZoom(zoom, true);
        if (applied) {
            CaptureSequenceState gate = session.frameGate;
            // The generation is checked again under the gate's lock, because the gate may have
            // advanced since the check at the top of `run`.
            synchronized (gate) {
                if (gate.isCurrent(generation)) {
                    gate.phase = 2;
                }
            }
            Strings.logAppendString(new StringBuilder("rawStyleZoomRouting: await stable preview frames, generation=")
                            .append(generation)
                            .append(", enabled=")
                            .append(enabled)
                            .append(", zoom=")
                            .append(zoom)
                            .append(", camera="),
                    session.cameraId,
                    "CameraManagerHelper");
        } else {
            // A failed zoom application ends this generation's raw-style zoom with a reason
            // instead of leaving it waiting for frames.
            session.finishRawStyleZoom(generation, "repeating_request_unavailable");
        }
    }
}
