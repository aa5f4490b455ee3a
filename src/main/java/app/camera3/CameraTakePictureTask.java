/*
 * Starts a still capture on a CameraCaptureActivity in two stages that share one set of fields.
 * Mode 0 decides whether a front screen flash is needed; if so it raises window brightness, shows
 * the overlay view and delays the capture, otherwise it runs the capture at once. Mode 1 works out
 * the RAW and processed flags, opens a trace span and calls the camera controller. The
 * AtomicReference fields are shared with the caller: resultRef and errorRef receive the fallback
 * format and reason, and diagRef holds the open span until some path takes it to report.
 */
package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.R;
import ai.ellalin.lumaq.diagnostics.CaptureOutputAttributes;
import ai.ellalin.lumaq.diagnostics.MediaPipelineTelemetry;

import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import app.camera.CameraController;
import app.camera6.CameraModeDefinition;
import app.camera6.CameraModeRuntimeState;
import pipeline.CaptureFormat;
import app.util.Logger;
import app.util.ToastUtils;

import diagnostics.TraceSpan;
import diagnostics.Tracer;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicReference;

public final class CameraTakePictureTask implements Runnable {
    /**
     * 0 runs the screen flash check first; any other value performs the capture itself.
     */
    public final int mode;
    public final CameraCaptureActivity activity;
    public final boolean useFlash;
    public final AtomicReference resultRef;
    public final AtomicReference errorRef;
    public final boolean forceRaw;
    public final boolean allowRaw;
    public final int fallbackLens;
    public final AtomicReference diagRef;
    public final String source;
    public final CameraModeRuntimeState captureConfig;
    public final CaptureResultHandler lensConfig;
    public final boolean mirrorRawDngHorizontally;
    public final boolean hasViewfinderCrop;
    public final LinkedHashMap exifMap;
    public final int requestId;

