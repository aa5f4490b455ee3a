package camera;

import ai.ellalin.lumaq.diagnostics.SessionEventFilter;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.RggbChannelVector;
import android.os.Build;
import android.os.Handler;
import android.util.Size;
import android.view.TextureView;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import app.util.Logger;
import preview.PreviewSink;

public final class CameraController {
    public volatile SessionRequest sessionRequest;
    public CameraCharacteristics characteristics;
    public DeviceCallback deviceCallback;
    public CameraDevice cameraDevice;
    public Handler backgroundHandler;
    public CameraCaptureSession captureSession;
    public Size previewSize;
    public TextureView textureView;
    public final CameraConfig config;
    public boolean initialized;
    public PreviewSink previewSink;
    public volatile boolean opening;
    public volatile boolean closing;
    public volatile boolean paused;
    public volatile boolean previewRunning;
    public volatile boolean captureInProgress;
    public final AtomicLong frameCounter;
    public volatile boolean surfaceReady;
    public volatile int sessionGeneration;
    public final AtomicBoolean busy;
    public final AtomicInteger captureIdCounter;
    public final AtomicInteger activeCaptureId;
    public volatile boolean sessionConfigured;
    public volatile Matrix pendingTextureTransform;
    public volatile boolean autoWhiteBalance;
    public volatile int manualKelvin;
    public volatile int manualTint;
    public volatile boolean huaweiGainsDetected;
    public volatile int autoKelvin;
    public volatile int autoTint;
    public final CaptureStats captureStats;
    public volatile String statusMessage;
    public volatile int previewTraceId;
    public volatile int previewTraceFramesLeft;
    public int openAttempts;
    public final AtomicBoolean shutdownRequested;
    public ColorSpace.Named colorSpace;
    public final AtomicInteger lifecycleGeneration;
    public final AtomicReference pendingReopen;
    public final ThreadState threadState;

