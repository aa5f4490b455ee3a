package app.camera;

import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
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
import ai.ellalin.lumaq.diagnostics.SessionTimer;
import app.device.CameraDeviceInfo;
import app.image.NativeBridgeHandler;
import app.preview.PreviewCallbacks;
import app.util.AppLog;
import diagnostics.TraceScheduler;
import diagnostics.TraceSpan;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class CameraController {
    private static final String TAG = "CameraManagerHelper";

    public SwipeHintController activeRequest;
    public volatile PendingCapture activeCaptureState;
    public volatile PendingCapture captureSession;
    public CameraCharacteristics cameraCharacteristics;
    public CameraListener cameraListener;
    public CameraDevice cameraDevice;
    public Handler cameraHandler;
    public CameraCaptureSession captureSession2;
    public String cameraId;
    public CaptureRequest.Builder requestBuilder;
    public Handler mainHandler;
    public Size previewSize2;
    public Surface previewSurface;
    public Handler imageHandler;
    public ImageReader jpegReader;
    public ImageReader rawReader;
    public ImageReader yuvReader;
    public String requestedCameraId;
    public volatile FrameState frameState;
    public TextureView textureView;
    public volatile long lastFrameTimestamp;
    public final CaptureState settings;
    public PreviewCallbacks previewCallbacks;
    public volatile boolean closing;
    public volatile boolean ready;
    public volatile boolean analysisDeliveryEnabled;
    public final Object cameraSetLock;
    public final LinkedHashSet frameListeners;
    public volatile boolean previewFailed;
    public volatile boolean afTriggered;
    public volatile boolean yuvDeferred;
    public volatile boolean burstEnabled;
    public volatile boolean flashEnabled;
    public volatile boolean jpegReady;
    public final AtomicBoolean autoFocusLocked;
    public final AtomicBoolean captureQueued;
    public final AtomicInteger activeCaptureId;
    public final AtomicInteger captureIdCounter;
    public boolean frontFacing;
    public volatile boolean sessionConfigured;
    public volatile Matrix previewTransform;
    public final CameraDeviceInfo zoomState;
    public String flashMode2;
    public boolean aeLocked;
    public volatile int afMode;
    public volatile int lastIso;
    public volatile int lastExposureIndex;
    public volatile boolean flashFired;
    public boolean torchEnabled;
    public int sensorOrientation;
    public volatile int manualKelvin;
    public final FrameThrottler frameThrottler;
    public volatile RggbChannelVector colorGains;
    public volatile RggbChannelVector lastEffectiveGains;
    public volatile ColorSpaceTransform colorTransform;
    public volatile boolean autoCalibrated;
    public volatile int autoKelvin;
    public volatile int autoTint;
    public volatile int awbTemperatureD;
    public volatile int awbTintB;
    public volatile int lastAfState;
    public final ExposureTracker exposureTracker;
    public volatile boolean manualWhiteBalance;
    public volatile String awbSource;
    public volatile String awbSource2;
    public volatile String whiteBalancePath;
    public final CaptureScheduler captureScheduler;
    public final PreviewWatchdog previewWatchdog;
    public volatile int previewRetryCount;
    public volatile long lastCaptureTime;
    public long sessionStartTime;
    public volatile int frameWidth;
    public volatile int frameHeight;
    public int frameFormat;
    public boolean hasFaceDetection;
    public boolean rawSessionDisabled;
    public volatile boolean zslSessionDisabled;
    public volatile boolean focusLocked;
    public long lastMeteringTime;
    public final AtomicBoolean pendingRestart;
    public ColorSpace.Named colorSpaceName;
    public volatile boolean colorSpaceLocked;
    public volatile boolean awbLockPending;
    public final AtomicBoolean captureInFlight;
    public final AtomicInteger frameCounter;
    public int activeFrameSlot;
    public int activeCaptureGeneration;
    public final AtomicInteger sessionCounter;
    public final AtomicBoolean releasing;
    public volatile long lastFrameNanos;
    public final HashMap requestTags;
    public volatile boolean awbLockSupported;
    public final CaptureSequenceState frameGate;
    public final MeteringController meteringController;
    public final PointOfInterestController poiController;

    public final void applyAeFlashOverride(Integer aeMode, Integer flashMode) {
        if (requestBuilder == null) {
            return;
        }

        // The precapture trigger is reset to IDLE because values persist on the builder. Without
        // this, a trigger set earlier would be sent again with every later request built from it.
        requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        if (aeMode != null) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
        }
        if (flashMode != null) {
            // FLASH_MODE_SINGLE is turned into OFF so this builder never carries a single-shot
            // flash. TORCH and OFF pass through unchanged.
            int flash = flashMode == CameraMetadata.FLASH_MODE_SINGLE ? CameraMetadata.FLASH_MODE_OFF : flashMode;
            requestBuilder.set(CaptureRequest.FLASH_MODE, flash);
        }
    }

    public final SwipeHintController getPreviewOutput() {
        // activeRequest is read once so the checks and the returned value refer to the same object
        // even if the field is replaced concurrently.
        SwipeHintController snapshot = activeRequest;
        if (ready && !previewFailed && snapshot != null && ((Surface)snapshot.pending).isValid()) {
            return snapshot;
        }
        return null;
    }

    public final String getRawCaptureUnavailableReason(boolean core) {
        // The checks run in a fixed order and the first match wins. "not_requested" is returned
        // only when every resource is present.
        if (core) {
            return "main_raw_capture_already_requested";
        }
        if (rawReader == null) {
            return "raw_reader_unavailable";
        }
        if (!hasFaceDetection) {
            return "raw_capture_unavailable";
        }
        if (cameraCharacteristics == null) {
            return "camera_characteristics_unavailable";
        }
        return "not_requested";
    }

    public final boolean shouldRefreshWhiteBalance() {
        // There is nothing to refresh until a device, a session, a builder and a configured
        // session all exist.
        if (cameraDevice == null || captureSession2 == null || requestBuilder == null || !sessionConfigured) {
            return false;
        }
        boolean restoreAutoAwbOnFreeze = allConditionsMet(
            isOppoDevice(),
            frontFacing,
            aeLocked,
            "on".equals(flashMode2),
            flashFired
        );
        if (!restoreAutoAwbOnFreeze || isFlashAeMode(afMode)) {
            boolean active;
            CaptureSequenceState g = frameGate;
            // The frame gate's active flag is read under the gate's own lock. While it is set, the
            // method returns false.
            synchronized (g) {
                active = g.active;
            }
            if (!active) {
                // Returns true when not settled, or when the camera resolved for the current zoom
                // ratio is the one already open.
                return !isSettled() || resolveFlashZoomParams((zoomState.zoomRatio)).cameraId.equals(cameraId);
            }
        }
        return false;
    }

    public final synchronized void clearCaptureGeneration(int slot) {
        // The fields are cleared only when the caller still owns the active slot, so a late call
        // with an older slot cannot wipe a newer capture.
        if (activeFrameSlot != slot) {
            return;
        }
        activeFrameSlot = -1;
        activeCaptureGeneration = 0;
    }

    public final boolean createPreviewSession(int sessionId, boolean allPassed, int rawFrameLength, boolean repairEnabled) {
        // Calls carrying a stale lifecycle generation are dropped, and the pending preview span
        // for this generation is released.
        if (!isState(sessionId)) {
            AppLog.info(TAG, "createCameraPreviewSession: ignored stale lifecycleGeneration=" + sessionId
                    + ", generation=" + rawFrameLength);
            settings.releaseFlashCallback(rawFrameLength, "stale_session", "none");
            return false;
        }
        AppLog.info(TAG, "createCameraPreviewSession: textureState=" + describeTextureView(textureView)
                + ", previewSize=" + previewSize2
                + ", jpegReader=" + describeReader(jpegReader)
                + ", rawReader=" + describeReader(rawReader)
                + ", yuvReader=" + describeReader(yuvReader)
                + ", sessionConfigured=" + sessionConfigured
                + ", generation=" + rawFrameLength);
        // Missing resources are terminal: the spans are released, the toggle is finished and the
        // camera is closed.
        if (cameraDevice == null || textureView == null || previewSize2 == null) {
            AppLog.error(TAG, "createCameraPreviewSession: missing camera resources. camera=" + cameraDevice
                    + "; texture=" + textureView + "; previewSize=" + previewSize2
                    + "; imageReader=" + jpegReader);
            postUiStatus("Camera resources not ready");
            settings.releaseFlashCallback(rawFrameLength, "resources_unavailable", "none");
            settings.releaseRecoveryCallback(sessionId, "recovery_failed");
            finishToggleCamera("preview_resource_missing");
            closeCameraTerminal();
            return false;
        }

        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            if (texture == null) {
                AppLog.error(TAG, "createCameraPreviewSession: null surface texture");
                postUiStatus("Camera surface not ready");
                settings.releaseFlashCallback(rawFrameLength, "surface_unavailable", "none");
                settings.releaseRecoveryCallback(sessionId, "recovery_failed");
                finishToggleCamera("surface_texture_null");
                closeCameraTerminal();
                return false;
            }

            Size size = previewSize2;
            // The buffer size must be set before the Surface is created from this texture, so the
            // preview stream is configured at previewSize.
            texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            AppLog.info(TAG, "createCameraPreviewSession: setDefaultBufferSize=" + size.getWidth()
                    + "x" + size.getHeight() + ", surfaceTexture=" + texture
                    + ", textureState=" + describeTextureView(textureView)
                    + ", jpegReader=" + describeReader(jpegReader)
                    + ", rawReader=" + describeReader(rawReader)
                    + ", yuvReader=" + describeReader(yuvReader)
                    + ", generation=" + rawFrameLength);
            Surface previewSurface2 = new Surface(texture);
            previewSurface = previewSurface2;
            SwipeHintController directSurface = acquireCaptureToken();
            long directGeneration = directSurface != null ? directSurface.generation : 0L;
            Surface jpeg = jpegReader != null ? jpegReader.getSurface() : null;
            Surface raw = rawReader != null ? rawReader.getSurface() : null;
            Surface publicPreviewSurface = directSurface != null ? ((Surface)directSurface.pending) : null;
            boolean hasStillReader = jpeg != null || raw != null;
            // directOnly means a capture is pending but no direct preview surface could be
            // obtained.
            boolean directOnly = activeCaptureState != null && directSurface == null;
            boolean requiresStillCapture = CameraUtils.isAnyEnabled(directOnly, captureSession != null, analysisDeliveryEnabled);
            boolean burst = repairEnabled && yuvReader != null && !directOnly;
            // YUV is attached only when no burst is requested, a YUV reader exists, and either
            // there is no JPEG/RAW reader or still capture is needed while the camera is not
            // tracked. Passing repairEnabled as true sets burst, which always leaves YUV out of
            // the session.
            boolean request = !burst && yuvReader != null && (!hasStillReader || (requiresStillCapture && !isCameraTracked()));
            Surface yuv = request ? yuvReader.getSurface() : null;
            boolean hasYuv = yuv != null;
            // YUV is always added as a session output when present, but it becomes a target of the
            // repeating preview request only if still capture is required.
            boolean yuvOverlayNeeded = hasYuv && requiresStillCapture;
            boolean burstWithYuv = hasYuv && !directOnly;
            jpegReady = hasYuv;
            // This marks YUV as deferred when a still reader exists and the camera is tracked. The
            // flag is never cleared here.
            if (hasStillReader && (yuvReader != null && !request && isCameraTracked())) {
                yuvDeferred = true;
            }
            boolean postCaptureFaceBoost = colorSpaceName != null;
            int orientation = sensorOrientation;

            try {
                if (directSurface != null) {
                    ((SurfaceTexture)directSurface.texture).setDefaultBufferSize(size.getWidth(), size.getHeight());
                }
                CaptureRequest.Builder b = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                b.addTarget(previewSurface2);
                if (directSurface != null) {
                    b.addTarget((Surface)directSurface.pending);
                }
                if (yuvOverlayNeeded) {
                    b.addTarget(yuv);
                }
                AppLog.info(TAG, "createCameraPreviewSession: preview surface ready, surface=" + previewSurface2
                        + ", directPreviewGeneration=" + directGeneration
                        + ", previewSize=" + size
                        + ", textureState=" + describeTextureView(textureView)
                        + ", generation=" + rawFrameLength);
                CameraDeviceInfo request2 = zoomState;
                // -1 and null match no real ratio or route, so the first zoom update on the new
                // session is not seen as unchanged.
                request2.lastAppliedRatio = -1.0f;
                request2.lastReportedRatio = -1.0f;
                request2.lastRoute = null;
                ArrayList<Surface> outputSurfaces = new ArrayList<Surface>();
                // The preview surface is always the first output. The others follow in the order
                // JPEG, RAW, direct, YUV.
                outputSurfaces.add(previewSurface2);
                if (jpeg != null) {
                    outputSurfaces.add(jpeg);
                }
                if (raw != null) {
                    outputSurfaces.add(raw);
                }
                if (publicPreviewSurface != null) {
                    outputSurfaces.add(publicPreviewSurface);
                }
                if (yuv != null) {
                    outputSurfaces.add(yuv);
                }
                // This is computed from the readers, not the surfaces, and is used only for
                // logging.
                boolean sensorBrightness = jpegReader == null
                        && rawReader == null
                        && (directSurface == null)
                        && yuvReader == null;
                AppLog.info(TAG, "createCameraPreviewSession: createCaptureSession surfaces=" + outputSurfaces.size()
                        + ", previewOnly=" + sensorBrightness
                        + ", directPreviewGeneration=" + directGeneration
                        + ", previewSize=" + size
                        + ", jpegReader=" + describeReader(jpegReader)
                        + ", rawReader=" + describeReader(rawReader)
                        + ", yuvReader=" + describeReader(yuvReader)
                        + ", rawSessionDisabled=" + rawSessionDisabled
                        + ", zslSessionDisabled=" + zslSessionDisabled
                        + ", generation=" + rawFrameLength);

                SessionTimer typeParser = new SessionTimer();
                SessionStateCallback callback = new SessionStateCallback(this, typeParser, sessionId,
                        rawFrameLength, publicPreviewSurface, yuv, jpeg, raw, postCaptureFaceBoost, burst,
                        hasStillReader, directGeneration, hasYuv, allPassed, b, yuvOverlayNeeded,
                        directSurface, size, orientation, burstWithYuv, previewSurface2);
                Surface pendingRepeatingSurface = directSurface != null ? (Surface)directSurface.pending : null;
                createSessionWithOptionalColorSpace(outputSurfaces, b, previewSurface2, pendingRepeatingSurface, callback);
                return true;
            } catch (CameraAccessException | IllegalArgumentException | IllegalStateException previewEx) {
                // A generation of 0 means acquireCaptureToken returned nothing, so there is no
                // reference to give back.
                if (directGeneration != 0L) {
                    decrementRef(directGeneration);
                }
                if (burstWithYuv) {
                    settings.releaseFlashCallback(rawFrameLength, "configuration_failed", "optional_yuv_retry");
                    AppLog.warn(TAG, "createCameraPreviewSession: optional creative YUV failed; retry once without YUV.");
                    jpegReady = false;
                    // This retry cannot loop. The retry passes repairEnabled as true, so burst is
                    // set, yuv stays null and burstWithYuv is false on the second attempt. The
                    // result of startPreviewSession is ignored; a retry having been started counts
                    // as success here.
                    startPreviewSession(sessionId, allPassed, true);
                    return true;
                }
                // The direct-surface fallback runs at most once while previewFailed stays set. A
                // second failure with previewFailed already true falls through and rethrows into
                // the outer catch, which closes the camera.
                if (directSurface != null && !previewFailed) {
                    previewFailed = true;
                    if (hasStillReader) {
                        afTriggered = true;
                    } else {
                        String activeCameraId1 = cameraId;
                        if (activeCameraId1 != null) {
                            synchronized (cameraSetLock) {
                                frameListeners.add(activeCameraId1);
                            }
                        }
                    }
                    updatePreviewAspect(getLastTimestamp(), size, orientation, false);
                    TextureView textureView2 = textureView;
                    if (!closing && textureView2 != null) {
                        AppLog.warn(TAG, "createCameraPreviewSession: direct surface failed; reopen with YUV fallback.", previewEx);
                        settings.releaseFlashCallback(rawFrameLength, "preview_exception", "direct_output_exception");
                        focusLocked = true;
                        // The inverted allPassed flag is handed to the reopen. It only happens
                        // when the controller is not closing and a TextureView still exists;
                        // otherwise the exception is rethrown.
                        reopenPreviewOnSurfaceError(textureView2, allPassed ^ true);
                        return true;
                    }
                }
                throw previewEx;
            }
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException t) {
            settings.releaseFlashCallback(rawFrameLength, "preview_exception", "none");
            settings.releaseRecoveryCallback(sessionId, "recovery_failed");
            AppLog.warn(TAG, "createCameraPreviewSession: " + t.getMessage(), (Throwable)t);
            postUiStatus("Camera preview failed: " + t.getMessage());
            finishToggleCamera("preview_exception");
            closeCameraTerminal();
            return false;
        }
    }

    public final void resetPointOfInterest(int reason) {
        PointOfInterestController controller = poiController;
        CaptureRequest.Builder r = requestBuilder;
        SessionState backgroundHandler;
        // The AE state is built before taking the controller lock. When it is null, no request is
        // tagged, and requestApplied counts as true.
        backgroundHandler = buildAeState(r);
        synchronized (controller) {
            NativeBridgeHandler resetTransaction = controller.stateHolder.resetMetering(reason);
            controller.clearLock();
            controller.cancelTimeouts(true);
            controller.lockedCameraId = null;
            controller.timeoutReached = -1;
            controller.pendingPersist = -1L;
            boolean clearUserExposure = ResetReasons.isLockedState(reason);
            // User exposure is cleared only for reasons that ResetReasons treats as a locked
            // state.
            if (clearUserExposure) {
                controller.cameraHost.resetUserExposure();
            }
            if (backgroundHandler != null) {
                PointOfInterestController.tagRequest(((MeteringState)resetTransaction.primary).version, backgroundHandler);
                PointOfInterestController.resetMetering(backgroundHandler);
            }
            boolean requestApplied = backgroundHandler == null
                    || backgroundHandler.primaryTarget.owner.applyRequest("pointOfInterestReset:".concat(ResetReasons.describeCloseReason(reason)));
            AppLog.info("CameraPOI",
                    "POI reset: reason=" + ResetReasons.describeCloseReason(reason)
                            + ", generation=" + ((MeteringState)resetTransaction.primary).version
                            + ", camera=" + (backgroundHandler != null ? backgroundHandler.cameraId : "none")
                            + ", session=" + (backgroundHandler != null ? backgroundHandler.lensFacing : -1)
                            + ", resetUserExposure=" + clearUserExposure
                            + ", requestApplied=" + requestApplied);
            // The metering state is published last, after the request has been applied.
            controller.cameraHost.publishMetering((MeteringState)resetTransaction.primary);
        }
    }

    public final int beginStillCapture() {
        // Only one still capture may be in flight. A duplicate call returns 0, which callers must
        // treat as "no capture started". This method never clears the flag.
        if (!autoFocusLocked.compareAndSet(false, true)) {
            AppLog.info(TAG, "takePicture: ignore duplicate still capture, activeId=" + activeCaptureId.get());
            return 0;
        }
        int idRaw = captureIdCounter.incrementAndGet();
        activeCaptureId.set(idRaw);
        AppLog.info(TAG, "takePicture: begin still capture id=" + idRaw);
        return idRaw;
    }

    public final void putWhiteBalanceDiagnostics(Map map) {
        // The snapshot values win. Without a snapshot, the live fields are used, with "" for the
        // camera ID and "-1" for the generation.
        CameraParams params = getActiveSnapshot();
        map.put("white_balance_active_camera_id", cameraId != null ? cameraId : "");
        map.put("white_balance_snapshot_camera_id", params != null ? params.cameraId : "");
        map.put("white_balance_snapshot_session_generation", params != null ? Integer.toString(params.sessionGeneration) : "-1");
        map.put("white_balance_snapshot_source", params != null ? params.source : awbSource);
        map.put("white_balance_request_path", whiteBalancePath);
        // The layout key is written only for auto-calibrated Huawei devices.
        if (autoCalibrated && CameraUtils.isHuawei()) {
            map.put("white_balance_gains_layout", "huawei_rbgg_normalized_to_rggb");
        }
        map.put("white_balance_cct_supported", Boolean.toString(supportsColorTemperature()));
        map.put("white_balance_vendor_cct_key", params != null ? params.vendorCctKey : awbSource2);
        map.put("white_balance_last_auto_gains", toDisplayString(params != null ? params.autoGains : (Object)colorGains));
        map.put("white_balance_last_auto_effective_gains", toDisplayString(params != null ? params.effectiveGains : (Object)lastEffectiveGains));
        map.put("white_balance_last_auto_kelvin", Integer.toString(params != null ? params.kelvin : autoKelvin));
        map.put("white_balance_last_auto_effective_kelvin", Integer.toString(params != null ? params.effectiveKelvin : awbTemperatureD));
        map.put("white_balance_last_auto_tint", Integer.toString(params != null ? params.tint : autoTint));
        map.put("white_balance_last_auto_effective_tint", Integer.toString(params != null ? params.effectiveTint : awbTintB));
        map.put("white_balance_last_auto_tint_reported_by_hal", Boolean.toString(params != null && params.tintReportedByHal));
        map.put("white_balance_last_auto_transform", toDisplayString(params != null ? (Object)params.transform : (Object)colorTransform));
    }

    public final boolean startPreviewSession(int lifecycleGeneration, boolean allPassed, boolean repairEnabled) {
        if (!isState(lifecycleGeneration)) {
            AppLog.info(TAG, "createCameraPreviewSession: ignored stale lifecycleGeneration=" + lifecycleGeneration);
            return false;
        }
        int generation = beginSessionReconfiguration("createCameraPreviewSession");
        CaptureState settings = this.settings;
        boolean frontFacing2 = frontFacing;
        // The local variables settings, ready and closing shadow the fields of the same name for
        // the rest of this method.
        boolean ready = this.ready && !previewFailed;
        boolean jpeg = this.jpegReady;
        boolean flash = this.flashEnabled;
        boolean burst = this.burstEnabled;
        boolean colorSpaceManual = colorSpaceName != null && !colorSpaceLocked;
        boolean closing = this.closing;
        // Under the settings lock the old span is detached and the token cleared before cancel(),
        // and only then is the new token and span installed. Every failure path in
        // createPreviewSession later releases this span by its generation with a reason.
        synchronized (settings) {
            TraceSpan old = settings.pendingFlashCallback;
            settings.pendingFlashCallback = null;
            settings.pendingFlashToken = -1;
            if (old != null) {
                old.cancel();
            }
            settings.pendingFlashToken = generation;
            // The flag values were captured before taking the lock. The span records the state at
            // the time of the request even if fields change meanwhile.
            settings.pendingFlashCallback = TraceScheduler.start(CaptureState.previewConfigEvent,
                    new CameraErrorHandler(frontFacing2, ready, jpeg, flash, burst, colorSpaceManual, closing));
        }
        // The reconfiguration generation travels on as rawFrameLength.
        return createPreviewSession(lifecycleGeneration, allPassed, generation, repairEnabled);
    }

    public final boolean isSettled() {
        return awbLockSupported && frontFacing && !zoomState.switching;
    }

    public final int computeWhiteBalanceShift(Integer wbMode, Integer effectiveTemp, RggbChannelVector rggbChannelVector) {
        // An effective temperature, when present, overrides wbMode. Either one is clamped to
        // 1800..9800 K without looking at the gains.
        if (effectiveTemp != null) {
            wbMode = effectiveTemp;
        }
        if (wbMode != null) {
            return clampInt(wbMode, 1800, 9800);
        }
        if (rggbChannelVector != null) {
            float greenEven = sanitizePositiveFloat(rggbChannelVector.getGreenEven());
            // Green is the mean of both green channels, floored at 1e-4 so the divisions below
            // never divide by zero.
            float green = Math.max(1.0E-4f, 0.5f * (greenEven + sanitizePositiveFloat(rggbChannelVector.getGreenOdd())));
            float logRatio = sanitizePositiveFloat(rggbChannelVector.getRed()) / green;
            float tempEstimate = logRatio - sanitizePositiveFloat(rggbChannelVector.getBlue()) / green;
            // The red/blue difference over green is scaled by 1/0.9 and clamped to [-0.82, 0.95].
            // For R=1.2, B=1.74, G=1.0 this gives (1.2-1.74)/0.9 = -0.6, so 5500 + 4500*(-0.6) =
            // 2800 K. The clamp bounds map to 1810 and 9775 K, which bin to 1800 and 9800.
            float j = clamp(tempEstimate /= 0.9f, -0.82f, 0.95f);
            int tempRaw = Math.round(5500.0f + 4500.0f * j);
            // This rounds to the nearest 100 K, for example 9775 becomes 9800.
            int tempBinned = Math.round((float)tempRaw / 100.0f) * 100;
            return clampInt(tempBinned, 1800, 9800);
        }
        // This is reached only when the mode, the effective temperature and the gains are all
        // null.
        return manualKelvin;
    }

}
