package app.camera;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.diagnostics.DimensionHolder;
import ai.ellalin.lumaq.ui.camera.CameraLutPreviewView;
import android.graphics.ColorSpace;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import app.camera3.CameraRecoveryTask;
import app.camera3.CameraSettingsTask;
import app.camera4.ScaleUpdateAction;
import app.image.NativeBridgeHandler;
import app.util.Logger;
import app.zoom.CameraDeviceInfo;
import app.zoom.CameraLensInfo;
import app.zoom.SettingsEntry;
import app.zoom.ZoomRequest;
import app.zoomplan.ZoomPlanner;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class CameraController {
    public static final CaptureResult.Key colorCorrectionKey;
    public static final CaptureResult.Key noiseProfileKey;
    public static final CaptureResult.Key lensDistortionKey;
    public static final CaptureResult.Key rawSensorInfoKey;
    public static final CaptureRequest.Key colorTemperatureKey;
    /**
     * Volatile fields here are read across the UI thread, the background handler and the camera
     * callbacks.
     */
    public volatile FramePool creativeVisionOutput;
    public volatile long lastFrameTimeNs;
    public volatile long creativeGeneration;
    public Size previewSize;
    public Size rawSize;
    public Size yuvSize;
    public CameraCharacteristics cameraCharacteristics;
    public ProcessingOptions processingOptions;
    public RawJpegCaptureCoordinator cameraListener;
    public int captureSequence;
    public CameraDevice cameraDevice;
    public Handler backgroundHandler;
    public CameraCaptureSession captureSession2;
    public String cameraId;
    public CaptureRequest.Builder requestBuilder;
    public Size previewSize2;
    public Surface previewSurface;
    public Handler cameraHandler;
    public Surface captureSurface;
    public ImageReader jpegReader;
    public ImageReader yuvReader;
    public volatile CaptureMetadata activeCaptureState;
    public TextureView textureView;
    public final CaptureState settings;
    public final AtomicLong frameCounter2;
    public volatile boolean jpegReady;
    public volatile boolean rawFlashRoutePending;
    public volatile long lastCaptureTimestamp;
    public volatile boolean captureInProgress;
    public volatile boolean cvDeliveryStopped;
    public volatile boolean analysisUnavailable;
    public volatile boolean rawCaptureEnabled;
    public volatile boolean burstEnabled;
    public volatile boolean metadataSamplingEnabled;
    public final EnumSet focusModes;
    /**
     * Incremented only in beginSessionReconfiguration, while holding captureLock2.
     */
    public volatile int sessionGeneration;
    public volatile int afMode;
    public int requestTimeouts;
    public final AtomicBoolean analysisPending;
    public volatile boolean sessionConfigured;
    public final CameraDeviceInfo zoomState;
    public final ZoomPlanner zoomPlanner;
    public String focusNormSrc;
    public boolean aeLocked;
    public boolean aeLocked2;
    public volatile int probeState;
    public volatile int probeGeneration;
    public volatile int activeProbeCount;
    public boolean aeAttempts;
    public int sensorOrientation;
    public int awbRetryCount;
    public volatile boolean aeLocked3;
    /**
     * After setManualWhiteBalance this holds 1800..9800; manualTint holds -50..50.
     */
    public volatile int manualKelvin;
    public volatile int manualTint;
    public volatile int awbState;
    public final ValueRegistry awbTracker;
    public volatile boolean flashEnabled;
    public volatile int aeMode2;
    public volatile RggbChannelVector colorGains;
    public volatile RggbChannelVector lastEffectiveGains;
    public volatile ColorSpaceTransform colorTransform;
    public volatile boolean cctSupported;
    public volatile boolean awbLocked;
    public volatile boolean lutAvailable;
    public volatile int afMode2;
    public volatile int autoKelvin;
    public volatile int autoTint;
    public final DimensionHolder dimensionHolder;
    public final PendingState awbCalibration;
    public volatile int deviceRetryCount;
    public volatile int awbTemperatureA;
    public volatile boolean afTriggered;
    public volatile String awbSource;
    public volatile String whiteBalancePath;
    public volatile int aeMode3;
    public final AtomicBoolean autoExposureLocked;
    public final Object captureLock2;
    public volatile int flashMode;
    public volatile int afMode3;
    public int physicalOrientation;
    public boolean hasFaceDetection;
    public boolean rawSessionDisabled;
    public boolean captureStarted;
    public volatile boolean zslSessionDisabled;
    public volatile boolean focusLocked2;
    public volatile boolean focusLocked;
    public volatile boolean lutDemoEnabled;
    public volatile boolean lutApplied;
    public long lastAfTriggerNs;
    public long lastAeTriggerNs;
    public volatile long lastAwbTriggerNs;
    public volatile long lastCaptureNs;
    public final AtomicBoolean busy;
    public ColorSpace.Named colorSpaceName;
    public volatile boolean colorSpaceLocked;
    public volatile String hardwareLevel;
    public volatile boolean awbLocked2;
    public final AtomicBoolean captureInProgress2;
    public final AtomicInteger lifecycleGeneration;
    public final HashMap cameraCharacteristicsMap;
    public volatile Set activeKeys;
    public volatile boolean awbLockSupported;
    public final CaptureSequenceState frameGate;
    public final CameraCaptureActivity activity;
    public final CameraCaptureActivity activity2;
    public final XiaomiCameraEngine cameraConfig;
    public final PointOfInterestController poiController;

    public final void recoverRealtimePreview(boolean cameraReady, boolean sessionReady) {
        // Both values are read before they are reset below. The recovery task receives the
        // generation that was pending, not -1.
        boolean pending = this.rawFlashRoutePending;
        long previewGeneration = this.lastCaptureTimestamp;
        // Recovery is posted only when a raw flash route is pending and the rebuilt session has a
        // camera or session ready. A pending route with neither is still cleared, so it is never
        // retried later.
        if (pending
                && (cameraReady || sessionReady)) {
            this.rawFlashRoutePending = false;
            this.lastCaptureTimestamp = -1L;
            if (this.activity2 != null) {
                this.activity2.runOnUiThread(
                        new CameraRecoveryTask(this.activity2, previewGeneration, 1));
            }
            return;
        }
        if (pending) {
            this.rawFlashRoutePending = false;
            this.lastCaptureTimestamp = -1L;
            Logger.info("CameraManagerHelper",
                    "realtime preview recovery skipped: no output in rebuilt session.");
        }
    }

    public final void setManualWhiteBalance(
            int kelvin,
            int tint,
            boolean huaweiNativeAuto,
            String reason) {
        // Kelvin is clamped to 1800..9800 and tint to -50..50. For example, 12000 becomes 9800 and
        // -70 becomes -50, and the log reports the clamped values.
        this.manualKelvin = clampInt(kelvin, 1800, 9800);
        this.manualTint = clampInt(tint, -50, 50);
        // Setting aeLocked3 to false puts white balance in manual mode; diagnostics report
        // "Manual" and the manual kelvin and tint. The calibration state is reset before the lens
        // calibrations are prepared, and the result is committed only after every field is set.
        this.aeLocked3 = false;
        this.cctSupported = false;
        this.awbLocked = huaweiNativeAuto;
        this.awbCalibration.reset();
        this.prepareOppoLensCalibration(reason);
        this.prepareXiaomi15ManualLensCalibration(reason, false);
        Logger.info(
                "CameraManagerHelper",
                "setManualColorTemperatureAndTint: source="
                        + reason
                        + ", kelvin="
                        + this.manualKelvin
                        + ", tint="
                        + this.manualTint
                        + ", calibrationOrigin="
                        + (this.isSnapshotForActiveCamera()
                                ? "camera_auto_snapshot"
                                : "product_neutral_5500")
                        + ", huaweiNativeAuto="
                        + this.awbLocked);
        this.commitWhiteBalance();
    }

    public final boolean applyZoom(float zoom, boolean lsFocus) {
        if (this.captureSession2 != null
                && this.requestBuilder != null) {
            ZoomRequest zoomRequest = this.buildCaptureParams(5, zoom, true, lsFocus);
            SettingsEntry zoomPlan = ZoomPlanner.plan(zoomRequest);
            // A crossing triggers the manual lens calibration only when white balance is manual
            // (aeLocked3 false) and huaweiNativeAuto is off (awbLocked false). Auto modes keep
            // their own calibration.
            boolean xiaomi15BoundaryCrossed = zoomPlan.crossesPhysicalBoundary;
            if (xiaomi15BoundaryCrossed
                    && !this.aeLocked3
                    && !this.awbLocked) {
                this.prepareXiaomi15ManualLensCalibration(
                        "physical_zoom_boundary", true);
            }
            boolean applied = this.applyZoomPlan(
                    this.requestBuilder, zoomPlan, true);
            if (applied) {
                CameraConfig session = this.buildAeState(this.requestBuilder);
                if (session != null) {
                    // The point-of-interest state is read and changed under the controller's
                    // monitor. A concurrent tap cannot swap the locked camera or session between
                    // the check and the reapply.
                    synchronized (this.poiController) {
                        MeteringState poiSnapshot =
                                this.poiController.stateHolder.snapshot();
                        if ((poiSnapshot.state == 2
                                        || poiSnapshot.state == 4)
                                && this.poiController.lockedCameraId != null) {
                            // The lock is reapplied only to the same camera id and session id it
                            // was taken on. After a zoom that moves to another camera, the stored
                            // crop is left alone.
                            if (this.poiController.lockedCameraId.equals(session.cameraId)
                                    && this.poiController.sessionId == session.lensFacing) {
                                // State 4 restores the stored components as they were. State 2
                                // recomputes them from the stored preview point. A failed restore
                                // falls back to fallbackReset instead of leaving a partial crop.
                                if (poiSnapshot.state == 4) {
                                    boolean restored =
                                            PointOfInterestController.restoreComponents(
                                                    poiSnapshot, session);
                                    if (!restored) {
                                        this.poiController.fallbackReset(session);
                                    } else {
                                        PointOfInterestController.tagRequest(
                                                poiSnapshot.version, session);
                                        session.primaryTarget
                                                .controller
                                                .updateRepeatingRequest(
                                                        "pointOfInterestLockedCropReapply");
                                    }
                                } else {
                                    AbstractCollection applied2 =
                                            PointOfInterestController.applyPointOfInterest(
                                                    poiSnapshot.focusX,
                                                    poiSnapshot.focusY,
                                                    session);
                                    // An empty component collection means the point could not be
                                    // mapped into the new crop. The lock is dropped: timeouts are
                                    // cancelled, the camera id, session id and generation return
                                    // to their unset values, metering is reset and the new state
                                    // is published.
                                    if (applied2.isEmpty()) {
                                        NativeBridgeHandler result =
                                                this.poiController.stateHolder.acquire(8);
                                        this.poiController.cancelTimeouts(true);
                                        this.poiController.lockedCameraId = null;
                                        this.poiController.sessionId = -1;
                                        this.poiController.generation = -1L;
                                        PointOfInterestController.tagRequest(
                                                ((MeteringState) result.primary).version, session);
                                        PointOfInterestController.resetMetering(session);
                                        this.poiController.cameraHost.publishState(
                                                (MeteringState) result.primary);
                                        Logger.warn(
                                                "CameraPOI",
                                                "continuous POI crop reapply failed: camera="
                                                        + session.cameraId
                                                        + ", session="
                                                        + session.lensFacing);
                                    } else {
                                        StringBuilder stringBuilder = new StringBuilder();
                                        stringBuilder.append((CharSequence) "continuous POI crop reapplied: camera=");
                                        stringBuilder.append(session.cameraId);
                                        stringBuilder.append(", session=");
                                        stringBuilder.append(session.lensFacing);
                                        stringBuilder.append(", previewPoint=");
                                        stringBuilder.append(poiSnapshot.focusX);
                                        stringBuilder.append("x");
                                        stringBuilder.append(poiSnapshot.focusY);
                                        stringBuilder.append(", crop=");
                                        stringBuilder.append(
                                                PointOfInterestController.getActiveArea(session));
                                        stringBuilder.append(", components=");
                                        stringBuilder.append(applied2);
                                        stringBuilder.append(
                                                ", afRegions=");
                                        StringBuilder afRegionsDebug = stringBuilder;
                                        // The region getters can return null. Arrays.toString then
                                        // prints "null" instead of throwing, so this log line
                                        // always completes.
                                        Object afObj = session.requestBuilder.get(
                                                CaptureRequest.CONTROL_AF_REGIONS);
                                        afRegionsDebug.append(
                                                Arrays.toString(
                                                        (Object[])
                                                                afObj));
                                        stringBuilder.append(
                                                ", aeRegions=");
                                        StringBuilder aeRegionsDebug =
                                                stringBuilder;
                                        Object aeObj = session.requestBuilder.get(
                                                CaptureRequest.CONTROL_AE_REGIONS);
                                        Logger.info(
                                                "CameraPOI",
                                                aeRegionsDebug.append(Arrays.toString((Object[]) aeObj))
                                                        .toString());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // When the zoom plan crosses a physical lens boundary, this capture runs and applied
            // is forced to true. The repeating request is then pushed even if applyZoomPlan
            // reported nothing applied, so the white balance reapplied for the new lens reaches
            // the preview.
            if (xiaomi15BoundaryCrossed) {
                this.captureWithRecovery(
                        this.requestBuilder, true);
                Logger.info(
                        "CameraManagerHelper",
                        "applyZoomToCurrentSession: reapplied Xiaomi 15 white balance, "
                                + "previousZoom="
                                + this.zoomState
                                        .previousZoom
                                + ", targetZoom="
                                + zoom
                                + ", path="
                                + this.whiteBalancePath);
                applied = true;
            }
            // applyZoom returns true only when something was applied and the repeating request
            // update succeeded. A missing session or builder returns false without touching any
            // state.
            if (applied
                    && this.updateRepeatingRequest("zoomCommitter")) {
                Logger.info(
                        "CameraManagerHelper",
                        "zoomCommitter: after setRepeatingRequest");
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "not_raw", "logical", "independent_physical", or "other" when lens info is missing
     * or the camera fits neither route.
     */
    public final String getRawCameraRoute(boolean lsFocus) {
        if (!lsFocus) {
            return "not_raw";
        }
        CameraLensInfo topology = this.zoomState
                .lensInfo;
        if (topology == null) {
            return "other";
        }
        if (topology.isLogical(this.cameraId)) {
            return "logical";
        }
        return topology.isIndependentPhysical(
                this.cameraId)
                ? "independent_physical"
                : "other";
    }

    public final void updatePreviewAspect(
            long sequence, Size activeSize, int sampleCount, boolean lsFocus) {
        if (this.activity2 == null) {
            return;
        }
        // sampleCount is treated as a rotation in degrees. At 90 or 270 width and height swap: a
        // 4000x3000 size at 90 gives 3000 / 4000 = 0.75. Math.max keeps a zero height from
        // dividing by zero.
        boolean rotated = sampleCount == 90 || sampleCount == 270;
        int sensorWidth = rotated
                ? activeSize.getHeight()
                : activeSize.getWidth();
        int sensorHeight = rotated
                ? activeSize.getWidth()
                : activeSize.getHeight();
        float aspect = sensorWidth / (float) Math.max(1, sensorHeight);
        CameraLutPreviewView lutPreviewView =
                this.activity2.lutPreviewView;
        if (lutPreviewView != null) {
            lutPreviewView.postToRenderThread(
                    new ScaleUpdateAction(
                            lutPreviewView, sequence, aspect, lsFocus));
        }
    }

    /**
     * The generation is stored before the handler is installed. The new handler is reset to that
     * generation; when delivery is turned off, the previous handler is reset instead.
     */
    public final void setPreviewFrameDelivery(FramePool handler, long fenceFd) {
        FramePool previous = this.creativeVisionOutput;
        this.lastFrameTimeNs = fenceFd;
        this.creativeVisionOutput = handler;
        if (handler != null) {
            handler.reset(fenceFd);
        } else if (previous != null) {
            previous.reset(fenceFd);
        }
        this.releaseCameraAsync("preview_frame_delivery", true);
        Logger.info(
                "CameraManagerHelper",
                "setPreviewFrameDelivery: enabled="
                        + (handler != null)
                        + ", generation="
                        + fenceFd);
        // If delivery is enabled after the session is already configured, and the session has no
        // YUV reader, no ZSL frame and focusLocked is false, no frames can arrive. This is
        // reported at once instead of waiting.
        if (handler != null
                && this.sessionConfigured
                && this.yuvReader == null
                && !this.hasZslFrame()
                && !this.focusLocked) {
            this.reportPreviewDeliveryUnavailable(
                    "yuv_output_not_configured");
        }
    }

    public final synchronized void completeRequest(
            RawJpegCaptureCoordinator callback, int resultState) {
        this.cameraListener = callback;
        this.captureSequence = resultState;
    }

    /**
     * The callback and its state are cleared before the callback is invoked, so one
     * completeRequest yields at most one onPreviewResumed. With nothing pending this is a no-op.
     * The callback runs while this object's monitor is held.
     */
    public final synchronized void completePendingCallback(
            String reason) {
        RawJpegCaptureCoordinator callback = this.cameraListener;
        if (callback == null) {
            return;
        }
        int state = this.captureSequence;
        this.cameraListener = null;
        this.captureSequence = 0;
        callback.onPreviewResumed(
                state, reason);
    }

    public final void setMetadataListener(
            LockMode listener, boolean registered) {
        // The EnumSet is guarded by its own monitor. Adding a listener twice or removing one that
        // is absent leaves the set unchanged.
        synchronized (this.focusModes) {
            if (registered) {
                this.focusModes.add(listener);
            } else {
                this.focusModes.remove(listener);
            }
        }
    }

    public final int beginSessionReconfiguration(String reason) {
        TextureView target;
        int generation;
        CameraCaptureSession session;
        synchronized (this.captureLock2) {
            this.sessionConfigured = false;
            // The generation is bumped under captureLock2 together with sessionConfigured = false.
            // Anything holding the old generation can tell it belongs to a torn-down session. The
            // new value is returned to the caller.
            generation = ++this.sessionGeneration;
            this.releaseCaptureLock();
            this.awbTracker.entries.clear();
            this.activeCaptureState = null;
        }
        // A probe still running is cancelled and no longer counted as active.
        if (this.probeState == 2) {
            this.completeProbe(
                    1, "cancel");
            int state = this.probeState;
            int activeProbes = this.activeProbeCount;
            // probeState is read again because completeProbe may already have moved it out of 2.
            // Only a probe still in state 2 is subtracted, and the count is floored at 0.
            if (state == 2) {
                activeProbes--;
                activeProbes = Math.max(0, activeProbes);
            }
            this.activeProbeCount = activeProbes;
            this.probeState = 1;
            this.probeGeneration++;
        }
        this.postPreviewUpdate(
                false);
        this.requestTimeouts = 0;
        // The session field is cleared before the session is stopped and closed. Code reading
        // captureSession2 from here on sees no session rather than one being closed.
        session = this.captureSession2;
        this.captureSession2 = null;
        this.requestBuilder = null;
        CameraDeviceInfo zoomState = this.zoomState;
        // -1 marks the zoom as not yet applied on the rebuilt session. The next zoom is therefore
        // not compared against a value from the old one.
        zoomState.appliedZoom = -1.0F;
        zoomState.previousZoom = -1.0F;
        zoomState.appliedRoute = null;
        target = this.textureView;
        Logger.info(
                "CameraManagerHelper",
                "beginSessionReconfiguration: reason="
                        + reason
                        + ", generation="
                        + generation
                        + ", oldSession="
                        + session
                        + ", camera="
                        + this.cameraDevice
                        + ", textureState="
                        + describeTextureView(target)
                        + ", previewSize="
                        + this.previewSize2);
        // Teardown runs stopRepeating, then abortCaptures, then close. Each step has its own try,
        // so a failure in one still lets the later steps run.
        if (session != null) {
            try {
                session.stopRepeating();
            } catch (
                    CameraAccessException
                    | IllegalStateException exception) {
                Logger.log(5, "CameraManagerHelper", "beginSessionReconfiguration: stopRepeating failed for " + reason, exception);
            }
            try {
                session.abortCaptures();
            } catch (CameraAccessException | IllegalStateException exception) {
                Logger.log(5, "CameraManagerHelper", "beginSessionReconfiguration: abortCaptures failed for " + reason, exception);
            }
            try {
                session.close();
            } catch (IllegalStateException exception) {
                Logger.log(5, "CameraManagerHelper", "beginSessionReconfiguration: close failed for " + reason, exception);
            }
        }
        // The preview surface is released only after the session using it has been closed.
        Surface oldSurface = this.previewSurface;
        this.previewSurface = null;
        if (oldSurface != null) {
            oldSurface.release();
        }
        return generation;
    }

    public final CameraCharacteristics getCameraCharacteristics2(String cameraId) throws CameraAccessException {
        // Characteristics are cached per camera id for the life of this controller. If
        // CameraManager throws, nothing is cached and the exception reaches the caller.
        if (this.cameraCharacteristicsMap.containsKey(cameraId)) {
            return (CameraCharacteristics) this.cameraCharacteristicsMap.get(cameraId);
        }

        CameraManager manager = (CameraManager) this.activity.getSystemService("camera");
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
        this.cameraCharacteristicsMap.put(cameraId, characteristics);
        return characteristics;
    }

    public final void postCaptureInfo(int af, int jpeg) {
        if (this.activity2 == null) {
            return;
        }
        boolean manual = this.aeLocked3;
        // The manual flag is read once here, so the UI task sees a single consistent value.
        this.activity2.runOnUiThread(
                new CameraSettingsTask(
                        this.activity2, manual, af, jpeg));
    }

    public final void setPreviewMetadataSamplingEnabled(boolean enabled) {
        // changed is computed before the write, so the posted task can tell a real toggle from a
        // repeated call. Without a background handler, only the flag and listener registration
        // change.
        boolean changed = this.metadataSamplingEnabled != enabled;
        this.metadataSamplingEnabled = enabled;
        this.setMetadataListener(
                LockMode.WHITE_BALANCE, enabled);
        Logger.info(
                "CameraManagerHelper",
                "setPreviewMetadataSamplingEnabled: enabled="
                        + enabled
                        + ", changed="
                        + changed);
        Handler thread = this.backgroundHandler;
        if (thread == null) {
            return;
        }
        thread.post(
                new CameraCreativeHostApiV3Delegate(
                        1, this, changed, thread));
    }

    public final CaptureRequest buildRepeatingRequest(CaptureRequest.Builder buildCaptureRequest) {
        // Common parameters are applied to every builder. Only the main request builder gets the
        // tag, whose value wraps the builder's current tag together with the frame gate sequence
        // id and aeMode3.
        this.cameraConfig.applyCommonParameters(buildCaptureRequest, this.cameraId);
        if (buildCaptureRequest == this.requestBuilder
                && (this.isUltraWideZoomDevice()
                        || this.isCalibrationReady())) {
            buildCaptureRequest.setTag(
                    new TaggedValue(
                            buildCaptureRequest.build().getTag(),
                            this.frameGate.getSequenceId(),
                            this.aeMode3));
        }
        return buildCaptureRequest.build();
    }

    public final Range getExposureCompensationRange() {
        if (this.cameraDevice == null || this.cameraId == null) {
            Logger.info("CameraManagerHelper", "getExposureCompensationRange: null camera");
            // A null camera, a missing key or any exception all yield the range 0..0, which
            // callers see as no compensation available.
            return new Range<Integer>(0, 0);
        }
        try {
            CameraCharacteristics characteristics = this.getCameraCharacteristics2(this.cameraId);
            Range compensationRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            Logger.info("CameraManagerHelper", "getExposureCompensationRange: range=" + compensationRange);
            if (compensationRange != null) {
                return compensationRange;
            }
            return new Range<Integer>(0, 0);
        } catch (Exception exception) {
            Logger.error("CameraManagerHelper", "getExposureCompensationRange: " + exception.getMessage(), exception);
            return new Range<Integer>(0, 0);
        }
    }

    public final void clearRequestFlags(String reason) {
        this.reportPreviewDeliveryUnavailable(reason);
        // All three delivery paths are marked unavailable with the same reason.
        this.reportAnalysisUnavailable(reason);
        this.reportFrameDeliveryUnavailable(reason);
    }

    public final void setTemperatureFactor(float zoom) {
        // -1 and false are passed through unchanged to setZoom.
        this.setZoom(zoom, false, -1);
    }

    /**
     * LinkedHashMap keeps keys in insertion order, so the diagnostics always print in the same
     * order.
     */
    public final LinkedHashMap buildCaptureDiagnostics(int ctrlMode, boolean keyboardEnabled, boolean stylusEnabled) {
        LinkedHashMap<String, Object> base = new LinkedHashMap<String, Object>();
        base.put("camera_id", this.cameraId != null ? this.cameraId : "");
        base.put("raw_requested", Boolean.toString(keyboardEnabled));
        base.put("raw_capture_used", Boolean.toString(stylusEnabled));
        base.put("raw_decode_enabled", "false");
        base.put(
                "raw_processing_phase",
                stylusEnabled
                        ? "interactive_raw_carrier"
                        : "legacy_argb8");
        base.put(
                "raw_reader_available",
                Boolean.toString(this.hasFaceDetection));
        base.put(
                "raw_session_disabled",
                Boolean.toString(
                        this.rawSessionDisabled));
        base.put("flash_available", Boolean.toString(this.aeLocked));
        base.put("flash_characteristics_available", Boolean.toString(this.aeLocked2));
        base.put(
                "huawei_raw_flash_capability_inherited",
                Boolean.toString(this.aeAttempts));
        base.put(
                "huawei_raw_flash_logical_route",
                Boolean.toString(
                        this.zoomState
                                .logicalRoute));
        RawZoomCaptureRoute zoomParameters = this.resolveFlashZoomParams(this.zoomState.displayZoom);
        base.put(
                "capture_zoom_route",
                this.awbLockSupported
                        ? "physical_raw_preferred_v1"
                        : "hardware_device_v1");
        base.put("capture_display_zoom", Float.toString(zoomParameters.displayZoom));
        base.put("capture_lens_anchor_zoom", Float.toString(zoomParameters.anchorZoom));
        base.put("capture_device_zoom", Float.toString(zoomParameters.deviceZoom));
        base.put(
                "capture_software_zoom_crop",
                Float.toString(
                        stylusEnabled
                                ? zoomParameters.softwareCropZoom
                                : 1.0f));
        base.put("capture_zoom_camera_id", zoomParameters.cameraId);
        base.put("capture_zoom_raw_available", Boolean.toString(zoomParameters.raw));
        base.put("capture_zoom_carrier_reason", zoomParameters.reason);
        base.put("jpeg_orientation", Integer.toString(ctrlMode));
        base.put("sensor_orientation", Integer.toString(this.sensorOrientation));
        base.put("physical_orientation", Integer.toString(this.physicalOrientation));
        base.put("source_contract", "ios_capture_source_v1");
        base.put("source_geometry_order", "orientation_crop");
        // While colorSpaceLocked is set the color space counts as none, and source_color_space is
        // reported as sRGB.
        Object object2 = this.colorSpaceLocked ? null : this.colorSpaceName;
        base.put("source_color_space", object2 == ColorSpace.Named.DISPLAY_P3 ? "Display P3" : "sRGB");
        base.put("source_encoding", "orig_png_preview_processed");
        base.put("source_canvas_normalized", "false");
        base.put("processed_photo_jpeg_supported_color_spaces", this.hardwareLevel);
        base.put("processed_photo_display_p3_supported", Boolean.toString(this.awbLocked2));
        base.put(
                "processed_photo_wide_color_disabled",
                Boolean.toString(
                        this.colorSpaceLocked));
        ColorSpace.Named captureColorSpace = this.colorSpaceLocked ? null : this.colorSpaceName;
        base.put("capture_session_color_space", captureColorSpace != null ? captureColorSpace.name() : "default");
        ImageReader jpegReaderDataSpace;
        String jpegDataSpace;
        // ImageReader.getDataSpace exists only from API 33. Older devices, or a missing JPEG
        // reader, report an empty string.
        if (Build.VERSION.SDK_INT >= 33 && (jpegReaderDataSpace = this.jpegReader) != null) {
            jpegDataSpace = Integer.toString(jpegReaderDataSpace.getDataSpace());
        } else {
            jpegDataSpace = "";
        }
        base.put("image_reader_jpeg_dataspace", jpegDataSpace);
        base.put("exposure_compensation_index", Integer.toString(this.awbRetryCount));
        this.putExposureCompensation((Map<String, Object>) base, this.awbRetryCount);
        base.put("awb_enabled", Boolean.toString(this.aeLocked3));
        base.put("white_balance_mode", this.aeLocked3 ? "Auto" : "Manual");
        // In auto mode (aeLocked3) the auto kelvin and tint are reported, otherwise the clamped
        // manual values.
        object2 = this.aeLocked3 ? Integer.valueOf(this.autoKelvin) : Integer.valueOf(this.manualKelvin);
        base.put("white_balance_kelvin", Integer.toString((Integer) (Object) object2));
        object2 = this.aeLocked3 ? Integer.valueOf(this.autoTint) : Integer.valueOf(this.manualTint);
        base.put("white_balance_tint", Integer.toString((Integer) (Object) object2));
        // -1 means no AWB state has been recorded, and the key is then omitted.
        if (this.awbState != -1) {
            base.put("white_balance_awb_state", Integer.toString(this.awbState));
        }
        base.put("jpeg_size", sizeToString(this.previewSize));
        base.put("raw_size", sizeToString(this.rawSize));
        base.put("yuv_size", sizeToString(this.yuvSize));
        base.put("zsl_reader_available", Boolean.toString(this.captureStarted));
        base.put(
                "zsl_session_disabled",
                Boolean.toString(
                        this.zslSessionDisabled));
        if (this.processingOptions != null) {
            LinkedHashMap<String, String> processingDiagnostics = new LinkedHashMap<String, String>();
            processingDiagnostics.put("isp_edge_off_supported", Boolean.toString(this.processingOptions.denoise));
            processingDiagnostics.put("isp_nr_off_supported", Boolean.toString(this.processingOptions.sharpen));
            processingDiagnostics.put("isp_tonemap_contrast_curve_supported", Boolean.toString(this.processingOptions.hdr));
            processingDiagnostics.put("isp_tonemap_fast_supported", Boolean.toString(this.processingOptions.flashAssist));
            processingDiagnostics.put("isp_shading_fast_supported", Boolean.toString(this.processingOptions.shadingFast));
            processingDiagnostics.put("isp_post_raw_boost_supported", Boolean.toString(this.processingOptions.raw));
            processingDiagnostics.put("isp_edge_available_modes", this.processingOptions.rangeA == null ? "" : Arrays.toString(this.processingOptions.rangeA));
            processingDiagnostics.put("isp_nr_available_modes", this.processingOptions.rangeB == null ? "" : Arrays.toString(this.processingOptions.rangeB));
            processingDiagnostics.put("isp_tonemap_available_modes", this.processingOptions.rangeC == null ? "" : Arrays.toString(this.processingOptions.rangeC));
            processingDiagnostics.put("isp_shading_available_modes", this.processingOptions.rangeD == null ? "" : Arrays.toString(this.processingOptions.rangeD));
            base.putAll(processingDiagnostics);
        }
        if (this.cameraCharacteristics != null) {
            base.put("sensor_color_filter_arrangement", toDisplayString(this.cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT)));
            base.put("sensor_black_level_pattern", toDisplayString(this.cameraCharacteristics.get(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN)));
            base.put("sensor_white_level", toDisplayString(this.cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL)));
            base.put("sensor_reference_illuminant1", toDisplayString(this.cameraCharacteristics.get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1)));
            base.put("sensor_reference_illuminant2", toDisplayString(this.cameraCharacteristics.get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT2)));
            base.put("sensor_calibration_transform1", toDisplayString(this.cameraCharacteristics.get(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1)));
            base.put("sensor_calibration_transform2", toDisplayString(this.cameraCharacteristics.get(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM2)));
            base.put("sensor_color_transform1", toDisplayString(this.cameraCharacteristics.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM1)));
            base.put("sensor_color_transform2", toDisplayString(this.cameraCharacteristics.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM2)));
            base.put("sensor_forward_matrix1", toDisplayString(this.cameraCharacteristics.get(CameraCharacteristics.SENSOR_FORWARD_MATRIX1)));
            base.put("sensor_forward_matrix2", toDisplayString(this.cameraCharacteristics.get(CameraCharacteristics.SENSOR_FORWARD_MATRIX2)));
            // 3 is the value of REQUEST_AVAILABLE_CAPABILITIES_RAW.
            base.put("raw_capability", Boolean.toString(hasRequestCapability(this.cameraCharacteristics, 3)));
        }
        this.putWhiteBalanceDiagnostics((Map<String, Object>) base);
        return base;
    }

    public final float getExposureCompensationStep() {
        if (this.cameraDevice == null || this.cameraId == null) {
            // The step falls back to 1.0 for a null camera, a missing key or an error, so callers
            // never divide by zero.
            return 1.0f;
        }
        try {
            CameraCharacteristics characteristics = this.getCameraCharacteristics2(this.cameraId);
            Rational compensationStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            return compensationStep != null ? compensationStep.floatValue() : 1.0f;
        } catch (Exception exception) {
            Logger.error("CameraManagerHelper", "getExposureCompensationStep: " + exception.getMessage(), exception);
            return 1.0f;
        }
    }
}
