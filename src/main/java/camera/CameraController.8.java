package camera;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.diagnostics.DimensionHolder;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import device.CameraDeviceInfo;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import app.camera3.CameraCaptureTask;
import app.util.Logger;

/**
 * Holds the camera session state and tracks auto white balance results.
 */
public final class CameraController {
    private static final String TAG = "CameraManagerHelper";

    // Vendor capture result keys that report the AWB color temperature
    public static final CaptureResult.Key MEDIATEK_AWB_CCT_ALT_KEY;
    public static final CaptureResult.Key MEDIATEK_AWB_CCT_KEY;
    public static final CaptureResult.Key OPLUS_COLOR_TEMPERATURE_KEY;
    public static final CaptureResult.Key OPLUS_COLOR_TEMPERATURE_ALT_KEY;
    public static final CaptureResult.Key QUIC_AWB_CCT_KEY;
    public static final CaptureResult.Key QTI_AWB_CCT_KEY;
    public static final CaptureResult.Key OPLUS_COLOR_SENSOR_CCT_KEY;

    public CameraCharacteristics cameraCharacteristics;
    public volatile CamerasResolver cameraState;
    public RawJpegCaptureCoordinator cameraListener;

    // Background thread for camera operations
    public Handler backgroundHandler;
    public CameraCaptureSession captureSession;
    public String cameraId;
    public Size previewSize;
    public HandlerThread backgroundThread;
    public Handler backgroundHandler2;
    public Surface previewSurface;
    public ImageReader imageReader;
    public volatile CaptureMetadata captureMetadata;
    public TextureView textureView;

    // Preview and capture state
    public volatile boolean sessionConfigured;
    public final AtomicLong frameCounter;
    public volatile int sessionGeneration;
    public final AtomicBoolean autoFocusLocked;
    public boolean frontFacing;
    public volatile boolean captureInProgress;
    public final CameraDeviceInfo zoomState;
    public String flashMode;
    public boolean flashSupported;
    public int sensorOrientation;

    // White balance state
    public volatile boolean aeLocked3;
    public volatile int manualKelvin;
    public volatile int manualTint;
    public volatile int awbState;
    public final LensProfile calibrationsByCamera;
    public final LensProfile calibrationsByKey;
    public final LensProfile awbTracker;
    public volatile boolean xiaomiLensCalibrationPending;
    public volatile String lensCalibrationKey;
    public volatile String calibrationSourceId;
    public volatile String activePhysicalIdOverride;
    public volatile boolean oppoLensPending;
    public volatile String flashStrategy;
    public volatile int activeGeneration;
    public volatile CameraParams activeSnapshot;
    public volatile RggbChannelVector colorGains;
    public volatile RggbChannelVector lastEffectiveGains;
    public volatile ColorSpaceTransform colorTransform;
    public volatile boolean autoCalibrated;
    public volatile boolean awbLocked2;
    public volatile boolean awbLocked;
    public volatile boolean huaweiBaselineAcquired;
    public volatile int huaweiBaselineKelvin;
    public volatile int huaweiBaselineTint;
    public volatile int rawAutoKelvin;
    public volatile int rawAutoTint;
    public volatile int awbTemperatureD;
    public volatile int awbTintB;
    public volatile int awbTemperatureE;
    public volatile int awbMode;
    public final DimensionHolder diagnostics;
    public final PendingState awbCalibration;
    public volatile int aeMode2;
    public volatile int guardedKelvin;
    public volatile boolean awaitingReset;
    public volatile boolean focusLocked;
    public volatile String awbSource;
    public volatile String awbSource2;
    public volatile String honorFallbackReason;
    public volatile long lastCaptureTime;
    public volatile int focusPointX;
    public volatile int focusPointY;
    public boolean meteringLocked;
    public volatile long lastCallbackUptime;
    public final AtomicBoolean busy;
    public volatile boolean colorSpaceLocked;
    public volatile boolean awbLocked3;
    public final AtomicInteger lifecycleGeneration;
    public volatile long lastAwbTriggerNs;
    public volatile Set activeKeys;
    public volatile Set supportedKeys;
    public final CameraCaptureActivity activity2;

