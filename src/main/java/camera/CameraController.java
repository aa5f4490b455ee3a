package camera;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.diagnostics.DiagnosticsCallback;
import ai.ellalin.lumaq.diagnostics.WhiteBalanceSample;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import buffer.SampleWindow;
import history.EventHistory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import app.util.Logger;
import schema.EventRecord;
import schema.EventSchema;
import schema.FieldSpec;
import stats.FrameStats;
import tags.TagRegistry;
import telemetry.EventSchemaBuilder;

public final class CameraController {
    /**
     * Static field initializers and the static block run in textual order, so this key is assigned
     * before the block below runs.
     */
    public static final CameraCharacteristics.Key VENDOR_CHARACTERISTICS_KEY = VendorKeys.characteristicsKey();
    public static final EventSchema FLASH_PROBE_SCHEMA;
    public static final CaptureResult.Key VENDOR_RESULT_KEY_FIRST;
    public static final CaptureResult.Key VENDOR_RESULT_KEY_SECOND;
    public static final CaptureResult.Key VENDOR_RESULT_KEY_THIRD;
    public static final CaptureResult.Key VENDOR_RESULT_KEY_FOURTH;
    public static final CaptureResult.Key VENDOR_RESULT_KEY_FIFTH;
    public static final CaptureResult.Key VENDOR_RESULT_KEY_SIXTH;
    public static final CaptureResult.Key VENDOR_RESULT_KEY_SEVENTH;
    public static final CaptureRequest.Key VENDOR_REQUEST_KEY_FIRST;
    public static final CaptureRequest.Key VENDOR_REQUEST_KEY_SECOND;
    public static final CaptureResult.Key VENDOR_RESULT_KEY_EIGHTH;
    public SessionListener sessionListener;
    public volatile CaptureSnapshot pendingSnapshot;
    public volatile CaptureSnapshot lastSnapshot;
    public volatile long frameTimestampNs;
    public volatile long previousFrameTimestampNs;
    public Size previewSize;
    public Size photoSize;
    public Size analysisSize;
    public CameraCharacteristics characteristics;
    public Range fpsRange;
    public CameraProfile cameraProfile;
    public volatile CaptureProgress captureProgress;
    public CaptureSettings captureSettings;
    public HandlerThread cameraThread;
    public CameraDevice cameraDevice;
    public int displayRotation;
    public Handler cameraHandler;
    public CameraCaptureSession captureSession;
    public String cameraId;
    public HandlerThread imageThread;
    public CaptureRequest.Builder previewRequestBuilder;
    public Handler imageHandler;
    public volatile CaptureRequest previewRequest;
    public Size textureSize;
    public HandlerThread resultThread;
    public Surface previewSurface;
    public Handler resultHandler;
    public Surface readerSurface;
    public ImageReader jpegReader;
    public ImageReader rawReader;
    public ImageReader yuvReader;
    public volatile EventRecord probeEvent;
    public String pendingCameraId;
    public volatile PendingCapture pendingCapture;
    public TextureView textureView;
    public SurfaceBinding previewBinding;
    public SurfaceBinding captureBinding;
    public volatile long sessionStartNs;
    public final StatusRecord status;
    public boolean cameraOpening;
    public boolean cameraOpened;
    public boolean cameraClosing;
    public EventHistory eventHistory;
    public volatile boolean previewActive;
    public volatile boolean captureInProgress;
    public volatile boolean focusLocked;
    public volatile boolean exposureLocked;
    public volatile boolean awbLocked;
    public volatile boolean flashFired;
    public final AtomicLong frameCounter;
    public final AtomicLong lastCaptureId;
    public final Object sessionLock;
    public final LinkedHashMap pendingRequests;
    public final LinkedHashSet activeRequestIds;
    public final Object requestLock;
    public final LinkedHashSet completedRequestIds;
    public final LinkedHashSet failedRequestIds;
    public final LinkedHashSet abortedRequestIds;
    public volatile boolean torchEnabled;
    public volatile boolean zslEnabled;
    public volatile boolean hdrEnabled;
    public volatile boolean nightEnabled;
    public volatile long lastPrecaptureNs;
    public volatile boolean precaptureRunning;
    public volatile boolean precaptureDone;
    public volatile boolean afTriggered;
    public volatile boolean afDone;
    public volatile boolean aeConverged;
    public volatile boolean awbConverged;
    public final EnumSet enabledFeatures;
    public volatile int retryCount;
    public volatile int lastAfState;
    public int captureSequence;
    public final MeteringState meteringState;
    public final AtomicBoolean reopenPending;
    public final AtomicBoolean closeRequested;
    public final AtomicInteger openAttempts;
    public final AtomicInteger sessionGeneration;
    public boolean autoMode;
    public volatile boolean mirrorPreview;
    public volatile Matrix previewTransform;
    public final FrameStats frameStats;
    public final SampleWindow sampleWindow;
    public String flashMode;
    public boolean flashRequired;
    public boolean flashAvailable;
    public volatile int burstCount;
    public volatile int exposureCompensation;
    public volatile int previousExposureCompensation;
    public volatile boolean manualExposure;
    public boolean manualFocus;
    public int sensorOrientation;
    public int deviceRotation;
    public volatile boolean autoWhiteBalance;
    public volatile int whiteBalanceKelvin;
    public volatile int whiteBalanceTint;
    public volatile boolean whiteBalanceLocked;
    public volatile String whiteBalanceSource;
    public volatile int whiteBalanceMode;
    public final SequenceCounter previewCounter;
    public final SequenceCounter captureCounter;
    public final SequenceCounter errorCounter;
    public volatile boolean vendorAwbActive;
    public volatile String awbReason;
    public volatile String awbSource;
    public volatile String awbDetail;
    public volatile boolean colorGainsApplied;
    public volatile String colorGainsSource;
    public volatile int colorGainsFrame;
    public volatile WhiteBalanceState whiteBalanceState;
    public volatile RggbChannelVector currentGains;
    public volatile RggbChannelVector lockedGains;
    public volatile ColorSpaceTransform colorTransform;
    public volatile boolean gainsValid;
    public volatile boolean transformValid;
    public volatile boolean gainsOverride;
    public volatile boolean transformOverride;
    public volatile int measuredKelvin;
    public volatile int measuredTint;
    public volatile int targetKelvin;
    public volatile int targetTint;
    public volatile int appliedKelvin;
    public volatile int appliedTint;
    public volatile int reportedKelvin;
    public volatile int reportedTint;
    public final WhiteBalanceSample whiteBalanceSample;
    public final TimestampRecord timestampRecord;
    public volatile int vendorKelvin;
    public volatile int previewKelvin;
    public volatile int captureKelvin;
    public volatile boolean kelvinLocked;
    public volatile boolean kelvinOverride;
    public volatile String kelvinSource;
    public volatile String kelvinDetail;
    public volatile String kelvinMode;
    public final ResultTracker resultTracker;
    public final RequestTracker requestTracker;
    public volatile int lastResultSequence;
    public volatile long resultCount;
    public volatile long requestCount;
    public final AtomicBoolean resultPending;
    public final Object resultLock;
    public long lastResultNs;
    public volatile int droppedFrames;
    public volatile int stalledFrames;
    public int frameSkip;
    public boolean rawSupported;
    public boolean jpegSupported;
    public boolean yuvSupported;
    public volatile boolean sessionReady;
    public volatile boolean previewReady;
    public volatile boolean captureReady;
    public volatile boolean flashReady;
    public volatile boolean focusReady;
    public long previewStartNs;
    public long captureStartNs;
    public volatile long firstFrameNs;
    public volatile long lastFrameNs;
    public final AtomicBoolean firstFrameSeen;
    public final LinkedHashMap captureMetadata;
    public ColorSpace.Named colorSpace;
    public volatile boolean colorSpaceApplied;
    public volatile String colorSpaceReason;
    public volatile boolean hdrActive;
    public List supportedSizes;
    public final AtomicBoolean closeInFlight;
    public final AtomicBoolean released;
    public final AtomicInteger openCount;
    public final AtomicInteger closeCount;
    public final AtomicReference pendingClose;
    public int lastCameraIndex;
    public int cameraIndex;
    public final AtomicInteger reopenCount;
    public final AtomicBoolean reopenInProgress;
    public volatile long lastReopenNs;
    public final HashMap surfaceMap;
    public volatile Set physicalIds;
    public volatile Set activeIds;
    public volatile Set failedIds;
    public volatile boolean physicalActive;
    public final TaskTracker taskTracker;
    public final ControllerTask controllerTask;
    public final ControllerCallback controllerCallback;
    public final ControllerRunnable controllerRunnable;
    public final CameraCaptureActivity activity;
    public final CameraCaptureActivity callbacks;
    public final ActivityBridge activityBridge;
    public final MeteringController meteringController;

