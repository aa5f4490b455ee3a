package camera;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.diagnostics.DimensionHolder;
import app.camera3.CameraActionRunnable;
import app.camera3.CameraCaptureTask;
import devicemodel.DeviceIdentity;
import app.devicemodel.DevicePatterns;
import app.onboarding.AlignmentBackend;
import app.util.Logger;
import zoom.CameraDeviceInfo;
import zoom.CaptureSettings;
import zoom.CropRect;
import zoom.SettingsEntry;
import zoom.ZoomRequest;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

// This file is one section of the CameraController class. It covers white balance selection,
// zoom planning and flash handling, and it relies on members declared in the other sections:
//   public static String toDisplayString(Object o)
//   public static boolean isHonorDevice(String s)
//   public static boolean isAutoFallbackSize(int kelvin, int tint)
//   public static boolean allConditionsMet(boolean a, boolean b, boolean c, boolean d, boolean e)
//   public static boolean isOppoDevice()
//   public final void applyFlashSettings(CaptureRequest.Builder builder, boolean a, boolean b)
//   public final void discardStillBuffers(String s)
//   public final void applyNeutralWhiteBalance(CaptureRequest.Builder builder)
//   public final void completeProbe(int id, String s)
//   public final void reportFrameDeliveryUnavailable(String s)
//   public final boolean prepareOppoLensCalibration(String s)
//   public final boolean prepareXiaomi15ManualLensCalibration(String s, boolean a)
//   public final boolean isCaptureRequestKeySupported(String s)
//   public final void retryPrecaptureWithFlashCopy(CameraCaptureSession session, CaptureRequest.Builder builder, int generation)
//   public final boolean isAwbLockSupported()
//   public final boolean hasCapability(int capability)
//   public final boolean supportsColorTemperature()
//   public final void applyBaseControls(CaptureRequest.Builder builder)
//   public final void clearOppoLensCalibration(String s)
//   public final void clearLensCalibrationPending(String s)
//   public final boolean updateRepeatingRequest(String s)
//   public final boolean shouldRefreshWhiteBalance()
//   public final boolean canUseAutoWhiteBalance()
//   public final boolean hasZslFrame()
//   public final boolean applyAeMode(CaptureRequest.Builder builder, int kelvin, int tint)
//   public final void releaseCameraAsync(String s, boolean a)
//   public final void applyCalibratedWhiteBalance(CaptureRequest.Builder builder, int kelvin, int tint)
//   public final ZoomRequest buildCaptureParams(int id, float zoom, boolean a, boolean b)
//   public final boolean isDaylightWhiteBalanceNeeded()
//   public final String resolveCameraIdForDevice(float zoom)
//   public final boolean isUltraWideZoomDevice()
//   public final void restartPreviewAsync(TextureView view, String s, boolean a)
//   public final boolean isXiaomi15Device()
public final class CameraController {
    public static final CaptureResult.Key lensStateKey;
    public static final CaptureResult.Key awbStateKey;
    public static final CaptureRequest.Key colorTemperatureKey;
    public SwipeHintController swipeHintController;
    public volatile FramePool captureSession;
    public volatile FramePool creativeVisionOutput;
    public volatile long lastFrameTimeNs;
    public volatile long creativeGeneration;
    public Size yuvSize;
    public CameraCharacteristics cameraCharacteristics;
    public CaptureHandlerThread captureHandlerThread;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession2;
    public String cameraId;
    public CaptureRequest.Builder requestBuilder;
    public Size previewSize2;
    public Handler backgroundHandler2;
    public Surface previewSurface2;
    public ImageReader yuvReader;
    public volatile ProcessingOptions cameraStateMachine;
    public TextureView textureView;
    public final CaptureState settings;
    public volatile boolean closing;
    public volatile boolean cvDeliveryStopped;
    public volatile boolean lutApplied;
    public final AtomicLong frameCounter2;
    public final LinkedHashSet activeRequestTags;
    public volatile boolean activePhoto;
    public volatile boolean rawFlashRoutePending;
    public volatile long activeGeneration;
    public volatile int sessionGeneration;
    public final AtomicBoolean autoFocusLocked;
    /**
     * Set while a flash change waits for a still capture to finish.
     */
    public final AtomicBoolean autoExposureLocked;
    /**
     * Id of the active still capture, 0 when none.
     */
    public final AtomicInteger activeCaptureId;
    public boolean frontFacing;
    public volatile boolean sessionConfigured;
    public final CameraDeviceInfo zoomState;
    public final AlignmentBackend cameraRouter;
    public String flashMode2;
    public boolean aeLocked;
    public volatile int afMode;
    public volatile int captureCounter;
    public volatile int deviceRetryCount;
    public volatile boolean flashFired;
    public int awbRetryCount;
    public volatile boolean aeLocked3;
    public volatile int manualKelvin;
    public volatile int manualTint;
    public volatile boolean analysisDeliveryEnabled;
    /**
     * Also serves as the pending flag for the Xiaomi 15 lens calibration.
     */
    public volatile boolean captureInProgress;
    /**
     * Holds the physical camera id compared against the camera chosen for the current zoom.
     */
    public volatile String lensCalibrationKey;
    public volatile String calibrationSourceId;
    public volatile String awbSource2;
    public volatile boolean oppoLensPending;
    /**
     * Holds the camera id a pending Oppo lens calibration was recorded for.
     */
    public volatile String flashStrategy;
    public volatile int captureGeneration2;
    public volatile boolean awbLocked;
    public volatile boolean awbLocked2;
    public volatile int awbMode;
    public volatile int awbTemperatureB;
    public volatile int awbTemperatureD;
    public final DimensionHolder diagnostics;
    public final FrameResultTracker aeTracker;
    public volatile int requestKelvin;
    public volatile boolean flashFired2;
    public volatile boolean focusLocked2;
    public volatile String lastWhiteBalanceSource;
    public volatile String whiteBalancePath;
    public final PendingState awbCalibration;
    public volatile int focusWatchdogRetry;
    public volatile long lastCaptureTime;
    public final AtomicBoolean analysisPending;
    public volatile int activeCaptureState;
    public volatile boolean analysisUnavailable;
    public volatile boolean focusLocked;
    public volatile boolean awbAnalysis;
    public volatile boolean cvAnalyzerActive;
    public final AtomicBoolean busy;
    public volatile long captureGeneration;
    public volatile Set availableRequestKeys;
    public volatile Set availableResultKeys;
    public final CaptureSequenceState frameGate;
    public final CameraCaptureActivity activity2;