    /**
     * Reads one capture result and derives auto white balance Kelvin and tint from the system CCT,
     * vendor CCT keys or the color gains. It stores per-camera snapshots, completes pending lens
     * calibrations, handles the manual-to-auto hold, and publishes the result when aeLocked3 is
     * set.
     */
    public final void updateAutoWhiteBalanceSnapshot(CaptureResult result, boolean force) {
        boolean isDaylight = isDaylightWhiteBalanceNeeded();

        // In daylight mode only a forced update without autofocus lock goes on
        if (isDaylight) {
            // In daylight mode only a forced call while autofocus is not locked continues.
            if (!(force && !autoFocusLocked.get()))
                return;
        }

        Integer reqAwbMode = result.getRequest().get(CaptureRequest.CONTROL_AWB_MODE);
        Integer awbState = result.get(CaptureResult.CONTROL_AWB_STATE);

        // Use the requested zoom ratio when available (API 30+)
        float currentZoom = this.zoomState.baseZoom;
        // The requested ratio replaces baseZoom only when it is present, finite and positive;
        // otherwise baseZoom is kept.
        if (Build.VERSION.SDK_INT >= 30) {
            Float zoomRatio = result.getRequest().get(CaptureRequest.CONTROL_ZOOM_RATIO);
            if (zoomRatio != null && Float.isFinite(zoomRatio) && zoomRatio > 0) {
                currentZoom = zoomRatio;
            }
        }
        String currentCameraId = resolveCameraIdForDevice(currentZoom);

        String activePhysicalId = null;
        if (Build.VERSION.SDK_INT >= 29) {
            activePhysicalId = result
                    .get(CaptureResult.LOGICAL_MULTI_CAMERA_ACTIVE_PHYSICAL_ID);
        }

        boolean awbConverged = awbState != null && (awbState == CaptureResult.CONTROL_AWB_STATE_CONVERGED
                || awbState == CaptureResult.CONTROL_AWB_STATE_LOCKED);

        Float result2xZoomRatio = null;
        if (Build.VERSION.SDK_INT >= 30) {
            result2xZoomRatio = result.getRequest().get(CaptureRequest.CONTROL_ZOOM_RATIO);
        }
        Float lensFocal = result.get(CaptureResult.LENS_FOCAL_LENGTH);

        // On these devices a sample failing the zoom and focal check is dropped before any field,
        // including awbState, is updated.
        if (isUltraWideZoomDevice() && !isEqualPositiveFloat(this.zoomState.baseZoom, result2xZoomRatio, lensFocal, awbConverged)) {
            return;
        }

        String sourcePhysicalId = calibrationSourceId;
        // True when no source lens was recorded, or when the result reports an active physical
        // lens that differs from it. A null active id with a recorded source counts as not
        // switched.
        boolean physicalSwitchCompleted = sourcePhysicalId == null
                || (activePhysicalId != null && !sourcePhysicalId.equals(activePhysicalId));

        // Xiaomi 15 lens calibration completes once AWB converged on the calibrated lens
        boolean xiaomiCSGate = this.xiaomiLensCalibrationPending && currentCameraId.equals(lensCalibrationKey) && awbConverged
                && physicalSwitchCompleted;

        // Oppo Find X9 Ultra lens calibration completes once AWB converged on the pending camera
        boolean oppoFind9Gate = oppoLensPending && cameraId != null && cameraId.equals(flashStrategy) && awbConverged;

        if (isXiaomi15Device() && activePhysicalId != null) {
            activePhysicalIdOverride = activePhysicalId;
        }

        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        boolean isHuawei = CameraUtils.isHuawei();
        final boolean isHuaweiAuto = !aeLocked3 && !awbLocked && isHuawei;
        boolean isHonorAuto = shouldApplyHonorFallback(this.aeLocked3, this.manualKelvin,
                this.manualTint, getHonorNeutralBaseline() != null, honorFallbackReason);

        // Detailed logs are written at most once per second
        long nowMs = SystemClock.uptimeMillis();
        // lastCaptureTime moves only when a log window opens. Example: last at 10000 ms, a frame
        // at 10999 ms logs nothing and a frame at 11000 ms logs.
        boolean proceedUpdate = nowMs - this.lastCaptureTime >= 1000L;
        if (proceedUpdate)
            this.lastCaptureTime = nowMs;

        if (awbState != null)
            this.awbState = awbState;

        boolean isAuto = (this.aeLocked3 || isHuaweiAuto || isHonorAuto || isDaylight || xiaomiCSGate
                || oppoFind9Gate);

        // Null awbState passes this gate. Only an explicit INACTIVE state, a non-AUTO or missing
        // request mode, or no auto condition rejects the sample. The log is limited to calibration
        // or auto cases and to the once-per-second window.
        if (!isAuto || reqAwbMode == null || reqAwbMode != CaptureRequest.CONTROL_AWB_MODE_AUTO
                || (awbState != null && awbState == CaptureResult.CONTROL_AWB_STATE_INACTIVE)) {
            if ((this.aeLocked3 || xiaomiLensCalibrationPending || oppoLensPending) && proceedUpdate) {
                Logger.info(TAG, "updateAutoWhiteBalanceSnapshot: skip unusable Auto result, requestAwbMode="
                        + toDisplayString(reqAwbMode) + ", " +
                        "awbState=" + toDisplayString(awbState)
                        + ", calibrationKey=" + currentCameraId + ", activePhysicalId=" + toDisplayString(
                        activePhysicalId)
                        + ", sourcePhysicalId=" + toDisplayString(sourcePhysicalId) + ", physicalSwitchCompleted="
                        + physicalSwitchCompleted);
            }
            return;
        }

        // Captured before autoCalibrated is overwritten by the unpacker, so the resync check
        // further down can see a false-to-true transition.
        boolean prevR0 = autoCalibrated;
        RggbChannelVector rawGains = result.get(CaptureResult.COLOR_CORRECTION_GAINS);
        RggbChannelVector effGains;
        if (rawGains == null) {
            effGains = null;
        } else {
            // packingKnown is the detection result from the previous frame. The warning below
            // therefore fires only on the frame where the R/B/G/G packing is first detected, not
            // on every frame.
            boolean packingKnown = autoCalibrated;
            NormalizedGains singleUnpacker = CameraUtils.unpackRawMetadata(rawGains.getRed(), rawGains.getGreenEven(),
                    rawGains.getGreenOdd(), rawGains.getBlue(), packingKnown);
            autoCalibrated = singleUnpacker.packingDetected;
            if (!singleUnpacker.normalized) {
                effGains = rawGains;
            } else {
                effGains = new RggbChannelVector(singleUnpacker.red, singleUnpacker.greenEven, singleUnpacker.greenOdd,
                        singleUnpacker.blue);
                if (!packingKnown) {
                    Logger.warn(TAG, "normalizeHuaweiWhiteBalanceGains: detected Huawei R/B/G/G gains packing, raw="
                            + rawGains +
                            ", normalized=" + effGains);
                }
            }
        }

        ColorSpaceTransform transform = result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM);

