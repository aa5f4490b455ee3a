package camera;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.diagnostics.NoiseReductionSelection;
import ai.ellalin.lumaq.diagnostics.WhiteBalanceDiagnostics;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import probe.ProbeDefaults;
import probe.ProbeRequest;
import ui.ActivityMessageTask;
import ui.RoutingReadyTask;
import app.util.Logger;
import app.util.ThreadPools;
import vision.CreativeVisionSession;
import zoom.ZoomState;

public final class CameraController {
    public static final CameraCharacteristics.Key EXTRA_CHARACTERISTICS_KEY = CameraKeys.characteristicsKey();
    public static final ProbeDefaults PROBE_DEFAULTS;
    public static final CaptureResult.Key EXTRA_RESULT_KEY;
    public CameraAttachment attachment;
    public volatile FramePool previewFramePool;
    public volatile FramePool creativeVisionFramePool;
    public volatile long previewFrameGeneration;
    public volatile long creativeVisionGeneration;
    public ProcessingOptions processingOptions;
    public Handler backgroundHandler;
    public CameraCaptureSession captureSession;
    public String cameraId;
    public CaptureRequest.Builder requestBuilder;
    public Handler callbackHandler;
    public Surface previewSurface;
    public ImageReader yuvReader;
    public volatile ProbeRequest pendingProbe;
    public volatile CaptureInfo captureInfo;
    public TextureView textureView;
    public volatile long presentedFrameTimestampNs;
    public final CameraLifecycle lifecycle;
    public volatile boolean closing;
    public volatile boolean ready;
    public volatile boolean analysisDeliveryEnabled;
    public volatile boolean previewAnalysisEnabled;
    public final AtomicLong lastAnalysisTimestampNs;
    public final Object stateLock;
    public final LinkedHashSet errorListeners;
    public final LinkedHashSet closedCameraIds;
    public final LinkedHashSet frameListeners;
    public volatile boolean aeLocked;
    public volatile boolean afTriggered;
    public volatile boolean previewFailed;
    public volatile boolean yuvOutputConfigured;
    public volatile int sessionGeneration;
    public boolean backFacing;
    public volatile boolean sessionConfigured;
    public final ZoomState zoomState;
    public boolean previewPaused;
    public volatile int pendingCaptureCount;
    public volatile int deviceRetryCount;
    public volatile boolean autoWhiteBalanceEnabled;
    public volatile int manualKelvin;
    public volatile int manualTint;
    public volatile String snapshotCameraId;
    public final SampleHistory sampleHistory;
    public final SampleHistory whiteBalanceHistory;
    public volatile boolean pendingRestart;
    public volatile String lastFailureReason;
    public volatile String lastOpenReason;
    public volatile RggbChannelVector autoCalibrationGains;
    public volatile boolean autoCalibrated;
    public volatile boolean cctSupported;
    public volatile boolean awbLocked;
    public volatile boolean awbConverged;
    public volatile int autoCalibrationKelvin;
    public volatile int autoCalibrationTint;
    public volatile int autoSnapshotKelvin;
    public volatile int autoSnapshotTint;
    public final WhiteBalanceDiagnostics whiteBalanceDiagnostics;
    public final PendingState awbCalibration;
    public volatile int autoWhiteBalanceGeneration;
    public volatile int reportedKelvin;
    public volatile int guardedKelvin;
    public volatile boolean systemCctEchoGuard;
    public volatile boolean kelvinOverridden;
    public volatile String whiteBalanceSource;
    public volatile String previousWhiteBalanceSource;
    public volatile String autoSnapshotSource;
    public final PresentedFrameTracker presentedFrameTracker;
    public final PreviewCaptureCallback previewCaptureCallback;
    public volatile long lastCaptureTime;
    public final AtomicBoolean analysisPending;
    public final Object routingLock;
    public volatile int openRetryCount;
    public volatile boolean zslSessionDisabled;
    public volatile boolean yuvStreamRequested;
    public volatile boolean previewRestartRequested;
    public volatile boolean sessionRecreating;
    public long lastCreativeVisionGeneration;
    public long lastCreativeVisionCopyNs;
    public volatile long lastOpenUptime;
    public final AtomicBoolean previewCopyInFlight;
    public volatile boolean requestRouteActive;
    public final AtomicBoolean restartPreviewPending;
    public final AtomicInteger lifecycleGeneration;
    public final AtomicReference activeReopen;
    public final AtomicBoolean toggleCameraPending;
    public volatile long toggleCameraStartedAt;
    public volatile Set activeSurfaces;
    public volatile Set requestedSurfaces;
    public volatile boolean rawStyleZoomRoutingEnabled;
    public final RoutingFrameGate zoomRoutingGate;
    public final FrameWatchdog frameWatchdog;
    public final AwbRefreshTask awbRefreshTask;
    public final CameraCaptureActivity activity;