    static {
        // Every static final field without an inline initializer must be assigned exactly once in
        // this block. The attempt field accepts the range 0 to 2.
        EventSchemaBuilder builder = new EventSchemaBuilder("camera.flash", "probe_oplus_contract");
        builder.flag("probe_unavailable");
        builder.flag("probe_timeout");
        builder.field("probe_reason", FieldSpec.text(64));
        builder.field("probe_state", FieldSpec.text(32));
        builder.field("attempt", FieldSpec.range(0L, 2L));
        // The schema is built from the builder only after all flags and fields have been added, so
        // any new field must be added above this line.
        FLASH_PROBE_SCHEMA = new EventSchema(builder);
        VENDOR_RESULT_KEY_FIRST = VendorKeys.firstResultKey();
        VENDOR_RESULT_KEY_SECOND = VendorKeys.secondResultKey();
        VENDOR_RESULT_KEY_THIRD = VendorKeys.thirdResultKey();
        VENDOR_RESULT_KEY_FOURTH = VendorKeys.fourthResultKey();
        VENDOR_RESULT_KEY_FIFTH = VendorKeys.fifthResultKey();
        VENDOR_RESULT_KEY_SIXTH = VendorKeys.sixthResultKey();
        VENDOR_RESULT_KEY_SEVENTH = VendorKeys.seventhResultKey();
        VENDOR_REQUEST_KEY_FIRST = VendorKeys.firstRequestKey();
        VENDOR_REQUEST_KEY_SECOND = VendorKeys.secondRequestKey();
        VENDOR_RESULT_KEY_EIGHTH = VendorKeys.eighthResultKey();
    }