        Integer sysKelvin = null;
        if (Build.VERSION.SDK_INT >= 36) {
            sysKelvin = result.get(CaptureResult.COLOR_CORRECTION_COLOR_TEMPERATURE);
        }

        // The vendor key is reset and only kept when a vendor Kelvin value is found
        String prevAwbSource = awbSource2;
        awbSource2 = "";

        // First match wins, in this fixed order: MediaTek, Oplus, QUIC, QTI, then the Oplus float
        // color-sensor key. The two Oplus keys are also read in different ways.
        Integer rawKelvin = readVendorKelvin(result, MEDIATEK_AWB_CCT_KEY);
        if (rawKelvin != null) {
            awbSource2 = "com.mediatek.3afeature.awbCct";
        } else if ((rawKelvin = readIntMetadata(result, MEDIATEK_AWB_CCT_ALT_KEY)) != null) {
            awbSource2 = "com.mediatek.3afeature.awbCct";
        } else if ((rawKelvin = readIntMetadata(result, OPLUS_COLOR_TEMPERATURE_KEY)) != null) {
            awbSource2 = "com.oplus.pf.colortemperature";
        } else if ((rawKelvin = readVendorKelvin(result, OPLUS_COLOR_TEMPERATURE_ALT_KEY)) != null) {
            awbSource2 = "com.oplus.pf.colortemperature";
        } else if ((rawKelvin = readIntMetadata(result, QUIC_AWB_CCT_KEY)) != null) {
            awbSource2 = "org.quic.camera2.statsconfigs.AWBFrameControlCCT";
        } else if ((rawKelvin = readIntMetadata(result, QTI_AWB_CCT_KEY)) != null) {
            awbSource2 = "com.qti.stats.awbwrapper.AWBCCT";
        } else {
            // Float Kelvin value, rounded and clamped to 1800..9800
            CaptureResult.Key floatKey = OPLUS_COLOR_SENSOR_CCT_KEY;
            // The key is checked against the result before reading it; a failed read is logged and
            // treated as no value. Example: 6543.6 rounds to 6544 and 12000 is clamped to 9800,
            // while 0 or a negative value yields no Kelvin.
            if (hasResultKey(result, floatKey.getName())) {
                try {
                    Float floatKelvin = (Float) result.get(floatKey);
                    if (floatKelvin != null && !Float.isNaN(floatKelvin) && !Float.isInfinite(floatKelvin)) {
                        int rounded = Math.round(floatKelvin);
                        rawKelvin = rounded <= 0 ? null : clamp(rounded, 1800, 9800);
                    }
                } catch (IllegalArgumentException | IllegalStateException | ClassCastException e) {
                    Logger.log(5, TAG, "readVendorFloatKelvin: key=" + floatKey.getName(), e);
                }
            }
            if (rawKelvin != null) {
                awbSource2 = "com.oplus.awb.colorsensor.CCT";
            }
        }