    public final void applyWhiteBalance(CaptureRequest.Builder builder, boolean fromRepeating) {
        boolean honorLensNativeAuto = isDaylightWhiteBalanceNeeded();
        // Priority order: auto AWB at the end when aeLocked3, awbLocked or
        // isDaylightWhiteBalanceNeeded() holds. Otherwise the Huawei native, vivo S50, Oppo
        // neutral, Oppo and Xiaomi calibration paths run first, then the Honor and Huawei
        // fallbacks, applyAeMode, the vendor temperature, the calibrated path and system CCT. The
        // first path that matches returns.
        if (!this.aeLocked3 && !this.awbLocked && !honorLensNativeAuto) {
            String deviceManufacturer = Build.MANUFACTURER;
            String deviceBrand = Build.BRAND;
            // This Huawei branch runs before every other device check. AWB is locked only when
            // locking is supported and awbLocked2 is set; otherwise it is explicitly unlocked when
            // the key is supported.
            if (CameraUtils.isHuawei() && hasCapability(1)) {
                applyBaseControls(builder);
                builder.set(CaptureRequest.CONTROL_AWB_MODE, 1);
                boolean lock = isAwbLockSupported() && this.awbLocked2;
                if (lock) {
                    builder.set(CaptureRequest.CONTROL_AWB_LOCK, Boolean.TRUE);
                } else if (isAwbLockSupported()) {
                    builder.set(CaptureRequest.CONTROL_AWB_LOCK, Boolean.FALSE);
                }
                builder.set(CaptureRequest.COLOR_CORRECTION_MODE, 1);
                this.whiteBalancePath = fromRepeating ? "huawei_native_locked_auto_manual_preview" : "huawei_native_locked_auto_manual_capture";
                Logger.info("CameraManagerHelper", "applyHuaweiNativeLockedAutoWhiteBalance: path=" + this.whiteBalancePath + ", kelvin=" + this.manualKelvin + ", tint=" + this.manualTint + ", awbLocked=" + lock);
                return;
            }
            Pattern modelPattern = DevicePatterns.MODEL_PATTERN;
            DeviceIdentity deviceIdentity = DeviceIdentity.current();
            boolean vivoS50 = "vivo".equalsIgnoreCase((String) deviceIdentity.manufacturer)
                    && DevicePatterns.VIVO_S50_MODEL.matcher(((String) deviceIdentity.model).trim()).matches();
            boolean frontFacing = this.frontFacing;
            boolean autoWhiteBalance = this.aeLocked3;
            int kelvin = this.manualKelvin;
            int tint = this.manualTint;
            // Applies only to a camera that is not front-facing, with a neutral request: kelvin
            // within 5450..5550 and tint within -1..1.
            if (vivoS50 && !frontFacing && !autoWhiteBalance && Math.abs(kelvin - 5500) <= 50 && Math.abs(tint) <= 1 && hasCapability(1)) {
                applyBaseControls(builder);
                builder.set(CaptureRequest.CONTROL_AWB_MODE, 1);
                if (isAwbLockSupported()) {
                    builder.set(CaptureRequest.CONTROL_AWB_LOCK, Boolean.FALSE);
                }
                builder.set(CaptureRequest.COLOR_CORRECTION_MODE, 1);
                this.whiteBalancePath = "vivo_s50_front_native_neutral";
                Strings.logAppendInt(new StringBuilder("applyVivoS50FrontNativeNeutralWhiteBalance: path=").append(this.whiteBalancePath)
                        .append(", camera=").append(this.cameraId).append(", kelvin=").append(this.manualKelvin).append(", tint="),
                        "CameraManagerHelper", this.manualTint);
                return;
            }
            String deviceModel = Build.MODEL;
            String deviceCode = Build.DEVICE;
            if (CameraUtils.isOppoColorTempMatch(this.manualKelvin, this.manualTint, this.frontFacing, canUseAutoWhiteBalance(), this.aeLocked3) && hasCapability(1)) {
                // On this Oppo neutral path, AWB is locked only once captureGeneration2 matches
                // sessionGeneration. Until then it runs unlocked, and the camera id is recorded as
                // a pending calibration for the lens calibration branch below.
                boolean sessionReady = this.captureGeneration2 == this.sessionGeneration;
                if (!sessionReady) {
                    String selectedCameraId = this.cameraId;
                    if (selectedCameraId != null && this.captureGeneration2 != this.sessionGeneration) {
                        // Logs only on the first pending mark or when the selected camera changes,
                        // so repeated requests for the same camera stay quiet.
                        boolean selectedCameraChanged = !this.oppoLensPending || !selectedCameraId.equals(this.flashStrategy);
                        this.oppoLensPending = true;
                        this.flashStrategy = selectedCameraId;
                        if (selectedCameraChanged) {
                            Logger.info("CameraManagerHelper", "prepareOppoFindX9UltraNativeNeutralSession: camera=" + selectedCameraId + ", generation=" + this.sessionGeneration + ", zoom=" + this.zoomState.zoomRatio);
                        }
                    }
                }
                applyBaseControls(builder);
                builder.set(CaptureRequest.CONTROL_AWB_MODE, 1);
                boolean lock = isAwbLockSupported() && sessionReady;
                if (isAwbLockSupported()) {
                    builder.set(CaptureRequest.CONTROL_AWB_LOCK, lock);
                }
                builder.set(CaptureRequest.COLOR_CORRECTION_MODE, 1);
                this.whiteBalancePath = "oppo_find_x9_ultra_native_neutral";
                Logger.info("CameraManagerHelper", "applyOppoFindX9UltraNativeNeutralWhiteBalance: path=" + this.whiteBalancePath + ", camera=" + this.cameraId + ", kelvin=" + this.manualKelvin + ", tint=" + this.manualTint + ", awbLocked=" + lock + ", zoom=" + this.zoomState.zoomRatio);
                return;
            }
            if (this.oppoLensPending || prepareOppoLensCalibration("request_apply")) {
                // The pending calibration applies only while the camera it was recorded for is
                // still the open camera, on an Op61 device, and either rear-facing or able to use
                // auto AWB.
                String calibrationCameraId = this.flashStrategy;
                boolean calibrationApplicableCamera = false;
                if (calibrationCameraId != null && calibrationCameraId.equals(this.cameraId)) {
                    boolean front = this.frontFacing;
                    boolean autoUsable = canUseAutoWhiteBalance();
                    calibrationApplicableCamera = CameraUtils.isOppoOp61Device() && (!front || autoUsable);
                }
                // A calibration pending for another camera, or one that cannot run in auto AWB
                // here, is cleared, and the request falls through to the later paths.
                if (this.oppoLensPending && calibrationApplicableCamera) {
                    if (hasCapability(1)) {
                        applyBaseControls(builder);
                        builder.set(CaptureRequest.CONTROL_AWB_MODE, 1);
                        if (isAwbLockSupported()) {
                            builder.set(CaptureRequest.CONTROL_AWB_LOCK, Boolean.FALSE);
                        }
                        builder.set(CaptureRequest.COLOR_CORRECTION_MODE, 1);
                        this.whiteBalancePath = "oppo_find_x9_ultra_lens_calibration_auto";
                        Logger.info("CameraManagerHelper", "applyOppoFindX9UltraLensCalibrationAuto: path=" + this.whiteBalancePath + ", camera=" + this.cameraId + ", kelvin=" + this.manualKelvin + ", tint=" + this.manualTint + ", zoom=" + this.zoomState.zoomRatio);
                        return;
                    }
                    clearOppoLensCalibration("auto_unsupported");
                } else {
                    clearOppoLensCalibration("stale_camera_or_route");
                }
            }
            // prepareXiaomi15ManualLensCalibration is called only when captureInProgress is false.
            // The branch is entered only if captureInProgress is true afterwards, so that call's
            // effect on the flag decides whether the pending calibration is used.
            if ((this.captureInProgress || prepareXiaomi15ManualLensCalibration("request_apply", false)) && this.captureInProgress) {
                String selectedPhysicalId = this.lensCalibrationKey;
                // The stored physical id must equal the camera that resolveCameraIdForDevice picks
                // for the current zoom. A zoom that moves to another lens clears the calibration.
                boolean calibrationMatchesCurrentCamera = isXiaomi15Device() && selectedPhysicalId != null && selectedPhysicalId.equals(resolveCameraIdForDevice(this.zoomState.zoomRatio));
                if (calibrationMatchesCurrentCamera) {
                    if (hasCapability(1)) {
                        applyBaseControls(builder);
                        builder.set(CaptureRequest.CONTROL_AWB_MODE, 1);
                        if (isAwbLockSupported()) {
                            builder.set(CaptureRequest.CONTROL_AWB_LOCK, Boolean.FALSE);
                        }
                        builder.set(CaptureRequest.COLOR_CORRECTION_MODE, 1);
                        this.whiteBalancePath = "xiaomi15_lens_calibration_auto";
                        Logger.info("CameraManagerHelper", "applyXiaomi15ManualLensCalibrationAuto: path=" + this.whiteBalancePath + ", camera=" + this.cameraId + ", kelvin=" + this.manualKelvin + ", tint=" + this.manualTint + ", zoom=" + this.zoomState.zoomRatio + ", key=" + this.lensCalibrationKey + ", sourcePhysicalId=" + toDisplayString(this.calibrationSourceId));
                        return;
                    }
                    clearLensCalibrationPending("auto_unsupported");
                } else {
                    clearLensCalibrationPending("stale_camera_or_lens");
                }
            }
            // Either the manufacturer or the brand naming Honor is enough for the fallback check.
            boolean honorLensNeedsProductCalibration = isUltraWideZoomDevice()
                    || (isAutoFallbackSize(this.manualKelvin, this.manualTint) && (isHonorDevice(deviceManufacturer) || isHonorDevice(deviceBrand)));
            if (!honorLensNeedsProductCalibration) {
                if (isAutoFallbackSize(this.manualKelvin, this.manualTint)
                        && ((deviceManufacturer != null && "huawei".equalsIgnoreCase(deviceManufacturer.trim()))
                        || (deviceBrand != null && "huawei".equalsIgnoreCase(deviceBrand.trim())))) {
                    Logger.info("CameraManagerHelper", "applyWhiteBalance: prioritize HAL neutral white balance for Huawei compatibility.");
                    applyNeutralWhiteBalance(builder);
                    return;
                }
                // When applyAeMode returns true it has handled the request, and nothing further is
                // set here.
                if (!applyAeMode(builder, this.manualKelvin, this.manualTint)) {
                    if (!supportsColorTemperature()) {
                        // A request within 50 K of 5500 with tint within ±1 counts as neutral and
                        // skips manual temperature.
                        if (Math.abs(this.manualTint) <= 1 && Math.abs(this.manualKelvin - 5500) <= 50) {
                            applyNeutralWhiteBalance(builder);
                            return;
                        }
                        // The vendor key carries only a temperature, so this route requires tint
                        // within ±1. If setting it throws, the base controls and AWB mode 0
                        // already set stay on the builder, and applyCalibratedWhiteBalance runs
                        // next.
                        if (Math.abs(this.manualTint) <= 1 && isCaptureRequestKeySupported("com.oplus.manualWB.color_temperature")) {
                            try {
                                applyBaseControls(builder);
                                builder.set(CaptureRequest.CONTROL_AWB_MODE, 0);
                                builder.set(colorTemperatureKey, Integer.valueOf(this.manualKelvin));
                                this.whiteBalancePath = "vendor_color_temperature";
                                Logger.info("CameraManagerHelper", "applyVendorColorTemperatureWhiteBalance: path=" + this.whiteBalancePath + ", key=com.oplus.manualWB.color_temperature, kelvin=" + this.manualKelvin);
                                return;
                            } catch (IllegalArgumentException | IllegalStateException e) {
                                Logger.log(5, "CameraManagerHelper", "applyVendorColorTemperatureWhiteBalance failed.", e);
                            }
                        }
                        applyCalibratedWhiteBalance(builder, this.manualKelvin, this.manualTint);
                        return;
                    }
                    int requestedKelvin = this.manualKelvin;
                    boolean frontFacingMirrored = this.focusLocked2;
                    // Out-of-range input is clamped before mirroring. For example, 12000 is sent
                    // as 9800, or as 1800 when mirrored.
                    int clamped = Math.max(1800, Math.min(9800, requestedKelvin));
                    // Mirror the kelvin around 5500 K: 1800..5500 maps onto 9800..5500 and back.
                    if (frontFacingMirrored) {
                        if (clamped < 5500) {
                            // Worked numbers for the mirror: 1800 gives 9800, 3650 gives 7650 and
                            // 5500 stays 5500. Going back, 9800 gives 1800 and 7650 gives 3650, so
                            // mirroring twice returns the clamped value.
                            clamped = Math.round(((5500 - clamped) / 3700.0f) * 4300.0f + 5500.0f);
                        } else if (clamped > 5500) {
                            clamped = Math.round(5500.0f - (((clamped - 5500) / 4300.0f) * 3700.0f));
                        } else {
                            clamped = 5500;
                        }
                    }
                    applyBaseControls(builder);
                    builder.set(CaptureRequest.CONTROL_AWB_MODE, 0);
                    // Mode 3 is the CCT colour correction mode. The temperature and tint keys
                    // below take effect only in that mode, with AWB off.
                    builder.set(CaptureRequest.COLOR_CORRECTION_MODE, 3);
                    builder.set(CaptureRequest.COLOR_CORRECTION_COLOR_TEMPERATURE, clamped);
                    builder.set(CaptureRequest.COLOR_CORRECTION_COLOR_TINT, this.manualTint);
                    // requestKelvin keeps the value actually sent, which differs from manualKelvin
                    // after clamping or mirroring.
                    this.requestKelvin = clamped;
                    this.whiteBalancePath = "system_cct";
                    StringBuilder cctLog = new StringBuilder("applyCctWhiteBalance: path=");
                    cctLog.append(this.whiteBalancePath);
                    cctLog.append(", productKelvin=");
                    Strings.appendIntPair(cctLog, this.manualKelvin, ", requestKelvin=", clamped, ", mirrored=");
                    Strings.logAppendInt(cctLog.append(this.focusLocked2).append(", tint="), "CameraManagerHelper", this.manualTint);
                    return;
                }
            } else if (!applyAeMode(builder, this.manualKelvin, this.manualTint)) {
                // When applyAeMode does not handle the Honor case, auto AWB is used if
                // hasCapability(1) holds. Otherwise a calibrated neutral of 5500 K with tint 0 is
                // applied.
                if (hasCapability(1)) {
                    applyBaseControls(builder);
                    builder.set(CaptureRequest.CONTROL_AWB_MODE, 1);
                    builder.set(CaptureRequest.COLOR_CORRECTION_MODE, 1);
                    this.whiteBalancePath = isUltraWideZoomDevice() ? "honor_lens_auto_fallback" : "honor_neutral_auto_fallback";
                    Strings.logAppendString(new StringBuilder("applyHonorNeutralAutoFallback: path="), this.whiteBalancePath, "CameraManagerHelper");
                    return;
                }
                applyCalibratedWhiteBalance(builder, 5500, 0);
                this.whiteBalancePath = "honor_neutral_calibrated_fallback";
                Strings.logAppendString(new StringBuilder("applyHonorNeutralAutoFallback: path="), this.whiteBalancePath, "CameraManagerHelper");
                return;
            }
            return;
        }
        // Reached only when aeLocked3, awbLocked or the daylight check holds. The AWB lock is
        // always released here, and the path name records which of the three applied, in that
        // priority.
        applyBaseControls(builder);
        builder.set(CaptureRequest.CONTROL_AWB_MODE, 1);
        if (isAwbLockSupported()) {
            builder.set(CaptureRequest.CONTROL_AWB_LOCK, Boolean.FALSE);
        }
        builder.set(CaptureRequest.COLOR_CORRECTION_MODE, 1);
        this.whiteBalancePath = this.aeLocked3 ? "auto_awb" : honorLensNativeAuto ? "honor_lens_native_auto" : "huawei_native_auto_ui_disabled";
    }

