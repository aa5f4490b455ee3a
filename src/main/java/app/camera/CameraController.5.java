package app.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import app.util.Logger;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class CameraController {

    public CameraCharacteristics cameraCharacteristics;
    public String cameraId;
    public CaptureRequest.Builder requestBuilder;
    public final PointOfInterestController poiController;
    public Handler backgroundHandler;
    public Handler stillCaptureHandler;

    public final AtomicBoolean busy;
    public final AtomicInteger lifecycleGeneration;
    public volatile String awbSource2;
    public boolean aeAttempts;
    public final Object captureLock2;
    public volatile String whiteBalancePath;
    public final PendingState awbCalibration;
    public volatile int awbTemperatureB;
    public volatile boolean flashEnabled;

    public volatile int captureGeneration;
    public static final CaptureRequest.Key<Integer> flashModeKey;
    public int activeFrameSlot;
    public int activeCaptureGeneration;

    public final void runFlashPrecapture(CameraCaptureSession session, CaptureRequest.Builder flashBuilder,
                                                   RawJpegCaptureCoordinator coordinator, int generation,
                                                   LinkedHashMap<String, String> metadata, int[] frameSlots,
                                                   boolean dngEnabled) {
        int stage = coordinator.nextCaptureStage();
        // A missing key parses as false, so every vendor flag defaults to off.
        boolean honorNonzeroEvPreviewCompatibility = Boolean.parseBoolean(
                metadata.get("honor_nonzero_ev_preview_compatibility"));
        Integer aeMode = flashBuilder.get(CaptureRequest.CONTROL_AE_MODE);
        Integer flashMode = flashBuilder.get(CaptureRequest.FLASH_MODE);
        boolean manualAeUsesFlashApi = aeMode != null
                && aeMode == CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
        // Vendor checks match Build.MANUFACTURER or Build.BRAND, ignoring case.
        boolean huaweiFlashForcedProcessed = manualAeUsesFlashApi && CameraUtils.isHuawei();
        boolean honorFlashForcedProcessed = manualAeUsesFlashApi
                && ("honor".equalsIgnoreCase(Build.MANUFACTURER)
                || "honor".equalsIgnoreCase(Build.BRAND));
        boolean samsungFlashForcedProcessed = manualAeUsesFlashApi
                && ("samsung".equalsIgnoreCase(Build.MANUFACTURER)
                || "samsung".equalsIgnoreCase(Build.BRAND));
        boolean oplusNonrawContinuousFlash = Boolean.parseBoolean(metadata.get("oplus_nonraw_continuous_flash"));
        boolean vivoContinuousNonrawFlash = Boolean.parseBoolean(metadata.get("vivo_continuous_nonraw_flash"));
        boolean honorFlashTemplateZslBehavior = Boolean.parseBoolean(
                metadata.get("honor_nonraw_flash_template_zsl"));
        boolean continuousNonrawFlash = oplusNonrawContinuousFlash
                || vivoContinuousNonrawFlash
                || honorFlashTemplateZslBehavior;
        boolean oplusNonrawStandardSingleFlash = Boolean.parseBoolean(
                metadata.get("oplus_nonraw_standard_single_flash"));
        // This aliases requestBuilder, so setting the vendor flash key on it also changes the
        // preview request that carries the precapture trigger.
        CaptureRequest.Builder oplusFlashTriggerBuilder = oplusNonrawContinuousFlash
                ? requestBuilder
                : null;
        boolean flashCaptureNeeded = needsFlashCapture(flashBuilder);
        // This applies only to a RAW capture with flash and without DNG. The block below only
        // reads and logs capability; its effect on the outcome is to send failures through
        // onTriggerIncomplete.
        boolean requiresHardwareSingleStrength = coordinator.isRawExpected()
                && flashCaptureNeeded
                && !dngEnabled;
        if (requiresHardwareSingleStrength) {
            int sdkInt = Build.VERSION.SDK_INT;
            CameraCharacteristics characteristics = cameraCharacteristics;
            boolean characteristicsAvailable = characteristics != null;
            Integer maxStrength = null;
            Integer defaultStrength = null;
            boolean requestKeyAvailable = false;
            // The single-strength flash keys exist only from API 35, so they are not read on older
            // devices.
            if (sdkInt >= 35 && characteristicsAvailable) {
                try {
                    maxStrength = characteristics.get(
                            CameraCharacteristics.FLASH_SINGLE_STRENGTH_MAX_LEVEL);
                    defaultStrength = cameraCharacteristics.get(
                            CameraCharacteristics.FLASH_SINGLE_STRENGTH_DEFAULT_LEVEL);
                    requestKeyAvailable = isCaptureRequestKeySupported(
                            CaptureRequest.FLASH_STRENGTH_LEVEL.getName());
                } catch (IllegalArgumentException | IllegalStateException exception) {
                    Logger.log(Log.WARN, "CameraManagerHelper",
                            "logRawHardwareFlashStrengthCapability: capability read failed", exception);
                }
            }
            // A maximum of 1 leaves no strength to choose from, so the level must exceed 1 and the
            // request key must be supported.
            boolean experiment = sdkInt >= 35
                    && characteristicsAvailable
                    && maxStrength != null
                    && maxStrength > 1
                    && requestKeyAvailable;
            // The default is valid only within 1..max. For example, max 10 with default 5 is
            // valid, while a default of 0 is not.
            boolean defaultStrengthValid = defaultStrength != null
                    && maxStrength != null
                    && defaultStrength >= 1
                    && defaultStrength <= maxStrength;
            Log.i("CameraManagerHelper", new StringBuilder()
                    .append("rawFlashTrace: flash strength capability, cameraId=")
                    .append(cameraId)
                    .append(", generation=")
                    .append(generation)
                    .append(", sdkInt=")
                    .append(sdkInt)
                    .append(", characteristicsAvailable=")
                    .append(characteristicsAvailable)
                    .append(", FLASH_SINGLE_STRENGTH_MAX_LEVEL=")
                    .append(toDisplayString(maxStrength))
                    .append(", FLASH_SINGLE_STRENGTH_DEFAULT_LEVEL=")
                    .append(toDisplayString(defaultStrength))
                    .append(", FLASH_STRENGTH_LEVEL_requestKeyAvailable=")
                    .append(requestKeyAvailable)
                    .append(", defaultLevelValid=")
                    .append(defaultStrengthValid)
                    .append(", experimentSupported=")
                    .append(experiment)
                    .toString());
        }
        // && binds tighter than ||, so this reads continuous || ae-owned flash || (raw expected &&
        // flash needed).
        boolean needsPrecapture = continuousNonrawFlash
                || manualAeUsesFlashApi
                || coordinator.isRawExpected() && flashCaptureNeeded;
        // The Samsung cancel applies only to a single-frame DNG RAW flash capture on a device that
        // supports AE mode OFF.
        boolean rawFlashPrecaptureCancelNeeded = samsungFlashForcedProcessed
                && coordinator.isRawExpected()
                && coordinator.isDngRequired()
                && flashCaptureNeeded
                && frameSlots.length == 1
                && supportsAeMode(CaptureRequest.CONTROL_AE_MODE_OFF);
        boolean samsungFlip5NonRawFlashOffNeeded = (Build.MANUFACTURER.equalsIgnoreCase("samsung")
                || Build.BRAND.equalsIgnoreCase("samsung"))
                && Build.MODEL.equalsIgnoreCase("SM-F7310")
                && !coordinator.isRawExpected()
                && flashCaptureNeeded;
        AtomicBoolean precaptureTriggerHandled = new AtomicBoolean(false);
        metadata.put("ae_owned_flash_capture", Boolean.toString(manualAeUsesFlashApi));
        metadata.put("raw_flash_precapture_wait_required", Boolean.toString(needsPrecapture));
        // When several conditions match, the first one wins. The Oplus reason is reported even
        // though it does not make the capture AE-owned.
        metadata.put("ae_owned_flash_reason",
                huaweiFlashForcedProcessed
                        ? "huawei_hardware_flash"
                        : honorFlashForcedProcessed
                        ? "honor_hardware_flash"
                        : samsungFlashForcedProcessed
                        ? "samsung_hardware_flash"
                        : oplusNonrawStandardSingleFlash
                        ? "oplus_standard_single_flash"
                        : "not_required");
        AtomicBoolean completed = new AtomicBoolean(false);
        // The same completed flag is passed to every completion task below.
        StillCaptureTask submitStill = new StillCaptureTask(this, completed, session, flashBuilder, coordinator,
                generation, metadata, frameSlots, stage, manualAeUsesFlashApi,
                flashCaptureNeeded);
        Runnable fallbackStill = new PrecaptureFailureTask(this, completed, metadata, session, coordinator,
                generation, aeMode, flashMode, stage);
        FlashPrecaptureFailureTask fallbackFlash = new FlashPrecaptureFailureTask(this, completed,
                metadata, oplusFlashTriggerBuilder, session, coordinator, generation, honorFlashTemplateZslBehavior,
                stage);
        Runnable completeRawFlashPrecapture = new androidx.constraintlayout.motion.widget.a_2(
                metadata, fallbackStill, 16);
        // The Samsung cancel path wraps fallbackStill, so an incomplete trigger still ends in the
        // same fallback after its extra metadata step.
        Runnable onTriggerIncomplete = rawFlashPrecaptureCancelNeeded
                ? completeRawFlashPrecapture
                : fallbackStill;

        // The Honor nonzero-EV compatibility flag and the Oplus HAL-owned single flash both skip
        // precapture entirely. Otherwise any continuous flash, AE-owned flash or expected RAW
        // frame runs it.
        if (!honorNonzeroEvPreviewCompatibility && (!oplusNonrawStandardSingleFlash)
                && (continuousNonrawFlash || manualAeUsesFlashApi || coordinator.isRawExpected())) {
            // Without a preview builder or handler, routing follows the same priority as a failed
            // submit: the hardware-strength path first, then continuous-flash fallback, then a
            // plain still.
            if (requestBuilder == null || stillCaptureHandler == null) {
                metadata.put("ae_precapture_triggered", "false");
                metadata.put("ae_precapture_skip_reason",
                        requestBuilder == null ? "preview_request_unavailable" : "still_capture_handler_unavailable");
                if (requiresHardwareSingleStrength) {
                    metadata.put("raw_flash_precapture_result", "precapture_infrastructure_unavailable");
                    onTriggerIncomplete.run();
                    return;
                }
                if (continuousNonrawFlash) {
                    metadata.put("flash_precapture_result", "precapture_infrastructure_unavailable");
                    fallbackFlash.run();
                    return;
                }
                submitStill.run();
                return;
            }
            // Set once the precapture trigger request has been handed to the session.
            boolean triggerSubmitted = false;
            try {
                metadata.put("ae_precapture_triggered", "true");
                // The trigger timeout recorded here must stay equal to the delay passed to
                // postDelayed below.
                metadata.put("ae_precapture_trigger_callback_timeout_ms", Long.toString(800L));
                metadata.put("ae_precapture_convergence_timeout_ms", Long.toString(2500L));
                // AE lock is cleared so the precapture metering sequence can change exposure.
                requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                // The still builder's AE and flash modes are copied so metering runs in the same
                // flash mode as the still.
                if (aeMode != null) {
                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
                }
                if (flashMode != null) {
                    requestBuilder.set(CaptureRequest.FLASH_MODE, flashMode);
                }
                // If the Oplus vendor key cannot be set, no trigger is sent and the flash fallback
                // runs instead.
                if (oplusNonrawContinuousFlash) {
                    boolean forcedStatusSet = false;
                    if (oplusFlashTriggerBuilder != null) {
                        try {
                            oplusFlashTriggerBuilder.set(flashModeKey, 1);
                            forcedStatusSet = true;
                        } catch (IllegalArgumentException | IllegalStateException ex) {
                            forcedStatusSet = false;
                        }
                    }
                    metadata.put("oplus_flash_status_applied", Boolean.toString(forcedStatusSet));
                    if (!forcedStatusSet) {
                        metadata.put("flash_precapture_result", "oplus_flash_status_unavailable");
                        fallbackFlash.run();
                        return;
                    }
                }
                requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                        CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                // These coordinator flags are raised before the trigger is submitted, so the
                // callback can see them. If the submit throws, the catch block clears them again.
                if (rawFlashPrecaptureCancelNeeded) {
                    coordinator.requireRawFlashPrecaptureCancel();
                }
                if (samsungFlip5NonRawFlashOffNeeded) {
                    coordinator.requireSamsungFlashOff();
                }
                session.capture(buildRepeatingRequest(requestBuilder),
                        new FlashPrecaptureCallback(this, session, coordinator, generation, metadata,
                                requiresHardwareSingleStrength, onTriggerIncomplete, continuousNonrawFlash,
                                fallbackFlash, precaptureTriggerHandled, completed, needsPrecapture, flashBuilder,
                                submitStill, rawFlashPrecaptureCancelNeeded, dngEnabled, aeMode, flashMode),
                        stillCaptureHandler);
                // This is set only after session.capture returns, so the catch block rolls back
                // coordinator flags only when the trigger never reached the session.
                triggerSubmitted = true;
                // The 800 ms timeout shares precaptureTriggerHandled and completed with the
                // capture callback, so whichever of the two runs first decides the outcome.
                stillCaptureHandler.postDelayed(new TriggerTimeoutTask(this, completed,
                                precaptureTriggerHandled, session, coordinator, generation, metadata,
                                requiresHardwareSingleStrength, onTriggerIncomplete, continuousNonrawFlash,
                                fallbackFlash, submitStill), 800L);
                return;
            } catch (CameraAccessException | IllegalArgumentException | IllegalStateException exception) {
                Logger.log(Log.WARN, "CameraManagerHelper",
                        "captureWithPrecaptureAndAeLock: precapture failed.", exception);
                metadata.put("ae_precapture_error", exception.getMessage() != null
                        ? exception.getMessage()
                        : exception.getClass().getSimpleName());
                if (rawFlashPrecaptureCancelNeeded && !triggerSubmitted) {
                    // The flag and its status are changed together under the coordinator's lock.
                    synchronized (coordinator) {
                        coordinator.rawFlashPrecaptureCancel = false;
                        coordinator.metadata.put("samsung_raw_flash_precapture_cancel_status",
                                "start_submit_failed");
                    }
                }
                if (samsungFlip5NonRawFlashOffNeeded && !triggerSubmitted) {
                    synchronized (coordinator) {
                        coordinator.samsungFlashOffRequired = false;
                        coordinator.metadata.put("samsung_flip5_non_raw_flash_off_status",
                                "start_submit_failed");
                    }
                }
                if (requiresHardwareSingleStrength) {
                    metadata.put("raw_flash_precapture_result", "trigger_submit_failed");
                    onTriggerIncomplete.run();
                    return;
                }
                if (continuousNonrawFlash) {
                    metadata.put("flash_precapture_result", "trigger_submit_failed");
                    fallbackFlash.run();
                    return;
                }
                // With DNG, the AE and flash override is reapplied. Without DNG, the pending
                // trigger is cancelled before the still is taken.
                if (dngEnabled) {
                    applyAeFlashOverride(aeMode, flashMode);
                } else {
                    cancelPrecaptureTrigger();
                }
                submitStill.run();
            }
            return;
        }
        // The skip reason follows the same precedence as the gate above.
        metadata.put("ae_precapture_triggered", "false");
        metadata.put("ae_precapture_skip_reason",
                honorNonzeroEvPreviewCompatibility
                        ? "honor_nonzero_ev_keep_preview_3a"
                        : oplusNonrawStandardSingleFlash
                        ? "oplus_standard_single_flash_hal_owned"
                        : "jpeg_only_processed_photo");
        submitStill.run();
    }

}