        Integer rawTint = null;
        if (Build.VERSION.SDK_INT >= 36) {
            rawTint = result.get(CaptureResult.COLOR_CORRECTION_COLOR_TINT);
        }
        // With no Kelvin, tint or gains there is nothing to derive. The source key is put back so
        // an empty frame does not clear it.
        if (sysKelvin == null && rawKelvin == null && rawTint == null && rawGains == null) {
            awbSource2 = prevAwbSource; // Restore source if no data available
            return;
        }

        // After leaving Manual mode, samples are held back for 100 ms before Auto values are used again.
        PendingState awbCal = awbCalibration;
        int holdAction = 0; // 1: no transition armed, 2: holding transition, 3: transition finished
        long currentTime = SystemClock.uptimeMillis();
        // Two-phase hold after a manual-to-auto switch. A negative timestamp means the hold is
        // armed but not started, so the first sample here starts the 100 ms clock. Example: armed,
        // first sample at 5000 ms holds; samples before 5100 ms keep holding; the first at or
        // after 5100 ms copies pendingIndex into index and resets the state.
        synchronized (awbCal) {
            if (!awbCal.armed) {
                holdAction = 1;
            } else {
                if (awbCal.timestamp < 0) {
                    awbCal.timestamp = currentTime;
                    holdAction = 2;
                } else if (currentTime - awbCal.timestamp < 100L) {
                    holdAction = 2; // Continue holding
                } else {
                    holdAction = 3; // Transition complete
                    awbCal.index = awbCal.pendingIndex;
                    awbCal.reset();
                }
            }
        }