    /**
     * Ends raw-style zoom routing for a generation that got no preview frames. A stale generation
     * returns without touching the session or the UI.
     */
    public final void completeRawStyleZoomRouting(int generation, String reason) {
        CaptureSequenceState sequence = this.frameGate;
        synchronized (sequence) {
            if (!sequence.isCurrent(generation)) {
                return;
            }
            sequence.routingActive = false;
            sequence.phase = 0;
        }
        // Only the gate fields change under the lock. Session and builder are read once after it
        // is released, and the retry is skipped if either is null.
        CameraCaptureSession session = this.captureSession2;
        if (session != null) {
            CaptureRequest.Builder builder = this.requestBuilder;
            if (builder != null) {
                retryPrecaptureWithFlashCopy(session, builder, this.sessionGeneration);
            }
        }
        Logger.info("CameraManagerHelper", "rawStyleZoomRouting: complete without preview frames, generation=" + generation + ", reason=" + reason);
        postPreviewUpdate(shouldRefreshWhiteBalance());
        CameraCaptureActivity activity = this.activity2;
        if (activity != null) {
            activity.runOnUiThread(new CameraCaptureTask(activity, generation, 0));
        }
    }

    /**
     * Does nothing when no frame consumer is attached, a ZSL frame is present or there is no
     * activity. The value logged as generation is lastFrameTimeNs.
     */
    public final void reportPreviewDeliveryUnavailable(String str) {
        Activity activity = this.activity2;
        if (this.captureSession == null || hasZslFrame() || activity == null) {
            return;
        }
        long nanos = this.lastFrameTimeNs;
        Logger.warn("CameraManagerHelper", "previewFrameDeliveryUnavailable: generation=" + nanos + ", reason=" + str);
        activity.runOnUiThread(new androidx.media3.common.video.d_2(activity, nanos, str, 5));
    }

