/*
 * Applies a queued zoom ratio only if it is still the newest request. The gesture,
 * request-sequence and camera-facing values captured when it was queued are compared with
 * camera.zoomState and isBack, and any mismatch logs the task and drops it.
 */
package app.camera;

import app.util.Logger;

public final class ZoomTask implements Runnable {
    public final CameraController camera;
    public final boolean clearPending;
    public final int gestureGeneration;
    public final int requestGeneration;
    public final boolean requestBack;
    public final float zoomRatio;

    public ZoomTask(
            CameraController camera,
            boolean clearPending,
            int gestureGeneration,
            int requestGeneration,
            boolean requestBack,
            float zoomRatio) {
        this.camera = camera;
        this.clearPending = clearPending;
        this.gestureGeneration = gestureGeneration;
        this.requestGeneration = requestGeneration;
        this.requestBack = requestBack;
        this.zoomRatio = zoomRatio;
    }

    @Override
    public void run() {
        // Only gesture-ending tasks check the gesture generation; captured 4 against current 5
        // discards the task and leaves zoomGestureActive set.
        if (clearPending && gestureGeneration != camera.zoomState.zoomGeneration.get()) {
            Logger.info("CameraManagerHelper",
                    LogText.withInt(gestureGeneration, "setZoom: discard stale gesture generation=", "; current=")
                            .append(camera.zoomState.zoomGeneration.get()).toString());
            return;
        }
        if (clearPending) {
            // The gesture flag is cleared once the gesture check passes, even if the sequence or
            // facing check below then drops the zoom.
            camera.zoomState.zoomGestureActive = false;
        }
        if (requestGeneration == camera.zoomState.zoomSequence.get()) {
            // A matching sequence is still dropped if the camera facing changed since the request
            // was made.
            if (requestBack != camera.isBack) {
                LogText.logBoolean(
                        new StringBuilder("setZoom: discard stale camera-facing request; requestBack=")
                                .append(requestBack)
                                .append("; currentBack="),
                        camera.isBack,
                        "CameraManagerHelper");
                return;
            }
            camera.setZoom(zoomRatio, requestGeneration);
            return;
        }
        Logger.info("CameraManagerHelper",
                LogText.withInt(requestGeneration, "setZoom: discard stale request generation=", "; current=")
                        .append(camera.zoomState.zoomSequence.get()).toString());
    }
}