        if (holdAction == 2) {
            String source = awbSource2;
            // A held sample must leave no trace. The vendor key found for this frame is put back
            // to the previous one before returning, and no Kelvin, tint or gains fields have been
            // written yet.
            awbSource2 = prevAwbSource; // Restore: source belongs to Manual WB, not Auto
            Logger.info(TAG, "updateAutoWhiteBalanceSnapshot: hold Manual-to-Auto transition sample, " +
                    "systemKelvin=" + toDisplayString(sysKelvin) + ", vendorKelvin=" + toDisplayString(rawKelvin) +
                    ", " +
                    "vendorKey=" + source + ", systemTint=" + toDisplayString(rawTint) + ", awbState=" +
                    toDisplayString(awbState)
                    + ", rawGains=" + rawGains + ", effectiveGains=" + effGains);
            return;
        }

        // A system CCT equal to the last manual Kelvin is an echo of the manual setting
        boolean resetPending = this.awaitingReset;
        int guarded = this.guardedKelvin;
        // The echo check leaves awaitingReset set and drops only this frame's system CCT. The flag
        // clears only when a system CCT different from guardedKelvin arrives.
        if (resetPending && sysKelvin != null && sysKelvin.intValue() == guarded) {
            if (proceedUpdate) {
                Logger.info(TAG, "updateAutoWhiteBalanceSnapshot: ignore manual system CCT echo, systemKelvin=" +
                        sysKelvin + ", guardedKelvin=" + this.guardedKelvin + ", awbState=" + toDisplayString(awbState));
            }
            sysKelvin = null;
        } else if (this.awaitingReset && sysKelvin != null) {
            this.awaitingReset = false;
        }

        // Two sets of values are kept. sysK and sysT come from the gains as reported, and egK and
        // egT from the normalized gains. The two pairs differ only when the unpacker rewrote the
        // gains. Only egK and egT go on to be published.
        int sysK = computeWhiteBalanceShift(sysKelvin, rawKelvin, rawGains);
        int sysT = computeWhiteBalanceCompensation(rawTint, rawGains);

        int egK = computeWhiteBalanceShift(sysKelvin, rawKelvin, effGains);
        int egT = computeWhiteBalanceCompensation(rawTint, effGains);

        String source;
        if (rawKelvin != null) {
            source = "vendor_cct";
        } else if (sysKelvin == null && rawTint == null) {
            source = "gains";
        } else {
            source = "system_cct";
        }
        awbSource = source;

        // Computed before the baseline fields are written below. The "acquired" log and preview
        // task therefore run only on the first Huawei auto sample after the baseline was last
        // cleared.
        boolean skipHuaweiAuto = isHuaweiAuto && !huaweiBaselineAcquired;
        String devModel = cameraId;
        int sessionGen = sessionGeneration;

        boolean tintValid = rawTint != null;
        String srcReg = awbSource2;

        this.rawAutoKelvin = sysK;
        this.rawAutoTint = sysT;
        this.awbTemperatureD = egK;
        this.awbTintB = egT;

        if (rawGains != null)
            this.colorGains = rawGains;
        if (effGains != null)
            this.lastEffectiveGains = effGains;
        if (transform != null)
            this.colorTransform = transform;