    /**
     * The generation is written before the consumer is published. A new consumer is reset to that
     * generation; the old one is reset only when the output is cleared, not when it is replaced.
     */
    public final void deliverCreativeVisionOutput(FramePool frameConsumer, long generation) {
        FramePool oldConsumer = creativeVisionOutput;
        creativeGeneration = generation;
        creativeVisionOutput = frameConsumer;
        if (frameConsumer != null) {
            frameConsumer.reset(generation);
        } else if (oldConsumer != null) {
            oldConsumer.reset(generation);
        }
        releaseCameraAsync("creative_vision_delivery", true);
        // Reports missing frames only when a consumer is attached but the configured session has
        // no YUV reader to feed it.
        if (frameConsumer != null && analysisUnavailable && sessionConfigured && yuvReader == null && !focusLocked) {
            reportFrameDeliveryUnavailable("yuv_output_not_configured");
        }
    }

    public final boolean applyZoomPlan(CaptureRequest.Builder builder, SettingsEntry captureParams, boolean z) {
        CaptureSettings captureSettings = (CaptureSettings) captureParams.plan;
        Logger.info("CameraManagerHelper", "applyZoom: operation=" + com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.y(captureParams.operation)
                + "; reason=" + com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.x(captureParams.reason)
                + "; route=" + ((SettingsEntry) captureParams.target)
                + "; planMode=" + com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.z(captureSettings != null ? captureSettings.mode : 0)
                + "; applyPreviewAspectCrop=" + z + "; previewSize=" + this.previewSize2);
        // Operations 1, 2 and 4, or a missing or inapplicable plan, leave the builder untouched
        // and return false.
        if (captureParams.operation == 1 || captureParams.operation == 2 || captureParams.operation == 4 || captureSettings == null || !captureSettings.isApplicable()) {
            return false;
        }
        // These clears run before the mode switch, so a key set below overrides a cleared one.
        // They stay on the builder even when the switch returns false.
        if (captureSettings.applyFocalLength) {
            builder.set(CaptureRequest.LENS_FOCAL_LENGTH, captureSettings.focalLength);
            this.zoomState.focalLength = captureSettings.focalLength;
        }
        if (captureSettings.clearZoomRatio) {
            builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, null);
        }
        if (captureSettings.clearCropRegion) {
            builder.set(CaptureRequest.SCALER_CROP_REGION, null);
            this.zoomState.cropRegion = null;
        }
        // decrementChecked gives a zero-based case: 0 sets a zoom ratio, 1 sets a crop region, 2
        // applies nothing and returns false. Any other value is logged and returns false.
        switch (Strings.decrementChecked(captureSettings.mode)) {
            case 0:
                if (captureSettings.applyZoom) {
                    builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, captureSettings.zoomRatio);
                    this.zoomState.appliedZoomRatio = captureSettings.zoomRatio;
                    // A ratio-based zoom drops the recorded crop region, so zoomState keeps no
                    // crop from an earlier plan.
                    this.zoomState.cropRegion = null;
                }
                break;
            case 1:
                if (captureSettings.applyZoom) {
                    CropRect cropPlan = captureSettings.cropRegion;
                    // A null crop region sets nothing here, and the result still comes from
                    // isApplicable().
                    if (cropPlan != null) {
                        builder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(cropPlan.left, cropPlan.top, cropPlan.right, cropPlan.bottom));
                        this.zoomState.appliedZoomRatio = captureSettings.zoomRatio;
                        this.zoomState.cropRegion = captureSettings.cropRegion;
                        break;
                    }
                }
                break;
            case 2:
                return false;
            default:
                Logger.warn("CameraManagerHelper", "applyZoomRequestPlan: unsupported plan=" + com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.z(captureSettings.mode));
                return false;
        }
        return captureSettings.isApplicable();
    }

    public final void finishStillCapture(int stillWatchdogId, String finishSource) {
        // Id 0 means no still capture is active. compareAndSet lets only the first caller with the
        // matching id clean up; any later call with the same id does nothing.
        if (stillWatchdogId != 0 && this.activeCaptureId.compareAndSet(stillWatchdogId, 0)) {
            discardStillBuffers("capture_finished_" + finishSource);
            this.autoFocusLocked.set(false);
            // autoExposureLocked marks a flash change that setFlashMode deferred during the
            // capture. compareAndSet makes that replay happen at most once.
            if (this.autoExposureLocked.compareAndSet(true, false)) {
                setFlashMode(this.flashMode2);
            }
            Logger.info("CameraManagerHelper", "takePicture: finish still capture id=" + stillWatchdogId + ", reason=" + finishSource);
        }
    }

    public final void postPreviewUpdate(boolean hasCapture) {
        CameraCaptureActivity activity = this.activity2;
        if (activity == null) {
            return;
        }
        // The session generation is captured when the task is posted, not when it runs on the UI
        // thread.
        int generation = sessionGeneration;
        if (!hasCapture) {
            activity.runOnUiThread(new CameraActionRunnable(activity, 27));
        } else {
            activity.runOnUiThread(new CameraCaptureTask(activity, generation, 4));
        }
    }

    // region 闪光灯控制
    public final void setFlashMode(String fmode) {
        // Null, or any value other than off, on or auto, becomes auto.
        if (!"off".equals(fmode) && !"on".equals(fmode) && !"auto".equals(fmode)) {
            fmode = "auto";
        }

        this.flashMode2 = fmode;
        // Leaving "on" cancels a probe in afMode 2 and resets afMode 6 to 1. Each reset bumps
        // captureCounter, and deviceRetryCount always returns to 0.
        if (!"on".equals(this.flashMode2)) {
            if (afMode == 2) {
                completeProbe(1, "cancel");
                this.afMode = 1;
                this.captureCounter++;
                this.deviceRetryCount = 0;
            }
            this.deviceRetryCount = 0;
        }
        if (!"on".equals(this.flashMode2) && this.afMode == 6) {
            this.afMode = 1;
            this.captureCounter++;
        }
        Strings.logAppendBool(new StringBuilder("setFlashMode: mode=").append(this.flashMode2).append("; support="), this.aeLocked, "CameraManagerHelper");
        SettingsEntry flashRoutePlan = AlignmentBackend.resolveRoute(buildCaptureParams(4, this.zoomState.zoomRatio, true, true));
        SettingsEntry activeRoute = (SettingsEntry) flashRoutePlan.target;
        CaptureSession activeLogicalRoute = activeRoute != null ? (CaptureSession) activeRoute.target : null;
        boolean rawStyleRouteEnabled = activeRoute != null && activeRoute.operation == 1;
        // When the raw flash route flag flips and a preview is showing, the preview restarts under
        // a new gate sequence and routeGeneration, and the flash settings are not pushed to the
        // current request. Without an available TextureView or camera id, only the flag changes
        // and the request is updated below.
        if (this.zoomState.huaweiRawFlashRoute != rawStyleRouteEnabled) {
            this.zoomState.huaweiRawFlashRoute = rawStyleRouteEnabled;
            Logger.info("CameraManagerHelper", "updateHuaweiRawFlashLogicalRoute: enabled=" + this.zoomState.huaweiRawFlashRoute + ", mode=" + this.flashMode2 + ", activeCamera=" + this.cameraId + ", provider=" + (activeLogicalRoute != null ? activeLogicalRoute.cameraId : "") + ", route=" + ((SettingsEntry) flashRoutePlan.target));
            TextureView temporaryRouteState = this.textureView;
            if (temporaryRouteState != null && temporaryRouteState.isAvailable() && this.cameraId != null) {
                synchronized (this.frameGate) {
                    this.frameGate.beginSequence(false);
                }
                this.zoomState.routeGeneration.incrementAndGet();
                postPreviewUpdate(false);
                restartPreviewAsync(temporaryRouteState, "huaweiRawFlashLogicalRouteChanged", true);
                return;
            }
        }
        // The request changes only when aeLocked is set (logged as support). Otherwise only the
        // stored mode and route flag change.
        if (this.aeLocked) {
            if (this.autoFocusLocked.get()) {
                // While a still capture holds autoFocusLocked, the flash change is only recorded
                // here. finishStillCapture clears this flag and replays setFlashMode with the
                // stored mode, so flashMode2 must already hold the new value.
                this.autoExposureLocked.set(true);
                Logger.info("CameraManagerHelper", "setFlashMode: defer preview request until still capture finishes.");
                return;
            }
            if (this.captureSession2 != null && this.requestBuilder != null) {
                String deviceManufacturer = Build.MANUFACTURER;
                String deviceBrand = Build.BRAND;
                // The focus reset applies only while afMode is 1 and all five conditions hold.
                boolean resetVivoOp61Focus = allConditionsMet(isOppoDevice(), this.frontFacing, this.aeLocked, "on".equals(this.flashMode2), this.flashFired) && this.afMode == 1;
                if (resetVivoOp61Focus) {
                    postPreviewUpdate(false);
                }
                applyFlashSettings(this.requestBuilder, false, false);
                if (updateRepeatingRequest("setFlashMode")) {
                    Logger.info("CameraManagerHelper", "setFlashMode: after apply");
                    retryPrecaptureWithFlashCopy(this.captureSession2, this.requestBuilder, this.sessionGeneration);
                    if (!resetVivoOp61Focus && isOppoDevice()) {
                        postPreviewUpdate(shouldRefreshWhiteBalance());
                    }
                } else {
                    // If the repeating request could not be updated, afMode moves to 6 and the
                    // probe completes with that state.
                    if (resetVivoOp61Focus) {
                        this.afMode = 6;
                        completeProbe(6, "preview request unavailable");
                        postPreviewUpdate(shouldRefreshWhiteBalance());
                    }
                }
            }
        }
    }

    public final boolean applyHuaweiPreviewZoom(CaptureRequest.Builder builder, boolean applyPreviewAspectCrop, boolean forceReschedule) {
        if (this.cameraDevice == null || builder == null) {
            Logger.warn("CameraManagerHelper", "applyZoom: null camera or builder");
            return false;
        }

        // Any exception from route planning or builder.set is logged and returned as false, the
        // same as a plan that did not apply.
        try {
            return applyZoomPlan(builder, AlignmentBackend.resolveRoute(buildCaptureParams(5, this.zoomState.zoomRatio, applyPreviewAspectCrop, forceReschedule)), applyPreviewAspectCrop);
        } catch (Exception e) {
            Logger.log(5, "CameraManagerHelper", "applyZoom: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns not_applicable unless the default flash sequence is requested with flash mode on.
     */
    public final String resolveAeSingleMode(CaptureRequest.Builder builder, boolean defaultFlashSequence) {
        if (!defaultFlashSequence || !"on".equals(this.flashMode2)) {
            return "not_applicable";
        }

        // A missing AE mode counts as standard; only ON_ALWAYS_FLASH gives ae_owned_single.
        Integer hardwareAeMode = builder.get(CaptureRequest.CONTROL_AE_MODE);
        return hardwareAeMode != null && hardwareAeMode == CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                ? "ae_owned_single"
                : "standard_single";
    }
}