    /**
     * Ids in the status record start at -1, and source and status start as "unknown", before any
     * camera has been requested.
     */
    public CameraController(CameraCaptureActivity activity, CameraCaptureActivity callbacks) {
        StatusRecord statusRecord = new StatusRecord();
        statusRecord.requestedId = -1;
        statusRecord.activeId = -1;
        statusRecord.fallbackId = -1;
        statusRecord.source = "unknown";
        statusRecord.status = "unknown";
        statusRecord.requirement = "not_required";
        statusRecord.attemptId = -1;
        status = statusRecord;
        cameraOpening = false;
        cameraOpened = false;
        cameraClosing = false;
        eventHistory = new EventHistory(6);
        previewActive = false;
        captureInProgress = false;
        focusLocked = false;
        exposureLocked = false;
        awbLocked = false;
        flashFired = false;
        frameCounter = new AtomicLong();
        // The last capture id starts at -1, not 0, so it cannot be mistaken for a real capture id
        // of 0.
        lastCaptureId = new AtomicLong(-1L);
        sessionLock = new Object();
        pendingRequests = new LinkedHashMap<>();
        activeRequestIds = new LinkedHashSet<>();
        requestLock = new Object();
        completedRequestIds = new LinkedHashSet<>();
        failedRequestIds = new LinkedHashSet<>();
        abortedRequestIds = new LinkedHashSet<>();
        torchEnabled = false;
        zslEnabled = false;
        hdrEnabled = false;
        nightEnabled = false;
        lastPrecaptureNs = -1L;
        precaptureRunning = false;
        precaptureDone = false;
        afTriggered = false;
        afDone = false;
        aeConverged = false;
        awbConverged = false;
        enabledFeatures = EnumSet.noneOf(CameraFeature.class);
        retryCount = 0;
        lastAfState = -1;
        captureSequence = 0;
        MeteringState metering = new MeteringState();
        metering.mode = 1;
        metering.centerX = 0.5F;
        metering.centerY = 0.5F;
        metering.flags = EnumSet.noneOf(MeteringFlag.class);
        meteringState = metering;
        reopenPending = new AtomicBoolean(false);
        closeRequested = new AtomicBoolean(false);
        openAttempts = new AtomicInteger(0);
        sessionGeneration = new AtomicInteger(0);
        autoMode = true;
        mirrorPreview = false;
        previewTransform = null;
        frameStats = new FrameStats();
        sampleWindow = new SampleWindow(6);
        flashMode = "auto";
        flashRequired = false;
        flashAvailable = false;
        burstCount = 1;
        exposureCompensation = 0;
        previousExposureCompensation = 0;
        manualExposure = false;
        manualFocus = false;
        sensorOrientation = 90;
        deviceRotation = 0;
        autoWhiteBalance = true;
        // All kelvin fields start at 5500 with tint 0. The exception is vendorKelvin, which starts
        // at -1 until a vendor reading arrives.
        whiteBalanceKelvin = 5500;
        whiteBalanceTint = 0;
        whiteBalanceLocked = false;
        whiteBalanceSource = null;
        whiteBalanceMode = -1;
        previewCounter = new SequenceCounter(0);
        captureCounter = new SequenceCounter(0);
        errorCounter = new SequenceCounter(0);
        vendorAwbActive = false;
        awbReason = null;
        awbSource = null;
        awbDetail = null;
        colorGainsApplied = false;
        colorGainsSource = null;
        colorGainsFrame = -1;
        whiteBalanceState = null;
        currentGains = null;
        lockedGains = null;
        colorTransform = null;
        gainsValid = false;
        transformValid = false;
        gainsOverride = false;
        transformOverride = false;
        measuredKelvin = 5500;
        measuredTint = 0;
        targetKelvin = 5500;
        targetTint = 0;
        appliedKelvin = 5500;
        appliedTint = 0;
        reportedKelvin = 5500;
        reportedTint = 0;
        WhiteBalanceSample sample = new WhiteBalanceSample();
        sample.set(5500, 0);
        whiteBalanceSample = sample;
        TimestampRecord timestamps = new TimestampRecord();
        timestamps.timestampNs = -1L;
        timestamps.sequence = -1;
        timestampRecord = timestamps;
        vendorKelvin = -1;
        previewKelvin = 5500;
        captureKelvin = 5500;
        kelvinLocked = false;
        kelvinOverride = false;
        kelvinSource = "unknown";
        kelvinDetail = "";
        kelvinMode = "unknown";
        resultTracker = new ResultTracker();
        requestTracker = new RequestTracker();
        lastResultSequence = -1;
        resultCount = 0L;
        requestCount = 0L;
        resultPending = new AtomicBoolean(false);
        resultLock = new Object();
        lastResultNs = 0L;
        droppedFrames = 0;
        stalledFrames = 0;
        frameSkip = 0;
        rawSupported = false;
        jpegSupported = false;
        yuvSupported = false;
        sessionReady = false;
        previewReady = false;
        captureReady = false;
        flashReady = false;
        focusReady = false;
        // Long.MIN_VALUE marks these timestamps as not yet recorded, and it cannot collide with a
        // real nanosecond reading.
        previewStartNs = Long.MIN_VALUE;
        captureStartNs = Long.MIN_VALUE;
        firstFrameNs = Long.MIN_VALUE;
        lastFrameNs = Long.MIN_VALUE;
        firstFrameSeen = new AtomicBoolean(false);
        captureMetadata = new LinkedHashMap<>();
        colorSpace = null;
        colorSpaceApplied = false;
        colorSpaceReason = "";
        hdrActive = false;
        // Collections.EMPTY_LIST is immutable and shared, so supportedSizes must be replaced with
        // a new list, never added to.
        supportedSizes = Collections.EMPTY_LIST;
        closeInFlight = new AtomicBoolean(false);
        released = new AtomicBoolean(false);
        openCount = new AtomicInteger();
        closeCount = new AtomicInteger();
        pendingClose = new AtomicReference<>();
        lastCameraIndex = -1;
        cameraIndex = 0;
        reopenCount = new AtomicInteger();
        reopenInProgress = new AtomicBoolean(false);
        lastReopenNs = 0L;
        surfaceMap = new HashMap<>();
        // The three sets share one immutable empty set. They must be replaced, not mutated, and
        // because the fields are volatile, a replacement is visible to other threads.
        Set emptySet = Collections.EMPTY_SET;
        physicalIds = emptySet;
        activeIds = emptySet;
        failedIds = emptySet;
        physicalActive = false;
        taskTracker = new TaskTracker();
        controllerTask = new ControllerTask(this, 0);
        controllerCallback = new ControllerCallback(this);
        controllerRunnable = new ControllerRunnable(this, 0);
        TagRegistry.register("CameraManagerHelper");
        this.activity = activity;
        this.callbacks = callbacks;
        activityBridge = new ActivityBridge(activity);
        // meteringState is assigned above, so the controller receives the same instance this class
        // holds. Swapping the order would pass null.
        meteringController = new MeteringController(meteringState, new DiagnosticsCallback(this, 2));
    }