        boolean rememberSuccess = false;
        // effGains is non-null exactly when rawGains is. A snapshot is therefore stored only when
        // the result carries both gains and a color transform.
        boolean miUltraValid = (rawGains != null && effGains != null) && (transform != null);
        if (miUltraValid) {
            String rc = cameraId;
            if (rc == null) {
                Logger.warn(TAG, "rememberAutoWhiteBalanceCalibration: skip unowned snapshot.");
            } else {
                CameraParams profile = new CameraParams(rc, this.sessionGeneration, this.aeMode2,
                        activePhysicalId, sysK, sysT, egK, egT,
                        tintValid, rawGains, effGains, transform, source, srcReg);
                this.activeSnapshot = profile;
                // One snapshot per camera id; each accepted frame replaces the previous entry.
                this.calibrationsByCamera.entries.put(rc, profile);
                if (this.isUltraWideZoomDevice() && activePhysicalId != null
                        && !activePhysicalId.isEmpty()) {
                    this.awbTracker.entries.put(activePhysicalId, profile);
                }
                if (this.isXiaomi15Device()) {
                    if (currentCameraId != null) {
                        calibrationsByKey.entries.put(currentCameraId, profile);
                    }
                    LogMessages.logWithValue(LogMessages.withValue(egK,
                            "rememberAutoWhiteBalanceCalibration: stored Xiaomi 15 lens baseline, key=",
                            currentCameraId, ", kelvin=", ", tint="), TAG, egT);
                }
                rememberSuccess = true;
            }
        }

        String xiaomiKey = lensCalibrationKey;
        if (xiaomiCSGate && rememberSuccess && xiaomiLensCalibrationPending && xiaomiKey != null
                && xiaomiKey.equals(currentCameraId)) {
            // The generation is read before the pending state is cleared and travels with the
            // posted task.
            int triggerGen2 = sessionGeneration;
            clearLensCalibrationPending("complete");
            Logger.info(TAG, "completeXiaomi15ManualLensCalibrationIfReady: key=" + currentCameraId +
                    ", activePhysicalId=" + toDisplayString(activePhysicalId) + ", kelvin=" + manualKelvin + ", tint="
                    + manualTint +
                    ", generation=" + triggerGen2);
            Handler handler = backgroundHandler;
            if (handler != null) {
                // Nothing is posted when no background handler is set.
                handler.post(new ControllerTask(this, triggerGen2, currentCameraId, 2));
            }
        }

        String f9Strategy = flashStrategy;
        String f9CamId = cameraId;
        if (oppoFind9Gate && rememberSuccess && oppoLensPending && f9Strategy != null
                && f9Strategy.equals(f9CamId)) {
            // activeGeneration is set only when the manual Kelvin and tint match the Oplus check.
            // The pending state is cleared and the task posted either way.
            int triggerGen4 = sessionGeneration;
            String md = Build.MANUFACTURER;
            String mm = Build.BRAND;
            String modelName = Build.MODEL;
            String deviceName = Build.DEVICE;
            boolean facing = this.frontFacing;
            boolean physicalLens = usesPhysicalLens();
            boolean autoWhiteBalance = this.aeLocked3;
            if (CameraUtils.isOppoColorTempMatch(this.manualKelvin, this.manualTint, facing, physicalLens,
                    autoWhiteBalance)) {
                activeGeneration = triggerGen4;
            }
            clearOppoLensCalibration("complete");
            Logger.info(TAG, "completeOppoFindX9UltraLensCalibrationIfReady: camera=" + f9CamId +
                    ", kelvin=" + manualKelvin + ", tint=" + manualTint + ", generation=" + triggerGen4);
            Handler handler = backgroundHandler;
            if (handler != null) {
                handler.post(new ControllerTask(this, triggerGen4, f9Strategy, 1));
            }
        }

        if (isHuawei) {
            // Every accepted Huawei sample overwrites the baseline with the effective values, not
            // only the first one.
            this.huaweiBaselineKelvin = egK;
            this.huaweiBaselineTint = egT;
            this.huaweiBaselineAcquired = true;
        }
        if (skipHuaweiAuto && huaweiBaselineAcquired) {
            LogMessages.logWithFlag(new StringBuilder(
                    "updateAutoWhiteBalanceSnapshot: acquired Huawei manual preview baseline, kelvin=")
                    .append(huaweiBaselineKelvin).append(", tint=").append(huaweiBaselineTint)
                    .append(", completeMatrix="), activeSnapshot != null, TAG);
            Handler handler = backgroundHandler;
            if (handler != null) {
                handler.post(new PreviewTask(this, 5));
            }
        }

