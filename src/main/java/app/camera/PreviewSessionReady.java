/*
 * Completes a preview session that configured successfully. It checks that the session is still
 * current, reconciles optional YUV outputs, then installs the session on the CameraController and
 * starts its repeating request. If the outputs the session was built for no longer match what the
 * controller now wants, the session is closed and the preview reopened instead. On success it
 * applies AF, zoom, flash, exposure and AE settings and ends the trace spans tied to this
 * generation and id. It then resumes follow-up work: deferred still outputs, zoom, aspect, and
 * reports of missing YUV delivery. While the controller is closing, the session is kept configured
 * but no repeating request starts, and setup exceptions go to handleInitialRequestFailure.
 */
package app.camera;

import ai.ellalin.lumaq.CameraCaptureActivity;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import buffer.ImageBuffer;
import app.camera3.CameraActionRunnable;
import app.onboarding.EventAttributeSupplier;
import app.util.Logger;
import diagnostics.TraceSpan;

public final class PreviewSessionReady implements Runnable {
    public final SessionStateCallback owner;
    public final int sessionId;
    public final int sessionGeneration;
    public final CameraCaptureSession captureSession;
    public final boolean yuvRequested;
    public final boolean creativeVisionRequested;
    public final long realtimeSurfaceId;
    public final boolean realtimeEnabled;
    public final boolean zoomApplied;
    public final CaptureRequest.Builder requestBuilder;
    public final Surface cameraSurface;
    public final Surface yuvSurface;
    public final boolean yuvEnabled;
    public final SwipeHintController displayOutput;
    public final Size yuvSize;
    public final int displayOrientation;
    public final boolean trackedRealtime;

    public PreviewSessionReady(SessionStateCallback callback, int sessionId, int sessionGeneration, CameraCaptureSession captureSession, boolean yuvRequested, boolean creativeVisionRequested, long realtimeSurfaceId, boolean realtimeEnabled, boolean zoomApplied, CaptureRequest.Builder builder, Surface surface, Surface yuvSurface, boolean yuvEnabled, SwipeHintController displayOutput, Size size, int displayOrientation, boolean trackedRealtime) {
        this.owner = callback;
        this.sessionId = sessionId;
        this.sessionGeneration = sessionGeneration;
        this.captureSession = captureSession;
        this.yuvRequested = yuvRequested;
        this.creativeVisionRequested = creativeVisionRequested;
        this.realtimeSurfaceId = realtimeSurfaceId;
        this.realtimeEnabled = realtimeEnabled;
        this.zoomApplied = zoomApplied;
        this.requestBuilder = builder;
        this.cameraSurface = surface;
        this.yuvSurface = yuvSurface;
        this.yuvEnabled = yuvEnabled;
        this.displayOutput = displayOutput;
        this.yuvSize = size;
        this.displayOrientation = displayOrientation;
        this.trackedRealtime = trackedRealtime;
    }