    public CameraTakePictureTask(CameraCaptureActivity activity, boolean useFlash, AtomicReference resultRef, AtomicReference errorRef, boolean forceRaw, boolean allowRaw, int fallbackLens, AtomicReference diagRef, String source, CameraModeRuntimeState captureConfig, CaptureResultHandler lensConfig, boolean mirrorRawDngHorizontally, boolean hasViewfinderCrop, LinkedHashMap exifMap, int requestId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.useFlash = useFlash;
        this.resultRef = resultRef;
        this.errorRef = errorRef;
        this.forceRaw = forceRaw;
        this.allowRaw = allowRaw;
        this.fallbackLens = fallbackLens;
        this.diagRef = diagRef;
        this.source = source;
        this.captureConfig = captureConfig;
        this.lensConfig = lensConfig;
        this.mirrorRawDngHorizontally = mirrorRawDngHorizontally;
        this.hasViewfinderCrop = hasViewfinderCrop;
        this.exifMap = exifMap;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    // A copy of this task in mode 1 carries the actual capture, so it can run now
                    // or be posted after the flash delay with the same arguments.
                    CameraTakePictureTask capture = new CameraTakePictureTask(activity, useFlash, resultRef, errorRef, forceRaw,
                            allowRaw, fallbackLens, diagRef, source, captureConfig, lensConfig, mirrorRawDngHorizontally, hasViewfinderCrop, exifMap,
                            requestId, 1);
                    Handler handler = activity.mainHandler;
                    // The screen flash is used only when flash mode is exactly "on", screen flash
                    // is not disabled, the controller exists and is not closing, and the overlay
                    // view exists; any other case falls through to an immediate capture.
                    if ("on".equals(activity.flashMode) && !activity.screenFlashDisabled) {
                        CameraController controller = activity.cameraController;
                        if (controller != null && !controller.closing) {
                            View overlay = activity.frontFlashOverlay;
                            if (overlay != null) {
                                if (overlay != null) {
                                    overlay.animate().cancel();
                                    // Only the first raise records the window's brightness, so a
                                    // second capture before it is restored does not overwrite the
                                    // saved original with 1.0.
                                    if (activity.savedScreenBrightness == null) {
                                        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
                                        activity.savedScreenBrightness = attributes.screenBrightness;
                                        attributes.screenBrightness = 1.0F;
                                        activity.getWindow().setAttributes(attributes);
                                        Logger.info("CameraCaptureActivity",
                                                "frontScreenFlash: window brightness raised for capture.");
                                    }
                                    activity.frontFlashOverlay.setVisibility(View.VISIBLE);
                                    activity.frontFlashOverlay.setAlpha(1.0F);
                                    Logger.info("CameraCaptureActivity", "frontScreenFlash: show");
                                    // An earlier hide is cancelled and replaced, so the overlay
                                    // stays up for the full 320 ms counted from this capture.
                                    CameraUiTask hideTask = activity.frontFlashHideTask;
                                    if (hideTask != null) {
                                        handler.removeCallbacks(hideTask);
                                    }
                                    // The hide runs at 320 ms and the capture at 180 ms, so the
                                    // overlay is still shown when the picture is taken.
                                    handler.postDelayed(activity.frontFlashHideTask = new CameraUiTask(activity, 8), 320L);
                                }
                                // A capture already waiting on the flash delay is not queued a
                                // second time; the overlay and brightness are still refreshed
                                // above.
                                if (activity.frontFlashCaptureTask != null) {
                                    return;
                                }
                                // Capture after the screen flash has had time to light the scene
                                handler.postDelayed(activity.frontFlashCaptureTask = new DispatchTask(activity, capture, 3), 180L);
                                return;
                            }
                        }
                    }
                    // Without a screen flash the capture runs synchronously on the current thread,
                    // inside this call.
                    capture.run();
                    return;
                }
            default:
                {
                    AtomicReference resultRef = this.resultRef;
                    AtomicReference errorRef = this.errorRef;
                    AtomicReference diagRef = this.diagRef;
                    String source = this.source;
                    CameraModeRuntimeState captureConfig = this.captureConfig;
                    CaptureResultHandler lensConfig = this.lensConfig;
                    boolean mirrorRawDngHorizontally = this.mirrorRawDngHorizontally;
                    boolean hasViewfinderCrop = this.hasViewfinderCrop;
                    LinkedHashMap exifMap = this.exifMap;
                    boolean useFlash = this.useFlash;
                    int requestId = this.requestId;
                    try {
                        // Status 3 means the selected lens cannot open a RAW session
                        boolean rawUnavailable = useFlash && activity.cameraController.rawSessionStatus(true) == 3;
                        // Example: with useFlash true and status 3, the result is set to the
                        // processed JPEG format, and below captureRaw becomes false,
                        // forceProcessed true, keepRaw false and lens 1. With useFlash false the
                        // status is never queried, since && short-circuits, and forceRaw, allowRaw
                        // and fallbackLens pass through unchanged.
                        if (rawUnavailable) {
                            resultRef.set(CaptureFormat.ProcessedCameraJpegV1);
                            errorRef.set("selected_lens_raw_session_unavailable");
                            Logger.warn("CameraCaptureActivity",
                                    "takePicture: selected lens RAW session unavailable; fall back to processed-camera-jpeg-v1.");
                        }
                        boolean captureRaw = useFlash && !rawUnavailable;
                        boolean forceProcessed = forceRaw || rawUnavailable;
                        boolean keepRaw = allowRaw && !rawUnavailable;
                        int lens = rawUnavailable ? 1 : fallbackLens;
                        CameraModeDefinition definition = captureConfig.getDefinition();
                        // The span is labelled with the mode's post-process name, or "default"
                        // when the runtime state has no definition.
                        String sourceKind = definition != null ? definition.getPostProcess().name() : "default";
                        // Stored in diagRef before the call so that whichever path finishes the
                        // capture can take it; getAndSet(null) lets only one holder report it.
                        diagRef.set(Tracer.startSpan(MediaPipelineTelemetry.captureSchema,
                                new CaptureOutputAttributes(source, sourceKind, 0)));
                        // A false return means the controller rejected the request: state is
                        // reset, the span and outcome are marked failed and the request is
                        // finished, with no toast. A true return leaves the span open in diagRef
                        // and the request running.
                        if (!activity.cameraController.takePicture(lensConfig, captureRaw, forceProcessed, keepRaw, lens, mirrorRawDngHorizontally, hasViewfinderCrop)) {
                            activity.resetCaptureState();
                            TraceSpan span = (TraceSpan) diagRef.getAndSet(null);
                            if (span != null) {
                                MediaPipelineTelemetry.reportFailure(span, "capture_output", null,
                                        new IllegalStateException("camera_take_picture_rejected"), 0L);
                            }
                            CameraCaptureActivity.recordCaptureOutcome(exifMap, "fail",
                                    new IllegalStateException("camera_take_picture_rejected"));
                            activity.finishCaptureRequest(requestId);
                        }
                        return;
                    } catch (RuntimeException | OutOfMemoryError captureFailure) {
                        // Logged, the span is finished and the failure recorded here; the reset
                        // and the error toast follow below
                        Logger.warn("CameraCaptureActivity", "takePicture: capture call failed: " + captureFailure);
                        IllegalStateException failure = new IllegalStateException("camera_take_picture_failed", captureFailure);
                        TraceSpan span = (TraceSpan) diagRef.getAndSet(null);
                        if (span != null) {
                            MediaPipelineTelemetry.reportFailure(span, "capture_output", null, failure, 0L);
                        }
                        CameraCaptureActivity.recordCaptureOutcome(exifMap, "fail", failure);
                    }
                    // Reached only after a caught failure, since the try block always returns; the
                    // request is finished here as well.
                    activity.resetCaptureState();
                    activity.finishCaptureRequest(requestId);
                    int captureFailed = R.string.camera_creative_capture_failed;
                    int backgroundColor = ToastUtils.BACKGROUND_COLOR;
                    ToastUtils.showToast(activity, activity.getString(captureFailed), 0);
                    return;
                }
        }
    }
}