        if (isHonorAuto && getHonorNeutralBaseline() != null) {
            CameraParams cachedBaseline = getHonorNeutralBaseline();
            StringBuilder builder = LogMessages.withValue(sessionGen,
                    "updateAutoWhiteBalanceSnapshot: acquired Honor manual neutral baseline, camera=", devModel,
                    ", generation=", ", zoom=");
            builder.append(result2xZoomRatio);
            builder.append(", focal=");
            builder.append(lensFocal);
            builder.append(", physicalId=");
            LogMessages.appendTextAndValue(builder, activePhysicalId, ", kelvin=", egK, ", tint=");
            LogMessages.logWithFlag(builder.append(egT).append(", completeMatrix="), cachedBaseline != null, TAG);
            Handler handler = backgroundHandler;
            if (handler != null) {
                handler.post(new AlbumTask(this, isHonorAuto, devModel, sessionGen));
            }
        }

        // Runs once when packing detection first turns on, or when awbLocked2 requests it. On
        // Huawei, awbLocked2 is cleared before posting, so a later frame does not repeat the
        // resync unless awbLocked2 is set again.
        if (aeLocked3 && (!prevR0 || awbLocked2) && autoCalibrated && activeSnapshot != null) {
            String resyncManufacturer = Build.MANUFACTURER;
            String resyncBrand = Build.BRAND;
            if (CameraUtils.isHuawei()) {
                awbLocked2 = false;
                Handler handler = backgroundHandler;
                if (handler != null) {
                    handler.post(new PreviewTask(this, 6));
                }
            }
        }

        if (holdAction == 3) {
            int releasedIndex;
            // The index was copied in the hold block above and is read again under the same lock,
            // so the published value matches what the transition released.
            synchronized (awbCalibration) {
                releasedIndex = awbCalibration.index;
            }
            // The released index becomes aeMode2. It is then read back through the activity's
            // controller for the UI-thread task.
            this.aeMode2 = releasedIndex;
            StringBuilder builder = new StringBuilder(
                    "updateAutoWhiteBalanceSnapshot: release Manual-to-Auto preview hold, generation=");
            LogMessages.appendTwoValues(builder, this.aeMode2, ", kelvin=", egK, ", tint=");
            Logger.info(TAG, builder.append(egT).append(", awbState=").append(toDisplayString(awbState)).toString());
            CameraCaptureActivity actForPreview = activity2;
            if (actForPreview != null) {
                int pMode = actForPreview.controller.aeMode2;
                actForPreview.runOnUiThread(new CameraCaptureTask(actForPreview, pMode, 1));
            }
            // Honor devices go through a background capture task tagged with the current
            // generation. Others refresh the repeating request directly.
            if (isHonorDevice(Build.MANUFACTURER) || isHonorDevice(Build.BRAND)) {
                int triggerGen3 = sessionGeneration;
                Handler handler = backgroundHandler;
                if (handler != null) {
                    handler.post(new CaptureTask(this, triggerGen3, 1));
                }
            } else {
                updateRepeatingRequest("autoWhiteBalanceTransitionCompleted");
            }
        }

        // Without aeLocked3 the snapshot, gains and baselines are already stored above, but
        // nothing is published.
        if (!aeLocked3) {
            if (proceedUpdate) {
                Logger.info(TAG, "updateAutoWhiteBalanceSnapshot: skip current WB update after manual switch, " +
                        "kelvin=" + egK + ", tint=" + egT);
            }
            return;
        }

        // Kelvin changes below 50 K keep the published value
        int displayK;
        boolean change = false;
        boolean diff;
        synchronized (diagnostics) {
            int lastK = diagnostics.width;
            displayK = lastK;
            if (Math.abs((long) egK - lastK) >= 50L) {
                displayK = egK;
            }
            diff = displayK != egK;
            // Compared against the stored pair before it is overwritten, so change is true only
            // when the published Kelvin or the tint actually moves.
            if (displayK != diagnostics.width || egT != diagnostics.height) {
                change = true;
            }
            diagnostics.width = displayK;
            diagnostics.height = egT;
        }

