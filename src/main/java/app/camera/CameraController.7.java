package app.camera;

import android.graphics.Matrix;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import ai.ellalin.lumaq.diagnostics.DimensionHolder;
import app.camera3.CaptureResultHandler;
import app.camera.model.CameraDeviceInfo;
import app.camera.model.SettingsEntry;
import app.camera.model.ZoomRequest;
import app.onboarding.AlignmentBackend;
import app.util.Logger;
import diagnostics.TraceSpan;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class CameraController {
    public CameraHost cameraHost;
    public volatile SessionRequest pendingSessionRequest;
    public volatile long lastStateChangeAt;
    public CameraCharacteristics cameraCharacteristics;
    public CameraDevice cameraDevice;
    public Handler backgroundHandler;
    public CameraCaptureSession captureSession2;
    public String cameraId;
    public CaptureRequest.Builder requestBuilder;
    public Handler stillCaptureHandler;
    public Size previewSize2;
    public Surface previewSurface;
    public Handler analysisHandler;
    public Surface previewSurface2;
    public ImageReader jpegReader;
    public ImageReader rawReader;
    public ImageReader yuvReader;
    public volatile TraceSpan exposureState;
    public volatile CaptureMetadata activeCaptureState;
    public TextureView textureView;
    public SessionStateCallback sessionStateCallback;
    public final CaptureState captureStateHolder;
    public volatile boolean ready;
    public volatile boolean closing;
    public volatile boolean captureInProgress;
    public volatile boolean previewFailed;
    public final AtomicLong frameCounter;
    public final AtomicLong requestCounter;
    public final Object captureLock;
    public final LinkedHashSet frameListeners;
    public final LinkedHashSet activeKeys;
    public volatile boolean previewStarted;
    public volatile boolean repeatingActive;
    public volatile long lastFrameTimeNs;
    public volatile boolean awaitingReset;
    public volatile int sessionGeneration;
    public boolean frontFacing;
    public volatile boolean sessionConfigured;
    public final CameraDeviceInfo zoomState;
    public final AlignmentBackend cameraRouter;
    public String flashMode2;
    public boolean aeLocked;
    public boolean awbLocked;
    public volatile int afMode;
    public volatile int captureCounter;
    public volatile int deviceRetryCount;
    public int sensorOrientation;
    public int physicalOrientation;
    public volatile int analysisErrorCount;
    public volatile boolean aeLockRequested;
    public volatile String snapshotCameraId;
    public volatile int awbState;
    public final ValueRegistry calibrationsByCamera;
    public final ValueRegistry calibrationsByKey;
    public final ValueRegistry awbSnapshotCache;
    public volatile boolean afTriggered;
    public volatile String pendingStatusReason;
    public volatile boolean directLockUsed;
    public volatile String lockDetail;
    public volatile int manualTint;
    public volatile CameraParams activeSnapshot;
    public volatile RggbChannelVector colorGains;
    public volatile RggbChannelVector lastEffectiveGains;
    public volatile ColorSpaceTransform colorTransform;
    public volatile boolean oppoLensPending;
    public volatile int autoKelvin;
    public volatile int autoTint;
    public volatile int awbTemperatureD;
    public volatile int awbTintB;
    public volatile int awbTemperatureE;
    public volatile int awbMode;
    public final DimensionHolder dimensions;
    public final PendingState awbCalibration;
    public volatile int whiteBalanceMode;
    public volatile int flashMode;
    public volatile boolean awbSettled;
    public volatile String awbSource;
    public volatile String awbSource2;
    public volatile String whiteBalancePath;
    public final ExposureTracker exposureTracker;
    public final FocusTracker focusTracker;
    public volatile int activeFrameSlot;
    public volatile long lastFrameAnalysisNs;
    public final Object captureLock2;
    public volatile int activeGeneration;
    public volatile int snapshotRetryCount;
    public int reopenAttempts;
    public boolean hasFaceDetection;
    public boolean rawSessionDisabled;
    public final AtomicInteger lifecycleGeneration;
    public int awbRetryCount;
    public volatile Set swipeGestures;
    public volatile Set activeFeatures;
    public final CaptureSessionConfigurator captureConfigurator;

    /**
     * Returns false while characteristics are not yet loaded or the key is absent, so callers
     * treat "unknown" as unsupported.
     */
    public final boolean isAeModeAvailable(int aeMode) {
        CameraCharacteristics characteristics = cameraCharacteristics;
        if (characteristics != null) {
            int[] availableModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            if (availableModes != null) {
                for (int availableMode : availableModes) {
                    if (availableMode == aeMode) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * This must run before cameraId is set to the new id, because it compares against the previous
     * value. newCameraId must not be null.
     */
    public final void activateAutoWhiteBalanceState(String newCameraId) {
        String previousCameraId = this.cameraId;
        // Pending status is cleared only on a real switch from a known camera, not on the first
        // open.
        if (previousCameraId != null && !newCameraId.equals(previousCameraId)) {
            pendingStatusReason = null;
            clearLensCalibrationPending("camera_changed");
        }
        // A pending AE lock request made for another camera is dropped, so it is not applied to
        // this one.
        if (aeLockRequested && !newCameraId.equals(snapshotCameraId)) {
            aeLockRequested = false;
            snapshotCameraId = null;
        }

        CameraParams snapshot = (CameraParams) calibrationsByCamera.lookup(newCameraId);
        activeSnapshot = snapshot;
        // Per-session AWB progress is reset whether or not a snapshot is restored.
        awbState = -1;
        awbCalibration.reset();
        awbSettled = false;

        flashMode = 5500;
        whiteBalancePath = "unknown";
        if (snapshot != null) {
            colorGains = snapshot.colorGains;
            lastEffectiveGains = snapshot.effectiveGains;
            colorTransform = snapshot.colorTransform;
            autoKelvin = snapshot.autoKelvin;
            autoTint = snapshot.autoTint;
            awbTemperatureD = snapshot.kelvin;
            awbTintB = snapshot.tint;
            awbTemperatureE = snapshot.kelvin;
            awbMode = snapshot.tint;
            awbSource = snapshot.awbSource;
            awbSource2 = snapshot.awbSourceDetail;
            dimensions.setSize(snapshot.kelvin, snapshot.tint);
            Logger.info("CameraManagerHelper", "activateAutoWhiteBalanceStateForCamera: restored camera=" + newCameraId + ", sourceSession=" + snapshot.sessionId + ", kelvin=" + snapshot.kelvin + ", tint=" + snapshot.tint);
        } else {
            colorGains = null;
            lastEffectiveGains = null;
            colorTransform = null;
            autoKelvin = 5500;
            autoTint = 0;
            awbTemperatureD = 5500;
            awbTintB = 0;
            awbTemperatureE = 5500;
            awbMode = 0;
            awbSource = "unknown";
            awbSource2 = "";
            dimensions.setSize(5500, 0);
            Logger.info("CameraManagerHelper", "activateAutoWhiteBalanceStateForCamera: no snapshot, camera=" + newCameraId);
        }
    }

    /**
     * Results are applied only for the current session and generation, and only while afMode is 2.
     * They must also match the latest request id, so late results from a replaced session or an
     * older request are dropped.
     */
    public final void onPrecaptureUpdate(CameraCaptureSession session, int generation, int requestId, int resultAfMode, String aeSource) {
        if (session != captureSession2 || generation != sessionGeneration) {
            return;
        }
        if (afMode != 2) {
            return;
        }
        if (captureCounter != requestId) {
            return;
        }
        // afMode is updated before completeProbe runs, so completeProbe and the preview refresh
        // see the new mode.
        afMode = resultAfMode;
        completeProbe(resultAfMode, aeSource);
        if (isFlashAeMode(resultAfMode)) {
            // The retry counter is cleared only on a flash AE result; other results keep it for
            // the retry check below.
            deviceRetryCount = 0;
        }
        postPreviewUpdate(shouldRefreshPreview());
        Handler localHandler = backgroundHandler;
        // A failed first attempt is retried once on the background handler.
        if (resultAfMode == 6
            && deviceRetryCount == 1
            && ("callback timeout".equals(aeSource)
                || "request failed".equals(aeSource)
                || "sequence aborted".equals(aeSource)
                || "submit failed".equals(aeSource))
            && localHandler != null) {
            localHandler.post(new TimeoutTask(this, session, generation, requestId, 1));
        }
    }

    /**
     * This is a no-op when no request builder exists yet. It resets the shared preview builder's
     * trigger to IDLE, so later repeating requests do not re-fire precapture.
     */
    public final void cancelPrecaptureTrigger() {
        CaptureRequest.Builder builder = requestBuilder;
        if (builder == null) {
            return;
        }
        builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        applyFlashSettings(requestBuilder, false, false);
    }

    /**
     * Returns false only when no capture cycle was started. Returns true once a cycle id has been
     * taken, even if the submit then fails. The callback gets onCaptureFailed on every failure
     * path, so callers must not report a failure a second time.
     */
    public final boolean takePicture(CaptureResultHandler callback, boolean usePreviewSessionWhenAvailable, boolean preferDedicatedStillCaptureSession, boolean allowRawWhenFaceActive, int rawDngEncodingMode, boolean mirrorRawDngHorizontally, boolean hasViewfinderCrop) {
        Logger.info("CameraManagerHelper", "takePicture: camera=" + cameraDevice + "; session=" + captureSession2 + "; previewSessionConfigured=" + sessionConfigured + "; jpegReader=" + describeReader(jpegReader) + "; rawReader=" + describeReader(rawReader) + "; callback=" + callback + "; requestRaw=" + usePreviewSessionWhenAvailable + "; preferTextureSourceProfile=" + preferDedicatedStillCaptureSession + "; requestControlledRawSourceCandidate=" + allowRawWhenFaceActive + "; rawEncodingPolicy=" + ValueHelpers.dngModeNameOrNull(rawDngEncodingMode) + "; mirrorRawDngHorizontally=" + mirrorRawDngHorizontally + "; rawStyleCaptureMode=" + hasViewfinderCrop);
        if (closing || cameraDevice == null || jpegReader == null || captureSession2 == null || !sessionConfigured || shouldSkipCalibratedSnapshot()) {
            callback.onCaptureFailed(new Exception("Camera session not ready"));
            return false;
        }
        if (stillCaptureHandler == null) {
            callback.onCaptureFailed(new IllegalStateException("Camera still capture handler is not ready"));
            return false;
        }
        if (allConditionsMet(isOppoDevice(), frontFacing, aeLocked, "on".equals(flashMode2), hasViewfinderCrop)
            && !isFlashAeMode(afMode)) {
            callback.onCaptureFailed(new IllegalStateException("OPPO snapshot flash capability probe is unavailable"));
            return false;
        }
        int captureCycleId = beginStillCapture();
        // A cycle id of 0 means another still capture holds the slot. This returns without
        // touching the readers that capture is using.
        if (captureCycleId == 0) {
            callback.onCaptureFailed(new IllegalStateException("Still capture already in flight"));
            return false;
        }
        captureStateHolder.startStillCapture(flashMode2, captureCycleId, frontFacing, usePreviewSessionWhenAvailable);

        // The session and generation are captured once here, so the coordinator and the timeout
        // can detect that the session was replaced while this capture was pending.
        int localSessionGeneration = sessionGeneration;
        CameraCaptureSession sessionForCapture = captureSession2;
        try {
            // Encoding policy 2 demands a DNG; no JPEG-only fallback is allowed then.
            boolean rawDngRequired = rawDngEncodingMode == 2;
            // The JPEG fast path is never taken when a DNG is mandatory.
            boolean rawJpegFastPath = !rawDngRequired && shouldUseRawJpegFastPath(usePreviewSessionWhenAvailable);
            // rawCaptureRequested implies rawReader was non-null here, so the later
            // rawReader.getSurface() calls depend on this check.
            boolean rawCaptureRequested = usePreviewSessionWhenAvailable && !rawJpegFastPath && rawReader != null && hasFaceDetection;
            // This throw is inside the try, so it goes through the same cleanup and callback path
            // as a failed submit.
            if (rawDngRequired && !rawCaptureRequested) {
                throw new IllegalStateException("RAW_DNG_UNAVAILABLE: Camera2 RAW output is unavailable");
            }
            // This flag is only written to the diagnostics map in this method.
            boolean honorNonRawFlashTemplate = !usePreviewSessionWhenAvailable
                && isBvlAn16Override(frontFacing, aeLocked, "on".equals(flashMode2), hasViewfinderCrop);
            boolean oneplusQuirk = hasHonorAeQuirk();
            boolean preferDedicatedProfile = shouldUseDisplayP3Path(hasViewfinderCrop, usePreviewSessionWhenAvailable);
            boolean usePreviewTemplate = oneplusQuirk || preferDedicatedProfile;
            CaptureRequest.Builder reqBuilder = cameraDevice.createCaptureRequest(
                usePreviewTemplate ? CameraDevice.TEMPLATE_PREVIEW : CameraDevice.TEMPLATE_STILL_CAPTURE
            );
            // The JPEG surface is always a target. The preview surface is added only with the
            // preview template, and the RAW surface only when RAW was requested.
            reqBuilder.addTarget(jpegReader.getSurface());
            if (usePreviewTemplate) {
                Surface localPreviewSurface = previewSurface;
                if (localPreviewSurface != null) {
                    reqBuilder.addTarget(localPreviewSurface);
                }
            }
            if (rawCaptureRequested) {
                reqBuilder.addTarget(rawReader.getSurface());
            }
            reqBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            applyHuaweiPreviewZoom(reqBuilder, false, true);
            applyPreviewSettings(reqBuilder, rawCaptureRequested);
            boolean requestFlashForCapture = isVivoV2419AReady(frontFacing, aeLocked, "on".equals(flashMode2), rawCaptureRequested, rawDngRequired);
            boolean flashRaw = matchesVivoQuirk(frontFacing, aeLocked, "on".equals(flashMode2), hasViewfinderCrop, rawCaptureRequested, rawDngRequired);
            boolean isTorchRaw = isCaptureTriggerReady(isOppoDevice(), afMode, frontFacing, aeLocked, "on".equals(flashMode2), hasViewfinderCrop, rawCaptureRequested, rawDngRequired);
            if (isTorchRaw) {
                reqBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                reqBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
            }
            boolean requestTorchForRaw = isIdleRepeatingReady(afMode, frontFacing, aeLocked, "on".equals(flashMode2), hasViewfinderCrop, rawCaptureRequested, rawDngRequired);
            if (requestFlashForCapture || flashRaw || requestTorchForRaw) {
                applyTorchMode(reqBuilder);
            }
            applyExposureCompensation(reqBuilder);
            captureWithRecovery(reqBuilder, false);

            int orientation = getJpegOrientation();
            // The orientation is set on the builder here, before the request is built and
            // submitted by runFlashPrecapture.
            reqBuilder.set(CaptureRequest.JPEG_ORIENTATION, orientation);
            LinkedHashMap<String, String> captureMetadata = buildCaptureDiagnosticsMap(orientation, usePreviewSessionWhenAvailable, rawCaptureRequested);
            String flashRequestStrategy = resolveAeSingleMode(reqBuilder, rawCaptureRequested);
            String flashRouteKind = getRawCameraRoute(rawCaptureRequested);
            String flashPrecaptureResult = rawCaptureRequested && needsFlashCapture(reqBuilder)
                ? "pending"
                : "not_required";
            captureMetadata.put("flash_request_strategy", flashRequestStrategy);
            captureMetadata.put("flash_route_kind", flashRouteKind);
            captureMetadata.put("flash_precapture_result", flashPrecaptureResult);
            captureStateHolder.applyFlashStatus(captureCycleId, flashRequestStrategy, flashRouteKind, flashPrecaptureResult);

            int orientationCode = CameraUtils.dngOrientationCode(orientation, mirrorRawDngHorizontally);
            captureMetadata.put("honor_nonraw_flash_template_zsl", Boolean.toString(honorNonRawFlashTemplate));
            captureMetadata.put("raw_dng_exif_orientation", Integer.toString(orientationCode));
            captureMetadata.put("raw_dng_mirror_requested", Boolean.toString(mirrorRawDngHorizontally));
            captureMetadata.put("raw_capture_encoding_policy", ValueHelpers.dngModeName(rawDngEncodingMode));
            captureMetadata.put("vivo_continuous_raw_flash", Boolean.toString(requestFlashForCapture));
            captureMetadata.put("vivo_continuous_nonraw_flash", Boolean.toString(flashRaw));
            captureMetadata.put("oplus_nonraw_continuous_flash", Boolean.toString(requestTorchForRaw));
            captureMetadata.put("oplus_nonraw_standard_single_flash", Boolean.toString(isTorchRaw));
            // This is exclusive with rawCaptureRequested. It is true only when RAW was not already
            // requested for this frame.
            boolean controlledRawSourceCandidate = allowRawWhenFaceActive && !rawCaptureRequested && rawReader != null && hasFaceDetection && cameraCharacteristics != null;
            captureMetadata.put("controlled_raw_source_candidate_requested", Boolean.toString(allowRawWhenFaceActive));
            captureMetadata.put("controlled_raw_source_candidate_capture_used", Boolean.toString(controlledRawSourceCandidate));
            // A status reason is recorded only when the candidate was asked for but could not be
            // used.
            if (allowRawWhenFaceActive && !controlledRawSourceCandidate) {
                captureMetadata.put("controlled_raw_source_candidate_status", getRawCaptureUnavailableReason(rawCaptureRequested));
            }
            String boostRawHighZoomReason = "high_zoom_interactive";
            if (rawJpegFastPath) {
                float activeZoom = zoomState.zoom;
                ZoomRequest zoomRequest = buildCaptureParams(3, activeZoom, false, false);
                SettingsEntry manualRoute = (SettingsEntry) AlignmentBackend.resolve(zoomRequest).value;
                captureMetadata.put("raw_capture_suppressed_reason",
                        manualRoute != null && manualRoute.logicalUltraWide ? "logical_ultra_wide" : "high_zoom_interactive");
            }
            captureMetadata.put("raw_jpeg_fast_path", Boolean.toString(rawJpegFastPath));
            captureMetadata.put("raw_high_zoom_jpeg_fast_path", Boolean.toString(shouldUseSensitivityBoost(usePreviewSessionWhenAvailable)));
            boolean usingRawForMetadata = rawCaptureRequested || rawJpegFastPath;
            applyStillCaptureProfile(reqBuilder, usingRawForMetadata, true, preferDedicatedStillCaptureSession, captureMetadata);
            applyStillCaptureSettings(reqBuilder, rawCaptureRequested, oneplusQuirk, preferDedicatedProfile, captureMetadata);
            captureMetadata.put("capture_session_reused_preview", "true");
            captureMetadata.put("still_capture_session", "active_preview_session");
            this.applyCaptureResults(captureMetadata);
            // A mandatory DNG always uses a single-frame sequence {0}, so no bracket is taken.
            // Otherwise the sequence length drives the expected RAW count, the wait count and the
            // JPEG timeout.
            int[] requestSequence = rawDngRequired ? new int[]{0} : collectMeteringRegions(captureMetadata, rawCaptureRequested);
            boolean collectRawCount = rawCaptureRequested && requestSequence.length > 1;
            captureMetadata.put("ev_bracket_capture_enabled", Boolean.toString(collectRawCount));
            // For non-burst captures this keeps any reason written earlier into the map, falling
            // back to "single_frame".
            captureMetadata.put("ev_bracket_capture_reason", collectRawCount ? "raw_burst_internal" : captureMetadata.getOrDefault("ev_bracket_capture_reason", "single_frame"));
            captureMetadata.put("ev_bracket_delivery_contract", "single_reference_dng");
            captureMetadata.put("ev_bracket_submission_order", joinInts(requestSequence));
            captureMetadata.put("ev_bracket_expected_raw_count", Integer.toString(rawCaptureRequested ? requestSequence.length : 0));
            // The wait is never skipped when a DNG is required, because the capture cannot finish
            // without the RAW frame.
            boolean skipRawWaitHighZoom = !rawDngRequired
                && (rawJpegFastPath || shouldUseHighZoomLens(requestSequence.length, rawCaptureRequested));
            int rawWaitCount = skipRawWaitHighZoom ? 0 : requestSequence.length;
            captureMetadata.put("raw_interactive_wait_skipped", Boolean.toString(skipRawWaitHighZoom));
            String skipRawWaitReason;
            if (rawJpegFastPath) {
                float activeZoom = zoomState.zoom;
                ZoomRequest zoomRequest = buildCaptureParams(3, activeZoom, false, false);
                SettingsEntry manualRoute = (SettingsEntry) AlignmentBackend.resolve(zoomRequest).value;
                // This produces, for example, "logical_ultra_wide_jpeg_fast_path" or
                // "high_zoom_interactive_jpeg_fast_path".
                skipRawWaitReason = (manualRoute != null && manualRoute.logicalUltraWide ? "logical_ultra_wide" : boostRawHighZoomReason).concat("_jpeg_fast_path");
            } else {
                skipRawWaitReason = skipRawWaitHighZoom ? "high_zoom" : "required";
            }
            captureMetadata.put("raw_interactive_wait_skip_reason", skipRawWaitReason);
            captureMetadata.put("raw_interactive_wait_zoom", Float.toString(zoomState.zoom));
            captureMetadata.put("raw_interactive_wait_expected_raw_count", Integer.toString(rawCaptureRequested ? rawWaitCount : 0));

            recordRequestParams(reqBuilder, captureMetadata);
            // Characteristics are passed only when a RAW frame may need DNG encoding. Otherwise
            // the coordinator receives null.
            CameraCharacteristics rawCharacteristics = rawCaptureRequested || controlledRawSourceCandidate ? cameraCharacteristics : null;
            // The coordinator must not wait for RAW frames that were never targeted, so the count
            // is forced to 0 here.
            if (!rawCaptureRequested) {
                rawWaitCount = 0;
            }
            RawJpegCaptureCoordinator processor = new RawJpegCaptureCoordinator(
                    this, callback, rawCaptureRequested, rawCharacteristics,
                    captureMetadata, rawWaitCount,
                    controlledRawSourceCandidate,
                    sessionForCapture, localSessionGeneration, captureCycleId,
                    rawDngEncodingMode, orientationCode
            );
            jpegReader.setOnImageAvailableListener(new PhotoImageListener(this, processor), stillCaptureHandler);
            if (rawCaptureRequested) {
                // Stale RAW images are drained before the listener is attached, so a frame from an
                // earlier request is not paired with this capture.
                discardPendingRawImages("before still capture listener");
                rawReader.setOnImageAvailableListener(new RawImageListener(processor, 0), stillCaptureHandler);
            } else {
                ImageReader localRawReader = rawReader;
                if (localRawReader != null) {
                    // The previous RAW listener is detached, so a non-RAW capture never delivers
                    // RAW frames into an older coordinator.
                    localRawReader.setOnImageAvailableListener(null, stillCaptureHandler);
                }
            }
            // The JPEG timeout grows with the number of frames in the sequence.
            processor.scheduleJpegTimeout(
                    sessionForCapture, localSessionGeneration,
                    frameDurationForMode(requestSequence.length, rawCaptureRequested)
            );
            Logger.info("CameraManagerHelper", "takePicture: active preview session capture, jpegReader=" + describeReader(jpegReader) + ", rawReader=" + describeReader(rawReader) + ", useRaw=" + rawCaptureRequested + ", generation=" + localSessionGeneration);
            runFlashPrecapture(sessionForCapture, reqBuilder, processor, localSessionGeneration, captureMetadata, requestSequence, requestFlashForCapture);
            return true;
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException submitError) {
            // Cleanup order is: mark the cycle failed, release the readers, free the in-flight
            // slot, then notify the caller.
            Logger.warn("CameraManagerHelper", "takePicture: " + submitError.getMessage(), submitError);
            captureStateHolder.failStillCapture(captureCycleId, "submit_failed", "request_submit_failed");
            clearStillCaptureReaders();
            finishStillCapture(captureCycleId, "submit_error");
            callback.onCaptureFailed(submitError);
            return true;
        }
    }

    /**
     * Returns null with no open camera, or when no snapshot is stored. On devices matched by
     * isUltraWideZoomDevice, it also returns null when the capture metadata is missing or belongs
     * to another generation. The same holds when the zoom or capture state does not match.
     */
    public final CameraParams getActiveSnapshot() {
        String currentCameraId = cameraId;
        if (currentCameraId == null) return null;
        boolean snapshotHandling = isUltraWideZoomDevice();
        CaptureMetadata metadata = activeCaptureState;
        CameraParams selected = isXiaomi15Device() ? (CameraParams) calibrationsByKey.lookup(resolveCameraIdForDevice(zoomState.zoom)) : activeSnapshot;
        if (snapshotHandling) {
            CameraParams temp = null;
            // A cached snapshot keyed by the capture label takes priority over the default choice
            // when one exists.
            if (metadata != null) temp = (CameraParams) awbSnapshotCache.lookup(metadata.label);
            if (temp != null) selected = temp;
        }
        if (selected == null) return null;
        if (snapshotHandling && (metadata == null || metadata.index != sessionGeneration || !isEqualPositiveFloat(zoomState.zoom, metadata.exposure, metadata.iso, true) || !isSameCaptureState(selected.sessionId, sessionGeneration, selected.zoomRatio, metadata.iso, selected.sourceLabel, metadata.label))) {
            return null;
        }
        // The final check rejects a snapshot recorded for a different camera id, whichever lookup
        // produced it.
        if (!currentCameraId.equals(selected.cameraId)) {
            Logger.warn("CameraManagerHelper", "activeAutoWhiteBalanceSnapshot: reject foreign snapshot, activeCamera=" + currentCameraId + ", snapshotCamera=" + selected.cameraId + ", snapshotSession=" + selected.sessionId);
            return null;
        }
        return selected;
    }

    public final void configureTransform(int viewWidth, int viewHeight) {
        Size localPreviewSize = previewSize2;
        // A zero or negative view size would divide by zero in the scale math below, so this
        // returns before any transform is applied.
        if (localPreviewSize == null || viewWidth <= 0 || viewHeight <= 0) {
            Logger.info("CameraManagerHelper", "configureTransform: skip. previewSize=" + localPreviewSize + ", view=" + viewWidth + "x" + viewHeight);
            return;
        }

        TextureView localTextureView = textureView;
        if (localTextureView == null) {
            Logger.info("CameraManagerHelper", "configureTransform: skip. textureView is null.");
            return;
        }

        int previewBufferWidth = localPreviewSize.getWidth();
        int previewBufferHeight = localPreviewSize.getHeight();

        // With a 90 or 270 degree sensor the displayed buffer has width and height swapped.
        boolean swappedDimensions = sensorOrientation == 90 || sensorOrientation == 270;
        // Example: a 1920x1080 preview buffer on a 90 degree sensor is shown as 1080x1920.
        int displayedBufferWidth = swappedDimensions ? previewBufferHeight : previewBufferWidth;
        int displayedBufferHeight = swappedDimensions ? previewBufferWidth : previewBufferHeight;

        Matrix matrix = new Matrix();

        Size bufferDisplaySize = new Size(displayedBufferWidth, displayedBufferHeight);
        Size viewSize = new Size(viewWidth, viewHeight);
        boolean aspectRatioSame = aspectRatioMatches(bufferDisplaySize, viewSize);
        float centerCropScale = 1f;
        float textureScaleX = 1f;
        float textureScaleY = 1f;

        // Example with a 1080x1920 displayed buffer and a 1080x2400 view: the scale is max(1.0,
        // 1.25) = 1.25. That gives textureScaleX = 1080*1.25/1080 = 1.25 and textureScaleY =
        // 1920*1.25/2400 = 1.0. TextureView stretches the buffer to fill the view, so this
        // restores the buffer's aspect and crops the overflow on the sides.
        if (!aspectRatioSame) {
            // Taking the larger ratio makes the buffer cover the whole view, so no axis is left
            // letterboxed.
            centerCropScale = Math.max(
                    (float) viewWidth / displayedBufferWidth,
                    (float) viewHeight / displayedBufferHeight
            );

            textureScaleX = displayedBufferWidth * centerCropScale / viewWidth;
            textureScaleY = displayedBufferHeight * centerCropScale / viewHeight;
            // Center-crop around the middle of the view.
            matrix.setScale(textureScaleX, textureScaleY, viewWidth / 2f, viewHeight / 2f);
        }

        Logger.info("CameraManagerHelper", "configureTransform: centerCropMatrix=" + matrix);

        // When the aspects already match, an identity matrix is still applied so any earlier crop
        // transform is replaced.
        applyTextureTransform(matrix, true);

        Logger.info(
                "CameraManagerHelper",
                "configureTransform: view=" + viewWidth + "x" + viewHeight
                        + ", preview=" + localPreviewSize
                        + ", buffer=" + previewBufferWidth + "x" + previewBufferHeight
                        + ", displayBuffer=" + displayedBufferWidth + "x" + displayedBufferHeight
                        + ", sensorOrientation=" + sensorOrientation
                        + ", swapDisplayBuffer=" + swappedDimensions
                        + ", viewAspect=" + (float) viewWidth / viewHeight
                        + ", bufferAspect=" + (float) previewBufferWidth / previewBufferHeight
                        + ", displayBufferAspect=" + (float) displayedBufferWidth / displayedBufferHeight
                        + ", aspectMatched=" + aspectRatioSame
                        + ", centerCropScale=" + centerCropScale
                        + ", textureScale=" + textureScaleX + "x" + textureScaleY
        );
    }

}