    @Override
    public final void run() {
        SessionStateCallback callback = this.owner;
        int sessionId = this.sessionId;
        int sessionGeneration = this.sessionGeneration;
        CameraCaptureSession captureSession = this.captureSession;
        boolean yuvRequested = this.yuvRequested;
        boolean creativeVisionRequested = this.creativeVisionRequested;
        long realtimeSurfaceId = this.realtimeSurfaceId;
        boolean realtimeEnabled = this.realtimeEnabled;
        boolean zoomApplied = this.zoomApplied;
        CaptureRequest.Builder requestBuilder = this.requestBuilder;
        Surface cameraSurface = this.cameraSurface;
        Surface yuvSurface = this.yuvSurface;
        boolean yuvEnabled = this.yuvEnabled;
        SwipeHintController displayOutput = this.displayOutput;
        Size yuvSize = this.yuvSize;
        int displayOrientation = this.displayOrientation;
        boolean trackedRealtime = this.trackedRealtime;
        // A stale session id means a newer open exists, so the session is closed and its flash
        // diagnostic is released as stale.
        if (!callback.owner.isState(sessionId)) {
            callback.owner.settings.releaseFlashCallback(sessionGeneration, "stale_session", "none");
            captureSession.close();
            return;
        }
        // For a stale generation only the diagnostic is released here; the session is passed to
        // isSessionCurrent.
        if (!CameraController.isSessionCurrent(callback.owner, sessionGeneration,
                "createCameraPreviewSession.onConfigured", captureSession)) {
            callback.owner.settings.releaseFlashCallback(sessionGeneration, "stale_session", "none");
            return;
        }
        boolean creativeVisionActive = callback.owner.creativeVisionOutput != null && !callback.owner.hasZslFrame();
        // The fallback applies when YUV was requested and a reader exists but creative vision will
        // not consume it. For example, yuvRequested true, yuvReader set and creativeVisionOutput
        // null gives creativeFallback true.
        boolean creativeFallback = yuvRequested && callback.owner.yuvReader != null && !creativeVisionActive;
        if (creativeFallback) {
            callback.owner.jpegReady = false;
            // When creative vision was requested, the YUV reader is kept and the camera is
            // recorded in errorListeners. Otherwise ZSL is disabled, the camera is recorded in
            // closedCameraIds, and the YUV reader, cameraLog buffer and yuvSize are torn down.
            if (creativeVisionRequested) {
                callback.owner.gyroTelemetryActive = true;
                String cameraId = callback.owner.cameraId;
                if (cameraId != null) {
                    synchronized (callback.owner.cameraSetLock) {
                        callback.owner.errorListeners.add(cameraId);
                    }
                }
            } else {
                callback.owner.zslSessionDisabled = true;
                String cameraId = callback.owner.cameraId;
                if (cameraId != null) {
                    synchronized (callback.owner.cameraSetLock) {
                        callback.owner.closedCameraIds.add(cameraId);
                    }
                }
                ImageReader yuvReader = callback.owner.yuvReader;
                if (yuvReader != null) {
                    try {
                        // A failed close is only logged; the reader field is still set to null
                        // afterwards.
                        yuvReader.close();
                    }
                    catch (Exception exception) {
                        Logger.log(5, "CameraManagerHelper", "closeYuvImageReader: failed.", exception);
                    }
                    callback.owner.yuvReader = null;
                }
                ImageBuffer cameraLog = callback.owner.cameraLog;
                if (cameraLog != null) {
                    cameraLog.close();
                }
                callback.owner.captureStarted = false;
                callback.owner.yuvSize = null;
            }
            // Request flags are cleared only when the fallback was not for creative vision.
            if (!creativeVisionRequested) {
                callback.owner.clearRequestFlags("camera_stream_combination_unsupported");
            }
        }
        // desiredYuv is derived from current controller state, not from the session. If needsRetry
        // is true and neither rawCaptureEnabled nor configured is set, desiredYuv is true. If
        // either is set, it also needs a consumer from isAnyEnabled and an untracked camera.
        boolean needsRetry = CameraPolicy.needsRetry(callback.owner.realtimePreviewOutputEnabled,
                callback.owner.analysisUnavailable, callback.owner.zslSessionDisabled,
                callback.owner.hasZslFrame(), callback.owner.analysisDeliveryEnabled || callback.owner.closing2);
        boolean anyEnabled = CameraPolicy.isAnyEnabled(callback.owner.creativeVisionOutput != null && !callback.owner.hasZslFrame(), callback.owner.previewFramePool != null, callback.owner.analysisDeliveryEnabled);
        boolean rawOrConfigured = callback.owner.rawCaptureEnabled || callback.owner.configured;
        boolean cameraTracked = callback.owner.isCameraTracked();
        boolean desiredYuv = needsRetry && (!rawOrConfigured || anyEnabled && !cameraTracked);
        SwipeHintController previewOutput;
        // The preview output is read under stateLock; its generation identifies the wanted
        // surface, and 0 is used when there is none.
        synchronized (callback.owner.stateLock) {
            previewOutput = callback.owner.getPreviewOutput();
        }
        long desiredSurfaceId = previewOutput != null ? previewOutput.generation : 0L;
        // The session was configured for outputs that no longer match; restart it.
        if (realtimeSurfaceId != desiredSurfaceId || realtimeEnabled != desiredYuv) {
            // For example, a session built for surface generation 3 while the controller now holds
            // 4 lands here; the log re-reads the current output under stateLock.
            StringBuilder builder = Strings.buildLongString(realtimeSurfaceId, "createCameraPreviewSession.onConfigured: restart stale realtime outputs, sessionSurface=", ", desiredSurface=");
            SwipeHintController currentOutput;
            synchronized (callback.owner.stateLock) {
                currentOutput = callback.owner.getPreviewOutput();
            }
            Logger.info("CameraManagerHelper", builder.append(currentOutput != null ? currentOutput.generation : 0L).append(", sessionYuvRequested=").append(realtimeEnabled).toString());
            callback.owner.settings.releaseFlashCallback(sessionGeneration, "stale_session", "outputs_changed");
            captureSession.close();
            TextureView textureView = callback.owner.textureView;
            // A reopen happens only when the controller is not closing and a TextureView exists;
            // otherwise the session is just dropped.
            if (!callback.owner.closing && textureView != null) {
                callback.owner.focusLocked = true;
                callback.owner.reopenPreviewAfterSessionFailure(textureView, "realtime_preview_outputs_changed", !zoomApplied, false);
            }
            return;
        }
        // These are the fields OneShotAfTrigger reads and compares, so from here on one-shot
        // triggers target this session. repeatingFlag stays false until the repeating request
        // exists.
        callback.owner.captureSession2 = captureSession;
        callback.owner.requestBuilder = requestBuilder;
        callback.owner.previewSurface2 = cameraSurface;
        callback.owner.yuvOutputConfigured = cameraSurface != null;
        callback.owner.repeatingFlag = false;
        // afLocked is true when a YUV surface exists, which makes creativeVisionPending false just
        // below.
        callback.owner.afLocked = yuvSurface != null;
        try {
            boolean surfaceTargeted;
            // surfaceTargeted says whether the camera surface should receive frames now, while
            // yuvEnabled is the builder state at creation. The target is changed only when they
            // differ; for example, a builder created with the target but with no consumer now gets
            // removeTarget.
            if (cameraSurface != null) {
                boolean creativeVisionPending = callback.owner.creativeVisionOutput != null && !callback.owner.afLocked;
                surfaceTargeted = CameraPolicy.isAnyEnabled(creativeVisionPending, callback.owner.previewFramePool != null, callback.owner.analysisDeliveryEnabled);
            } else {
                surfaceTargeted = false;
            }
            if (surfaceTargeted != yuvEnabled) {
                if (surfaceTargeted) {
                    requestBuilder.addTarget(cameraSurface);
                } else {
                    requestBuilder.removeTarget(cameraSurface);
                }
            }
            callback.owner.configuredFlag = surfaceTargeted;
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 4);
            callback.owner.applyHuaweiPreviewZoom(requestBuilder, true, false);
            callback.owner.applyFlashSettings(requestBuilder, false, false);
            callback.owner.applyExposureCompensation(requestBuilder);
            // When the AE state is non-null, a match with the pending aeMode is consumed by
            // setting it to -1, so only one session is told it matches.
            CameraConfig aeState = callback.owner.buildAeState(requestBuilder);
            if (aeState != null) {
                boolean matchesPending = sessionGeneration == callback.owner.aeMode;
                if (matchesPending) {
                    callback.owner.aeMode = -1;
                }
                callback.owner.poiController.onCaptureSession(aeState, matchesPending);
            }
            callback.owner.captureWithRecovery(requestBuilder, true);
            // The builder's precapture trigger is set to 0 after captureWithRecovery, so the
            // repeating request built below carries 0.
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, 0);
            if (!callback.owner.closing) {
                CameraController.traceRepeatingRequest(callback.owner, sessionGeneration, requestBuilder);
                CaptureRequest request = CameraController.createPreviewRequest(callback.owner, captureSession, requestBuilder, cameraSurface, trackedRealtime, surfaceTargeted, sessionGeneration);
                // With no request created, startup is handed to handleInitialRequestFailure and
                // nothing after this runs.
                if (request == null) {
                    CameraController.handleInitialRequestFailure(callback.owner, captureSession, sessionId, sessionGeneration, zoomApplied, "initial_repeating_failed", null);
                    return;
                }
                // repeatingFlag copies configuredFlag only once the repeating request exists.
                callback.owner.repeatingFlag = callback.owner.configuredFlag;
                callback.owner.currentRequest = request;
                callback.owner.sessionConfigured = true;
                CaptureState flashDiagnostics = callback.owner.settings;
                // The flash span is ended only if its token equals this generation. Resetting the
                // token to -1 under the CaptureState monitor ends it at most once.
                synchronized (flashDiagnostics) {
                    TraceSpan flashSpan;
                    if (flashDiagnostics.pendingFlashToken != sessionGeneration) {
                        flashSpan = null;
                    } else {
                        flashSpan = flashDiagnostics.pendingFlashCallback;
                        flashDiagnostics.pendingFlashCallback = null;
                        flashDiagnostics.pendingFlashToken = -1;
                    }
                    if (flashSpan != null) {
                        flashSpan.endWith(new EventAttributeSupplier(6));
                    }
                }
                CaptureState recoveryDiagnostics = callback.owner.settings;
                synchronized (recoveryDiagnostics) {
                    TraceSpan recoverySpan;
                    // The recovery span is keyed by session id rather than by generation.
                    if (recoveryDiagnostics.pendingRecoveryToken != sessionId) {
                        recoverySpan = null;
                    } else {
                        recoverySpan = recoveryDiagnostics.pendingRecoveryCallback;
                        recoveryDiagnostics.pendingRecoveryCallback = null;
                        recoveryDiagnostics.pendingRecoveryToken = -1;
                    }
                    if (recoverySpan != null) {
                        recoverySpan.end();
                    }
                }
                callback.owner.retryPrecaptureWithFlashCopy(captureSession, requestBuilder, sessionGeneration);
                callback.owner.frameGate.markCompleted(callback.owner.awbLockSupported && callback.owner.isUltraWideZoomDevice());
                callback.owner.rescheduleRetry();
                callback.owner.focusLocked = false;
                // Deferred still outputs wait while lutApplied is set. Otherwise they are applied
                // by restarting the preview, which skips the remaining follow-up for this session.
                if (callback.owner.cvDeliveryStopped) {
                    if (callback.owner.lutApplied) {
                        Logger.info("CameraManagerHelper",
                                "createCameraPreviewSession: keep deferred still-output configuration until resumed TextureView frame");
                    } else {
                        callback.owner.cvDeliveryStopped = false;
                        Logger.info("CameraManagerHelper",
                                "createCameraPreviewSession: apply deferred still-output configuration");
                        callback.owner.finishToggleCamera("deferred_still_capture_outputs_ready");
                        callback.owner.restartPreviewForStillCaptureOutputs("deferred_still_capture_outputs");
                        return;
                    }
                }
                callback.owner.finishToggleCamera("preview_ready");
                // A true result from applyZoomIfCurrent skips the aspect update and the delivery
                // reports below.
                if (callback.owner.applyZoomIfCurrent(sessionId)) {
                    return;
                }
                CameraController cameraController = callback.owner;
                // Without a direct display output, the last timestamp replaces the surface id
                // passed to the aspect update, as in the closing path.
                if (displayOutput == null) {
                    realtimeSurfaceId = cameraController.getLastTimestamp();
                }
                cameraController.updatePreviewAspect(realtimeSurfaceId, yuvSize, displayOrientation, displayOutput != null);
                callback.owner.recoverRealtimePreview(displayOutput != null, callback.owner.yuvReader != null);
                // Each report fires only when that consumer is configured but no YUV reader exists
                // after the fallback above.
                if (callback.owner.creativeVisionOutput != null && callback.owner.yuvReader == null && displayOutput == null) {
                    callback.owner.reportCreativeVisionDeliveryUnavailable("yuv_output_not_configured");
                }
                if (callback.owner.analysisDeliveryEnabled && callback.owner.yuvReader == null) {
                    callback.owner.reportAnalysisUnavailable("yuv_output_not_configured");
                }
                if (callback.owner.previewFramePool != null && callback.owner.analysisUnavailable && callback.owner.yuvReader == null) {
                    callback.owner.reportPreviewDeliveryUnavailable("yuv_output_not_configured");
                }
                callback.owner.discardStillBuffers("preview_ready");
                callback.owner.postPreviewUpdate(callback.owner.shouldRefreshWhiteBalance());
                callback.owner.completePendingCallback("preview_session_recreated");
                Logger.info("CameraManagerHelper",
                        "createCameraPreviewSession: repeating request set, previewSize=" + yuvSize + ", textureState=" + CameraController.describeTextureView(callback.owner.textureView) + ", pendingTransform=" + callback.owner.colorMatrix + ", generation=" + sessionGeneration);
                CameraController.applyPendingTextureTransform(callback.owner);
                // Only a zoom-applied session with a live activity posts CameraActionRunnable
                // action 4 to the UI thread.
                if (zoomApplied) {
                    CameraCaptureActivity activity = callback.owner.activity2;
                    if (activity != null) {
                        Logger.error("CameraCaptureActivity", "CameraCallback: onCameraOpened.");
                        activity.runOnUiThread(new CameraActionRunnable(activity, 4));
                        return;
                    }
                }
                return;
            }
            // Closing: the session stays configured but no repeating request is started.
            callback.owner.sessionConfigured = true;
            // Unlike the running path, this path leaves the recovery span and the camera toggle
            // pending; only the aspect, the texture transform and the flash span are handled.
            CameraController cameraController = callback.owner;
            if (displayOutput == null) {
                realtimeSurfaceId = cameraController.getLastTimestamp();
            }
            cameraController.updatePreviewAspect(realtimeSurfaceId, yuvSize, displayOrientation, displayOutput != null);
            CameraController.applyPendingTextureTransform(callback.owner);
            CaptureState flashDiagnostics = callback.owner.settings;
            synchronized (flashDiagnostics) {
                TraceSpan flashSpan;
                if (flashDiagnostics.pendingFlashToken != sessionGeneration) {
                    flashSpan = null;
                } else {
                    flashSpan = flashDiagnostics.pendingFlashCallback;
                    flashDiagnostics.pendingFlashCallback = null;
                    flashDiagnostics.pendingFlashToken = -1;
                }
                if (flashSpan != null) {
                    flashSpan.endWith(new EventAttributeSupplier(6));
                }
            }
            Logger.info("CameraManagerHelper", "createCameraPreviewSession: configured session remains paused");
            return;
        }
        catch (IllegalArgumentException | IllegalStateException runtimeException) {
            CameraController.handleInitialRequestFailure(callback.owner, captureSession, sessionId, sessionGeneration, zoomApplied, "initial_request_setup_failed", runtimeException);
            return;
        }
    }
}