    public final RggbChannelVector makeCalibratedWhiteBalanceGains(WhiteBalanceSnapshot snapshot, int kelvin, int tint) {
        RggbChannelVector gains;
        if (snapshot != null) {
            gains = snapshot.gains;
        } else {
            gains = autoCalibrationGains;
        }
        int autoKelvin = snapshot != null ? snapshot.kelvin : autoCalibrationKelvin;
        boolean snapshotUsable = isSnapshotForActiveCamera();
        String snapshotCamera = snapshotCameraId;
        String activeCamera = cameraId;
        int referenceKelvin = 5500;
        // The Auto Kelvin is only trusted when the snapshot is usable and was taken on the active
        // camera. It is clamped to 1800..9800; in every other case it falls back to 5500.
        int calibratedKelvin = snapshotUsable && snapshotCamera != null && snapshotCamera.equals(activeCamera)
                ? Math.max(1800, Math.min(9800, autoKelvin))
                : 5500;
        int referenceTint = 0;
        int calibratedTint;
        if (snapshotUsable) {
            String manufacturer = Build.MANUFACTURER;
            String brand = Build.BRAND;
            int autoTint = snapshot != null ? snapshot.tint : autoCalibrationTint;
            // The tint is forced to 0 when it was not set explicitly and isNeutralTintBrand
            // accepts the manufacturer or brand. The result is always kept within -50..50.
            calibratedTint = clampInt((snapshot == null || !snapshot.tintExplicit)
                    && (isNeutralTintBrand(manufacturer) || isNeutralTintBrand(brand)) ? 0 : autoTint, -50, 50);
        } else {
            calibratedTint = 0;
        }
        // Without stored gains, the references stay at 5500 K and tint 0, so the shifts are
        // measured from those values instead of from the calibrated Auto point.
        if (gains == null) {
            Logger.warn("CameraManagerHelper",
                    "makeCalibratedWhiteBalanceGains: missing Auto calibration, using neutral gains.");
            gains = new RggbChannelVector(1.0F, 1.0F, 1.0F, 1.0F);
        } else {
            referenceTint = calibratedTint;
            referenceKelvin = calibratedKelvin;
        }
        // kelvin is compared against the reference as a ratio, scaled by 0.55 and clamped to
        // ±0.45. For example, with reference 5500 and kelvin 6600: (6600/5500 - 1) * 0.55 = 0.11,
        // so the red factor becomes 1.11 and the blue factor 0.89 at neutral tint.
        float kelvinShift = clamp(((float) kelvin / referenceKelvin - 1.0F) * 0.55F, -0.45F, 0.45F);
        // Tint is measured from the reference on a ±50 scale. For example, tint 25 against
        // reference 0 gives tintShift 0.5, so red gains and blue loses 0.02, and both greens are
        // scaled by 0.97.
        float tintShift = (tint - referenceTint) / 50.0F;
        float red = sanitizePositiveFloat(gains.getRed());
        float redBlueTint = 0.04F * tintShift;
        float redGain = clamp(kelvinShift + 1.0F + redBlueTint, 0.55F, 1.75F) * red;
        float blue = sanitizePositiveFloat(gains.getBlue());
        float blueGain = clamp(1.0F - kelvinShift - redBlueTint, 0.55F, 1.75F) * blue;
        float greenEven = sanitizePositiveFloat(gains.getGreenEven());
        float greenScale = 1.0F - tintShift * 0.06F;
        float greenEvenGain = clamp(greenScale, 0.85F, 1.15F) * greenEven;
        float greenOdd = sanitizePositiveFloat(gains.getGreenOdd());
        float greenOddGain = clamp(greenScale, 0.85F, 1.15F) * greenOdd;
        // Each channel is clamped to 0.25..8.0 after being multiplied by its base gain. Without
        // this, an extreme base gain could escape the per-factor limits above.
        return new RggbChannelVector(clamp(redGain, 0.25F, 8.0F), clamp(greenEvenGain, 0.25F, 8.0F),
                clamp(greenOddGain, 0.25F, 8.0F), clamp(blueGain, 0.25F, 8.0F));
    }

