package camera;

import ai.ellalin.lumaq.CameraCaptureActivity;
import android.graphics.Matrix;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import app.camera3.CameraActionRunnable;
import app.camera3.CameraErrorTask;
import app.util.Logger;
import app.util.MessageRunnable;
import app.util.ThreadPools;
import imaging.ImageBuffer;
import lens.CameraDeviceInfo;
import lens.CameraLensInfo;
import diagnostics.TraceSpan;
import diagnostics.Tracer;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class CameraController {

    public String cameraId;
    public boolean frontFacing;

    public volatile boolean busy2;

    public String flashMode2;

    public boolean configuredFlag;

    public boolean repeatingFlag;

    public boolean hasFaceDetection;

    public volatile boolean burstEnabled;

    public volatile boolean flashEnabled;

    public volatile boolean aeLocked;

    public boolean afLocked;

    public volatile boolean awbLocked;

    public volatile boolean awbLockSupported2;

    public volatile boolean oppoLensPending;

    public volatile boolean captureInProgress;

    public boolean captureStarted;

    public volatile boolean jpegReady;

    public ImageReader jpegReader;
    public ImageReader rawReader;
    public ImageReader yuvReader;
    public Size previewSize2;
    public Size previewSize;
    public Size rawSize;
    public Size yuvSize;
    public Surface previewSurface;
    public Surface previewSurface2;

    public Range exposureRange;

    public volatile String awbSource2;

    public volatile CaptureRequest currentRequest;

    public HandlerThread backgroundThread;

    public HandlerThread stillCaptureThread;

    public Handler stillCaptureHandler;

    public Handler backgroundHandler;

    public HandlerThread zslThread;

    public Handler backgroundHandler2;

    public RawJpegCaptureCoordinator cameraListener;

    public ImageBuffer cameraLog;

    public CameraCaptureSession captureSession2;

    public CaptureRequest.Builder requestBuilder;

    public CameraDevice cameraDevice;

    public int captureSequence;

    public int sensorOrientation;

    public volatile int deviceRetryCount;

    public volatile boolean cvDeliveryStopped;

    public volatile boolean lutApplied;

    public volatile boolean focusLocked;

    public volatile int afMode;

    public volatile int aeMode;

    public volatile long lastFrameTimeNs;

    public volatile long lastStillCaptureTimeNs;

    public volatile CaptureMetadata activeCaptureState;

    public volatile String calibrationSourceId;

    public volatile String lensCalibrationKey;

    public volatile Set activeKeys;

    public volatile boolean sessionConfigured;

    public volatile int sessionGeneration;

    public final Object captureLock2;

    public final ValueRegistry awbTracker;

    public final LinkedHashMap metadataCache;

    public final LinkedHashMap cachedRecords;

    public final PreviewCaptureCallback repeatingCallback;

    public final ColorCorrectionTask colorCorrector;

    public final XiaomiCameraEngine cameraConfig;

    public final CameraCaptureActivity activity2;

    public volatile int captureGeneration;

    public final Object stateLock;

    public final EnumSet focusModes;

    public static final CaptureRequest.Key flashModeKey;

    public SwipeHintController lastPreviewOutput;

    public CameraCharacteristics cameraCharacteristics;

    public TextureView textureView;

    public final CaptureState settings;

    public volatile boolean cameraOpening;

    public volatile boolean closing;

    public volatile boolean rawCaptureEnabled;

    public volatile boolean configured;

    public volatile boolean rawPreviewEnabled;

    public final AtomicInteger activeCaptureId;

    public volatile Matrix colorMatrix;

    public final CameraDeviceInfo zoomState;

    public boolean stillCaptureArmed;

    public volatile int captureCounter;

    public volatile boolean previewStarted;

    public volatile boolean zoomLocked;

    public volatile int manualKelvin;

    public volatile int manualTint;

    public volatile boolean previewPageVisible;

    public volatile boolean opticalZoomLocked;

    public volatile int pendingStillCount;

    public final PendingState awbCalibration;

    public volatile String lastCaptureReason;

    public volatile String whiteBalancePath;

    public long captureStartTime;

    public volatile int pendingFrameCount;

    public volatile boolean previewRestartPending;

    public final AtomicBoolean stillCaptureBusy;

    public final AtomicBoolean openInProgress;

    public final AtomicInteger lifecycleGeneration;

    public final AtomicInteger closeAttempts;

    public final AtomicReference activeReopen;

    public final AtomicInteger deviceRecoveryCounter;

    /**
     * Returns false without side effects unless the coordinator's flash-off flag was set. The flag
     * is tested and cleared under the coordinator lock, so only one caller submits the cancel.
     * Once it is cleared, the method returns true even when submission fails, because the recovery
     * path then owns the cleanup.
     */
    public final boolean cancelStillCapture(CameraCaptureSession session, int generation, String reason, RawJpegCaptureCoordinator coordinator, int requestId) {
        synchronized (coordinator) {
            if (!coordinator.samsungFlashOffRequired) {
                return false;
            }
            coordinator.samsungFlashOffRequired = false;
        }
        Handler stillHandler = stillCaptureHandler;
        AtomicBoolean cancelledRef = new AtomicBoolean(false);
        FlashOffTask task = new FlashOffTask(this, cancelledRef, session, generation, reason, coordinator, requestId);
        try {
            // A missing handler is thrown inside the try on purpose, so it takes the same recovery
            // path as a failed submit.
            if (stillHandler == null) {
                throw new IllegalStateException("Still capture handler unavailable");
            }
            // Repeating preview is stopped first so the one-shot cancel request is not interleaved
            // with repeating frames. The settings below are written into the shared builder and
            // stay there for later requests.
            session.stopRepeating();
            requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            requestBuilder.set(CaptureRequest.FLASH_MODE, 0);
            // Value 2 is the camera2 precapture CANCEL trigger; flash mode 0 is OFF.
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, 2);
            session.capture(buildRepeatingRequest(requestBuilder),
                    new FlashCancelCallback(this, coordinator, generation, requestId, cancelledRef, task, stillHandler),
                    stillHandler);
            coordinator.setFlashOffStatus("cancel_submitted");
            // Runs 500 ms after submission on the same handler and shares cancelledRef with the
            // callback and task, so whichever runs second can see that the other already acted.
            stillHandler.postDelayed(new DispatchTask(requestId, 0, this, coordinator, cancelledRef), 500L);
            return true;
        } catch (android.hardware.camera2.CameraAccessException | IllegalArgumentException | IllegalStateException ex) {
            Logger.log(Log.WARN, "CameraManagerHelper", "Samsung Flip5 flash cancel submit failed.", ex);
            recoverSamsungFlashFlip(coordinator, requestId, cancelledRef,
                    "cancel_submit_failed");
            return true;
        }
    }

    public final void clearStillCaptureReaders() {
        ImageReader jpeg = jpegReader;
        if (jpeg != null) {
            jpeg.setOnImageAvailableListener(null, stillCaptureHandler);
        }
        ImageReader raw = rawReader;
        if (raw != null) {
            raw.setOnImageAvailableListener(null, stillCaptureHandler);
            discardPendingRawImages("clear still capture readers");
        }
    }

    /**
     * The 0.999 cut treats lower bounds just under 1.0 as 1.0. For example, a range from 0.6 to 10
     * gives true and one from 1.0 to 10 gives false.
     */
    public final boolean hasZoomAdjustment() {
        CameraLensInfo lens = zoomState.lens;
        if (lens == null) {
            return false;
        }
        if (lens.zoomLocked) {
            return true;
        }
        Range zoomRange = lens.zoomRange;
        return zoomRange != null && ((Float) zoomRange.getLower()).floatValue() < 0.999f;
    }

    /**
     * Asynchronous release runs only when raw capture or configured is set. Still outputs are
     * always updated on the caller's thread afterwards.
     */
    public final void releaseCaptureOutputs(boolean retryEnabled, long timestampNanos) {
        boolean fallbackActive = rawCaptureEnabled || configured;
        if (fallbackActive) {
            ThreadPools.executeNamed("camera.lifecycle.release",
                    new ReleaseRetryTask(this, fallbackActive, retryEnabled, timestampNanos));
        }
        updateStillCaptureOutputs("release_still_capture_outputs", false, false);
    }

    /**
     * Synchronized and idempotent. The thread must be started before getLooper, which returns null
     * for a thread that is not alive.
     */
    public final synchronized void startStillCaptureThread() {
        Logger.info("CameraManagerHelper", "startStillCaptureThread: " + stillCaptureThread);
        if (stillCaptureThread == null) {
            stillCaptureThread = new HandlerThread("CameraStillCapture");
            stillCaptureThread.start();
            stillCaptureHandler = new Handler(stillCaptureThread.getLooper());
        }
    }

    /**
     * Logs only when something was pending, but always clears all three fields.
     */
    public final void clearLensCalibrationPending(String reason) {
        if (captureInProgress || lensCalibrationKey != null) {
            Logger.info("CameraManagerHelper", "clearXiaomi15ManualLensCalibrationPending: reason=" + reason + ", key=" + lensCalibrationKey);
        }
        captureInProgress = false;
        lensCalibrationKey = null;
        calibrationSourceId = null;
    }

    /**
     * previousGeneration is read before the increment and becomes the closing generation for the
     * reopen. Only critical errors advance the device recovery counter; other errors use attempt 0
     * and reopen with no delay.
     */
    public final void reopenPreviewAfterSessionFailure(TextureView view, String errMessage, boolean zoomRestartDebounceOn, boolean isCriticalPreviewError) {
        int previousGeneration = lifecycleGeneration.get();
        int recoveryGeneration = lifecycleGeneration.incrementAndGet();
        int attempt = isCriticalPreviewError ? deviceRecoveryCounter.incrementAndGet() : 0;
        CaptureState state = settings;
        boolean frontFacing = this.frontFacing;
        // Ends any earlier recovery span before starting a new one, so at most one is open. Its
        // token is the new generation, which later releaseRecoveryCallback calls must match.
        synchronized (state) {
            TraceSpan recoveryCallback = state.pendingRecoveryCallback;
            state.pendingRecoveryCallback = null;
            state.pendingRecoveryToken = -1;
            if (recoveryCallback != null) {
                recoveryCallback.end();
            }
            state.pendingRecoveryToken = recoveryGeneration;
            state.pendingRecoveryCallback = Tracer.start(CaptureState.recoveryEvent, new ErrorReportSupplier(attempt, errMessage, frontFacing));
        }
        boolean textureAvailable = view.isAvailable();
        boolean retry;
        if (isCriticalPreviewError) {
            // Device errors are retried a bounded number of times while the texture is still usable.
            retry = isState(recoveryGeneration) && !closing && textureAvailable && attempt >= 1 && attempt <= 3;
        } else {
            retry = true;
        }
        Logger.warn("CameraManagerHelper", "reopenPreviewAfterUnusableSession: reason=" + errMessage + ", generation=" + recoveryGeneration + ", deviceRecoveryAttempt=" + attempt + ", " + describeState());
        if (zoomRestartDebounceOn) {
            CameraCaptureActivity activity = activity2;
            if (activity != null) {
                activity.runOnUiThread(new CameraActionRunnable(activity, 3));
            }
        }
        busy2 = false;
        // With critical errors, attempts 1 to 3 are retried and any later one closes the camera
        // terminally. For example, the fourth critical error gives attempt 4 and retry false.
        if (!retry) {
            settings.releaseRecoveryCallback(recoveryGeneration, "retry_exhausted");
            closeCameraTerminal();
            finishToggleCamera("device_error_retries_exhausted");
            CameraCaptureActivity activity = activity2;
            if (activity != null) {
                activity.runOnUiThread(new CameraErrorTask(activity, 3, "Camera device recovery failed", 0));
            }
            return;
        }
        long delayMillis;
        if (isCriticalPreviewError) {
            if (attempt < 1 || attempt > 3) {
                throw new IllegalArgumentException("Unsupported camera device recovery attempt=" + attempt);
            }
            // The delays are indexed by attempt - 1, so the table needs at least three entries;
            // attempt 2 uses the second entry.
            delayMillis = CameraUtils.warmupDelaysMs[attempt - 1];
        } else {
            delayMillis = 0L;
        }
        reopenCameraDevice(view, previousGeneration, recoveryGeneration, errMessage, delayMillis);
    }

    /**
     * Same lazy, idempotent start as the still-capture thread.
     */
    public final synchronized void startZslBackgroundThread() {
        Logger.info("CameraManagerHelper", "startZslBackgroundThread: " + zslThread);
        if (zslThread == null) {
            zslThread = new HandlerThread("CameraZslBuffer");
            zslThread.start();
            backgroundHandler2 = new Handler(zslThread.getLooper());
        }
    }

    public final void closeCameraTerminal() {
        closeCamera("terminal_close", true);
    }

    public final void reopenPreviewOnSurfaceError(TextureView view, boolean zoomRestartDebounceOn) {
        reopenPreviewAfterSessionFailure(view, "realtime_preview_surface_exception", zoomRestartDebounceOn, false);
    }

    /**
     * Returns 1, 2 or 3. Mode 2 needs session and UI configured, flashEnabled and a JPEG reader.
     * When useRawWithProcessing is true, mode 2 also needs rawCaptureEnabled, burstEnabled, a raw
     * reader and hasFaceDetection. If both flags are set but there is neither a raw reader nor
     * face detection, the result is 3. Every other case gives 1.
     */
    public final int computeCaptureMode(boolean useRawWithProcessing) {
        boolean sessionConfigured = this.sessionConfigured;
        boolean uiReady = configured;
        boolean readyForTransform = flashEnabled;
        boolean hasJpegReader = jpegReader != null;
        boolean zoomRestartDebounce = rawCaptureEnabled;
        boolean useRawWithProcessingRaw = burstEnabled;
        boolean hasRawReader = rawReader != null;
        boolean context = hasFaceDetection;
        if (sessionConfigured && uiReady && readyForTransform && hasJpegReader) {
            if (useRawWithProcessing) {
                if (!zoomRestartDebounce || !useRawWithProcessingRaw) {
                    return 1;
                }
                if (!hasRawReader || !context) {
                    if (!hasRawReader && !context) {
                        return 3;
                    }
                    return 1;
                }
            }
            return 2;
        }
        return 1;
    }

    /**
     * When zoomRestartDebounceOn is false, a pending reopen and its recovery span are kept.
     * reopenCameraDevice relies on that when it closes the device before reopening.
     */
    public final void closeCamera(String errMessage, boolean zoomRestartDebounceOn) {
        releaseCaptureLock();
        Logger.info("CameraManagerHelper", "closeCamera: reason=" + errMessage + ", cancelPendingReopen=" + zoomRestartDebounceOn + ", activeCameraId=" + deviceIdOrNone(cameraDevice) + ", pendingReopen=" + describeRequest((CameraSession) activeReopen.get()));
        if (zoomRestartDebounceOn) {
            CameraSession reopenSnapshot = (CameraSession) activeReopen.get();
            if (reopenSnapshot != null) {
                // A request still waiting for its device close is only marked released, not
                // removed, so its close barrier stays in place.
                boolean closeInProgress = reopenSnapshot.backFacing && !reopenSnapshot.closing;
                boolean cancelled = false;
                if (closeInProgress) {
                    reopenSnapshot.released = true;
                    cancelled = true;
                } else {
                    // Drop the pending request unless another one replaced it meanwhile.
                    do {
                        if (activeReopen.compareAndSet(reopenSnapshot, null)) {
                            cancelled = true;
                            break;
                        }
                    } while (activeReopen.get() == reopenSnapshot);
                }
                if (cancelled) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("cameraDeviceReopen: cancel pending requestId=");
                    builder.append(reopenSnapshot.facing);
                    builder.append(", requestReason=");
                    builder.append(reopenSnapshot.cameraName);
                    builder.append(", cancelReason=");
                    builder.append(errMessage);
                    builder.append(", closeConfirmed=");
                    builder.append(reopenSnapshot.closing);
                    builder.append(", keepCloseBarrier=");
                    builder.append(closeInProgress);
                    builder.append(", targetGeneration=");
                    builder.append(reopenSnapshot.height);
                    Logger.info("CameraManagerHelper", builder.toString());
                }
            }
        }
        CaptureState state = settings;
        synchronized (state) {
            TraceSpan pendingCallback = state.pendingCallback;
            state.pendingCallback = null;
            state.pendingToken = -1;
            if (pendingCallback != null) {
                pendingCallback.end();
            }
            TraceSpan pendingFlashCallback = state.pendingFlashCallback;
            state.pendingFlashCallback = null;
            state.pendingFlashToken = -1;
            if (pendingFlashCallback != null) {
                pendingFlashCallback.end();
            }
            TraceSpan pendingStillCapture = state.pendingStillCapture;
            state.pendingStillCapture = null;
            state.stillCaptureToken = -1;
            if (pendingStillCapture != null) {
                pendingStillCapture.end();
            }
            if (zoomRestartDebounceOn) {
                TraceSpan pendingRecovery = state.pendingRecoveryCallback;
                state.pendingRecoveryCallback = null;
                state.pendingRecoveryToken = -1;
                if (pendingRecovery != null) {
                    pendingRecovery.end();
                }
            }
        }
        Handler handler = backgroundHandler;
        if (handler != null) {
            handler.removeCallbacks(colorCorrector);
        }
        synchronized (this) {
            cameraListener = null;
            captureSequence = 0;
        }
        finishStillCapture(activeCaptureId.get(), "camera_closed");
        closing = false;
        // Bumping sessionGeneration makes any updateRepeatingRequest that captured the old
        // generation skip its submit.
        synchronized (captureLock2) {
            sessionConfigured = false;
            sessionGeneration++;
            awbTracker.entries.clear();
            activeCaptureState = null;
        }
        // Focus and delivery flags survive a close that happens during an open, so the open in
        // progress keeps them.
        if (!openInProgress.get()) {
            focusLocked = false;
            cvDeliveryStopped = false;
            lutApplied = false;
        }
        postPreviewUpdate(false);
        colorMatrix = null;
        Logger.info("CameraManagerHelper", "clearTextureTransform: textureState=" + describeTextureView(textureView) + ", previewSize=" + previewSize2 + ", sessionConfigured=" + sessionConfigured);
        applyTextureTransform(new Matrix(), false);
        zoomState.lastZoom = -1.0f;
        zoomState.lastZoomLimit = -1.0f;
        zoomState.lastZoomRegion = null;
        cameraOpening = false;
        // The session is closed before its surface is released and before the device and readers
        // are closed. Raw and YUV reader close failures are only logged, so the rest of the
        // teardown still runs.
        CameraCaptureSession session = captureSession2;
        if (session != null) {
            session.close();
            captureSession2 = null;
        }
        requestBuilder = null;
        previewSurface2 = null;
        configuredFlag = false;
        repeatingFlag = false;
        afLocked = false;
        currentRequest = null;
        Surface surface = previewSurface;
        previewSurface = null;
        if (surface != null) {
            surface.release();
        }
        CameraDevice device = cameraDevice;
        if (device != null) {
            device.close();
            cameraDevice = null;
        }
        ImageReader jpeg = jpegReader;
        if (jpeg != null) {
            jpeg.close();
            jpegReader = null;
        }
        ImageReader raw = rawReader;
        if (raw != null) {
            try {
                raw.close();
            } catch (Exception failure) {
                Logger.log(Log.WARN, "CameraManagerHelper", "closeRawImageReader: failed.", failure);
            }
            rawReader = null;
        }
        ImageReader yuv = yuvReader;
        if (yuv != null) {
            try {
                yuv.close();
            } catch (Exception failure) {
                Logger.log(Log.WARN, "CameraManagerHelper", "closeYuvImageReader: failed.", failure);
            }
            yuvReader = null;
        }
        ImageBuffer buffer = cameraLog;
        if (buffer != null) {
            buffer.close();
        }
        synchronized (cachedRecords) {
            cachedRecords.clear();
        }
        cameraId = null;
        previewSize2 = null;
        previewSize = null;
        rawSize = null;
        yuvSize = null;
        burstEnabled = false;
        flashEnabled = false;
        jpegReady = false;
        hasFaceDetection = false;
        captureStarted = false;
        completeProbe(1, "cancel");
        int currentAfMode = afMode;
        int deviceRetryCounter = deviceRetryCount;
        // Only when afMode is 2 is the retry count decremented, and it is clamped at zero. For
        // example, 0 stays 0 and 3 becomes 2.
        if (currentAfMode == 2) {
            deviceRetryCounter--;
            deviceRetryCounter = Math.max(0, deviceRetryCounter);
        }
        deviceRetryCount = deviceRetryCounter;
        afMode = 1;
        // Every close advances captureCounter, whatever the reason.
        captureCounter++;
        cameraCharacteristics = null;
        exposureRange = null;
        Logger.info("CameraManagerHelper", "closeCamera: done reason=" + errMessage + ", pendingReopen=" + describeRequest((CameraSession) activeReopen.get()));
    }

    /**
     * Returns true outright when raw preview and zoom lock are both on. Otherwise any armed
     * calibration, device fallback or pending lens state forces a restart.
     */
    public final boolean needsSessionRestart() {
        boolean useEisDebounce = rawPreviewEnabled && zoomLocked;
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        boolean dualWide = CameraUtils.isHuawei() && !zoomLocked && !previewPageVisible && !opticalZoomLocked;
        boolean tele = shouldApplyHonorFallback(zoomLocked, manualKelvin, manualTint, findTelezoomConfig() != null, whiteBalancePath);
        if (!useEisDebounce) {
            PendingState awb = awbCalibration;
            boolean armed;
            synchronized (awb) {
                armed = awb.armed;
            }
            if (!armed && !dualWide && !tele && !captureInProgress && !oppoLensPending) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false only when no deferred zoom matches this generation. While closing, the
     * deferred zoom is left armed.
     */
    public final boolean applyZoomIfCurrent(int lifecycleGeneration) {
        if (zoomState.pendingZoomGeneration != lifecycleGeneration) {
            return false;
        }
        if (closing) {
            return true;
        }
        // The deferred request is cleared before replay so it runs at most once per restart.
        zoomState.pendingZoomGeneration = -1;
        if (isBusy(lifecycleGeneration)) {
            return true;
        }
        float zoom = zoomState.zoomRatio;
        Logger.info("CameraManagerHelper", "setZoom: replay deferred request after preview restart; zoom=" + zoom + "; lifecycleGeneration=" + lifecycleGeneration);
        applyZoom(zoom, zoomState.zoomRequestId.get());
        // Re-arms the deferred zoom if a close began during the apply while this generation is
        // still current and no open is in progress.
        if (closing && !openInProgress.get() && isState(lifecycleGeneration)) {
            zoomState.pendingZoomGeneration = lifecycleGeneration;
        }
        return isBusy(lifecycleGeneration);
    }

    /**
     * Throws if the session was replaced or the builder is gone. The cancel settings stay in the
     * shared builder for later repeating requests.
     */
    public final void cancelPrecaptureTrigger(CameraCaptureSession session) throws android.hardware.camera2.CameraAccessException {
        CaptureRequest.Builder builder = requestBuilder;
        if (builder == null || session != captureSession2) {
            throw new IllegalStateException("Preview session unavailable for precapture cancel");
        }
        builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
        applyFlashSettings(builder, false, false);
        builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, 2);
        session.capture(buildRepeatingRequest(builder), null, backgroundHandler);
    }

    /**
     * Requests for a stale generation are dropped, and their recovery span is released. A request
     * that arrives while pausing also closes the camera terminally.
     */
    public final void reopenCameraDevice(TextureView view, int closingGeneration, int recoveryGeneration, String errMessage, long delayMillis) {
        if (!isState(recoveryGeneration)) {
            Logger.info("CameraManagerHelper", "cameraDeviceReopen: reject stale request reason=" + errMessage + ", targetGeneration=" + recoveryGeneration + ", currentGeneration=" + lifecycleGeneration.get());
            finishToggleCamera("reopen_stale_" + errMessage);
            settings.releaseRecoveryCallback(recoveryGeneration, "validation_failed");
            return;
        }
        if (closing) {
            Logger.info("CameraManagerHelper", "cameraDeviceReopen: reject paused request reason=" + errMessage + ", targetGeneration=" + recoveryGeneration);
            settings.releaseRecoveryCallback(recoveryGeneration, "validation_failed");
            closeCameraTerminal();
            finishToggleCamera("reopen_paused_" + errMessage);
            return;
        }
        CameraSession zoomRequest = (CameraSession) activeReopen.get();
        CameraDevice zoomDevice = cameraDevice;
        // True when a device is open or opening, which means onClosed must be awaited before
        // reopening.
        boolean laneId = zoomDevice != null || cameraOpening;
        // A previous request still waiting for its close keeps that device and generation.
        if (zoomDevice == null && zoomRequest != null && zoomRequest.backFacing && !zoomRequest.closing) {
            zoomDevice = zoomRequest.pendingDevice;
            closingGeneration = zoomRequest.width;
            laneId = true;
        }
        int requestId = closeAttempts.incrementAndGet();
        // Negative delays count as zero. For example, a delay of 300 ms makes the request due at
        // uptime + 300.
        CameraSession logNullabilityBit = new CameraSession(requestId, closingGeneration, recoveryGeneration, view, errMessage, SystemClock.uptimeMillis() + Math.max(0L, delayMillis), laneId, zoomDevice);
        // Any earlier pending request is replaced here; the replaced one is only logged.
        CameraSession logNullabilityBit2 = (CameraSession) activeReopen.getAndSet(logNullabilityBit);
        StringBuilder builder = new StringBuilder();
        builder.append("cameraDeviceReopen: register requestId=");
        builder.append(requestId);
        builder.append(", reason=");
        builder.append(errMessage);
        builder.append(", closingGeneration=");
        builder.append(closingGeneration);
        builder.append(", targetGeneration=");
        builder.append(recoveryGeneration);
        builder.append(", closeRequired=");
        builder.append(laneId);
        builder.append(", expectedCameraId=");
        builder.append(deviceIdOrNone(zoomDevice));
        builder.append(", reopenDelayMillis=");
        builder.append(delayMillis);
        builder.append(", replacedRequestId=");
        builder.append(logNullabilityBit2 != null ? logNullabilityBit2.facing : 0);
        builder.append(", texture=");
        builder.append(describeTextureView(view));
        Logger.info("CameraManagerHelper", builder.toString());
        // Passing false keeps the request just registered and its recovery span alive through the
        // close.
        closeCamera(errMessage, false);
        // With nothing to close, the reopen completes at once instead of waiting.
        if (!laneId) {
            logNullabilityBit.closing = true;
            Logger.info("CameraManagerHelper", "cameraDeviceReopen: no active device, local cleanup complete requestId=" + requestId + ", reason=" + errMessage);
            completeDeviceReopen(logNullabilityBit, "no_active_device");
            return;
        }
        Logger.info("CameraManagerHelper", "cameraDeviceReopen: wait onClosed requestId=" + requestId + ", reason=" + errMessage + ", expectedCameraId=" + deviceIdOrNone(zoomDevice) + ", closingGeneration=" + closingGeneration + ", targetGeneration=" + recoveryGeneration);
        ReopenWaitTask waitTask = new ReopenWaitTask(this, logNullabilityBit, 0);
        // Posted 2500 ms later to handle the case where onClosed never resolves the request.
        ThreadPools.postRunnable(new MessageRunnable("camera.lifecycle.release", waitTask, 0), 2500L);
    }

    /**
     * The capture stage advances before the try, so a failed submit still uses up a stage.
     */
    public final boolean retryJpegOnlyStill(CameraCaptureSession session, RawJpegCaptureCoordinator coordinator, int generation, Map metadata, boolean retryReason, boolean lifecycle, String coordinatorReason) {
        if (coordinator.isDone()) {
            return false;
        }
        int requestId = coordinator.nextCaptureStage();
        try {
            // The raw listener is detached only when retryReason is set, so late raw frames cannot
            // reach the coordinator during a JPEG-only retry.
            if (retryReason) {
                ImageReader raw = rawReader;
                if (raw != null) {
                    raw.setOnImageAvailableListener(null, stillCaptureHandler);
                }
            }
            CaptureRequest.Builder zoomRequest = buildStillCaptureRequest(true, false, lifecycle, metadata);
            zoomRequest.setTag(new StillCaptureTag(0, 0, 1));
            metadata.put("jpeg_only_retry_reason", coordinatorReason);
            recordRequestParams(zoomRequest, metadata);
            session.capture(buildRepeatingRequest(zoomRequest), new StillCaptureCallback(this, coordinator, generation, coordinatorReason, requestId), stillCaptureHandler);
            Logger.info("CameraManagerHelper", "retryJpegOnlyStillAfterRawFailure: submitted JPEG-only fallback, generation=" + generation + ", reason=" + coordinatorReason);
            return true;
        } catch (android.hardware.camera2.CameraAccessException | IllegalArgumentException | IllegalStateException ex) {
            Logger.log(Log.WARN, "CameraManagerHelper", "submitJpegOnlyRetry: failed to submit JPEG-only fallback.", ex);
            String requestParam = ex.getMessage();
            metadata.put("capture_request_retry_without_raw", "failed");
            metadata.put("raw_retry_error", requestParam != null ? requestParam : ex.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Session, builder and generation are snapshotted and checked again just before submit. A
     * close or reconfigure between build and submit then skips instead of reusing a replaced
     * session.
     */
    public final boolean updateRepeatingRequest(String reason) {
        CameraCaptureSession currentSession = captureSession2;
        CaptureRequest.Builder builder = requestBuilder;
        int generation = sessionGeneration;
        if (currentSession == null || builder == null) {
            return false;
        }
        try {
            CaptureRequest request = buildRepeatingRequest(builder);
            if (currentSession == captureSession2 && builder == requestBuilder && generation == sessionGeneration) {
                // A repeating callback is attached only in high-speed capture.
                currentSession.setRepeatingRequest(request, isHighSpeedCapture() ? repeatingCallback : null, backgroundHandler);
                repeatingFlag = configuredFlag;
                currentRequest = request;
                rescheduleRetry();
                return true;
            }
            Logger.info("CameraManagerHelper", reason + ": skip replaced repeating request, generation=" + generation + "->" + sessionGeneration);
            return false;
        } catch (android.hardware.camera2.CameraAccessException | IllegalArgumentException | IllegalStateException ex) {
            Logger.log(Log.WARN, "CameraManagerHelper", reason + ": skip stale repeating request", ex);
            return false;
        }
    }

    /**
     * Counts acquisitions per preview-output generation under stateLock. For example, the first
     * call for a generation stores 1 and the second stores 2. Returns null and changes no count
     * when there is no preview output.
     */
    public final SwipeHintController acquireCaptureToken() {
        synchronized (stateLock) {
            SwipeHintController previewOutput = getPreviewOutput();
            if (previewOutput != null) {
                int useCount = (Integer) metadataCache.getOrDefault(previewOutput.generation, 0);
                metadataCache.put(previewOutput.generation, useCount + 1);
                return previewOutput;
            }
        }
        return null;
    }

    /**
     * Does nothing without a session and builder. Sends a one-shot capture first, then refreshes
     * the repeating request with the same builder.
     */
    public final void commitWhiteBalance() {
        if (captureSession2 == null) {
            return;
        }
        CaptureRequest.Builder builder = requestBuilder;
        if (builder == null) {
            return;
        }
        captureWithRecovery(builder, true);
        updateRepeatingRequest("commitWhiteBalanceChange");
    }

    /**
     * Checks stop at the first match, so needsSessionRestart runs only when the earlier checks are
     * false.
     */
    public final boolean isHighSpeedCapture() {
        if (isCalibrationReady()) {
            return true;
        }
        if (!zoomLocked && isUltraWideZoomDevice()) {
            return true;
        }
        if (needsSessionRestart()) {
            return true;
        }
        synchronized (focusModes) {
            return focusModes.contains(LockMode.POINT_OF_INTEREST_LOCKING);
        }
    }
}