    /**
     * True only when enabled is set, both boxed values are non-null, all three floats are finite
     * and strictly positive, and value lies within 0.001 of reported. The reference must pass the
     * null, finite and positive checks but is never compared with value.
     */
    public static boolean isValueConsistent(float value, Float reported, Float reference, boolean enabled) {
        return enabled && reported != null && reference != null && Float.isFinite(value) && Float.isFinite(reported)
                && Float.isFinite(reference) && !(value <= 0.0F) && !(reported <= 0.0F) && !(reference <= 0.0F)
                && Math.abs(value - reported.floatValue()) < 0.001F;
    }

    /**
     * Keys missing from the result print as an empty value through valueToString, so the string
     * always has the same nine labels in the same order.
     */
    public static String describeCaptureResult(TotalCaptureResult result) {
        return "controlMode=" + valueToString(result.get(CaptureResult.CONTROL_MODE)) + ", aeState="
                + valueToString(result.get(CaptureResult.CONTROL_AE_STATE)) + ", flashState="
                + valueToString(result.get(CaptureResult.FLASH_STATE)) + ", awbState="
                + valueToString(result.get(CaptureResult.CONTROL_AWB_STATE)) + ", ccMode="
                + valueToString(result.get(CaptureResult.COLOR_CORRECTION_MODE)) + ", ccGains="
                + valueToString(result.get(CaptureResult.COLOR_CORRECTION_GAINS)) + ", exposureNs="
                + valueToString(result.get(CaptureResult.SENSOR_EXPOSURE_TIME)) + ", iso="
                + valueToString(result.get(CaptureResult.SENSOR_SENSITIVITY)) + ", frameDurationNs="
                + valueToString(result.get(CaptureResult.SENSOR_FRAME_DURATION));
    }