    public final void applyPreviewSettings(CaptureRequest.Builder request, boolean flash) {
        applyFlashSettings(request, true, flash);
    }

    public final void cancelReopen(ReopenRequest request, String failure, boolean notifyUser) {
        AtomicReference activeReopen = this.activeReopen;
        // Only the caller whose request is still active clears it. If another reopen has replaced
        // it, the method returns silently, so a stale cancel never records a failure or finishes a
        // toggle for the newer request.
        while (!activeReopen.compareAndSet(request, null)) {
            if (activeReopen.get() != request) {
                return;
            }
        }
        StringBuilder builder = new StringBuilder("cameraDeviceReopen: cancel requestId=");
        builder.append(request.requestId);
        builder.append(", reason=");
        LogText.appendParts(builder, request.reason, ", failure=", failure, ", targetGeneration=");
        Logger.warn("CameraManagerHelper", builder.append(request.targetGeneration).toString());
        // Every failure other than "post_failed" is recorded as "validation_failed".
        lifecycle.recordReopenFailure(request.targetGeneration,
                !"post_failed".equals(failure) ? "validation_failed" : "post_failed");
        finishToggleCamera("reopen_" + failure + "_" + request.reason);
        if (notifyUser && !this.closing) {
            CameraCaptureActivity owner = this.activity;
            if (owner != null) {
                owner.runOnUiThread(new ActivityMessageTask(owner, 3, "Camera device recovery unavailable", 0));
            }
        }
    }

    public final void scheduleReopen(ReopenRequest request, String trigger) {
        if (activeReopen.get() == request && request.deviceClosed && !request.cancelled && !request.completed
                && request.openScheduled.compareAndSet(false, true)) {
            // If the planned open time has already passed, the open is posted with no delay.
            long remaining = Math.max(0L, request.openAtUptimeMs - SystemClock.uptimeMillis());
            Logger.info("CameraManagerHelper",
                    "cameraDeviceReopen: schedule open requestId=" + request.requestId + ", trigger=" + trigger
                    + ", reason=" + request.reason + ", remainingDelayMillis=" + remaining
                    + ", targetGeneration=" + request.targetGeneration);
            if (!ThreadPools.postToMainDelayed(new CameraReopenTask(this, request, 1), remaining)) {
                // If posting to the main thread fails, the flag is cleared so that a later trigger
                // can schedule again, and the request goes to a camera.lifecycle.release worker
                // instead.
                request.openScheduled.set(false);
                ThreadPools.executeNamed("camera.lifecycle.release", new CameraReopenTask(this, request, 2));
            }
        }
    }