    /**
     * Records the result on the controller before filling the map. Some keys are added only
     * conditionally: the EV index, the active physical camera id, and the effective Huawei gains.
     */
    public static void putCaptureResultMetadata(CameraController controller, LinkedHashMap map,
            TotalCaptureResult result, int captureIndex) {
        controller.recordCaptureResult(result, captureIndex, false);
        Integer evIndex = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        if (evIndex != null) {
            map.put("capture_result_ev_index", Integer.toString(evIndex.intValue()));
            controller.putEvMetadata(map, evIndex);
        }
        map.put("sensor_exposure_time", valueToString(result.get(CaptureResult.SENSOR_EXPOSURE_TIME)));
        map.put("sensor_sensitivity", valueToString(result.get(CaptureResult.SENSOR_SENSITIVITY)));
        map.put("sensor_frame_duration", valueToString(result.get(CaptureResult.SENSOR_FRAME_DURATION)));
        map.put("sensor_neutral_color_point", valueToString(result.get(CaptureResult.SENSOR_NEUTRAL_COLOR_POINT)));
        map.put("sensor_noise_profile", valueToString(result.get(CaptureResult.SENSOR_NOISE_PROFILE)));
        map.put("sensor_dynamic_black_level", valueToString(result.get(CaptureResult.SENSOR_DYNAMIC_BLACK_LEVEL)));
        map.put("sensor_dynamic_white_level", valueToString(result.get(CaptureResult.SENSOR_DYNAMIC_WHITE_LEVEL)));
        map.put("lens_aperture", valueToString(result.get(CaptureResult.LENS_APERTURE)));
        map.put("lens_focal_length", valueToString(result.get(CaptureResult.LENS_FOCAL_LENGTH)));
        if (controller.isLogicalMultiCamera()) {
            map.put("active_physical_camera_id",
                    valueToString(result.get(CaptureResult.LOGICAL_MULTI_CAMERA_ACTIVE_PHYSICAL_ID)));
        }
        map.put("lens_focus_distance", valueToString(result.get(CaptureResult.LENS_FOCUS_DISTANCE)));
        RggbChannelVector gains = result.get(CaptureResult.COLOR_CORRECTION_GAINS);
        map.put("color_correction_gains", valueToString(gains));
        if (gains != null) {
            String manufacturer = Build.MANUFACTURER;
            String brand = Build.BRAND;
            // Normalization runs only when gains are present and the device passes the Huawei
            // check. The warning is logged once per controller, because huaweiGainsDetected is set
            // and never cleared here.
            if (GainsNormalizer.isHuaweiDevice()) {
                boolean alreadyDetected = controller.huaweiGainsDetected;
                NormalizedGains normalized = GainsNormalizer.normalize(gains.getRed(), gains.getGreenEven(),
                        gains.getGreenOdd(), gains.getBlue(), false);
                RggbChannelVector effectiveGains;
                if (!normalized.repacked) {
                    effectiveGains = gains;
                } else {
                    controller.huaweiGainsDetected = true;
                    effectiveGains = new RggbChannelVector(normalized.red, normalized.greenEven,
                            normalized.greenOdd, normalized.blue);
                    if (!alreadyDetected) {
                        Logger.warn("CameraManagerHelper",
                                "normalizeHuaweiCaptureResultGains: detected Huawei R/B/G/G gains packing, raw="
                                + gains + ", normalized=" + effectiveGains);
                    }
                }
                // Reference comparison is intended: effectiveGains is a new object only when the
                // gains were repacked. The extra keys are therefore written only for repacked
                // gains.
                if (effectiveGains != gains) {
                    map.put("white_balance_effective_gains", valueToString(effectiveGains));
                    map.put("white_balance_gains_layout", "huawei_rbgg_normalized_to_rggb");
                }
            }
        }
        map.put("color_correction_transform", valueToString(result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM)));
        map.put("ae_state", valueToString(result.get(CaptureResult.CONTROL_AE_STATE)));
        map.put("awb_state", valueToString(result.get(CaptureResult.CONTROL_AWB_STATE)));
        map.put("af_state", valueToString(result.get(CaptureResult.CONTROL_AF_STATE)));
        map.put("result_edge_mode", valueToString(result.get(CaptureResult.EDGE_MODE)));
        map.put("result_noise_reduction_mode", valueToString(result.get(CaptureResult.NOISE_REDUCTION_MODE)));
        map.put("result_tonemap_mode", valueToString(result.get(CaptureResult.TONEMAP_MODE)));
        map.put("result_shading_mode", valueToString(result.get(CaptureResult.SHADING_MODE)));
        map.put("result_post_raw_boost",
                valueToString(result.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST)));
        // The kelvin and tint written here come from the controller's current white balance state
        // at call time, not from this capture result.
        map.put("white_balance_mode", controller.autoWhiteBalance ? "Auto" : "Manual");
        boolean autoForKelvin = controller.autoWhiteBalance;
        int autoKelvin = controller.autoKelvin;
        int manualKelvin = controller.manualKelvin;
        map.put("white_balance_kelvin", Integer.toString(!autoForKelvin ? manualKelvin : autoKelvin));
        boolean autoForTint = controller.autoWhiteBalance;
        int autoTint = controller.autoTint;
        int manualTint = controller.manualTint;
        map.put("white_balance_tint", Integer.toString(!autoForTint ? manualTint : autoTint));
        // The colour temperature and tint result keys are read only at API 36 or above. Below
        // that, null is passed to valueToString.
        int sdkInt = Build.VERSION.SDK_INT;
        map.put("white_balance_system_cct_kelvin",
                valueToString(sdkInt < 36 ? null : (Integer) result.get(CaptureResult.COLOR_CORRECTION_COLOR_TEMPERATURE)));
        map.put("white_balance_system_cct_tint",
                valueToString(sdkInt >= 36 ? (Integer) result.get(CaptureResult.COLOR_CORRECTION_COLOR_TINT) : null));
        controller.putExtraMetadata(map);
    }

    // Among sizes with the same aspect ratio as the reference, prefers the largest one of at most
    // 691200 pixels, otherwise the smallest one.
    public static Size chooseAnalysisSize(Size[] sizes, Size reference) {
        Size bestWithinLimit = null;
        // Returns null when sizes is null or empty, or when no size matches the ratio. The
        // reference must be non-null whenever sizes is non-empty.
        if (sizes != null && sizes.length != 0) {
            Size ratio = reduceAspectRatio(reference.getWidth(), reference.getHeight());
            Size smallest = null;
            for (Size candidate : sizes) {
                if (matchesAspectRatio(candidate, ratio)) {
                    long pixels = (long) candidate.getWidth() * candidate.getHeight();
                    // Strict comparisons keep the first candidate on pixel-count ties. The long
                    // products avoid int overflow.
                    if (smallest == null || pixels < (long) smallest.getWidth() * smallest.getHeight()) {
                        smallest = candidate;
                    }
                    if (pixels <= 691200L && (bestWithinLimit == null
                            || pixels > (long) bestWithinLimit.getWidth() * bestWithinLimit.getHeight())) {
                        bestWithinLimit = candidate;
                    }
                }
            }
            if (bestWithinLimit != null) {
                return bestWithinLimit;
            }
            return smallest;
        }
        return null;
    }

    /**
     * Checks the key by name before reading it, so a key missing from the result yields null
     * rather than a failure from get. Null or non-positive values give null. Other values are
     * clamped to 1800..9800, so 12000 becomes 9800.
     */
    public static Integer readVendorIntKelvin(CaptureResult result, CaptureResult.Key key) {
        if (!hasResultKey(result, key.getName())) {
            return null;
        }
        try {
            Integer kelvin = (Integer) result.get(key);
            if (kelvin != null && kelvin.intValue() > 0) {
                return clampInt(kelvin, 1800, 9800);
            }
            return null;
        } catch (IllegalArgumentException | IllegalStateException | ClassCastException e) {
            Logger.log(5, "CameraManagerHelper", "readVendorIntKelvin: key=" + key.getName(), e);
            return null;
        }
    }

    public static boolean isSimpleCaptureProfile(int mode, boolean first, boolean second, boolean third,
            boolean fourth, boolean fifth, boolean sixth) {
        // True only for mode 3 with the first three flags set and the last three clear.
        return mode == 3 && first && second && third && !fourth && !fifth && !sixth;
    }

    public static void applyPendingTextureTransform(CameraController controller) {
        // The pending transform is applied without being cleared here, so a later call applies it
        // again.
        Matrix transform = controller.pendingTextureTransform;
        if (transform == null) {
            LogText.logWithBoolean(new StringBuilder("applyPendingTextureTransform: none, textureState=")
                    .append(describeTextureState(controller.textureView))
                    .append(", previewSize=").append(controller.previewSize).append(", sessionConfigured="),
                    controller.sessionConfigured, "CameraManagerHelper");
            return;
        }
        LogText.logWithBoolean(new StringBuilder("applyPendingTextureTransform: apply deferred transform, matrix=")
                .append(transform)
                .append(", textureState=").append(describeTextureState(controller.textureView))
                .append(", previewSize=").append(controller.previewSize)
                .append(", sessionConfigured="), controller.sessionConfigured, "CameraManagerHelper");
        controller.applyTextureTransform(transform, true);
    }

    // Fewer reader buffers above 1920x1080 pixels.
    public static int readerBufferCount(Size size) {
        if (size == null) {
            return 6;
        }
        // The product is computed as long. Exactly 1920x1080 still gets 6 buffers, because the
        // test is strictly greater than. A null size also gets 6.
        if ((long) size.getWidth() * size.getHeight() > 2073600L) {
            return 4;
        }
        return 6;
    }

    public static boolean isExtendedCaptureProfile(boolean enabled, int mode, boolean first, boolean second,
            boolean third, boolean fourth, boolean fifth, boolean sixth) {
        // Like isSimpleCaptureProfile, but for modes 4 or 5 and only when enabled.
        return enabled && (mode == 4 || mode == 5) && first && second && third && !fourth && !fifth && !sixth;
    }

    public static void beginPreviewTrace(CameraController controller, int generation,
            CaptureRequest.Builder builder) {
        // The frame budget of 5 must stay in step with the frameCount=5 text in the log line.
        controller.previewTraceId++;
        controller.previewTraceFramesLeft = 5;
        StringBuilder message = new StringBuilder("blueFlashTrace: previewTraceBegin id=");
        LogText.appendIntPair(message, controller.previewTraceId, ", phase=repeatingIdle, generation=", generation,
                ", frameCount=5, ");
        Logger.info("CameraManagerHelper",
                message.append(controller.describeTraceState()).append(", request=")
                .append("controlMode=" + valueToString(builder.get(CaptureRequest.CONTROL_MODE)) + ", zsl="
                + valueToString(builder.get(CaptureRequest.CONTROL_ENABLE_ZSL)) + ", captureIntent="
                + valueToString(builder.get(CaptureRequest.CONTROL_CAPTURE_INTENT)) + ", aeMode="
                + valueToString(builder.get(CaptureRequest.CONTROL_AE_MODE)) + ", aePrecapture="
                + valueToString(builder.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER)) + ", evIdx="
                + valueToString(builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION)) + ", awbMode="
                + valueToString(builder.get(CaptureRequest.CONTROL_AWB_MODE)) + ", ccMode="
                + valueToString(builder.get(CaptureRequest.COLOR_CORRECTION_MODE)) + ", ccGains="
                + valueToString(builder.get(CaptureRequest.COLOR_CORRECTION_GAINS)) + ", flash="
                + valueToString(builder.get(CaptureRequest.FLASH_MODE))).toString());
    }

    public static float clampFloat(float value, float min, float max) {
        // A NaN value passes through unchanged. When min is greater than max, the result is min.
        return Math.max(min, Math.min(max, value));
    }

    public static void bindClosingDevice(CameraController controller, CameraDevice device, int generation,
            String source) {
        ReopenRequest request = (ReopenRequest) controller.pendingReopen.get();
        // Binds only once, and only to an active, unfinished reopen request whose
        // closingGeneration matches this callback. In every other case the call is a silent no-op.
        if (request != null && request.active && !request.finished && request.closingDevice == null
                && request.closingGeneration == generation) {
            request.closingDevice = device;
            LogText.logWithInt(new StringBuilder("cameraDeviceReopen: bind closing device requestId=")
                    .append(request.requestId)
                    .append(", source=").append(source).append(", callbackCameraId=").append(device.getId())
                    .append(", callbackGeneration=").append(generation).append(", targetGeneration="),
                    "CameraManagerHelper", request.targetGeneration);
        }
    }

    public static int clampInt(int value, int min, int max) {
        // When min is greater than max, the result is min. For example, clampInt(12000, 1800,
        // 9800) returns 9800.
        return Math.max(min, Math.min(max, value));
    }

    public static boolean isVivoV2419ABasicOutputs(boolean first, boolean second, boolean third, boolean fourth,
            boolean fifth, boolean sixth) {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String model = Build.MODEL;
        // Either the manufacturer or the brand may match. All comparisons, including the model,
        // ignore case.
        return ("vivo".equalsIgnoreCase(manufacturer) || "vivo".equalsIgnoreCase(brand))
                && "V2419A".equalsIgnoreCase(model) && first && second
                && third && !fourth && !fifth && !sixth;
    }

    public static boolean isSessionCallbackCurrent(CameraController controller, int generation, String caller,
            CameraCaptureSession session) {
        if (controller.cameraDevice == null) {
            Logger.info("CameraManagerHelper",
                    caller + ": ignore session callback because camera is closed, session=" + session
                    + ", generation=" + generation);
            session.close();
            return false;
        }
        // A mismatched generation means the session was built for an earlier configuration, so it
        // is closed here. When this returns false the session has already been closed, and the
        // caller must not use it. The closed-camera check runs first, so a stale callback arriving
        // after the device is gone takes that branch.
        if (generation != controller.sessionGeneration) {
            Logger.info("CameraManagerHelper",
                    caller + ": ignore stale session callback, session=" + session + ", generation=" + generation
                    + ", currentGeneration=" + controller.sessionGeneration + ", previewSize="
                    + controller.previewSize + ", textureState=" + describeTextureState(controller.textureView));
            session.close();
            return false;
        }
        return true;
    }

    // Divides width and height by their greatest common divisor.
    public static Size reduceAspectRatio(int width, int height) {
        // Non-positive dimensions are treated as 1, so 0x0 reduces to 1x1 and the loop never
        // divides by zero.
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        int divisor = safeWidth;
        int remainder;
        // This is Euclid's algorithm. For 1920x1080 the gcd is 120, giving 16x9.
        for (int next = safeHeight; next != 0; next = remainder) {
            remainder = divisor % next;
            divisor = next;
        }
        int gcd = Math.max(1, divisor);
        return new Size(safeWidth / gcd, safeHeight / gcd);
    }

    public static boolean isVivoV2419AAllOutputs(boolean first, boolean second, boolean third, boolean fourth,
            boolean fifth) {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String model = Build.MODEL;
        // Unlike the basic variant, this requires all five flags to be set.
        return ("vivo".equalsIgnoreCase(manufacturer) || "vivo".equalsIgnoreCase(brand))
                && "V2419A".equalsIgnoreCase(model) && first && second
                && third && fourth && fifth;
    }

    // Null when the capture result keys cannot be read.
    public static Boolean hasOplusFlashStatusKey(CameraController controller) {
        try {
            CameraCharacteristics characteristics = controller.characteristics;
            if (characteristics != null) {
                List availableCaptureResultKeys = characteristics.getAvailableCaptureResultKeys();
                if (availableCaptureResultKeys != null) {
                    for (CaptureResult.Key key : (List<CaptureResult.Key>) availableCaptureResultKeys) {
                        if ("com.oplus.flash.status".equals(key.getName())) {
                            return Boolean.TRUE;
                        }
                    }
                    return Boolean.FALSE;
                }
            }
        } catch (IllegalArgumentException | IllegalStateException ignored) {}
        return null;
    }

    public static String sizeToString(Size size) {
        // Null gives an empty string rather than the text "null".
        if (size == null) {
            return "";
        }
        return size.getWidth() + "x" + size.getHeight();
    }

    public static void logSessionLifecycle(CameraController controller, SessionEventFilter filter, int event,
            CameraCaptureSession session, int lifecycleGeneration, int sessionGeneration, boolean direct,
            boolean yuv, boolean jpeg, boolean raw, boolean wideColor, String detail) {
        boolean shouldLog;
        // The filter is consulted before the event code is checked. An unknown code that the
        // filter rejects returns quietly; one it accepts reaches the default branch.
        if (detail == null) {
            synchronized (filter) {
                shouldLog = filter.shouldLog(event, "");
            }
        } else {
            shouldLog = filter.shouldLog(event, detail);
        }
        if (!shouldLog) {
            return;
        }
        StringBuilder builder = new StringBuilder("cameraCaptureSession.lifecycle: event=");
        String eventName;
        switch (event) {
            case 1:
                eventName = "onConfigured";
                break;
            case 2:
                eventName = "onConfigureFailed";
                break;
            case 3:
                eventName = "onReady";
                break;
            case 4:
                eventName = "onActive";
                break;
            case 5:
                eventName = "onCaptureQueueEmpty";
                break;
            case 6:
                eventName = "onSurfacePrepared";
                break;
            case 7:
                eventName = "onClosed";
                break;
            default:
                // This throws NullPointerException for any event outside 1..7.
                throw null;
        }
        builder.append(eventName);
        builder.append(", cameraId=");
        builder.append(session.getDevice().getId());
        builder.append(", lifecycleGeneration=");
        builder.append(lifecycleGeneration);
        builder.append(", currentLifecycleGeneration=");
        builder.append(controller.lifecycleGeneration.get());
        builder.append(", sessionGeneration=");
        builder.append(sessionGeneration);
        builder.append(", currentSessionGeneration=");
        builder.append(controller.sessionGeneration);
        builder.append(", previewConfigured=");
        LogText.appendBooleanPair(builder, controller.sessionConfigured, ", outputs=preview,direct:", direct, ",yuv:");
        LogText.appendBooleanPair(builder, yuv, ",jpeg:", jpeg, ",raw:");
        String message = builder.append(raw).append(",wideColor:").append(wideColor)
                .append(detail != null ? ", detail=".concat(detail) : "")
                .toString();
        // Only onConfigureFailed is logged as a warning; every other event is logged at info
        // level.
        if (event == 2) {
            Logger.warn("CameraManagerHelper", message);
            return;
        }
        Logger.info("CameraManagerHelper", message);
    }
}
