package app.camera;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.diagnostics.DimensionHolder;
import android.graphics.ColorSpace;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.ColorSpaceProfiles;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import app.model.CameraDeviceInfo;
import app.model.CropRect;
import app.onboarding.AlignmentBackend;
import app.util.Logger;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class CameraController {
    public HandlerThread backgroundThread;
    public Handler backgroundHandler;
    public CameraCaptureSession captureSession;
    public String cameraId;
    public CaptureRequest.Builder requestBuilder;
    public Handler mainHandler;
    public Surface previewSurface;
    public ImageReader jpegReader;
    public ImageReader yuvReader;
    public volatile CaptureMetadata activeCaptureState;
    public TextureView textureView;
    public PreviewTransform previewTransform;
    public final FlashSessionTracker flashTracker;
    public boolean configuredFlag;
    public boolean repeatingFlag;
    public boolean previewStarted;
    public volatile boolean cameraOpening;
    public volatile boolean closing;
    public volatile boolean afLocked;
    public final LinkedHashSet closedCameraIds;
    public volatile boolean zslSessionDisabled;
    public volatile int sessionGeneration;
    public final AtomicBoolean captureInProgress;
    public volatile boolean sessionConfigured;
    public final CameraDeviceInfo zoomState;
    public final AlignmentBackend alignmentBackend;
    public volatile boolean autoWhiteBalanceActive;
    public volatile int manualKelvin;
    public volatile int manualTint;
    public final ValueRegistry calibrationRegistry;
    public volatile String closeReason;
    public volatile CameraParams activeSnapshot;
    public volatile boolean awbLockSupported;
    public volatile int captureGeneration;
    public final DimensionHolder diagnostics;
    public final PendingState awbCalibration;
    public volatile int guardedKelvin;
    public volatile int afMode;
    public volatile boolean flashEnabled;
    public volatile boolean autoFlipInProgress;
    public volatile String awbSource;
    public volatile String activePhysicalIdOverride;
    public volatile String whiteBalancePath;
    public final FrameResultTracker aeTracker;
    public final FocusState2 afTracker;
    public volatile int aeMode;
    public volatile long lastExposureTimeNs;
    public final AtomicBoolean analysisPending;
    public final Object sessionLifecycleLock;
    public volatile int awbTemperature;
    public volatile int previewRetryCount;
    public int physicalOrientation;
    public boolean hasTele;
    public volatile boolean focusLocked;
    public volatile boolean previewReopenPending;
    public volatile long lastCaptureNs;
    public final AtomicBoolean busy;
    public volatile boolean aeLocked;
    public final AtomicInteger lifecycleGeneration;
    public final AtomicInteger closeAttempts;
    public final AtomicReference activeReopen;
    public int activeFrameSlot;
    public volatile Set physicalCameraIds;
    public final CaptureSequenceState sequenceGate;
    public final PreviewCaptureCallback repeatingCallback;
    public final CameraCaptureActivity activity;
    public final ControllerSettings settings;

    public static void processCaptureResult(CameraController controller, TotalCaptureResult result, int sessionId) {
        // Learn which physical lens serves each zoom ratio, or confirm a pending lens switch.
        lensTracking:
        if (controller.isCalibrationReady()) {
            Long sensorTimestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
            Object tagObj = result.getRequest().getTag();
            // Untagged requests get -1, which never equals a pendingId, because only pendingId >=
            // 0 is accepted.
            int reqId = tagObj instanceof TaggedValue ? ((TaggedValue) tagObj).tag : -1;
            if (sensorTimestamp != null) {
                FocusState2 afTracker = controller.afTracker;
                long sensorTime = sensorTimestamp;
                Float reqZoom = result.getRequest().get(CaptureRequest.CONTROL_ZOOM_RATIO);
                Float actualZoom = result.get(CaptureResult.CONTROL_ZOOM_RATIO);
                String activePhysicalId = result.get(CaptureResult.LOGICAL_MULTI_CAMERA_ACTIVE_PHYSICAL_ID);
                synchronized (afTracker) {
                    // Session ids must not go backwards. Results from an older session are
                    // ignored, and the first result of a newer session wipes all learned lens
                    // state before it is used.
                    if (sessionId < afTracker.lastFocusId) {
                        break lensTracking;
                    }
                    if (sessionId != afTracker.lastFocusId) {
                        afTracker.reset();
                        afTracker.lastFocusId = sessionId;
                        afTracker.map.clear();
                        afTracker.lastKey = null;
                        afTracker.lastValue = null;
                    }
                    boolean zoomOk = reqZoom != null && actualZoom != null
                            && Math.abs(reqZoom.floatValue() - actualZoom.floatValue()) < 0.001f
                            && activePhysicalId != null && !activePhysicalId.isEmpty();
                    if (!afTracker.locked) {
                        if (!zoomOk) {
                            // Clearing lastValue breaks the current streak, so one mismatched
                            // frame restarts the 500 ms hold.
                            afTracker.lastValue = null;
                            break lensTracking;
                        }
                        afTracker.lastKey = activePhysicalId;
                        afTracker.focusDistance = actualZoom;
                        // The zoom ratio is keyed in thousandths, so 2.0 becomes 2000 and 0.6
                        // becomes 600. Ratios closer than about 0.0005 share a key.
                        int key = Math.round(actualZoom.floatValue() * 1000.0f);
                        String lastValue = afTracker.lastValue;
                        // A streak continues only at the same key with the same lens and a
                        // non-decreasing sensor time. Anything else restarts the 500 ms hold from
                        // this frame.
                        if (lastValue != null && afTracker.lockedCount == key && lastValue.equals(activePhysicalId)
                                && sensorTime >= afTracker.lockTimestamp) {
                            // Same lens held for at least 500 ms at this zoom ratio.
                            if (sensorTime - afTracker.lockTimestamp >= 500000000L) {
                                afTracker.map.put(key, activePhysicalId);
                            }
                        } else {
                            // Seeing a different lens at an already learned ratio drops that
                            // mapping until it is re-learned.
                            if (afTracker.map.containsKey(key) && !((String) afTracker.map.get(key)).equals(activePhysicalId)) {
                                afTracker.map.remove(Integer.valueOf(key));
                            }
                            afTracker.lockedCount = key;
                            afTracker.lastValue = activePhysicalId;
                            afTracker.lockTimestamp = sensorTime;
                        }
                        break lensTracking;
                    }
                    // In locked mode, only the tagged pending request counts as confirming, and
                    // only at the target ratio within 0.001 on the expected lens. Every result is
                    // still recorded, with match set to true or false.
                    int pendingId = afTracker.pendingId;
                    boolean z = pendingId >= 0 && reqId == pendingId && zoomOk
                            && Math.abs(actualZoom.floatValue() - afTracker.targetDistance) < 0.001f
                            && afTracker.pendingKey.equals(activePhysicalId);
                    afTracker.manualSettings.recordResult(afTracker.lastFocusId, afTracker.version, sensorTime, z);
                }
                // Reached only when no break fired, so readiness is refreshed only after the
                // tracker has recorded a result.
                CameraCaptureActivity act = controller.activity;
                if (act != null) {
                    act.refreshCaptureReadiness();
                }
            }
        }
        if (controller.isUltraWideZoomDevice()) {
            Float reqZoom = result.getRequest().get(CaptureRequest.CONTROL_ZOOM_RATIO);
            if (reqZoom != null && Float.isFinite(reqZoom)
                    && !(Math.abs(controller.zoomState.zoomRatio - reqZoom.floatValue()) >= 0.001f)) {
                CaptureMetadata curState = controller.activeCaptureState;
                int curIndex = controller.sessionGeneration;
                // The second CaptureMetadata argument is the frame number, and that is what
                // timestampNs is compared with here. So only a later frame, a missing state or a
                // state from another generation replaces it.
                if (curState == null || curState.index != curIndex || curState.timestampNs < result.getFrameNumber()) {
                    boolean dayTemp = controller.isDaylightWhiteBalanceNeeded();
                    // The active snapshot is read before and after storing the new metadata. The
                    // two reads are compared by identity at the needCapture check, so a different
                    // object counts as a change even if its contents match.
                    CameraParams curSnapshot = dayTemp ? null : controller.getActiveSnapshot();
                    boolean skipSnap = !dayTemp && controller.shouldSkipCalibratedSnapshot();
                    controller.activeCaptureState = new CaptureMetadata(curIndex, result.getFrameNumber(), reqZoom,
                            result.get(CaptureResult.LENS_FOCAL_LENGTH),
                            result.get(CaptureResult.LOGICAL_MULTI_CAMERA_ACTIVE_PHYSICAL_ID));
                    if (!dayTemp) {
                        CameraParams calibRef = controller.getActiveSnapshot();
                        boolean needCapture;
                        if (calibRef != null) {
                            needCapture = skipSnap || curSnapshot != calibRef;
                        } else {
                            needCapture = "calibrated_auto_snapshot".equals(controller.whiteBalancePath);
                        }
                        if (!controller.autoWhiteBalanceActive && !controller.closing && !controller.captureInProgress.get()
                                && needCapture && controller.backgroundHandler != null
                                && controller.analysisPending.compareAndSet(false, true)) {
                            controller.backgroundHandler.post(new CaptureTask(controller, curIndex, 2));
                        }
                    }
                }
            }
        }
        // Throttles forwarding to handleCaptureResult. Despite its name, lastExposureTimeNs holds
        // uptime milliseconds here. The interval is 100 ms while a session restart is needed and
        // 1000 ms otherwise. A result is forwarded on the first call (stored value 0), after the
        // clock reads earlier than the stored time, or once the interval has passed. For example,
        // with a 100 ms interval and last = 10000, a result at 10050 is dropped and one at 10100
        // is forwarded.
        long elapsedMs = SystemClock.uptimeMillis();
        long uiUpdateIntervalMs = controller.needsSessionRestart() ? 100L : 1000L;
        long lastForwardMs = controller.lastExposureTimeNs;
        if (uiUpdateIntervalMs <= 0L || lastForwardMs <= 0L || elapsedMs < lastForwardMs || elapsedMs - lastForwardMs >= uiUpdateIntervalMs) {
            controller.lastExposureTimeNs = elapsedMs;
            controller.handleCaptureResult(result, sessionId, true);
        }
        // Validation covers only results from the current session generation.
        if (sessionId == controller.sessionGeneration && controller.canUseZoom()) {
            Long captureTimestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
            if (captureTimestamp != null) {
                CaptureRequest request = result.getRequest();
                if (request.getTag() instanceof TaggedValue) {
                    int reqId = ((TaggedValue) request.getTag()).index;
                    String activePhysicalId = result.get(CaptureResult.LOGICAL_MULTI_CAMERA_ACTIVE_PHYSICAL_ID);
                    // The calibration for the active physical lens is preferred, falling back to
                    // the active snapshot.
                    CameraParams activeParams = (CameraParams) controller.calibrationRegistry.lookup(activePhysicalId);
                    if (activeParams == null) {
                        activeParams = controller.activeSnapshot;
                    }
                    // A frame is valid when it carries the calibrated manual white balance...
                    boolean validFrame = !controller.autoWhiteBalanceActive && !controller.isDaylightWhiteBalanceNeeded()
                            && activeParams != null && activeParams.cameraId.equals(controller.cameraId)
                            && Integer.valueOf(CaptureRequest.CONTROL_AWB_MODE_OFF).equals(request.get(CaptureRequest.CONTROL_AWB_MODE))
                            && Integer.valueOf(CaptureRequest.CONTROL_AWB_MODE_OFF).equals(result.get(CaptureResult.CONTROL_AWB_MODE))
                            && isSameCaptureState(activeParams.generation, sessionId, activeParams.zoomRatio,
                                    result.get(CaptureResult.LENS_FOCAL_LENGTH), activeParams.physicalCameraId, activePhysicalId)
                            && activeParams.colorCorrectionTransform.equals(request.get(CaptureRequest.COLOR_CORRECTION_TRANSFORM))
                            && controller.calibratedWhiteBalanceGains(activeParams, controller.manualKelvin, controller.manualTint)
                                    .equals(request.get(CaptureRequest.COLOR_CORRECTION_GAINS));
                    // ...or, where auto white balance is acceptable, a settled auto white balance.
                    if (!validFrame && activePhysicalId != null && !activePhysicalId.isEmpty()
                            && result.get(CaptureResult.COLOR_CORRECTION_GAINS) != null
                            && result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM) != null
                            && Integer.valueOf(CaptureRequest.CONTROL_MODE_AUTO).equals(request.get(CaptureRequest.CONTROL_MODE))
                            && Integer.valueOf(CaptureRequest.CONTROL_MODE_AUTO).equals(result.get(CaptureResult.CONTROL_MODE))) {
                        // Neutral here means exactly 5500 K and tint 0, unlike the ±50 K and ±1
                        // tolerance in isNeutralWhiteBalance.
                        boolean lockedAeAwb = controller.autoWhiteBalanceActive;
                        boolean manualAwbNeutral = !controller.isSnapshotForActiveCamera() && controller.manualKelvin == 5500
                                && controller.manualTint == 0;
                        Integer reqAwbMode = request.get(CaptureRequest.CONTROL_AWB_MODE);
                        Integer actAwbMode = result.get(CaptureResult.CONTROL_AWB_MODE);
                        Integer awbState = result.get(CaptureResult.CONTROL_AWB_STATE);
                        // SEARCHING is accepted along with CONVERGED and LOCKED. Any other state,
                        // or a missing state, rejects the frame.
                        validFrame = (lockedAeAwb || manualAwbNeutral)
                                && Integer.valueOf(CaptureRequest.CONTROL_AWB_MODE_AUTO).equals(reqAwbMode)
                                && Integer.valueOf(CaptureRequest.CONTROL_AWB_MODE_AUTO).equals(actAwbMode)
                                && awbState != null
                                && (awbState == CaptureResult.CONTROL_AWB_STATE_SEARCHING
                                        || awbState == CaptureResult.CONTROL_AWB_STATE_CONVERGED
                                        || awbState == CaptureResult.CONTROL_AWB_STATE_LOCKED);
                    }
                    // While the sequence gate is ready to finish, a frame also has to belong to
                    // the gate's sequence. Its requested and reported zoom must match the current
                    // ratio. Otherwise validFrame is forced false.
                    if (controller.sequenceGate.isReadyToFinish()) {
                        boolean sequenceMatches;
                        if (controller.sequenceGate.isReadyFor(reqId)) {
                            int sequenceId = controller.sequenceGate.getSequenceId();
                            float zoomRatio = controller.zoomState.zoomRatio;
                            Float requestedZoom = request.get(CaptureRequest.CONTROL_ZOOM_RATIO);
                            Float resultZoom = result.get(CaptureResult.CONTROL_ZOOM_RATIO);
                            Float focalLength = result.get(CaptureResult.LENS_FOCAL_LENGTH);
                            sequenceMatches = sequenceId == reqId && activePhysicalId != null && !activePhysicalId.isEmpty()
                                    && isEqualPositiveFloat(zoomRatio, requestedZoom, focalLength, true)
                                    && isEqualPositiveFloat(zoomRatio, resultZoom, focalLength, true);
                        } else {
                            sequenceMatches = false;
                        }
                        validFrame &= sequenceMatches;
                    }
                    // Both valid and invalid frames are recorded, so the tracker also sees frames
                    // that break readiness.
                    controller.aeTracker.recordResult(sessionId, reqId, captureTimestamp, validFrame);
                    CameraCaptureActivity act2 = controller.activity;
                    if (act2 != null) {
                        act2.refreshCaptureReadiness();
                    }
                    if (validFrame && controller.sequenceGate.isReadyToFinish()) {
                        FrameResultTracker tracker = controller.aeTracker;
                        long key;
                        synchronized (tracker) {
                            // The confirmed key is read under the tracker lock and used only if it
                            // still belongs to this session and request. 0 means nothing is
                            // confirmed.
                            key = sessionId == tracker.sequenceId && reqId == tracker.requestId ? tracker.lastConfirmedKey : 0L;
                        }
                        if (key > 0L) {
                            View tv = controller.textureView;
                            if (tv != null) {
                                tv.post(new androidx.window.area.a_2(controller, sessionId, reqId, 1));
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Order matters: the session is marked unconfigured and its flash callback is released before
     * the session is closed. A reopen happens only if this generation is still active, the
     * controller is not closing and a view exists. The AE-reset flag is passed to the reopen
     * inverted.
     */
    public static void handleRepeatingFailure(
        CameraController controller,
        CameraCaptureSession session,
        int sessionGeneration,
        int flashSessionId,
        boolean resetAeModeForShadow,
        String failureCode,
        RuntimeException exception
    ) {
        controller.sessionConfigured = false;
        controller.flashTracker.releaseSessionFlashCallback(flashSessionId, "repeating_failed", failureCode);
        controller.markCloseComplete(failureCode);
        session.close();
        if (exception != null) {
            Logger.log(5, "CameraManagerHelper",
                    "createCameraPreviewSession: initial repeating request failed, reason=".concat(failureCode), exception);
        }
        TextureView view = controller.textureView;
        if (controller.isActiveGeneration(sessionGeneration) && !controller.closing && view != null) {
            controller.previewReopenPending = true;
            controller.reopenPreviewAfterSessionFailure(view, failureCode, !resetAeModeForShadow, false);
        }
    }

    /**
     * Sessions must match. When both physical ids are non-empty, they alone decide.
     */
    public static boolean isSameCaptureState(
        int expectedSession,
        int actualSession,
        Float expectedFocalLength,
        Float actualFocalLength,
        String expectedPhysicalId,
        String actualPhysicalId
    ) {
        if (expectedSession != actualSession) return false;
        if (expectedPhysicalId != null && !expectedPhysicalId.isEmpty()
            && actualPhysicalId != null && !actualPhysicalId.isEmpty()) {
            return expectedPhysicalId.equals(actualPhysicalId);
        }
        // Without physical ids, fall back to focal lengths within 1%.
        return expectedFocalLength != null
            && actualFocalLength != null
            && Float.isFinite(expectedFocalLength)
            && Float.isFinite(actualFocalLength)
            && expectedFocalLength > 0.0f
            && actualFocalLength > 0.0f
            && Math.abs(expectedFocalLength.floatValue() - actualFocalLength.floatValue()) < expectedFocalLength * 0.01f;
    }

    /**
     * Returns the request that was submitted, or null if none could be. The fallback without YUV
     * output is tried only when the session is reprocessable, compatible and a YUV surface was
     * given. The builder is changed in place: the YUV target stays removed even when the fallback
     * fails.
     */
    public static CaptureRequest submitInitialPreviewRequest(
        CameraController controller,
        CameraCaptureSession session,
        CaptureRequest.Builder builder,
        Surface yuvSurface,
        boolean reprocessable,
        boolean compatible,
        int sessionGeneration
    ) {
        PreviewCaptureCallback captureCallback = controller.repeatingCallback;
        try {
            CaptureRequest builtRequest = controller.buildRepeatingRequest(builder);
            session.setRepeatingRequest(builtRequest, controller.shouldTrackPreviewResults() ? captureCallback : null,
                    controller.backgroundHandler);
            return builtRequest;
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException initialRequestError) {
            if (!reprocessable || !compatible || yuvSurface == null) {
                Logger.log(5, "CameraManagerHelper", "submitInitialPreviewRepeatingRequest: failed, generation=" + sessionGeneration, initialRequestError);
                return null;
            }
            // Retry without the YUV output.
            try {
                builder.removeTarget(yuvSurface);
                // configuredFlag is cleared before the rebuild so the YUV-less request is not
                // built as configured. Request flags are cleared whether or not the fallback
                // succeeds.
                controller.configuredFlag = false;
                CaptureRequest requestWithoutYuv = controller.buildRepeatingRequest(builder);
                session.setRepeatingRequest(requestWithoutYuv, controller.shouldTrackPreviewResults() ? captureCallback : null,
                        controller.backgroundHandler);
                controller.clearRequestFlags("yuv_repeating_request_failed");
                return requestWithoutYuv;
            } catch (CameraAccessException | IllegalArgumentException | IllegalStateException fallbackError) {
                controller.clearRequestFlags("yuv_repeating_request_failed");
                Logger.log(5, "CameraManagerHelper", "submitInitialPreviewRepeatingRequest: fallback failed, generation=" + sessionGeneration, fallbackError);
                return null;
            }
        }
    }

    public static boolean isHonor(String brand) {
        return brand != null && "honor".equalsIgnoreCase(brand.trim());
    }

    /**
     * Nothing happens once cancelled. A single capture with AE lock released is sent only if the
     * generation, session and builder are still current. Any other case, or a failed submit, goes
     * to recovery with a reason.
     */
    public static void submitIdleFlashOff(
        CameraController controller,
        CameraCaptureSession session,
        int sessionGeneration,
        RawJpegCaptureCoordinator holder,
        int flipGeneration,
        AtomicBoolean cancelled,
        FlashFlipListener listener,
        Handler callbackHandler
    ) {
        if (cancelled.get()) {
            return;
        }
        if (sessionGeneration == controller.sessionGeneration && session == controller.captureSession
                && controller.requestBuilder != null) {
            try {
                controller.markAeConverged();
                controller.requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean.FALSE);
                session.capture(controller.buildRepeatingRequest(controller.requestBuilder),
                        new IdleFlashOffCallback(controller, holder, flipGeneration, cancelled, listener), callbackHandler);
                holder.setFlashOffStatus("idle_off_submitted");
                return;
            } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
                Logger.log(5, "CameraManagerHelper", "Samsung Flip5 idle flash-off submit failed.", e);
                controller.recoverSamsungFlashFlip(holder, flipGeneration, cancelled, "idle_off_submit_failed");
                return;
            }
        }
        controller.recoverSamsungFlashFlip(holder, flipGeneration, cancelled, "stale_before_idle_off");
    }

    public static void recordFlashRoute(CameraController controller, int captureId, LinkedHashMap map) {
        // A non-empty raw precapture result takes priority. Missing entries default to
        // "not_required" and "unknown".
        String rawResult = (String) map.get("raw_flash_precapture_result");
        String precaptureResult = rawResult == null || rawResult.isEmpty()
                ? (String) map.getOrDefault("flash_precapture_result", "not_required")
                : rawResult;
        controller.flashTracker.recordFlashRoute(captureId, (String) map.getOrDefault("flash_request_strategy", "unknown"),
                (String) map.getOrDefault("flash_route_kind", "unknown"), precaptureResult);
    }

    /**
     * Does nothing for a null reader or one that is kept as the replacement. Close failures are
     * logged rather than thrown.
     */
    public static void closeReplacedReader(ImageReader reader, ImageReader replacement, String readerName, String reason) {
        if (reader != null && reader != replacement) {
            try {
                reader.close();
            } catch (RuntimeException e) {
                Logger.log(5, "CameraManagerHelper",
                        StringUtil.concat("reconfigureStillCaptureOutputs: close ", readerName, " reader failed, reason=", reason), e);
            }
        }
    }

    /**
     * Returns true when the logical multi-camera capability is advertised, or when physical ids
     * are listed without it.
     */
    public static boolean hasPhysicalCameras(CameraCharacteristics chars) {
        if (!hasRequestCapability(chars, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)) {
            Set<String> ids = chars.getPhysicalCameraIds();
            if (ids == null || ids.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public static void abortPendingStillCaptures(CameraCaptureSession session, LinkedHashMap map, String stage) {
        try {
            session.abortCaptures();
            // The outcome is stored under a key ending with the stage. The error falls back to the
            // exception's class name when it has no message.
            map.put("capture_abort_after_".concat(stage), "true");
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            Logger.log(5, "CameraManagerHelper", "abortPendingStillCaptures: failed for ".concat(stage), e);
            map.put("capture_abort_after_".concat(stage), "failed");
            map.put("capture_abort_error", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    public static boolean isNeutralWhiteBalance(int kelvin, int tint) {
        // Long arithmetic keeps Math.abs from overflowing at Integer.MIN_VALUE. With tint 1, a
        // kelvin of 5550 is neutral and 5551 is not.
        return Math.abs(kelvin - 5500L) <= 50L && Math.abs((long) tint) <= 1L;
    }

    public static String describeRequest(CaptureRequest request) {
        return "controlMode=" + toDisplayString(request.get(CaptureRequest.CONTROL_MODE)) +
            ", zsl=" + toDisplayString(request.get(CaptureRequest.CONTROL_ENABLE_ZSL)) +
            ", captureIntent=" + toDisplayString(request.get(CaptureRequest.CONTROL_CAPTURE_INTENT)) +
            ", aeMode=" + toDisplayString(request.get(CaptureRequest.CONTROL_AE_MODE)) +
            ", aePrecapture=" + toDisplayString(request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER)) +
            ", evIdx=" + toDisplayString(request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION)) +
            ", awbMode=" + toDisplayString(request.get(CaptureRequest.CONTROL_AWB_MODE)) +
            ", ccMode=" + toDisplayString(request.get(CaptureRequest.COLOR_CORRECTION_MODE)) +
            ", ccGains=" + toDisplayString(request.get(CaptureRequest.COLOR_CORRECTION_GAINS)) +
            ", flash=" + toDisplayString(request.get(CaptureRequest.FLASH_MODE));
    }

    public static String describeColorSpaces(CameraCharacteristics chars) {
        // Below API 34 a marker is returned. An empty string means no color space profiles were
        // reported.
        if (Build.VERSION.SDK_INT < 34) return "api_below_34";
        ColorSpaceProfiles profiles = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_COLOR_SPACE_PROFILES);
        if (profiles != null) {
            Set spaces = ColorSpaces2.supportedColorSpaces(profiles);
            if (spaces != null) {
                return spaces.toString();
            }
        }
        return "";
    }

    public static boolean allConditionsMet(boolean first, boolean second, boolean third, boolean fourth, boolean blocked) {
        return first && second && third && fourth && !blocked;
    }

    public static boolean isResolvedFlashRequestKind(int kind) {
        // Kinds 3 to 5 are the decided outcomes of resolveFlashRequestKind, and 6 is the undecided
        // one.
        return kind == 3 || kind == 4 || kind == 5;
    }

    public static boolean isOppoDevice() {
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER)
                || "oppo".equalsIgnoreCase(Build.BRAND);
    }

    public static String describeTextureView(TextureView view) {
        if (view == null) return "null";
        SurfaceTexture surfaceTexture = null;
        try {
            // A failing getSurfaceTexture is ignored so describing the view never throws.
            surfaceTexture = view.getSurfaceTexture();
        } catch (RuntimeException ignored) {
        }
        return view.getWidth() + "x" + view.getHeight()
                + ", available=" + view.isAvailable()
                + ", surfaceTexture=" + surfaceTexture;
    }

    public static CropRect toCropRect(Rect rect) {
        // A null rectangle gives a null crop.
        if (rect == null) {
            return null;
        }
        return new CropRect(rect.left, rect.top, rect.right, rect.bottom);
    }

    public static void putCaptureRequestDiagnostics(CaptureRequest.Builder builder, Map map) {
        map.put("capture_request_ae_mode", toDisplayString(builder.get(CaptureRequest.CONTROL_AE_MODE)));
        map.put("capture_request_ae_lock", toDisplayString(builder.get(CaptureRequest.CONTROL_AE_LOCK)));
        map.put("capture_request_ev_index", toDisplayString(builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION)));
        map.put("capture_request_awb_mode", toDisplayString(builder.get(CaptureRequest.CONTROL_AWB_MODE)));
        map.put("capture_request_af_mode", toDisplayString(builder.get(CaptureRequest.CONTROL_AF_MODE)));
        map.put("capture_request_flash_mode", toDisplayString(builder.get(CaptureRequest.FLASH_MODE)));
        map.put("capture_request_capture_intent", toDisplayString(builder.get(CaptureRequest.CONTROL_CAPTURE_INTENT)));
        map.put("capture_request_jpeg_quality", toDisplayString(builder.get(CaptureRequest.JPEG_QUALITY)));
        map.put("capture_request_edge_mode", toDisplayString(builder.get(CaptureRequest.EDGE_MODE)));
        map.put("capture_request_noise_reduction_mode", toDisplayString(builder.get(CaptureRequest.NOISE_REDUCTION_MODE)));
        map.put("capture_request_tonemap_mode", toDisplayString(builder.get(CaptureRequest.TONEMAP_MODE)));
        map.put("capture_request_shading_mode", toDisplayString(builder.get(CaptureRequest.SHADING_MODE)));
        map.put("capture_request_post_raw_boost", toDisplayString(builder.get(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST)));
        map.put("capture_request_crop_region", toDisplayString(builder.get(CaptureRequest.SCALER_CROP_REGION)));
        map.put("capture_request_lens_focus_distance", toDisplayString(builder.get(CaptureRequest.LENS_FOCUS_DISTANCE)));
        int sdk = Build.VERSION.SDK_INT;
        map.put("capture_request_enable_zsl", toDisplayString(builder.get(CaptureRequest.CONTROL_ENABLE_ZSL)));
        // CONTROL_ZOOM_RATIO exists from API 30. Older devices get an empty value so the key is
        // always present.
        if (sdk >= 30) {
            map.put("capture_request_zoom_ratio", toDisplayString(builder.get(CaptureRequest.CONTROL_ZOOM_RATIO)));
            return;
        }
        map.put("capture_request_zoom_ratio", "");
    }

    public static boolean supportsDisplayP3(CameraCharacteristics characteristics) {
        if (Build.VERSION.SDK_INT >= 34) {
            ColorSpaceProfiles profiles = characteristics.get(
                CameraCharacteristics.REQUEST_AVAILABLE_COLOR_SPACE_PROFILES);
            if (profiles != null) {
                Set spaces = ColorSpaces2.supportedColorSpaces(profiles);
                // Only DISPLAY_P3 in the reported profiles counts. Below API 34 the result is
                // always false.
                if (spaces != null && spaces.contains(ColorSpace.Named.DISPLAY_P3)) {
                    return true;
                }
            }
        }
        return false;
    }

    // AE mode ON_ALWAYS_FLASH with the manual flash mode OFF.
    public static void applyAlwaysFlashAeMode(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_AE_MODE, 3);
        builder.set(CaptureRequest.FLASH_MODE, 0);
    }

    /**
     * Mode 1 gives 3 and mode 0 gives 4. A null mode with the flag FALSE gives 5 only if fallback
     * is allowed. Everything else gives 6.
     */
    public static int resolveFlashRequestKind(Integer requestMode, Boolean flag, boolean fallbackAllowed) {
        if (requestMode != null && requestMode.intValue() == 1) {
            return 3;
        }
        if (requestMode != null && requestMode.intValue() == 0) {
            return 4;
        }
        if (requestMode == null && Boolean.FALSE.equals(flag) && fallbackAllowed) {
            return 5;
        }
        return 6;
    }
}