    public final void applyStillIspProfile(CaptureRequest.Builder request, boolean rawStyle, boolean jpegRequested,
            boolean templateTonemap, Map profile) {
        if (rawStyle) {
            applyBaseCaptureSettings(request);
            ProcessingOptions options = processingOptions;
            String manufacturer = Build.MANUFACTURER;
            String brand = Build.BRAND;
            boolean backFacing = this.backFacing;
            boolean hasHighQuality = options != null && CameraUtils.containsMode(options.noiseReductionModes, 2);
            boolean hasFast = options != null && CameraUtils.containsMode(options.noiseReductionModes, 1);
            NoiseReductionSelection selection;
            // The checks run in this order, and only the last two can enable noise reduction. The
            // profile entries are written even when the mode is left unchanged.
            if (!"honor".equalsIgnoreCase(manufacturer) && !"honor".equalsIgnoreCase(brand)) {
                selection = new NoiseReductionSelection(0, false, "unchanged", "non_honor_device");
            } else if (backFacing) {
                selection = new NoiseReductionSelection(0, false, "unchanged", "rear_camera");
            } else if (!jpegRequested) {
                selection = new NoiseReductionSelection(0, false, "unchanged", "raw_only_capture");
            } else if (hasHighQuality) {
                selection = new NoiseReductionSelection(2, true, "high_quality",
                        "honor_front_raw_style_fallback_jpeg");
            } else if (hasFast) {
                selection = new NoiseReductionSelection(1, true, "fast",
                        "honor_front_raw_style_fallback_jpeg_high_quality_unsupported");
            } else {
                selection = new NoiseReductionSelection(0, false, "unchanged",
                        "supported_isp_noise_reduction_unavailable");
            }
            boolean enabled = selection.enabled;
            profile.put("honor_front_raw_jpeg_nr_enabled", Boolean.toString(enabled));
            profile.put("honor_front_raw_jpeg_nr_mode", (String) selection.modeName);
            profile.put("honor_front_raw_jpeg_nr_reason", (String) selection.reason);
            if (enabled) {
                // The noise reduction mode is written only when a supported mode was chosen, so
                // otherwise the value from applyBaseCaptureSettings stays.
                request.set(CaptureRequest.NOISE_REDUCTION_MODE, selection.mode);
            }
            profile.put("still_isp_profile", "raw_texture");
            return;
        }
        if (templateTonemap) {
            applyBaseCaptureSettings(request);
            profile.put("still_isp_tonemap_profile", "oem_template_tonemap");
            profile.put("still_isp_tonemap_reason", "custom_tonemap_overcorrected_processed_jpeg");
            profile.put("still_isp_profile", "jpeg_texture");
            profile.put("still_isp_profile_reason", "oppo_processed_default_lifts_chroma_and_tone_loss");
            return;
        }
        // The default profile leaves the request untouched and only records the choice.
        profile.put("still_isp_profile", "oem_processed_default");
        profile.put("still_isp_profile_reason", "ios_processed_photo_parity");
    }

    public final void finishToggleCamera(String reason) {
        // The restart-preview state is finished first, even when no toggle is pending.
        finishRestartPreview(reason);
        if (!toggleCameraPending.getAndSet(false)) {
            return;
        }
        long startedAt = toggleCameraStartedAt;
        // -1 marks an unknown start time. toggleCameraStartedAt has to be on the elapsedRealtime
        // clock for this difference to be meaningful.
        long elapsed = startedAt > 0L ? SystemClock.elapsedRealtime() - startedAt : -1L;
        toggleCameraStartedAt = 0L;
        Logger.info("CameraManagerHelper",
                LogText.startWithLong(elapsed, "toggleCamera: finish reason=", reason, ", elapsedMs=")
                        .append(", ").append(describeState()).toString());
    }

    public final void scheduleAwbRefresh() {
        Handler handler = this.backgroundHandler;
        if (handler != null) {
            // Any pending refresh is removed first, so at most one is queued. It is removed even
            // when the conditions below no longer allow a new one.
            handler.removeCallbacks(awbRefreshTask);
            if (!closing && sessionConfigured && autoWhiteBalanceEnabled && !isHighSpeedCapture()) {
                handler.post(awbRefreshTask);
            }
        }
    }