        if (change) {
            if (proceedUpdate) {
                StringBuilder builder = LogMessages.withTwoValues(displayK, egT,
                        "updateAutoWhiteBalanceSnapshot: publish kelvin=", ", tint=", ", rawKelvin=");
                LogMessages.appendTwoValues(builder, egK, ", rawTint=", egT, ", source=");
                Logger.info(TAG,
                        builder.append(source).append(", systemKelvin=").append(toDisplayString(sysKelvin))
                                .append(", vendorKelvin=").append(toDisplayString(rawKelvin)).append(", vendorKey=")
                                .append(awbSource2).append(", cctSupported=").append(supportsColorTemperature())
                                .append(", awbState=").append(toDisplayString(awbState)).append(", rawGains=")
                                .append(rawGains).append(", effectiveGains=").append(effGains).toString());
            }
            // Publishing writes the thresholded Kelvin and tint into the display fields and also
            // into manualKelvin and manualTint.
            awbTemperatureE = displayK;
            this.awbMode = egT;
            this.manualKelvin = displayK;
            this.manualTint = egT;
            postCaptureInfo(displayK, egT);
            return;
        }
        if (diff && proceedUpdate) {
            StringBuilder builder = LogMessages.withTwoValues(displayK, egT,
                    "updateAutoWhiteBalanceSnapshot: hold sub-threshold Kelvin, kelvin=", ", tint=", ", rawKelvin=");
            LogMessages.appendTwoValues(builder, egK, ", rawTint=", egT, ", source=");
            Logger.info(TAG,
                    builder.append(source).append(", vendorKelvin=").append(toDisplayString(rawKelvin))
                            .append(", vendorKey=").append(awbSource2).append(", awbState=")
                            .append(toDisplayString(awbState)).toString());
        }
    }

    /**
     * Returns null when the camera id, builder, preview size or texture view is missing, or when
     * reading characteristics fails.
     */
    public final CamerasResolver buildAeState(CaptureRequest.Builder builder) {
        String validCameraId = this.cameraId;
        Size validPreviewSize = this.previewSize;
        View validTextureView = this.textureView;

        if (validCameraId == null || builder == null || validPreviewSize == null || validTextureView == null) {
            return null;
        }

        try {
            // Reuse the cached context while camera, request, session and view size are unchanged
            CamerasResolver currentState = this.cameraState;
            // The builder is compared by identity. A new builder, a new session generation,
            // another camera or a resized view builds a fresh context.
            if (currentState != null
                    && currentState.captureRequestBuilder == builder
                    && currentState.cameraLifecycleGeneration == this.sessionGeneration
                    && currentState.cameraId.equals(validCameraId)
                    && currentState.textureViewSurfaceWidth == validTextureView.getWidth()
                    && currentState.textureViewSurfaceHeight == validTextureView.getHeight()) {
                return currentState;
            }
            CameraCharacteristics characteristics = this.cameraCharacteristics;
            // Cached characteristics are used when present; otherwise they are read again for the
            // camera id.
            CameraCharacteristics resolvedCharacteristics = characteristics == null
                    ? getCameraCharacteristics(validCameraId) : characteristics;
            return this.cameraState = new CamerasResolver(
                    validCameraId,
                    this.sessionGeneration,
                    resolvedCharacteristics,
                    builder,
                    validPreviewSize,
                    validTextureView.getWidth(),
                    validTextureView.getHeight(),
                    this.sensorOrientation,
                    new OneShotAfTrigger(this),
                    new OneShotAfTrigger(this)
            );
        } catch (CameraAccessException | RuntimeException e) {
            Logger.log(5, TAG, "createPointOfInterestContext: unavailable, camera=" + validCameraId, e);
            return null;
        }
    }
}