    /**
     * Without extended wait the timeout is 12000 ms whatever the request count. With extended wait
     * it is 24300 ms for more than one request and 16300 ms for one request, zero or a negative
     * count.
     */
    public static long captureTimeoutMs(int requestCount, boolean extendedWait) {
        if (!extendedWait) {
            return 12000L;
        }
        if (requestCount > 1) {
            return 24300L;
        }
        return 16300L;
    }

    /**
     * Values are joined with a bare comma, with no brackets or spaces. For example, {1, 2, 3}
     * gives "1,2,3", and an empty array gives "".
     */
    public static String joinInts(int[] values) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < values.length; index++) {
            if (index > 0) {
                builder.append(',');
            }
            builder.append(values[index]);
        }
        return builder.toString();
    }

    /**
     * NaN, infinities, zero and negatives all map to 1.0, so callers can divide by or scale with
     * the result without a separate check.
     */
    public static float positiveOrOne(float value) {
        if (!Float.isNaN(value) && !Float.isInfinite(value) && !(value <= 0.0F)) {
            return value;
        }
        return 1.0F;
    }

    // Aspect ratios match when either scaled dimension is within 2 pixels.
    public static boolean hasSameAspectRatio(Size size, Size aspect) {
        long width = size.getWidth();
        long height = size.getHeight();
        long aspectWidth = aspect.getWidth();
        long aspectHeight = aspect.getHeight();
        // Any zero or negative dimension returns false, so the divisions below never divide by
        // zero.
        if (width > 0L && height > 0L && aspectWidth > 0L && aspectHeight > 0L) {
            double ratioHeight = aspectHeight;
            double ratioWidth = aspectWidth;
            // The match is checked in both directions because rounding can miss in one. For
            // 1920x1080 against 16x9, 1920*9/16 = 1080 and the sizes match. For 1920x1082, the
            // difference of 2 is still within tolerance.
            if (Math.abs(height - Math.round(width * ratioHeight / ratioWidth)) <= 2L) {
                return true;
            }
            if (Math.abs(width - Math.round(height * ratioWidth / ratioHeight)) <= 2L) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing key returns defaultValue silently. A value that Integer.parseInt rejects is logged
     * at level 5 with the key and raw text, and then also returns defaultValue.
     */
    public static int metadataIntOrDefault(int defaultValue, Map metadata, String key) {
        String value = (String) metadata.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Logger.log(5, "CameraManagerHelper", StringConcat.concat("metadataIntOrDefault: invalid ", key, "=", value), e);
            return defaultValue;
        }
    }

    public static String describeSizes(List sizes) {
        if (sizes == null) {
            return "null";
        }
        // The output lists at most 24 sizes but always reports the full count. For example, 30
        // sizes print "count=30, values=[" followed by the first 24 sizes and ", ...]".
        int limit = Math.min(sizes.size(), 24);
        StringBuilder builder = new StringBuilder("count=");
        builder.append(sizes.size());
        builder.append(", values=[");
        for (int index = 0; index < limit; index++) {
            if (index > 0) {
                builder.append(", ");
            }
            Size size = (Size) sizes.get(index);
            builder.append(size.getWidth());
            builder.append("x");
            builder.append(size.getHeight());
        }
        if (sizes.size() > limit) {
            builder.append(", ...");
        }
        return builder.append("]").toString();
    }

    /**
     * Arrays are expanded because their own toString gives only a type and hash. Object arrays use
     * deepToString so nested arrays print their contents. A null value prints as an empty string,
     * not "null".
     */
    public static String valueToString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Object[]) {
            return Arrays.deepToString((Object[]) value);
        }
        if (value instanceof int[]) {
            return Arrays.toString((int[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.toString((long[]) value);
        }
        if (value instanceof float[]) {
            return Arrays.toString((float[]) value);
        }
        if (value instanceof double[]) {
            return Arrays.toString((double[]) value);
        }
        if (value instanceof byte[]) {
            return Arrays.toString((byte[]) value);
        }
        if (value instanceof boolean[]) {
            return Arrays.toString((boolean[]) value);
        }
        return value.toString();
    }

    public static boolean negate(boolean value) {
        return !value;
    }

    /**
     * A null device prints as "none", so log lines keep the same shape when no camera is open.
     */
    public static String cameraIdOf(CameraDevice device) {
        if (device != null) {
            return device.getId();
        }
        return "none";
    }

    /**
     * A null request prints as "none". Otherwise every field is written as name=value, separated
     * by slashes.
     */
    public static String describeCloseRequest(CameraCloseRequest request) {
        if (request == null) {
            return "none";
        }
        return "requestId=" + request.requestId + "/reason=" + request.reason + "/expectedCameraId="
                + cameraIdOf(request.expectedCamera) + "/closingGeneration=" + request.closingGeneration
                + "/targetGeneration=" + request.targetGeneration + "/closeConfirmed=" + request.closeConfirmed
                + "/timedOut=" + request.timedOut + "/cancelled=" + request.cancelled;
    }

    /**
     * Manufacturer and brand are both checked, so a match on either is enough. The reason
     * "honor_lens_auto_fallback" qualifies on its own. The reason "honor_neutral_auto_fallback"
     * also needs isNeutralWhiteBalance(kelvin, tint). Any other reason, or a null one, returns
     * false.
     */
    public static boolean shouldUseHonorAutoFallback(boolean disabled, int kelvin, int tint, boolean overridden,
            String reason) {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        return !disabled && !overridden && (isHonorVendor(manufacturer) || isHonorVendor(brand))
                && ("honor_lens_auto_fallback".equals(reason)
                || "honor_neutral_auto_fallback".equals(reason) && isNeutralWhiteBalance(kelvin, tint));
    }

    /**
     * All of enabled, supported and active must be true and suppressed false, on top of the vendor
     * check. The model comparison ignores case.
     */
    public static boolean needsBvlAn16Workaround(boolean enabled, boolean supported, boolean active,
            boolean suppressed) {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String model = Build.MODEL;
        return (isHonorVendor(manufacturer) || isHonorVendor(brand)) && "BVL-AN16".equalsIgnoreCase(model) && enabled
                && supported && active && !suppressed;
    }

    /**
     * A device that reports no capability array is treated as lacking every capability.
     */
    public static boolean hasCapability(CameraCharacteristics characteristics, int capability) {
        int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (capabilities != null) {
            for (int available : capabilities) {
                if (available == capability) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Width and height are swapped only for rotations of exactly 90 or 270. For example, 1920x1080
     * at 90 becomes 1080x1920. Rotations of 0, 180 or any other value return the size unchanged. A
     * size with a zero or negative side returns fallback regardless of rotation.
     */
    public static Size rotatedSizeOrDefault(Size size, int rotation, Size fallback) {
        if (size.getWidth() > 0 && size.getHeight() > 0) {
            if (rotation != 90 && rotation != 270) {
                return size;
            }
            return sizeOf(size.getHeight(), size.getWidth());
        }
        return fallback;
    }

    /**
     * This is a null-safe inequality: two nulls count as equal, and one null against a non-null
     * counts as different.
     */
    public static boolean isDifferent(String first, String second) {
        if (first == null) {
            return second != null;
        }
        return !first.equals(second);
    }

    public static boolean hasResultKey(CaptureResult result, String keyName) {
        for (CaptureResult.Key key : result.getKeys()) {
            if (keyName.equals(key.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The choice falls through three tiers. First, among sizes at least width by height that also
     * match aspectRatio, take the minimum under SizeAreaComparator(false). Next, take the minimum
     * among all sizes that are big enough. Last, take the maximum of every choice.
     */
    public static Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
        Logger.info("CameraManagerHelper",
                StringConcat.pairBuilder(width, height, "chooseOptimalSize: targetSize=", "x",
                        ", preferredPreviewAspectRatio=").append(aspectRatio).toString());
        ArrayList preferred = new ArrayList<>();
        ArrayList bigEnough = new ArrayList<>();
        for (Size option : choices) {
            if (option.getWidth() >= width && option.getHeight() >= height) {
                bigEnough.add(option);
                // Aspect matching is tested only on sizes that already cover the target, so
                // preferred is always a subset of bigEnough.
                if (hasSameAspectRatio(option, aspectRatio)) {
                    preferred.add(option);
                }
            }
        }
        Logger.info("CameraManagerHelper",
                "chooseOptimalSize: candidates, preferredBigEnough=" + describeSizes(preferred) + ", allBigEnough="
                + describeSizes(bigEnough));
        if (preferred.size() > 0) {
            Size chosen = (Size) Collections.min(preferred, new SizeAreaComparator(false));
            Logger.info("CameraManagerHelper",
                    "chooseOptimalSize: Preferred aspect size found: " + chosen.getWidth() + "x" + chosen.getHeight());
            return chosen;
        }
        if (bigEnough.size() > 0) {
            Size chosen = (Size) Collections.min(bigEnough, new SizeAreaComparator(false));
            Logger.info("CameraManagerHelper",
                    "chooseOptimalSize: No preferred aspect size, optimal covering size found: " + chosen.getWidth()
                    + "x" + chosen.getHeight());
            return chosen;
        }
        // Reached only when nothing covers the target. An empty choices array gets here too, and
        // Collections.max then throws NoSuchElementException.
        Size chosen = (Size) Collections.max(Arrays.asList(choices), new SizeAreaComparator(false));
        Logger.warn("CameraManagerHelper",
                "chooseOptimalSize: No size covers target, choosing largest fallback: " + chosen.getWidth() + "x"
                + chosen.getHeight());
        return chosen;
    }

    /**
     * A null reader prints as the text "null" instead of throwing.
     */
    public static String describeImageReader(ImageReader reader) {
        if (reader == null) {
            return "null";
        }
        return reader.getWidth() + "x" + reader.getHeight() + ", format=" + reader.getImageFormat();
    }

    /**
     * Returns null unless Display P3 is supported, so callers must handle null. The colorSpace
     * field also starts as null.
     */
    public static ColorSpace.Named preferredColorSpace(CameraCharacteristics characteristics) {
        if (supportsDisplayP3(characteristics)) {
            return ColorSpace.Named.DISPLAY_P3;
        }
        return null;
    }

    /**
     * Returns null when the key is absent from the result, the array is null or empty, the first
     * element is zero or negative, or reading or casting the value throws. Otherwise only the
     * first element is used, and it is passed through clamp with 1800 and 9800.
     */
    public static Integer readVendorIntArrayKelvin(CaptureResult result, CaptureResult.Key key) {
        // The key is looked up by name before calling get, so a vendor key this device does not
        // report is never queried.
        if (hasResultKey(result, key.getName())) {
            try {
                int[] values = (int[]) result.get(key);
                if (values != null && values.length != 0) {
                    int kelvin = values[0];
                    if (kelvin <= 0) {
                        return null;
                    }
                    return clamp(kelvin, 1800, 9800);
                }
            } catch (IllegalArgumentException | IllegalStateException | ClassCastException e) {
                Logger.log(5, "CameraManagerHelper", "readVendorIntArrayKelvin: key=" + key.getName(), e);
                return null;
            }
        }
        return null;
    }

    /**
     * True only when neither disabled nor overridden is set and DeviceQuirks.isAffectedDevice()
     * returns true.
     */
    public static boolean shouldUseDeviceQuirk(boolean disabled, boolean overridden) {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        return !disabled && !overridden && DeviceQuirks.isAffectedDevice();
    }
}