    public final void applyBaseCaptureSettings(CaptureRequest.Builder request) {
        ProcessingOptions options = processingOptions;
        // Without processing options, no base settings are applied.
        if (options != null) {
            request.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO);
            if (options.fastShading) {
                request.set(CaptureRequest.SHADING_MODE, CaptureRequest.SHADING_MODE_FAST);
            }
            if (options.disableEdge) {
                request.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);
            }
            if (options.disableNoiseReduction) {
                request.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
            }
        }
    }

    public final void completeProbe(int code, String reason) {
        ProbeRequest probe = this.pendingProbe;
        // The probe is cleared before it is dispatched, so each probe is completed at most once.
        this.pendingProbe = null;
        if (probe == null) {
            return;
        }
        int retryCount = this.deviceRetryCount;
        ProbeOutcome outcome = new ProbeOutcome(reason, code, retryCount);
        if (isProbeSuccess(code)) {
            probe.succeed(outcome);
            return;
        }
        if ("callback timeout".equals(reason)) {
            String status = "probe_timeout";
            // If the allowed-reasons lookup throws, the status falls back to unexpected_error
            // instead of propagating the error.
            try {
                if (!probe.spec.allowedReasons.contains("probe_timeout")) {
                    status = "unexpected_error";
                }
            } catch (Throwable error) {
                status = "unexpected_error";
            }
            probe.fail("timeout", status, outcome);
            return;
        }
        // Only "sequence aborted" and "cancel" count as cancellation; any other non-success reason
        // reports the probe as unavailable.
        if (!"sequence aborted".equals(reason) && !"cancel".equals(reason)) {
            probe.unavailable("probe_unavailable", outcome);
            return;
        }
        probe.cancel(outcome);
    }

    public final void reportAnalysisUnavailable(String reason) {
        CameraCaptureActivity owner = this.activity;
        if (analysisDeliveryEnabled && owner != null) {
            Logger.warn("CameraManagerHelper", "cameraAnalysisFrameDeliveryUnavailable: reason=".concat(reason));
            Logger.warn("CameraCaptureActivity", "Creative vision raw Camera2 analysis unavailable: ".concat(reason));
        }
    }

    public final boolean scheduleRealtimePreviewCopy(Image image, ImageReader reader, int orientation, boolean mirror,
            long arrivalTime, int generation) {
        // The volatile pools and generations are read once, so a single frame is copied against
        // one consistent set even if they change mid-call.
        FramePool previewPool = previewFramePool;
        long previewGeneration = previewFrameGeneration;
        FramePool creativePool = creativeVisionFramePool;
        long creativeGeneration = creativeVisionGeneration;
        if (reader == yuvReader && isActiveGeneration(generation)) {
            long timestamp = image.getTimestamp();
            // Analysis frames are delivered at most once per 100 ms of sensor time.
            boolean analysisDue = false;
            if (analysisDeliveryEnabled && timestamp >= 0L) {
                while (true) {
                    long last = lastAnalysisTimestampNs.get();
                    // The throttle is 100 ms of sensor time (100,000,000 ns). A last value of -1
                    // means no frame has been analysed since delivery was last toggled, so the
                    // next frame with a non-negative timestamp is due at once. A timestamp equal
                    // to or older than the last one is never analysed. The compare-and-set loop
                    // lets only one caller claim a given slot.
                    if (last >= 0L && (timestamp <= last || timestamp - last < 100000000L)) {
                        break;
                    }
                    if (lastAnalysisTimestampNs.compareAndSet(last, timestamp)) {
                        analysisDue = true;
                        break;
                    }
                }
            }
            if (previewPool != null || creativePool != null || analysisDue) {
                // Only one copy may run at a time. A frame that arrives while a copy is in flight
                // is dropped and counted against each pool. Any analysis slot it claimed above is
                // still used up.
                if (previewCopyInFlight.compareAndSet(false, true)) {
                    boolean creativeDue;
                    if (creativePool != null) {
                        // A new creative-vision generation forces a copy at once and restarts the
                        // 100 ms window. A negative interval, where the timestamp went backwards,
                        // also counts as due.
                        if (lastCreativeVisionGeneration != creativeGeneration) {
                            lastCreativeVisionGeneration = creativeGeneration;
                            lastCreativeVisionCopyNs = timestamp;
                            creativeDue = true;
                        } else {
                            long sinceLastCopy = timestamp - lastCreativeVisionCopyNs;
                            if (sinceLastCopy >= 0L && sinceLastCopy < 100000000L) {
                                creativeDue = false;
                            } else {
                                lastCreativeVisionCopyNs = timestamp;
                                creativeDue = true;
                            }
                        }
                    } else {
                        creativeDue = false;
                    }
                    if (creativePool != null && !creativeDue) {
                        creativePool.recordDrop();
                    }
                    YuvWriteLease previewLease;
                    if (previewPool != null) {
                        previewLease = previewPool.acquire(image.getWidth(), image.getHeight(), previewGeneration);
                    } else {
                        previewLease = null;
                    }
                    YuvWriteLease creativeLease = creativeDue
                            ? creativePool.acquire(image.getWidth(), image.getHeight(), creativeGeneration)
                            : null;
                    // With nothing to write and no analysis due, the in-flight flag must be
                    // released here, or every later frame would be dropped.
                    if (previewLease == null && creativeLease == null && !analysisDue) {
                        previewCopyInFlight.set(false);
                        return false;
                    }
                    // Image.getDataSpace exists only from API 33, so older devices pass 0.
                    int dataSpace = Build.VERSION.SDK_INT >= 33 ? image.getDataSpace() : 0;
                    try {
                        ThreadPools.executeNamed("camera.preview.frame.copy",
                                new PreviewCopyTask(this, previewLease, image, timestamp, orientation, dataSpace,
                                        previewGeneration, creativeLease, creativeGeneration, analysisDue, mirror,
                                        arrivalTime));
                        return true;
                    } catch (RuntimeException error) {
                        Logger.error("CameraManagerHelper", "scheduleRealtimePreviewCopy: worker dispatch failed.",
                                error);
                        if (previewLease != null) {
                            previewLease.close();
                        }
                        if (creativeLease != null) {
                            creativeLease.close();
                        }
                        previewCopyInFlight.set(false);
                        return false;
                    }
                }
                if (previewPool != null) {
                    previewPool.recordDrop();
                }
                if (creativePool != null) {
                    creativePool.recordDrop();
                    return false;
                }
            }
        }
        return false;
    }

    public final void applyTextureTransform(Matrix matrix, boolean requireActiveSession) {
        TextureView view = this.textureView;
        if (view == null) {
            Logger.info("CameraManagerHelper",
                    "applyTextureTransform: skip, textureView is null, matrix=" + matrix + ", requireActiveSession="
                    + requireActiveSession);
            return;
        }
        // The matrix is copied so that later changes by the caller cannot affect the task.
        Matrix transform = new Matrix(matrix);
        TextureTransformTask task = new TextureTransformTask(this, requireActiveSession, transform, view);
        // On the main thread the transform runs inline; otherwise it is posted to the view.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        view.post(task);
    }

    public final void finishRestartPreview(String reason) {
        if (restartPreviewPending.getAndSet(false)) {
            LogText.logConcat("restartPreviewAsync: finish reason=", reason, "CameraManagerHelper");
        }
    }

    public final void showStatusMessage(String message) {
        CameraCaptureActivity owner = this.activity;
        if (owner != null) {
            owner.runOnUiThread(new ActivityMessageTask(owner, 1, message, 0));
        }
    }

    public final int enableAutoWhiteBalance() {
        Logger.info("CameraManagerHelper", "setAutoWhiteBalanceEnabled: enabled=true");
        boolean wasAuto = this.autoWhiteBalanceEnabled;
        int expectedGeneration = this.autoWhiteBalanceGeneration;
        this.autoWhiteBalanceEnabled = true;
        awbLocked = false;
        whiteBalanceHistory.entries.clear();
        resetKelvinOverride("auto_enabled");
        resetTintOverride("auto_enabled");
        if (!wasAuto) {
            String manufacturer = Build.MANUFACTURER;
            String brand = Build.BRAND;
            cctSupported = CameraUtils.supportsCctCalibration() && autoCalibrated;
            PendingState calibration = this.awbCalibration;
            synchronized (calibration) {
                // Switching into Auto starts a new calibration round. The incremented count is
                // returned so that callers can match later results to it. If Auto was already on,
                // the current autoWhiteBalanceGeneration is returned unchanged.
                expectedGeneration = calibration.count + 1;
                calibration.count = expectedGeneration;
                calibration.armed = true;
                calibration.timestamp = -1L;
            }
            guardedKelvin = reportedKelvin;
            // The echo guard is only armed when the restored snapshot came from system_cct.
            systemCctEchoGuard = "system_cct".equals(autoSnapshotSource);
            whiteBalanceDiagnostics.record(autoSnapshotKelvin, autoSnapshotTint);
            // The manual values are seeded from the Auto snapshot, so a later switch to manual
            // starts from the Auto result.
            manualKelvin = autoSnapshotKelvin;
            manualTint = autoSnapshotTint;
            LogText.logWithInt(new StringBuilder("setAutoWhiteBalanceEnabled: restored Auto snapshot, kelvin=")
                    .append(manualKelvin).append(", tint=").append(manualTint).append(", source=")
                    .append(whiteBalanceSource).append(", systemCctEchoGuard=").append(systemCctEchoGuard)
                    .append(", guardedKelvin="), "CameraManagerHelper", guardedKelvin);
        }
        commitWhiteBalance();
        if (!wasAuto) {
            notifyWhiteBalanceChanged(manualKelvin, manualTint);
        }
        return expectedGeneration;
    }

    public final void applyWhiteBalanceSafely(CaptureRequest.Builder request, boolean includeRaw) {
        if (request == null) {
            return;
        }
        try {
            // The route is reported in both outcomes, and the error is then rethrown to the
            // caller.
            applyWhiteBalance(request, includeRaw);
            reportRequestRoute(includeRaw, true);
        } catch (RuntimeException error) {
            reportRequestRoute(includeRaw, false);
            throw error;
        }
    }

    public final void onRawStyleFramePresented() {
        int generation = zoomRoutingGate.generation();
        boolean matchedFrame = zoomRoutingGate.matchesFrame();
        long timestampNs = presentedFrameTimestampNs;
        if (!matchedFrame) {
            RoutingFrameGate gate = zoomRoutingGate;
            synchronized (gate) {
                // This is the unmatched path: the gate counts down remainingFrames and only
                // proceeds once the count reaches zero. It does nothing while the gate is inactive
                // or waiting for a matching frame.
                if (!gate.active || gate.matchFrames) {
                    return;
                }
                int remaining = gate.remainingFrames;
                if (remaining <= 0) {
                    return;
                }
                remaining--;
                gate.remainingFrames = remaining;
                if (remaining > 0) {
                    return;
                }
                gate.active = false;
            }
        } else {
            // The locks are always taken in the order routingLock, then the tracker, then the
            // gate.
            synchronized (routingLock) {
                PresentedFrameTracker tracker = presentedFrameTracker;
                int currentSession = sessionGeneration;
                synchronized (tracker) {
                    // A timestamp recorded for another session or routing generation counts as
                    // absent, so a stale frame cannot close the gate.
                    if (currentSession == tracker.sessionGeneration && generation == tracker.routingGeneration) {
                        timestampNs = tracker.timestampNs;
                    } else {
                        timestampNs = 0L;
                    }
                }
                if (!sessionConfigured || timestampNs <= 0L) {
                    return;
                }
                RoutingFrameGate gate = zoomRoutingGate;
                synchronized (gate) {
                    if (!gate.isWaitingFor(generation)) {
                        return;
                    }
                    gate.active = false;
                }
            }
        }
        StringBuilder builder = LogText.startWithInt(generation,
                "rawStyleZoomRouting: stable preview frames presented, generation=", ", enabled=");
        LogText.appendFlags(builder, rawStyleZoomRoutingEnabled, ", matchedFrame=", matchedFrame, ", timestampNs=");
        LogText.logWithString(builder.append(timestampNs).append(", zoom=").append(zoomState.ratio).append(", camera="),
                cameraId, "CameraManagerHelper");
        // Once the gate closes, the repeating request is re-applied, the preview is refreshed, and
        // the UI is told that routing is ready.
        CameraCaptureSession session = this.captureSession;
        if (session != null) {
            CaptureRequest.Builder request = this.requestBuilder;
            if (request != null) {
                applyRepeatingRequest(session, request, sessionGeneration);
            }
        }
        postPreviewUpdate(shouldRefreshWhiteBalance());
        CameraCaptureActivity owner = this.activity;
        if (owner != null) {
            owner.runOnUiThread(new RoutingReadyTask(owner, generation, 0));
        }
    }

    public final void reportCreativeVisionDeliveryUnavailable(String reason) {
        CameraCaptureActivity owner = this.activity;
        if (creativeVisionFramePool != null && owner != null) {
            long generation = creativeVisionGeneration;
            Logger.warn("CameraManagerHelper",
                    "creativeVisionFrameDeliveryUnavailable: generation=" + generation + ", reason=" + reason);
            CreativeVisionSession session = owner.creativeVisionSession;
            // Only a running session of the same generation is failed, so a newer session is not
            // affected.
            if (session != null && session.running && generation == session.generation) {
                session.fail(session.trace, "frame_delivery_unavailable", generation);
            }
        }
    }

    public final void setCameraAnalysisFrameDeliveryEnabled(boolean enabled) {
        boolean wasEnabled = this.analysisDeliveryEnabled;
        boolean changed = wasEnabled != enabled;
        this.analysisDeliveryEnabled = enabled;
        // The throttle is reset so that the next eligible frame is analysed at once.
        lastAnalysisTimestampNs.set(-1L);
        LogText.logWithInt(new StringBuilder("setCameraAnalysisFrameDeliveryEnabled: enabled=").append(enabled)
                .append(", changed=").append(changed).append(", sessionConfigured=").append(sessionConfigured)
                .append(", sessionGeneration="), "CameraManagerHelper", sessionGeneration);
        if (enabled && sessionConfigured && yuvReader == null) {
            reportAnalysisUnavailable("yuv_output_not_configured");
        }
        refreshPreviewRequest("camera_analysis_delivery", true);
        TextureView view = this.textureView;
        boolean needsYuv = CameraUtils.needsYuvOutput(ready, yuvStreamRequested, zslSessionDisabled, hasZslFrame(),
                this.analysisDeliveryEnabled || previewAnalysisEnabled || yuvStreamRequested);
        // The preview is restarted only when the flag actually changed and the configured YUV
        // output no longer matches what is needed. It also needs an available view and a camera
        // that is not closing.
        if (changed && sessionConfigured && yuvOutputConfigured != needsYuv && view != null && view.isAvailable()
                && !closing) {
            previewRestartRequested = true;
            restartPreviewAsync(view, enabled ? "enable_camera_analysis_output" : "disable_camera_analysis_output",
                    true);
        }
    }
}
