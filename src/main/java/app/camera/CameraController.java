package app.camera;

import diagnostics.AbTestEvent;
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
import device.CameraDeviceInfo;
import zoom.CropRect;
import app.onboarding.AlignmentBackend;
import app.util.Logger;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import android.graphics.ImageFormat;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;
import android.util.SizeF;
import device.CameraLensInfo;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;
import ai.ellalin.lumaq.ui.camera.CameraLutPreviewView;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.util.Range;
import android.util.Rational;
import app.camera3.CameraRecoveryTask;
import app.camera3.CameraSettingsTask;
import app.camera4.ScaleUpdateAction;
import app.image.NativeBridgeHandler;
import zoom.SettingsEntry;
import zoom.ZoomRequest;
import app.zoomplan.ZoomPlanner;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import android.content.Context;
import buffer.ImageBuffer;
import app.camera3.ZoomUpdateTask;
import app.lumaq.support.LumaUtils;
import app.routing.ZoomRouter;
import java.util.Collections;
import android.util.Log;
import android.graphics.Matrix;
import androidx.media3.common.util.f_2;
import app.common.ValueTriple;
import app.onboarding.TelemetryPayloadSupplier;
import app.util.ThreadPools;
import diagnostics.Tracer;
import java.util.Iterator;
import java.util.List;
import android.hardware.camera2.CameraMetadata;
import app.camera3.CaptureResultHandler;
import diagnostics.TraceSpan;
import app.preview.PreviewCallbacks;
import ai.ellalin.lumaq.diagnostics.CameraHost;
import ai.ellalin.lumaq.diagnostics.WhiteBalanceSample;
import buffer.SampleWindow;
import history.EventHistory;
import schema.EventSchema;
import schema.FieldSpec;
import stats.FrameStats;
import tags.TagRegistry;
import telemetry.EventSchemaBuilder;
import ai.ellalin.lumaq.diagnostics.SessionEventFilter;
import preview.PreviewSink;
import ai.ellalin.lumaq.diagnostics.NoiseReductionSelection;
import ai.ellalin.lumaq.diagnostics.WhiteBalanceDiagnostics;
import android.media.Image;
import android.os.Looper;
import probe.ProbeDefaults;
import vision.CreativeVisionSession;
import app.camera3.CameraActionRunnable;
import app.camera3.CameraCaptureTask;
import app.devicemodel.DeviceIdentity;
import app.devicemodel.DevicePatterns;
import zoom.CropState;
import android.app.Activity;
import java.util.regex.Pattern;
import com.google.android.gms.internal.mlkit_vision_face_bundled.a_2;
import app.camera3.CameraErrorTask;
import app.util.MessageRunnable;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import com.xiaomi.camera.sdk.MiCamera;
import app.imaging.ImageUtils;
import app.camera4.DrawTask;
import java.util.Comparator;

/**
 * Main controller for camera operations.
 * Manages camera session, preview, and capture coordination.
 * <p>
 * Builds Camera2 request settings for one controller; the static helpers use only their arguments
 * and touch no instance state.
 * <p>
 * Holds the selected camera, its negotiated output sizes and ImageReaders, and the flags shared
 * with handler threads. Volatile fields are read from those threads.
 * <p>
 * Camera2 capture state for one controller, held in public mutable fields. The volatile fields are
 * read and written from more than one thread without a common lock.
 * <p>
 * Holds the camera session state and tracks auto white balance results.
 * <p>
 * Covers white balance selection, zoom planning and flash handling.
 * <p>
 * Camera2 helper: calibrated white balance, flash and exposure settings, lens selection requests,
 * session creation with an optional color space, and preview restart handling.
 */
public final class CameraController {
    public HandlerThread backgroundThread;
    // Background thread for camera operations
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
    public volatile Matrix previewTransform;
    public final CaptureState flashTracker;
    public boolean configuredFlag;
    public boolean repeatingFlag;
    public volatile boolean previewStarted;
    public volatile boolean cameraOpening;
    public volatile boolean closing;
    public volatile boolean afLocked;
    public final LinkedHashSet closedCameraIds;
    public volatile boolean zslSessionDisabled;
    /**
     * Incremented only in beginSessionReconfiguration, while holding captureLock2.
     */
    public volatile int sessionGeneration;
    /**
     * Also serves as the pending flag for the Xiaomi 15 lens calibration.
     */
    public volatile boolean captureInProgress;
    // Preview and capture state
    public volatile boolean sessionConfigured;
    public final CameraDeviceInfo zoomState;
    public final AlignmentBackend alignmentBackend;
    public volatile boolean autoWhiteBalanceActive;
    /**
     * After setManualWhiteBalance this holds 1800..9800; manualTint holds -50..50.
     */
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
    /** Current device rotation in degrees. */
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
    public volatile int activeFrameSlot;
    public volatile Set physicalCameraIds;
    public final CaptureSequenceState sequenceGate;
    public final PreviewCaptureCallback repeatingCallback;
    public final CameraCaptureActivity activity;
    public final CaptureState settings;
    public SwipeHintController activeRequest;
    public CameraCharacteristics cameraCharacteristics;
    public Handler backgroundHandler2;
    public ImageReader rawReader;
    public FocalLengthTable backCameras;
    public volatile boolean aeLockRequested;
    public final AtomicLong frameCounter;
    public final AtomicLong frameCounter2;
    public final LinkedHashMap metadataCache;
    public boolean frontFacing;
    public String flashMode2;
    public boolean aeAttempts;
    // White balance state
    public volatile boolean aeLocked3;
    public volatile boolean awaitingReset;
    public volatile RggbChannelVector colorGains;
    public volatile int aeMode2;
    public volatile String awbSource2;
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
    /** RAW_SENSOR output size, or null when no RAW reader is configured. */
    public Size rawSize;
    /** YUV_420_888 analysis output size, or null when no YUV reader is configured. */
    public Size yuvSize;
    public ProcessingOptions processingOptions;
    public RawJpegCaptureCoordinator cameraListener;
    public int captureSequence;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession2;
    public Size previewSize2;
    public Handler cameraHandler;
    public Surface captureSurface;
    public volatile boolean jpegReady;
    public volatile boolean rawFlashRoutePending;
    public volatile long lastCaptureTimestamp;
    public volatile boolean cvDeliveryStopped;
    public volatile boolean analysisUnavailable;
    public volatile boolean rawCaptureEnabled;
    public volatile boolean burstEnabled;
    public volatile boolean metadataSamplingEnabled;
    public final EnumSet focusModes;
    public int requestTimeouts;
    public final ZoomPlanner zoomPlanner;
    public String focusNormSrc;
    public boolean aeLocked2;
    public volatile int probeState;
    public volatile int probeGeneration;
    public volatile int activeProbeCount;
    /**
     * Taken from the selected camera, or 90 when that camera reports none. It is used with
     * physicalOrientation for JPEG rotation.
     */
    public int sensorOrientation;
    public int awbRetryCount;
    public volatile int awbState;
    public final ValueRegistry awbTracker;
    public volatile RggbChannelVector lastEffectiveGains;
    public volatile ColorSpaceTransform colorTransform;
    public volatile boolean cctSupported;
    public volatile boolean awbLocked;
    public volatile boolean lutAvailable;
    public volatile int afMode2;
    public volatile int autoKelvin;
    public volatile int autoTint;
    public final DimensionHolder dimensionHolder;
    public volatile int deviceRetryCount;
    public volatile int awbTemperatureA;
    public volatile boolean afTriggered;
    public volatile int aeMode3;
    /**
     * Set while a flash change waits for a still capture to finish.
     */
    public final AtomicBoolean autoExposureLocked;
    public final Object captureLock2;
    public String flashMode;
    public volatile int afMode3;
    public boolean hasFaceDetection;
    public boolean rawSessionDisabled;
    public boolean captureStarted;
    public volatile boolean focusLocked2;
    public volatile boolean lutDemoEnabled;
    public volatile boolean lutApplied;
    public long lastAfTriggerNs;
    public long lastAeTriggerNs;
    public volatile long lastAwbTriggerNs;
    public ColorSpace.Named colorSpaceName;
    public volatile boolean colorSpaceLocked;
    public volatile String hardwareLevel;
    public volatile boolean awbLocked2;
    public final AtomicBoolean captureInProgress2;
    public final HashMap cameraCharacteristicsMap;
    public volatile Set activeKeys;
    public final CaptureSequenceState frameGate;
    public final CameraCaptureActivity activity2;
    public final XiaomiCameraEngine cameraConfig;
    public final PointOfInterestController poiController;
    public final PointOfInterestController meteringController;

    public static final CaptureResult.Key captureResultKey;

    /** Largest JPEG output size of the selected camera. */
    public Size jpegSize;
    /** CONTROL_ZOOM_RATIO_RANGE of the selected camera (API 30+ only). */
    public Range zoomRatioRange;
    public ProcessingOptions cameraStateMachine;
    public volatile CameraConfig sessionState;
    public Handler stillCaptureHandler;
    public Handler analysisHandler;

    public FocalLengthTable frontCameras;
    public ImageBuffer analysisBuffer;
    public final AtomicBoolean openInProgress;
    public volatile boolean realtimePreviewOutputEnabled;
    public volatile boolean analysisDeliveryEnabled;
    public volatile boolean analysisOutputPrepared;
    public final AtomicLong analysisGeneration;
    public final AtomicLong lastAnalysisFrame;
    public final Object cameraSetLock;
    public volatile boolean rawOutputEnabled;
    public volatile boolean jpegOutputEnabled;
    public volatile boolean rawOutputConfigured;
    public volatile boolean jpegOutputConfigured;
    public volatile boolean yuvOutputEnabled;
    public volatile boolean yuvOutputConfigured;
    public final AtomicBoolean captureInFlight;
    public final AtomicBoolean precaptureInFlight;
    /**
     * Selects the back or front camera table, and the sign used in JPEG rotation.
     */
    public boolean isBack;
    public final ZoomRouter zoomRouter;
    public boolean flashAvailable;
    public boolean flashAdvertised;
    public boolean huaweiRawInherited;
    public int evIndex;
    public volatile boolean awbEnabled;
    public volatile int kelvin;
    public volatile int tint;
    public volatile String awbModeName;
    public volatile CameraParams whiteBalanceSnapshot;
    public volatile RggbChannelVector colorCorrectionGains;
    public volatile boolean autoCalibrated;
    public volatile int lastAwbKelvin;
    public volatile int lastAwbTint;
    public volatile int whiteBalanceRetries;
    public volatile String whiteBalanceReason;
    public volatile long lastWhiteBalanceTime;
    public final AtomicBoolean whiteBalanceInFlight;
    public volatile int deviceRotation;
    public boolean rawAvailable;
    public boolean zslAvailable;
    public volatile boolean analysisRequested;
    public volatile boolean realtimeReconfigurationPending;
    public volatile long lastReconfigureTime;
    public final LinkedHashMap cachedRecords;
    public volatile String colorSpaceDescription;
    public volatile boolean displayP3Supported;
    public final AtomicBoolean previewStopInFlight;
    public final AtomicBoolean previewRestartInFlight;
    public final AtomicReference pendingReopen;
    public final AtomicBoolean switchReleaseInFlight;
    public volatile boolean rawStyleZoomRouting;
    public final CameraCaptureActivity callbackActivity;
    public volatile int awbTemperatureB;
    public static final CaptureRequest.Key<Integer> flashModeKey;
    public int activeCaptureGeneration;
  public static final CaptureRequest.Key VENDOR_COLOR_TEMPERATURE_KEY;
  public RawJpegCaptureCoordinator activeSessionRequest;
  public int activeSessionGeneration;
  public HandlerThread stillCaptureThread;
  public CaptureRequest.Builder previewRequestBuilder;
  public HandlerThread zslBackgroundThread;
  public Handler zslBackgroundHandler;
  public ImageReader imageReader;
  public LensOptics backLensOptics;
  public LensOptics frontLensOptics;
  public final WhiteBalanceTelemetry whiteBalanceTelemetry;
  public volatile boolean releasing;
  public final Object captureLock;
  /**
   * This maps a Long capture id to an Integer count of outstanding holds, guarded by captureLock.
   */
  public final LinkedHashMap pendingCaptureCounts;
  public volatile boolean previewActive;
  public final AlignmentBackend lensRouter;
  public int captureMode;
  public volatile boolean autoWhiteBalance;
  public volatile boolean oppoLensCalibrationPending;
  public volatile String oppoLensCalibrationCameraId;
  public volatile RggbChannelVector whiteBalanceGains;
  public volatile boolean manualWhiteBalanceApplied;
  public volatile boolean halAutoWhiteBalance;
  public volatile int previewFrameCount;
  public volatile int captureFrameCount;
  public volatile int pendingPrecaptureId;
  public volatile int flashState;
  public final CaptureMetrics captureMetrics;
  public volatile int whiteBalanceRetryCount;
  public volatile int systemColorTemperature;
  public volatile int lastAwbState;
  public volatile boolean zslEnabled;
  public volatile String lastCaptureRoute;
  public final Object zslLock;
  public volatile int zslQueueDepth;
  public final LinkedHashMap captureStartTimes;
  public ColorSpace.Named colorSpace;
  public volatile boolean colorSpaceSupported;
  public List lensInfos;
  public final AtomicBoolean releaseRequested;
  /**
   * isCurrentSession compares session tokens against this value.
   */
  public final AtomicInteger sessionId;
  public volatile Set logicalCameraIds;
  public volatile Set auxCameraIds;
  public final CaptureTracker captureTracker;
    public CameraHost cameraHost;
    public volatile SessionRequest pendingSessionRequest;
    public volatile long lastStateChangeAt;
    public Surface previewSurface2;
    public volatile TraceSpan exposureState;
    public SessionStateCallback sessionStateCallback;
    public final CaptureState captureStateHolder;
    public volatile boolean previewFailed;
    public final AtomicLong requestCounter;
    public final LinkedHashSet frameListeners;
    public volatile boolean repeatingActive;
    public final AlignmentBackend cameraRouter;
    public volatile int captureCounter;
    public volatile int analysisErrorCount;
    public volatile String snapshotCameraId;
    public final ValueRegistry calibrationsByCamera;
    public final ValueRegistry calibrationsByKey;
    public final ValueRegistry awbSnapshotCache;
    public volatile String pendingStatusReason;
    public volatile boolean directLockUsed;
    public volatile String lockDetail;
    public volatile boolean oppoLensPending;
    public volatile int awbTemperatureD;
    public volatile int awbTintB;
    public volatile int awbTemperatureE;
    public volatile int awbMode;
    public final DimensionHolder dimensions;
    public volatile int wbMode;
    public volatile int wbModeBeforeManual;
    public volatile boolean awbSettled;
    public final ExposureTracker exposureTracker;
    public final FocusTracker focusTracker;
    public volatile long lastFrameAnalysisNs;
    public volatile int activeGeneration;
    public volatile int snapshotRetryCount;
    public int reopenAttempts;
    public volatile Set swipeGestures;
    public volatile Set activeFeatures;
    public final CaptureSessionConfigurator captureConfigurator;
    private static final String TAG = "CameraManagerHelper";
    public Handler imageHandler;
    public String requestedCameraId;
    public volatile FrameState frameState;
    public volatile long lastFrameTimestamp;
    public PreviewCallbacks previewCallbacks;
    public volatile boolean yuvDeferred;
    public final AtomicBoolean autoFocusLocked;
    public final AtomicBoolean captureQueued;
    /**
     * Id of the active still capture, 0 when none.
     */
    public final AtomicInteger activeCaptureId;
    public final AtomicInteger captureIdCounter;
    public volatile int lastIso;
    public volatile int lastExposureIndex;
    public volatile boolean flashFired;
    public volatile boolean torchEnabled;
    public final FrameThrottler frameThrottler;
    public volatile int lastAfState;
    public volatile boolean manualWbRequested;
    public final CaptureScheduler captureScheduler;
    public final PreviewWatchdog previewWatchdog;
    public volatile long lastCaptureTime;
    public long sessionStartTime;
    public volatile int frameWidth;
    public volatile int frameHeight;
    public int frameFormat;
    public long lastMeteringTime;
    public final AtomicBoolean pendingRestart;
    public volatile boolean awbLockPending;
    public final AtomicInteger sessionCounter;
    public volatile long lastFrameNanos;
    public final HashMap requestTags;
    /**
     * Static field initializers and the static block run in textual order, so this key is assigned
     * before the block below runs.
     */
    public static final CameraCharacteristics.Key VENDOR_CHARACTERISTICS_KEY = KeyFactory.focalLength35mmKey();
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
    public Size photoSize;
    public Size analysisSize;
    public CameraCharacteristics characteristics;
    public Range fpsRange;
    public CameraProfile cameraProfile;
    public volatile CaptureProgress captureProgress;
    public CropState captureSettings;
    public HandlerThread cameraThread;
    public int displayRotation;
    public HandlerThread imageThread;
    public volatile CaptureRequest previewRequest;
    public Size textureSize;
    public HandlerThread resultThread;
    public Handler resultHandler;
    public Surface readerSurface;
    public volatile TraceSpan probeEvent;
    public String pendingCameraId;
    public volatile PendingCapture pendingCapture;
    public SurfaceBinding previewBinding;
    public SurfaceBinding captureBinding;
    public volatile long sessionStartNs;
    public final StatusRecord status;
    public boolean cameraOpened;
    public boolean cameraClosing;
    public EventHistory eventHistory;
    public volatile boolean exposureLocked;
    public final AtomicLong lastCaptureId;
    public final Object sessionLock;
    public final LinkedHashMap pendingRequests;
    public final LinkedHashSet activeRequestIds;
    public final Object requestLock;
    public final LinkedHashSet completedRequestIds;
    public final LinkedHashSet failedRequestIds;
    public final LinkedHashSet abortedRequestIds;
    public volatile boolean hdrEnabled;
    public volatile boolean nightEnabled;
    public volatile long lastPrecaptureNs;
    public volatile boolean precaptureRunning;
    public volatile boolean precaptureDone;
    public volatile boolean afDone;
    public volatile boolean aeConverged;
    public volatile boolean awbConverged;
    public final EnumSet enabledFeatures;
    public volatile int retryCount;
    public final MeteringState meteringState;
    public final AtomicBoolean reopenPending;
    public final AtomicBoolean closeRequested;
    public final AtomicInteger openAttempts;
    public boolean autoMode;
    public volatile boolean mirrorPreview;
    public final FrameStats frameStats;
    public final SampleWindow sampleWindow;
    public boolean flashRequired;
    public volatile int burstCount;
    public volatile int exposureCompensation;
    public volatile int previousExposureCompensation;
    public volatile boolean manualExposure;
    public boolean manualFocus;
    public volatile int whiteBalanceKelvin;
    public volatile int whiteBalanceTint;
    public volatile boolean whiteBalanceLocked;
    public volatile String whiteBalanceSource;
    public final SequenceCounter previewCounter;
    public final SequenceCounter errorCounter;
    public volatile boolean vendorAwbActive;
    public volatile String awbReason;
    public volatile String awbDetail;
    public volatile boolean colorGainsApplied;
    public volatile String colorGainsSource;
    public volatile int colorGainsFrame;
    public volatile WhiteBalanceState whiteBalanceState;
    public volatile RggbChannelVector currentGains;
    public volatile RggbChannelVector lockedGains;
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
    public final CameraCaptureActivity callbacks;
    public final ActivityBridge activityBridge;
    public volatile SessionRequest sessionRequest;
    public DeviceCallback deviceCallback;
    public final CameraConfig config;
    public boolean initialized;
    public PreviewSink previewSink;
    public volatile boolean opening;
    public volatile boolean paused;
    public volatile boolean previewRunning;
    public volatile boolean surfaceReady;
    public volatile Matrix pendingTextureTransform;
    public volatile boolean huaweiGainsDetected;
    public final CaptureStats captureStats;
    public volatile String statusMessage;
    public volatile int previewTraceId;
    public volatile int previewTraceFramesLeft;
    public final AtomicBoolean shutdownRequested;
    public final ThreadState threadState;
    public static final CameraCharacteristics.Key EXTRA_CHARACTERISTICS_KEY = KeyFactory.focalLength35mmKey();
    public static final ProbeDefaults PROBE_DEFAULTS;
    public static final CaptureResult.Key EXTRA_RESULT_KEY;
    public CameraAttachment attachment;
    public volatile FramePool previewFramePool;
    public volatile long previewFrameGeneration;
    public Handler callbackHandler;
    public volatile TraceSpan pendingProbe;
    public volatile CaptureInfo captureInfo;
    public volatile long presentedFrameTimestampNs;
    public final CaptureState lifecycle;
    public volatile boolean previewAnalysisEnabled;
    public final AtomicLong lastAnalysisTimestampNs;
    public final Object stateLock;
  /**
   * Holds camera ids; guarded by cameraSetLock.
   */
    public final LinkedHashSet errorListeners;
    public boolean backFacing;
    public boolean previewPaused;
    public volatile int pendingCaptureCount;
    public volatile boolean autoWhiteBalanceEnabled;
    public final SampleHistory sampleHistory;
    public final SampleHistory whiteBalanceHistory;
    public volatile String lastFailureReason;
    public volatile String lastOpenReason;
    public volatile RggbChannelVector autoCalibrationGains;
    public volatile int autoCalibrationKelvin;
    public volatile int autoCalibrationTint;
    public volatile int autoSnapshotKelvin;
    public volatile int autoSnapshotTint;
    public final WhiteBalanceDiagnostics whiteBalanceDiagnostics;
    public volatile int autoWhiteBalanceGeneration;
    public volatile boolean systemCctEchoGuard;
    public volatile boolean kelvinOverridden;
    public volatile String previousWhiteBalanceSource;
    public volatile String autoSnapshotSource;
    public final PresentedFrameTracker presentedFrameTracker;
    public final PreviewCaptureCallback previewCaptureCallback;
    public final Object routingLock;
    public volatile int openRetryCount;
    public volatile boolean yuvStreamRequested;
    public volatile boolean previewRestartRequested;
    public volatile boolean sessionRecreating;
    public long lastCreativeVisionGeneration;
    public long lastCreativeVisionCopyNs;
    public volatile long lastOpenUptime;
    public final AtomicBoolean previewCopyInFlight;
    public volatile boolean requestRouteActive;
    public final AtomicBoolean restartPreviewPending;
    public final AtomicBoolean toggleCameraPending;
    public volatile long toggleCameraStartedAt;
    public volatile Set activeSurfaces;
    public volatile Set requestedSurfaces;
    public volatile boolean rawStyleZoomRoutingEnabled;
    public final RoutingFrameGate zoomRoutingGate;
    public final FrameWatchdog frameWatchdog;
    public final AwbRefreshTask awbRefreshTask;
    public static final CaptureResult.Key lensStateKey;
    public static final CaptureResult.Key awbStateKey;
    public SwipeHintController swipeHintController;
    public CaptureHandlerThread captureHandlerThread;
    public final LinkedHashSet activeRequestTags;
    public volatile boolean activePhoto;
    /**
     * Holds the physical camera id compared against the camera chosen for the current zoom.
     */
    public volatile String lensCalibrationKey;
    public volatile String calibrationSourceId;
    /**
     * Holds the camera id a pending Oppo lens calibration was recorded for.
     */
    public volatile String flashStrategy;
    public volatile int captureGeneration2;
    public volatile int requestKelvin;
    public volatile boolean flashFired2;
    public volatile String lastWhiteBalanceSource;
    public volatile int focusWatchdogRetry;
    public volatile boolean awbAnalysis;
    public volatile boolean cvAnalyzerActive;
    public volatile Set availableRequestKeys;
    public volatile Set availableResultKeys;
    public FocalLengthTable backCalibration;
    public FocalLengthTable frontCalibration;
    public final CameraContext cameraContext;
    public volatile int updateGeneration;
    public boolean isFrontFacing;
    public final CameraDeviceInfo deviceInfo;
    public int captureRetryCount;
    public final SessionBridge sessionBridge;
    public final FocusState2 focusState;
    public volatile int zoomTrigger;
    public volatile int zoomVersion;
    public final PreviewCallback previewCallback;

    public static final AbTestEvent PREFLASH_TRACE_KEY;
    public static final CaptureRequest.Key PREFLASH_REQUEST_KEY;
    public Range exposureRange;
    public int rotation;
    public ImageReader jpegImageReader;
    public ImageReader rawImageReader;
    public volatile TraceSpan preflashTrace;
    public String activeCameraId;
    public volatile long lastCaptureTimeMs;
    public volatile boolean cameraReady;
    public volatile boolean capturing;
    public int frameCount;
    public boolean manualMode;
    public int aeCompensationIndex;
    public volatile boolean snapshotActive;
    public volatile boolean nightMode;
    public volatile int errorCount;
    public volatile String lastPhysicalId;
    public volatile int pendingFrames;
    public int burstSize;
    public boolean rawEnabled;
    public volatile Set availablePhysicalIds;
    public volatile Set activePhysicalIds;
    public volatile boolean multiCameraDisabled;

    public volatile boolean busy2;

    public volatile boolean awbLockSupported2;

    public volatile CaptureRequest currentRequest;

    public HandlerThread zslThread;

    public ImageBuffer cameraLog;

    public volatile long lastStillCaptureTimeNs;

    public final AwbRefreshTask colorCorrector;

    public SwipeHintController lastPreviewOutput;

    public volatile boolean configured;

    public volatile boolean rawPreviewEnabled;

    public volatile Matrix colorMatrix;

    public boolean stillCaptureArmed;

    public volatile boolean zoomLocked;

    public volatile boolean previewPageVisible;

    public volatile boolean opticalZoomLocked;

    public volatile int pendingStillCount;

    public volatile String lastCaptureReason;

    public long captureStartTime;

    public volatile int pendingFrameCount;

    public volatile boolean previewRestartPending;

    public final AtomicBoolean stillCaptureBusy;

    public final AtomicInteger deviceRecoveryCounter;

    // Vendor capture result keys that report the AWB color temperature
    public static final CaptureResult.Key MEDIATEK_AWB_CCT_ALT_KEY;
    public static final CaptureResult.Key MEDIATEK_AWB_CCT_KEY;
    public static final CaptureResult.Key OPLUS_COLOR_TEMPERATURE_KEY;
    public static final CaptureResult.Key OPLUS_COLOR_TEMPERATURE_ALT_KEY;
    public static final CaptureResult.Key QUIC_AWB_CCT_KEY;
    public static final CaptureResult.Key QTI_AWB_CCT_KEY;
    public static final CaptureResult.Key OPLUS_COLOR_SENSOR_CCT_KEY;
    public volatile CameraConfig cameraState;
    public boolean flashSupported;
    public volatile boolean xiaomiLensCalibrationPending;
    public volatile boolean huaweiBaselineAcquired;
    public volatile int huaweiBaselineKelvin;
    public volatile int huaweiBaselineTint;
    public volatile int rawAutoKelvin;
    public volatile int rawAutoTint;
    public volatile String honorFallbackReason;
    public volatile int focusPointX;
    public volatile int focusPointY;
    public boolean meteringLocked;
    public volatile long lastCallbackUptime;
    public volatile boolean awbLocked3;
    public volatile Set supportedKeys;
  public volatile long lastCaptureNanos;
  public String torchModeEnabled;
  public volatile int compensationStepUev;
  public volatile boolean closing2;
  public long frameStartNs;
  public volatile int bracketingCaptureQuality;
  public volatile boolean saveSingleFrameCache;
    public static final CameraCharacteristics.Key characteristicsKey = KeyFactory.focalLength35mmKey();
    public volatile boolean lensCalibrationActive;
    public int captureAttempts;
    public boolean aeAttempted;
    public List calibrationCandidates;
    public final StillCaptureCallback stillCaptureCallback;

   private static final long ZSL_WINDOW_NS = 200_000_000L;

   public FramePool imageSource;

   private static final int TINT_MAX = 50;

   private static final int TINT_MIN = -50;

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
                    && !(Math.abs(controller.zoomState.zoom - reqZoom.floatValue()) >= 0.001f)) {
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
                        if (!controller.autoWhiteBalanceActive && !controller.closing && !controller.captureInProgress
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
                            float zoomRatio = controller.zoomState.zoom;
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
    public static void handleInitialRequestFailure(
        CameraController controller,
        CameraCaptureSession session,
        int sessionGeneration,
        int flashSessionId,
        boolean resetAeModeForShadow,
        String failureCode,
        RuntimeException exception
    ) {
        controller.sessionConfigured = false;
        controller.settings.releaseFlashCallback(flashSessionId, "repeating_failed", failureCode);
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
    public static CaptureRequest createPreviewRequest(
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
            session.setRepeatingRequest(builtRequest, controller.isHighSpeedCapture() ? captureCallback : null,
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
                session.setRepeatingRequest(requestWithoutYuv, controller.isHighSpeedCapture() ? captureCallback : null,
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

    public static boolean isHonorDevice(String brand) {
        return brand != null && "honor".equalsIgnoreCase(brand.trim());
    }

    /**
     * Nothing happens once cancelled. A single capture with AE lock released is sent only if the
     * generation, session and builder are still current. Any other case, or a failed submit, goes
     * to recovery with a reason.
     */
    public static void dispatchSessionRequest(
        CameraController controller,
        CameraCaptureSession session,
        int sessionGeneration,
        RawJpegCaptureCoordinator holder,
        int flipGeneration,
        AtomicBoolean cancelled,
        Runnable listener,
        Handler callbackHandler
    ) {
        if (cancelled.get()) {
            return;
        }
        if (sessionGeneration == controller.sessionGeneration && session == controller.captureSession2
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
        controller.settings.applyFlashStatus(captureId, (String) map.getOrDefault("flash_request_strategy", "unknown"),
                (String) map.getOrDefault("flash_route_kind", "unknown"), precaptureResult);
    }

    /**
     * Does nothing for a null reader or one that is kept as the replacement. Close failures are
     * logged rather than thrown.
     */
    public static void closeReaderIfReplaced(ImageReader reader, ImageReader replacement, String readerName, String reason) {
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

    public static void abortStillCaptures(CameraCaptureSession session, LinkedHashMap map, String stage) {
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

    public static boolean isFlashAeMode(int kind) {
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

    public static void recordRequestParams(CaptureRequest.Builder builder, Map map) {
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
    public static void applyFlashOffAe(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_AE_MODE, 3);
        builder.set(CaptureRequest.FLASH_MODE, 0);
    }

    /**
     * Mode 1 gives 3 and mode 0 gives 4. A null mode with the flag FALSE gives 5 only if fallback
     * is allowed. Everything else gives 6.
     */
    public static int classifyAeMode(Integer requestMode, Boolean flag, boolean fallbackAllowed) {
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

    /**
     * Returns the EV bracket offsets for a capture. The result is {0} unless stillCapture is true
     * and the mode is "hdr_bracket". Entries that fail to parse are skipped, and if none remain
     * the result is {0}. Example: "2, 0, x, -2, 0" gives {0, 2, -2}. A single zero goes first and
     * duplicate zeros are dropped; non-zero offsets, duplicates included, keep their input order.
     */
    public static int[] collectMeteringRegions(LinkedHashMap config, boolean stillCapture) {
        if (!stillCapture) {
            return new int[]{0};
        }
        if (!"hdr_bracket".equals((String) config.get("ev_bracket_mode"))) {
            return new int[]{0};
        }
        String raw = (String) config.get("ev_bracket_offsets");
        int[] parsed;
        if (raw == null || raw.trim().isEmpty()) {
            parsed = new int[]{0};
        } else {
            String[] parts = raw.split(",");
            ArrayList list = new ArrayList();
            for (String part : parts) {
                try {
                    list.add(Integer.valueOf(Integer.parseInt(part.trim())));
                } catch (NumberFormatException exception) {
                    Logger.log(5, "CameraManagerHelper", "parseEvOffsets: skip invalid EV offset=" + part, exception);
                }
            }
            if (list.isEmpty()) {
                parsed = new int[]{0};
            } else {
                int[] isoHandlers = new int[list.size()];
                for (int i1 = 0; i1 < list.size(); i1++) {
                    isoHandlers[i1] = ((Integer) list.get(i1)).intValue();
                }
                parsed = isoHandlers;
            }
        }
        ArrayList evOffsets = new ArrayList();
        // The zero offset, if present, goes first; the non-zero offsets follow in their given order.
        int length = parsed.length;
        for (int i = 0; i < length; i++) {
            if (parsed[i] == 0) {
                evOffsets.add(0);
                break;
            }
        }
        for (int offset : parsed) {
            if (offset != 0) {
                evOffsets.add(offset);
            }
        }
        if (evOffsets.isEmpty()) {
            evOffsets.add(0);
        }
        int[] isoHandlers = new int[evOffsets.size()];
        for (int i = 0; i < evOffsets.size(); i++) {
            isoHandlers[i] = ((Integer) evOffsets.get(i)).intValue();
        }
        return isoHandlers;
    }

    public static void applyStillCaptureSettings(CaptureRequest.Builder builder, boolean saveRaw, boolean applyEvCompensation, boolean usePreviewIntent, Map pipelineProvenance) {
        // Quality 95 applies to every branch; the still-capture branch sets the same value again.
        builder.set(CaptureRequest.JPEG_QUALITY, Byte.valueOf((byte) 95));
        pipelineProvenance.put("processed_photo_jpeg_quality", Integer.toString(95));
        // EV compensation takes precedence over usePreviewIntent. Both set intent 1 (PREVIEW) and
        // leave the ZSL key unset. Intent 2 below is STILL_CAPTURE.
        if (applyEvCompensation) {
            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, 1);
            pipelineProvenance.put("capture_request_template", "preview");
            pipelineProvenance.put("processed_photo_capture_intent", "preview");
            pipelineProvenance.put("processed_photo_zsl_hint", "default");
            pipelineProvenance.put("processed_photo_zsl_reason", "honor_nonzero_ev_keep_preview_3a");
            pipelineProvenance.put("honor_nonzero_ev_preview_compatibility", "true");
            pipelineProvenance.put("huawei_nonraw_preview_framing_compatibility", "false");
        } else if (usePreviewIntent) {
            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, 1);
            pipelineProvenance.put("capture_request_template", "preview");
            pipelineProvenance.put("processed_photo_capture_intent", "preview");
            pipelineProvenance.put("processed_photo_zsl_hint", "default");
            pipelineProvenance.put("processed_photo_zsl_reason", "huawei_nonraw_preserve_preview_framing");
            pipelineProvenance.put("honor_nonzero_ev_preview_compatibility", "false");
            pipelineProvenance.put("huawei_nonraw_preview_framing_compatibility", "true");
        } else {
            pipelineProvenance.put("capture_request_template", "still_capture");
            pipelineProvenance.put("honor_nonzero_ev_preview_compatibility", "false");
            pipelineProvenance.put("huawei_nonraw_preview_framing_compatibility", "false");
            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, 2);
            builder.set(CaptureRequest.JPEG_QUALITY, Byte.valueOf((byte) 95));
            pipelineProvenance.put("processed_photo_capture_intent", "still_capture");
            pipelineProvenance.put("processed_photo_jpeg_quality", Integer.toString(95));
            // This flag is read back from the provenance map, so the caller must store it before
            // calling. A missing value parses as false, and ZSL is then disabled.
            boolean honorFlashTemplateZsl = Boolean.parseBoolean((String) pipelineProvenance.get("honor_nonraw_flash_template_zsl"));
            if (saveRaw || honorFlashTemplateZsl) {
                // With RAW, or with the flash probe, ZSL keeps whatever value the builder already
                // holds, and that value is recorded.
                pipelineProvenance.put("processed_photo_zsl_hint", toDisplayString(builder.get(CaptureRequest.CONTROL_ENABLE_ZSL)));
                pipelineProvenance.put("processed_photo_zsl_reason", saveRaw ? "raw_carrier" : "honor_flash_template_default_probe");
            } else {
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
                pipelineProvenance.put("processed_photo_zsl_hint", "false");
                pipelineProvenance.put("processed_photo_zsl_reason", "jpeg_only_source_parity_disable_hal_zsl");
            }
        }
    }

    /**
     * True only for a back-facing camera with JPEG and SurfaceTexture outputs whose smallest focal
     * length, multiplied by the scale from computeFocalLength, is below 22. Example: focal lengths
     * {4.0, 6.0} with scale 5.0 give a minimum of 20, so the result is true.
     */
    public static boolean hasLowFocalLength(CameraCharacteristics c) {
        float[] focalLengths = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        Rect activeArraySize = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Rect pre = c.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE);
        SizeF size = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] intrinsics = c.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION);
        Integer facing = c.get(CameraCharacteristics.LENS_FACING);
        boolean isBack = facing != null && facing.intValue() == 1;
        StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        if (!isBack || map == null) return false;
        Size[] jpeg = map.getOutputSizes(ImageFormat.JPEG);
        if (jpeg == null || jpeg.length <= 0) return false;
        Size[] preview = map.getOutputSizes(SurfaceTexture.class);
        if (preview == null || preview.length <= 0 || focalLengths == null || focalLengths.length == 0 || activeArraySize == null) return false;

        // Uses the pre-correction array when present and falls back to the active array. A missing
        // physical size or intrinsic calibration is passed as NaN.
        Rect base = pre != null ? pre : activeArraySize;
        float sensorWidth = size != null ? size.getWidth() : Float.NaN;
        float intrinsicValue = intrinsics != null && intrinsics.length > 0 ? intrinsics[0] : Float.NaN;
        float scale = FocalLengthTable.computeFocalLength(focalLengths[0], sensorWidth, intrinsicValue, base.width());
        if (!Float.isFinite(scale) || scale <= 0.0f) return false;
        if (focalLengths.length == 0) return false;
        if (!Float.isFinite(scale) || scale <= 0.0f || !Float.isFinite(22.0f)) return false;
        float minimum = Float.MAX_VALUE;
        for (float focal : focalLengths) {
            // A single non-finite or non-positive focal length makes the whole camera report
            // false.
            if (!Float.isFinite(focal) || focal <= 0.0f) return false;
            float resultMm = focal * scale;
            if (!Float.isFinite(resultMm) || resultMm <= 0.0f) return false;
            minimum = Math.min(minimum, resultMm);
        }
        return minimum < 22.0f;
    }

    /**
     * AE mode 1 is ON and FLASH_MODE 2 is TORCH, so the flash stays lit while auto-exposure keeps
     * running.
     */
    public static void applyTorchMode(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_AE_MODE, 1);
        builder.set(CaptureRequest.FLASH_MODE, 2);
    }

    public final void applyFlashSettings(CaptureRequest.Builder builder, boolean previewPrecapture, boolean forceSingleShotOnFlash) {
        // The flash setting applies only while flashAvailable is true; otherwise every path below
        // behaves as "off". When flashAvailable is true, flashMode2 must be non-null or the hashCode
        // call throws.
        String effectiveFlash = this.flashAvailable ? this.flashMode2 : "off";
        Logger.info("CameraManagerHelper", "applyFlash: " + effectiveFlash + "; stillCapture=" + previewPrecapture);
        char c = 65535;
        int hash = effectiveFlash.hashCode();
        // This is a string switch: "auto" maps to 0, "off" to 1 and "on" to 2. Any other value
        // keeps 65535 and is handled the same as "off".
        if (hash != 3551) {
            if (hash != 109935) {
                if (hash == 3005871 && effectiveFlash.equals("auto")) {
                    c = 0;
                }
            } else if (effectiveFlash.equals("off")) {
                c = 1;
            }
        } else if (effectiveFlash.equals("on")) {
            c = 2;
        }
        if (c != 0) {
            if (c != 1) {
                if (c == 2) {
                    boolean supportsAeFlashMode = supportsAeMode(3);
                    // 3 is CONTROL_AE_MODE_ON_ALWAYS_FLASH; look it up on the active lens camera.
                    boolean supportsAeFlashModeExplicit = false;
                    // The per-lens AE mode lookup runs only when aeAttempts is set. A failed
                    // lookup is logged and counted as unsupported, so the code falls through to
                    // the later branches instead of throwing.
                    if (this.aeAttempts) {
                        CameraLensInfo activeLens = this.zoomState.lensInfo;
                        String lensCameraId = activeLens != null ? activeLens.cameraId : null;
                        if (lensCameraId != null) {
                            try {
                                int[] aeModes = getCameraCharacteristics2(lensCameraId).get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                                if (aeModes != null) {
                                    for (int aeMode : aeModes) {
                                        if (aeMode == 3) {
                                            supportsAeFlashModeExplicit = true;
                                            break;
                                        }
                                    }
                                }
                            } catch (CameraAccessException | IllegalArgumentException | IllegalStateException exception) {
                                Logger.log(5, "CameraManagerHelper", "supportsAeModeForCamera: failed for camera=".concat(lensCameraId), exception);
                            }
                        }
                    }
                    String mfr = Build.MANUFACTURER;
                    String brand = Build.BRAND;
                    boolean flashEnabled = this.flashAvailable && "on".equals(this.flashMode2);
                    boolean supportsForcedAeFlashSupport = supportsAeFlashMode || supportsAeFlashModeExplicit;
                    // The vendor branches are tried in order and the first match wins. The Samsung
                    // branch applies only to the precapture request.
                    if (this.frontFacing && flashEnabled && supportsForcedAeFlashSupport && CameraPolicy.isHuawei()) {
                        applyFlashOffAe(builder);
                    } else if (this.frontFacing && flashEnabled && ("honor".equalsIgnoreCase(mfr) || "honor".equalsIgnoreCase(brand)) && cameraCharacteristics != null && supportsAeMode(3)) {
                        applyFlashOffAe(builder);
                    } else if (previewPrecapture && this.frontFacing && flashEnabled && ("samsung".equalsIgnoreCase(mfr) || "samsung".equalsIgnoreCase(brand)) && supportsAeMode(3)) {
                        applyFlashOffAe(builder);
                    } else {
                        if (previewPrecapture) {
                            CameraLensInfo lensInfo = this.zoomState.lensInfo;
                            boolean frontFacingForEligibility = this.frontFacing;
                            boolean flashOnForEligibility = "on".equals(this.flashMode2);
                            boolean flashIdMatchesExplicit = lensInfo != null && lensInfo.hasFlashUnit(this.cameraId);
                            boolean optionalFlashUnit = lensInfo != null && lensInfo.hasFlashOptional(this.cameraId);
                            boolean useForcedFlash = false;
                            // Forced single-shot flash needs all of these: front-facing, the
                            // caller's flag, flash "on", a flash unit that is not optional for
                            // this camera, and cameraId listed in flashIds.
                            boolean flashUnitAvailable = frontFacingForEligibility && forceSingleShotOnFlash && flashOnForEligibility && flashIdMatchesExplicit && !optionalFlashUnit && (lensInfo != null && this.cameraId != null && lensInfo.flashIds.contains(this.cameraId));
                            boolean aeLockedForSingleFlash = this.flashAvailable;
                            boolean aeSupportsFlashForSingleFlash = supportsAeMode(3);
                            if (flashUnitAvailable && aeLockedForSingleFlash && aeSupportsFlashForSingleFlash) {
                                useForcedFlash = true;
                            }
                            if (useForcedFlash) {
                                applyFlashOffAe(builder);
                                return;
                            }
                        }
                        // FLASH_MODE 1 is SINGLE and is set only for the precapture request;
                        // otherwise it is 0 (OFF).
                        if (previewPrecapture) {
                            builder.set(CaptureRequest.CONTROL_AE_MODE, 1);
                            builder.set(CaptureRequest.FLASH_MODE, 1);
                        } else {
                            builder.set(CaptureRequest.CONTROL_AE_MODE, 1);
                            builder.set(CaptureRequest.FLASH_MODE, 0);
                        }
                    }
                } else {
                    builder.set(CaptureRequest.CONTROL_AE_MODE, 1);
                    builder.set(CaptureRequest.FLASH_MODE, 0);
                }
            } else {
                builder.set(CaptureRequest.CONTROL_AE_MODE, 1);
                builder.set(CaptureRequest.FLASH_MODE, 0);
            }
        } else {
            // AE mode 2 is ON_AUTO_FLASH, so AE decides whether the flash fires; FLASH_MODE itself
            // stays OFF.
            builder.set(CaptureRequest.CONTROL_AE_MODE, 2);
            builder.set(CaptureRequest.FLASH_MODE, 0);
        }
    }

    /**
     * Only the JPEG and RAW readers are trimmed; the YUV reader keeps its buffers. An exception
     * from the JPEG reader skips both the RAW reader and the success log.
     */
    public final void discardStillBuffers(String context) {
        try {
            if (jpegReader != null) {
                jpegReader.discardFreeBuffers();
            }
            if (rawReader != null) {
                rawReader.discardFreeBuffers();
            }
            Logger.info("CameraManagerHelper", "discardStillCaptureFreeBuffers: reason=" + context);
        } catch (IllegalStateException exception) {
            Logger.log(5, "CameraManagerHelper", "discardStillCaptureFreeBuffers: failed, reason=" + context, exception);
        }
    }

    /**
     * The checks run in order, and the first one that fails sets awb_lock_reason. On any failure
     * the builder is left unchanged.
     */
    public final void applyAwbLock(CaptureRequest.Builder builder, Map effects) {
        if (!aeLocked3) {
            effects.put("awb_lock_applied", "false");
            effects.put("awb_lock_reason", "manual_white_balance");
            return;
        }
        CameraParams snapshot = getActiveSnapshot();
        if (snapshot == null) {
            effects.put("awb_lock_applied", "false");
            effects.put("awb_lock_reason", "missing_auto_snapshot");
            return;
        }
        if (!hasCapability(0) || !supportsColorCorrectionMode(0)) {
            effects.put("awb_lock_applied", "false");
            effects.put("awb_lock_reason", "unsupported_transform_matrix");
            return;
        }
        // AWB mode 0 is OFF and color-correction mode 0 is TRANSFORM_MATRIX, so the snapshot's
        // gains and transform are applied as given.
        builder.set(CaptureRequest.CONTROL_AWB_MODE, 0);
        builder.set(CaptureRequest.COLOR_CORRECTION_MODE, 0);
        builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, snapshot.gains);
        builder.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, snapshot.transform);
        effects.put("awb_lock_applied", "true");
        effects.put("awb_lock_gains", toDisplayString(snapshot.gains));
        effects.put("awb_lock_transform", toDisplayString(snapshot.transform));
    }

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
                                                .owner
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
                                                this.poiController.stateHolder.resetMetering(8);
                                        this.poiController.cancelTimeouts(true);
                                        this.poiController.lockedCameraId = null;
                                        this.poiController.sessionId = -1;
                                        this.poiController.generation = -1L;
                                        PointOfInterestController.tagRequest(
                                                ((MeteringState) result.primary).version, session);
                                        PointOfInterestController.resetMetering(session);
                                        this.poiController.host.publishState(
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
        FramePool previous = this.previewFramePool;
        this.previewFrameGeneration = fenceFd;
        this.previewFramePool = handler;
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
                new SessionTask(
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

    public final Range getExposureRange() {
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
        this.reportCreativeVisionDeliveryUnavailable(reason);
        // All three delivery paths are marked unavailable with the same reason.
        this.reportAnalysisUnavailable(reason);
        this.reportPreviewDeliveryUnavailable(reason);
    }

    public final void setZoom(float zoom) {
        // -1 and false are passed through unchanged to setZoom.
        this.setZoom(zoom, false, -1);
    }

    /**
     * LinkedHashMap keeps keys in insertion order, so the diagnostics always print in the same
     * order.
     */
    public final LinkedHashMap buildCaptureDiagnosticsMap(int ctrlMode, boolean keyboardEnabled, boolean stylusEnabled) {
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
                Boolean.toString(this.rawAvailable));
        base.put(
                "raw_session_disabled",
                Boolean.toString(
                        this.rawSessionDisabled));
        base.put("flash_available", Boolean.toString(this.flashAvailable));
        base.put("flash_characteristics_available", Boolean.toString(this.flashAdvertised));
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
            processingDiagnostics.put("isp_shading_fast_supported", Boolean.toString(this.processingOptions.nightMode));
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

    /**
     * Picks the camera for the current zoom level and facing, negotiates JPEG/RAW/preview/YUV
     * sizes and swaps in freshly created ImageReaders.
     */
    public final boolean setupCameraOutputs(int width, int height, int generation) {
        // Every failure path calls reportSetupFailure and returns false. True is returned only
        // after the readers have been swapped and the camera state published.
        LogStrings.logFlag(LogStrings.pairPrefix(width, height, "setupCameraOutputs: w=", "; h=", "; back="),
                isBack, "CameraManagerHelper");

        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

        try {
            // Camera records are loaded lazily, on the first call or whenever either facing table
            // is missing.
            if (frontCameras == null || backCameras == null) {
                discoverCameras(manager);
            }

            final CameraLensInfo cameraLensInfo = loadLensInfo();
            final FocalLengthTable optimalCameras;

            optimalCameras = isBack ? backCameras : frontCameras;

            // A missing or empty table for the current facing aborts setup before any reader is
            // created.
            if (optimalCameras == null || optimalCameras.records.isEmpty()) {
                Logger.warn("CameraManagerHelper", "setupCameraOutputs: No suitable camera found for facing " + (isBack ? "BACK" : "FRONT"));
                reportSetupFailure("No suitable camera found");
                return false;
            }

            float currentZoom = zoomState.zoom;
            final ZoomRequest zoomRequest = buildCaptureParams(1, currentZoom, false, false);

            final SettingsEntry selection = ZoomRouter.resolve(zoomRequest);
            final SettingsEntry nestedEntry = (SettingsEntry) selection.value;
            // If the router yields no record, the first record of the facing's table is used. The
            // table was checked non-empty above, so get(0) cannot fail.
            FocalLengthRecord selectedItem = nestedEntry != null ? (FocalLengthRecord) nestedEntry.value : null;
            if (selectedItem == null) {
                selectedItem = (FocalLengthRecord) optimalCameras.records.get(0);
                Logger.warn("CameraManagerHelper", "setupCameraOutputs: getRecordByFocalValue returned null, fallback to " + selectedItem.cameraId);
            }

            final String activeCameraId = selectedItem.cameraId;
            prepareCamera(activeCameraId);
            final CameraCharacteristics activeCameraCharacteristics = getCameraCharacteristics2(activeCameraId);
            final StreamConfigurationMap map = activeCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            ArrayList<Size> sdkCaptureSizes = cameraConfig.getCaptureSizes(activeCameraId);
            ArrayList<Size> sdkPreviewSizes = cameraConfig.getPreviewSizes(activeCameraId);
            // SDK sizes are used only when both the capture and preview lists are non-empty. A
            // half-filled pair is ignored and the Camera2 stream map is used instead.
            boolean sdkSizesComplete = !sdkCaptureSizes.isEmpty() && !sdkPreviewSizes.isEmpty();
            if (!sdkSizesComplete && (!sdkCaptureSizes.isEmpty() || !sdkPreviewSizes.isEmpty())) {
                Logger.warn("CameraManagerHelper", "XIAOMI_CAMERA_ENGINE setupCameraOutputs: incomplete SDK sizes; use Camera2 stream map. camera=" + activeCameraId);
            }
            Integer sensorOrientationValue = activeCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Falls back to 90 degrees when the characteristics carry no SENSOR_ORIENTATION. This
            // value drives preview sizing, the analysis listener and later JPEG rotation.
            final int selectedSensorOrientation = sensorOrientationValue != null ? sensorOrientationValue : 90;
            Logger.info("CameraManagerHelper", "setupCameraOutputs: selected camera=" + activeCameraId + " (orientation=" + selectedSensorOrientation + ") for zoomLevel=" + currentZoom + " (route=" + selection.route() + ")");

            // Setup fails here only when neither source of sizes is usable. A complete SDK pair is
            // enough even without a stream map.
            if (map == null && !sdkSizesComplete) {
                Logger.warn("CameraManagerHelper", "setupCameraOutputs: null config map, quit.");
                reportSetupFailure("null config map");
                return false;
            }

            final Size[] jpegOutputSizes = sdkSizesComplete
                    ? sdkCaptureSizes.toArray(new Size[0])
                    : (map != null ? map.getOutputSizes(ImageFormat.JPEG) : null);

            if (jpegOutputSizes == null || jpegOutputSizes.length == 0) {
                Logger.warn("CameraManagerHelper", "setupCameraOutputs: no JPEG output sizes for camera=" + activeCameraId);
                reportSetupFailure("No JPEG output sizes");
                return false;
            }

            final Size[] previewOutputSizes = sdkSizesComplete
                    ? sdkPreviewSizes.toArray(new Size[0])
                    : (map != null ? map.getOutputSizes(SurfaceTexture.class) : null);

            if (previewOutputSizes == null || previewOutputSizes.length == 0) {
                Logger.warn("CameraManagerHelper", "setupCameraOutputs: no preview output sizes for camera=" + activeCameraId);
                reportSetupFailure("No preview output sizes");
                return false;
            }

            // jpegOutputSizes was checked non-empty above, so Collections.max cannot throw
            // NoSuchElementException.
            final Size largestPicture = Collections.max(Arrays.asList(jpegOutputSizes), new KeyedComparator(0));
            final boolean physicalRawCapabilityReported = map != null
                    && hasRequestCapability(activeCameraCharacteristics, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW);
            final boolean rawCapabilityReported = CameraPolicy.isStableAndNotBlocked(rawOutputEnabled, physicalRawCapabilityReported, rawSessionDisabled);
            final Size[] rawOutputSizes = rawCapabilityReported ? map.getOutputSizes(ImageFormat.RAW_SENSOR) : null;
            final boolean yuvEnabled = CameraPolicy.needsRetry(realtimePreviewOutputEnabled, analysisUnavailable, zslSessionDisabled,
                    isRealtimePreviewSurfaceAvailable(), analysisDeliveryEnabled || analysisOutputPrepared || analysisUnavailable);
            yuvOutputEnabled = yuvEnabled;
            final Size[] analysisOutputSizes = map != null && yuvEnabled
                    ? map.getOutputSizes(ImageFormat.YUV_420_888) : null;
            Logger.info("CameraManagerHelper", "setupCameraOutputs: streamConfig camera=" + activeCameraId
                    + ", requestedTexture=" + width + "x" + height
                    + ", jpegSizes=" + describeSizes(Arrays.asList(jpegOutputSizes))
                    + ", previewSizes=" + describeSizes(Arrays.asList(previewOutputSizes))
                    + ", rawSupported=" + rawCapabilityReported
                    + ", rawOutputEnabled=" + rawOutputEnabled
                    + ", jpegOutputEnabled=" + jpegOutputEnabled
                    + ", rawSizes=" + (rawOutputSizes == null ? "null" : describeSizes(Arrays.asList(rawOutputSizes)))
                    + ", yuvSizes=" + (analysisOutputSizes == null ? "null" : describeSizes(Arrays.asList(analysisOutputSizes)))
                    + ", realtimePreviewOutputEnabled=" + realtimePreviewOutputEnabled
                    + ", cameraAnalysisFrameDeliveryEnabled=" + analysisDeliveryEnabled
                    + ", cameraAnalysisOutputPrepared=" + analysisOutputPrepared
                    + ", realtimePreviewSurfaceAvailable=" + isRealtimePreviewSurfaceAvailable()
                    + ", zslSessionDisabled=" + zslSessionDisabled
                    + ", zslPreviewAnalysisEnabled=false");

            final Size optimalRawSize;
            final ImageReader newRawReader;
            if (rawOutputSizes != null && rawOutputSizes.length > 0) {
                // Guarded by the length check, so max always has at least one element.
                optimalRawSize = Collections.max(Arrays.asList(rawOutputSizes), new KeyedComparator(0));
                // The RAW reader holds up to 3 images. No listener is attached here; only the
                // handler is given.
                newRawReader = ImageReader.newInstance(optimalRawSize.getWidth(), optimalRawSize.getHeight(), ImageFormat.RAW_SENSOR, 3);
                newRawReader.setOnImageAvailableListener(null, stillCaptureHandler);
            } else {
                if (rawCapabilityReported) {
                    Logger.warn("CameraManagerHelper", "setupCameraOutputs: RAW capability exists but RAW_SENSOR sizes are empty.");
                }
                optimalRawSize = null;
                newRawReader = null;
            }

            // CONTROL_ZOOM_RATIO_RANGE exists from API 30 on.
            final Range<Float> cameraZoomRange = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                    ? null : activeCameraCharacteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
            // This is null before API 30 or when the key is absent, and is passed on to the scale
            // factor computation as null.
            final Float maxZoomRatio = cameraZoomRange != null ? cameraZoomRange.getUpper() : null;
            final float opticalSmallSizeScaleRatio = LumaUtils.computeScaleFactor(optimalCameras, maxZoomRatio, buildDeviceInfo(cameraLensInfo), activeCameraId);

            final boolean advertisedFlash = selectedItem.enabled;
            // The home record is looked up only for the back facing. For the front facing, both
            // logicalHome and separate ultra-wide routing are therefore false.
            final FocalLengthRecord homeRecord = isBack ? cameraLensInfo.homeRecord(optimalCameras) : null;
            final boolean logicalHome = homeRecord != null && homeRecord.enabled;
            final boolean separateUltraWidePhysicalRouting = selection.route() != null
                    && selection.route().kind == 6
                    && homeRecord != null
                    && !activeCameraId.equals(homeRecord.cameraId);
            final String manufacturer = Build.MANUFACTURER;
            final String brand = Build.BRAND;
            final boolean rawPhysicalRouting = selection.route() != null && selection.route().kind == 2;
            final boolean flashEffective = CameraPolicy.allowsHuaweiOverride(
                    isBack, rawPhysicalRouting, separateUltraWidePhysicalRouting, advertisedFlash, logicalHome);
            // True when flash is treated as available even though the selected camera itself does
            // not advertise it.
            final boolean rawFlashInherited = flashEffective && !advertisedFlash;
            Logger.info("CameraManagerHelper", "setupCameraOutputs: flashCapability camera="
                    + activeCameraId + ", advertised=" + advertisedFlash
                    + ", logicalHome=" + logicalHome
                    + ", rawPhysicalRouting=" + rawPhysicalRouting
                    + ", separateUltraWidePhysicalRouting=" + separateUltraWidePhysicalRouting
                    + ", huaweiRawInherited=" + rawFlashInherited
                    + ", effective=" + flashEffective);

            final Size nativePreviewAspectRatio = reduceAspectRatio(largestPicture.getWidth(), largestPicture.getHeight());
            final Size textureAspectRatio = reduceAspectRatio(width, height);
            final Size preferredPreviewAspectRatio = choosePreviewAspectRatio(textureAspectRatio, selectedSensorOrientation, nativePreviewAspectRatio);
            // Texture dimensions mapped into the sensor's orientation.
            final int[] sensorOrientedTexture = CameraPolicy.orientedSize(width, height, selectedSensorOrientation);

            Logger.info("CameraManagerHelper", "setupCameraOutputs: selecting preview, requestedTexture="
                    + width + "x" + height
                    + ", targetPreview=" + sensorOrientedTexture[0] + "x" + sensorOrientedTexture[1]
                    + ", largestJpeg=" + largestPicture
                    + ", textureAspectRatio=" + textureAspectRatio
                    + ", nativePreviewAspectRatio=" + nativePreviewAspectRatio
                    + ", preferredPreviewAspectRatio=" + preferredPreviewAspectRatio
                    + ", sensorOrientation=" + selectedSensorOrientation
                    + ", textureState=" + describeTextureView(textureView));

            // Compared against the sensor-oriented texture size, so that portrait textures match
            // landscape sensor sizes.
            Size optimalPreviewSize = chooseOptimalSize(previewOutputSizes,
                    sensorOrientedTexture[0], sensorOrientedTexture[1], preferredPreviewAspectRatio);

            // Camera "3" on the back facing may use a 3840x2880 preview when the zoom profile asks for it.
            if (buildDeviceInfo(cameraLensInfo).prefersFullResolutionPreview() && isBack
                    && !rawStyleZoomRouting && "3".equals(activeCameraId)) {
                // The full-resolution preview replaces the chosen size only if exactly 3840x2880
                // is listed. Otherwise the chooseOptimalSize result is kept.
                for (Size s : previewOutputSizes) {
                    if (s.getWidth() == 3840 && s.getHeight() == 2880) {
                        optimalPreviewSize = s;
                        break;
                    }
                }
            }

            Size maxRealtimeFrameSize = chooseAnalysisSize(analysisOutputSizes, optimalPreviewSize);

            // The buffer is built before the reader, because the catch below needs it to exist so
            // that it can close it.
            ImageBuffer nextAnalysisBuffer = new ImageBuffer(analysisModeFor(maxRealtimeFrameSize));
            ImageReader newYuvReader = null;
            if (maxRealtimeFrameSize != null) {
                try {
                    newYuvReader = ImageReader.newInstance(
                            maxRealtimeFrameSize.getWidth(), maxRealtimeFrameSize.getHeight(),
                            ImageFormat.YUV_420_888, 3);
                    Logger.info("CameraManagerHelper", "setupCameraOutputs: YUV reader size=" + maxRealtimeFrameSize
                            + ", maxImages=3, zslAnalysis=false");
                    // The background thread is started only after the YUV reader has been created.
                    startZslBackgroundThread();
                    final boolean applyMainCameraBrightnessFix = isFacingEligible(isBack);
                    // A new analysis generation is taken before the listener is attached, so the
                    // listener carries a value that no earlier reader's listener holds.
                    final long sessionFrameCounter = analysisGeneration.incrementAndGet();
                    // Reset before the new reader can deliver a frame, so no frame index from the
                    // previous reader carries over.
                    lastAnalysisFrame.set(-1L);
                    newYuvReader.setOnImageAvailableListener(new YuvImageListener(this, selectedSensorOrientation,
                            applyMainCameraBrightnessFix, sessionFrameCounter, generation), zslBackgroundHandler);
                } catch (IllegalArgumentException | IllegalStateException e) {
                    Logger.warn("CameraManagerHelper", "setupCameraOutputs: create realtime preview/ZSL YUV reader failed.", e);
                    // The buffer built for the failed size is closed before it is replaced.
                    // Setting the size to null also makes yuvSize publish as null below.
                    nextAnalysisBuffer.close();
                    nextAnalysisBuffer = new ImageBuffer(6);
                    reportAnalysisUnavailable("yuv_reader_create_failed");
                    maxRealtimeFrameSize = null;
                    newYuvReader = null;
                }
            } else if (yuvEnabled) {
                reportAnalysisUnavailable("yuv_output_size_unavailable");
            }

            ImageReader newJpegReader = null;
            if (jpegOutputEnabled) {
                // The JPEG reader holds up to 2 images. When JPEG output is disabled it stays
                // null, and the old reader is still closed below.
                newJpegReader = ImageReader.newInstance(largestPicture.getWidth(), largestPicture.getHeight(), ImageFormat.JPEG, 2);
                newJpegReader.setOnImageAvailableListener(null, stillCaptureHandler);
            }

            // Publish the new readers first, then close the old ones.
            final ImageReader oldJpeg = jpegReader;
            final ImageReader oldRaw = rawReader;
            final ImageReader oldYuv = yuvReader;
            final ImageBuffer oldAnalysisBuffer = cameraLog;

            jpegReader = newJpegReader;
            rawReader = newRawReader;
            yuvReader = newYuvReader;
            cameraLog = nextAnalysisBuffer;
            // These record which outputs the readers just built actually cover, so later changes
            // to the enabled flags can be told apart from what is configured.
            rawOutputConfigured = rawOutputEnabled;
            jpegOutputConfigured = jpegOutputEnabled;
            // Each old reader is closed in its own try, so a failing close is logged and does not
            // stop the others from closing or abort setup.
            if (oldJpeg != null) {
                try {
                    oldJpeg.close();
                } catch (Exception e) {
                    Logger.warn("CameraManagerHelper", "setupCameraOutputs: close old JPEG reader failed.", e);
                }
            }
            if (oldRaw != null) {
                try {
                    oldRaw.close();
                } catch (Exception e) {
                    Logger.warn("CameraManagerHelper", "setupCameraOutputs: close old RAW reader failed.", e);
                }
            }
            if (oldYuv != null) {
                try {
                    oldYuv.close();
                } catch (Exception e) {
                    Logger.warn("CameraManagerHelper", "setupCameraOutputs: close old YUV reader failed.", e);
                }
            }
            if (oldAnalysisBuffer != null) oldAnalysisBuffer.close();

            // This must run before cameraId is overwritten below, because it compares the previous
            // id with the new one. On a switch, AWB capability flags are cleared and the last AWB
            // result goes back to 5500 K with zero tint.
            if (shouldResetWhiteBalance(this.cameraId, activeCameraId)) {
                autoCalibrated = false;
                cctSupported = false;
                awbLocked = false;
                awbLockSupported = false;
                lastAwbKelvin = 5500;
                lastAwbTint = 0;
            }
            // Assigned only after the white balance check above has read the old value.
            this.cameraId = activeCameraId;
            onCameraIdApplied(activeCameraId);
            this.sensorOrientation = selectedSensorOrientation;
            zoomState.setScaleFactor(opticalSmallSizeScaleRatio);
            this.flashAvailable = flashEffective;
            this.flashAdvertised = advertisedFlash;
            this.huaweiRawInherited = rawFlashInherited;
            this.previewSize = this.previewSize2 = optimalPreviewSize;
            this.jpegSize = largestPicture;
            this.rawSize = optimalRawSize;
            this.yuvSize = maxRealtimeFrameSize;
            // RAW counts as available only when a reader was actually created, not merely when RAW
            // is reported.
            this.rawAvailable = (newRawReader != null);
            // Always false after this method runs.
            this.zslAvailable = false;
            this.cameraCharacteristics = activeCameraCharacteristics;
            this.zoomRatioRange = cameraZoomRange;
            // A lens switch (facing change) brings the kept zoom into the new camera's zoom range
            // (the back camera's 0.6x lies outside the front camera's) before the UI report and
            // the preview request read it.
            if (toggleCameraPending.get() && cameraZoomRange != null) {
                zoomState.zoom = cameraZoomRange.clamp(zoomState.zoom);
            }
            loadLensInfo();

            this.processingOptions = CameraPolicy.readCapabilities(activeCameraCharacteristics);
            colorSpaceLocked = false;
            colorSpaceName = preferredColorSpace(activeCameraCharacteristics);
            colorSpaceDescription = describeColorSpaces(activeCameraCharacteristics);
            this.displayP3Supported = supportsDisplayP3(activeCameraCharacteristics);
            // Cleared under the map's own monitor on every rebuild of the outputs.
            synchronized (cachedRecords) {
                this.cachedRecords.clear();
            }

            final CameraCaptureActivity callback = this.callbackActivity;
            // The zoom update is posted to the UI thread, but the flash update runs on the calling
            // thread.
            if (callback != null) {
                float zoomLevel = zoomState.zoom;
                float maxFocal = zoomState.maxFocal;
                callback.runOnUiThread(new ZoomUpdateTask(callback, isBack, zoomLevel, maxFocal));
                this.callbackActivity.updateFlashAvailability(flashAvailable);
            }

            Logger.info("CameraManagerHelper", "setupCameraOutputs: maxFocal=" + zoomState.maxFocal
                    + ", camera=" + this.cameraId
                    + ", sensorOrientation=" + this.sensorOrientation
                    + ", requestedTexture=" + width + "x" + height
                    + ", jpeg=" + largestPicture
                    + ", jpegOutputEnabled=" + jpegOutputEnabled
                    + ", preview=" + optimalPreviewSize
                    + ", yuv=" + maxRealtimeFrameSize
                    + ", realtimePreviewOutputEnabled=" + realtimePreviewOutputEnabled
                    + ", textureAspectRatio=" + textureAspectRatio
                    + ", previewNativeAspectRatio=" + nativePreviewAspectRatio
                    + ", preferredPreviewAspectRatio=" + preferredPreviewAspectRatio
                    + ", rawAvailable=" + rawAvailable
                    + ", zslAvailable=" + zslAvailable
                    + ", rawSize=" + rawSize
                    + ", yuvSize=" + yuvSize
                    + ", rawSessionDisabled=" + rawSessionDisabled
                    + ", zslPreviewAnalysisEnabled=false");
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            Logger.error("CameraManagerHelper", "setupCameraOutputs: " + e.getMessage(), e);
            reportSetupFailure("Camera setup failed: " + e.getMessage());
            return false;
        }
        return true;
    }

    /** Upper bound of the lens zoom range, or 1.0 when unknown. */
    public final float getMaxZoomRatio() {
        final CameraLensInfo lensInfo = zoomState.lensInfo;
        final Range zoomRange = lensInfo != null ? lensInfo.zoomRange : null;
        // Returns 1.0 when either lensInfo or its range is null.
        return zoomRange == null ? 1.0f : (Float) zoomRange.getUpper();
    }

    /** One-line summary of the camera state for logs. */
    public final String describeState() {
        return "cameraId=" + cameraId
                + ", isBack=" + isBack
                + ", previewSize=" + previewSize
                + ", texture=" + describeTextureView(textureView)
                + ", lifecycleGeneration=" + lifecycleGeneration.get()
                + ", sessionGeneration=" + sessionGeneration
                + ", isOpening=" + openInProgress
                + ", sessionConfigured=" + sessionConfigured
                + ", previewRestartInFlight=" + previewRestartInFlight.get()
                + ", switchReleaseInFlight=" + switchReleaseInFlight.get()
                + ", rawStyleZoomRouting=" + rawStyleZoomRouting
                + ", realtimePreviewOutput=" + realtimePreviewOutputEnabled
                + ", realtimeReconfigurationPending=" + realtimeReconfigurationPending
                + ", pendingReopen=" + describeCloseRequest((PendingClose) activeReopen.get())
                + ", awbEnabled=" + awbEnabled
                + ", kelvin=" + kelvin
                + ", tint=" + tint
                + ", evIndex=" + evIndex
                + ", wbPath=" + whiteBalancePath;
    }

    /** Rotation to write into captured JPEGs, from sensor orientation and device rotation. */
    public final int getJpegOrientation() {
        // The result stays in 0..359 when both orientations are in that range.
        int jpegOrientation;
        if (isBack) {
            // Java's % keeps the sign of the left operand, so 360 is added first to keep the
            // result in 0..359 for inputs in that range. Example: sensor 90, device 270 gives (90
            // - 270 + 360) % 360 = 180.
            jpegOrientation = (sensorOrientation - physicalOrientation + 360) % 360;
        } else {
            // Front sensors are mirrored, so the device rotation is added rather than subtracted.
            // Example: sensor 270, device 90 gives 360 % 360 = 0.
            jpegOrientation = (sensorOrientation + physicalOrientation) % 360;
        }
        Logger.info("CameraManagerHelper", "getJpegOrientation: sensor=" + sensorOrientation
                + ", physical=" + physicalOrientation
                + " -> " + jpegOrientation);
        return jpegOrientation;
    }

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
        boolean huaweiFlashForcedProcessed = manualAeUsesFlashApi && CameraPolicy.isHuawei();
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

  public final CameraLensInfo loadLensInfo() {
    LensOptics backOptics = backLensOptics;
    LensOptics frontOptics = frontLensOptics;
    boolean front = this.frontFacing;
    Range range = zoomRatioRange;
    List lenses = this.calibrationCandidates;
    Set logicalIds = this.logicalCameraIds;
    Set physicalIds = this.physicalCameraIds;
    Set auxIds = this.auxCameraIds;
    LensOptics optics;
    if (front) {
      optics = frontOptics;
    } else {
      optics = backOptics;
    }
    // Main lens: closest to a 26 mm equivalent focal length, preferring lenses that zoom below 0.9x.
    CameraLensInfo mainLens = null;
    float mainDistance = Float.MAX_VALUE;
    for (CameraLensInfo candidate : (List<CameraLensInfo>) lenses) {
      if (candidate.frontFacing == front) {
        float[] focalLengths = candidate.focalLengths;
        if (focalLengths.length != 0) {
          float distance = Float.MAX_VALUE;
          for (float focalLength : focalLengths) {
            // Distance is taken on the cropped focal length. With crop factor 6.0, a 4.3 mm lens
            // gives 25.8 mm, a distance of 0.2. The nearest of a lens's focal lengths counts.
            distance = Math.min(distance, Math.abs(focalLength * candidate.cropFactor - 26.0F));
          }
          Float candidateMinZoom = candidate.controlMinZoom;
          if (candidateMinZoom == null) {
            candidateMinZoom = candidate.minZoom;
          }
          Float mainMinZoom;
          if (mainLens != null) {
            mainMinZoom = mainLens.controlMinZoom;
            if (mainMinZoom == null) {
              mainMinZoom = mainLens.minZoom;
            }
          } else {
            mainMinZoom = null;
          }
          int candidateUltraWide;
          if (candidateMinZoom != null && candidateMinZoom < 0.9F) {
            candidateUltraWide = 1;
          } else {
            candidateUltraWide = 0;
          }
          int mainUltraWide;
          if (mainLens != null && mainMinZoom != null && mainMinZoom < 0.9F) {
            mainUltraWide = 1;
          } else {
            mainUltraWide = 0;
          }
          int tie = mainLens != null && Math.abs(distance - mainDistance) <= 0.1F ? 1 : 0;
          // A candidate replaces the current main lens when none is chosen yet, when it can zoom
          // below 0.9x and the current one cannot, or when both are in the same class and it is
          // more than 0.1 mm closer to 26 mm, or within 0.1 mm and has a higher score. A lens that
          // cannot zoom below 0.9x never displaces one that can.
          if (mainLens == null
              || candidateUltraWide != mainUltraWide && candidateUltraWide != 0
              || candidateUltraWide == mainUltraWide
                  && (distance < mainDistance - 0.1F || tie != 0 && candidate.score > mainLens.score)) {
            mainDistance = distance;
            mainLens = candidate;
          }
        }
      }
    }
    // Lens whose focal length is closest to the current optics' focal length.
    float targetFocalLength;
    CameraLensInfo focalLens;
    // Raw focal lengths are compared with the optics' focal length, without the crop factor. This
    // is skipped when optics is absent or its focal length is not positive. On a tie the earliest
    // lens is kept.
    if (optics != null && !((targetFocalLength = optics.focalLength) <= 0.0F)) {
      focalLens = null;
      float focalDistance = Float.MAX_VALUE;
      for (CameraLensInfo candidate : (List<CameraLensInfo>) lenses) {
        if (candidate.frontFacing != front) {
          continue;
        }
        float[] focalLengths = candidate.focalLengths;
        for (float focalLength : focalLengths) {
          float abs = Math.abs(focalLength - targetFocalLength);
          if (focalLens == null || abs < focalDistance) {
            focalLens = candidate;
            focalDistance = abs;
          }
        }
      }
    } else {
      focalLens = null;
    }
    Float minZoom;
    if (mainLens != null) {
      minZoom = mainLens.controlMinZoom;
      if (minZoom == null) {
        minZoom = mainLens.minZoom;
      }
    } else {
      minZoom = null;
    }
    Float maxZoom;
    if (mainLens != null) {
      maxZoom = mainLens.controlMaxZoom;
      if (maxZoom == null) {
        maxZoom = mainLens.maxZoom;
      }
    } else {
      maxZoom = null;
    }
    // The zoom range is the union of the main and focal lenses' ranges. For each lens the control
    // zoom limits are preferred over the plain ones.
    if (focalLens != null) {
      Float focalMinZoom = focalLens.controlMinZoom;
      if (focalMinZoom == null) {
        focalMinZoom = focalLens.minZoom;
      }
      if (minZoom == null) {
        minZoom = focalMinZoom;
      } else if (focalMinZoom != null) {
        minZoom = Math.min(minZoom.floatValue(), focalMinZoom.floatValue());
      }
      Float focalMaxZoom = focalLens.controlMaxZoom;
      if (focalMaxZoom == null) {
        focalMaxZoom = focalLens.maxZoom;
      }
      if (maxZoom == null) {
        maxZoom = focalMaxZoom;
      } else if (focalMaxZoom != null) {
        maxZoom = Math.max(maxZoom.floatValue(), focalMaxZoom.floatValue());
      }
    }
    // The range is null unless both bounds are known.
    Range zoomRange = minZoom != null && maxZoom != null ? new Range<>(minZoom, maxZoom) : null;
    // Default zoom prefers the focal lens, while the camera id below prefers the main lens.
    float defaultZoom =
        focalLens != null ? focalLens.defaultZoom : mainLens != null ? mainLens.defaultZoom : 1.0F;
    String selectedCameraId;
    if (mainLens != null) {
      selectedCameraId = mainLens.cameraId;
    } else if (focalLens != null) {
      selectedCameraId = focalLens.cameraId;
    } else {
      selectedCameraId = null;
    }
    boolean logicalMultiCamera;
    if (mainLens != null && mainLens.logicalMultiCamera) {
      logicalMultiCamera = true;
    } else {
      logicalMultiCamera = false;
    }
    // Focal lengths of a logical camera relative to its lens nearest 26 mm equivalent.
    float[] relativeFocalLengths;
    if (mainLens != null) {
      boolean logical = mainLens.logicalMultiCamera;
      float[] focalLengths = mainLens.focalLengths;
      if (logical && focalLengths.length > 1) {
        float baseFocalLength = 0.0F;
        float baseDistance = Float.MAX_VALUE;
        for (float focalLength : focalLengths) {
          float abs = Math.abs(mainLens.cropFactor * focalLength - 26.0F);
          // The first entry is always taken as the starting base.
          if (baseFocalLength <= 0.0F || abs < baseDistance) {
            baseDistance = abs;
            baseFocalLength = focalLength;
          }
        }
        if (baseFocalLength <= 0.0F) {
          relativeFocalLengths = new float[0];
        } else {
          // Example: focal lengths 2.2, 5.6 and 15 mm, with 5.6 mm nearest 26 mm after cropping,
          // give 0.39, 1.0 and 2.68.
          relativeFocalLengths = new float[focalLengths.length];
          for (int index = 0; index < focalLengths.length; index++) {
            relativeFocalLengths[index] = focalLengths[index] / baseFocalLength;
          }
        }
      } else {
        relativeFocalLengths = new float[0];
      }
    } else {
      relativeFocalLengths = new float[0];
    }
    // This takes the first front-facing lens whose control zoom limits are both finite, with the
    // minimum positive and the maximum not below it. It does not depend on the current facing.
    // Unlike the ranges above, plain minZoom and maxZoom are not used as a fallback. With no
    // match, all three values are null.
    Iterator iterator = lenses.iterator();
    ValueTriple frontZoomRange;
    while (true) {
      if (!iterator.hasNext()) {
        frontZoomRange = new ValueTriple((Object) null, (Object) null, (Object) null);
        break;
      }
      CameraLensInfo candidate = (CameraLensInfo) iterator.next();
      Float candidateMinZoom = candidate.controlMinZoom;
      Float candidateMaxZoom = candidate.controlMaxZoom;
      if (candidate.frontFacing
          && candidateMinZoom != null
          && candidateMaxZoom != null
          && Float.isFinite(candidateMinZoom)
          && Float.isFinite(candidateMaxZoom)
          && candidateMinZoom > 0.0F
          && candidateMaxZoom >= candidateMinZoom) {
        frontZoomRange = new ValueTriple(candidate.cameraId, candidateMinZoom, candidateMaxZoom);
        break;
      }
    }
    float opticsFocalLength;
    float opticsZoomRatio;
    if (optics != null && (opticsFocalLength = optics.focalLength) > 0.0F) {
      // Example: a 26 mm equivalent over a 4.3 mm focal length gives about 6.05.
      opticsZoomRatio = optics.equivalentFocalLength / opticsFocalLength;
    } else {
      opticsZoomRatio = 1.0F;
    }
    if (range != null) {
      Math.max(opticsZoomRatio, ((Float) range.getUpper()).floatValue());
    }
    CameraLensInfo selection =
        new CameraLensInfo(
            backOptics,
            frontOptics,
            zoomRange,
            selectedCameraId,
            defaultZoom,
            logicalMultiCamera,
            relativeFocalLengths,
            logicalIds,
            physicalIds,
            auxIds,
            (String) frontZoomRange.first,
            (Float) frontZoomRange.second,
            (Float) frontZoomRange.third);
    // The selection is also stored in zoomState as a side effect.
    selection.focalTable = backCameras;
    zoomState.lensInfo = selection;
    return selection;
  }

  /**
   * A session counts as stale once release starts, once its id is no longer current, or while the
   * device, session, request builder or configuration is missing.
   */
  public final boolean isSessionStale(int session) {
    return releasing
        || !isCurrentSession(session)
        || releaseRequested.get()
        || cameraDevice == null
        || captureSession2 == null
        || requestBuilder == null
        || !sessionConfigured;
  }

  /**
   * Nothing is written when the step is unknown or either part of it is not positive.
   */
  public final void putExposureCompensation(Map data, int sign) {
    Rational step = getExposureCompensationStep2();
    if (step != null) {
      int stepNumerator = step.getNumerator();
      int stepDenominator = step.getDenominator();
      String valueText;
      if (stepNumerator > 0 && stepDenominator > 0) {
        // Long arithmetic keeps the product from overflowing int, and sign scales the step. Step
        // 1/3 with sign -2 gives "-2/3". Step 1/2 with sign 2 reduces to "1/1". Sign 0 gives
        // "0/1".
        long numerator = (long) sign * stepNumerator;
        long denominator = stepDenominator;
        // Greatest common divisor of the exposure bias fraction.
        long gcd = Math.abs(numerator);
        long remainder;
        for (long divisor = denominator; divisor != 0L; divisor = remainder) {
          remainder = gcd % divisor;
          gcd = divisor;
        }
        if (gcd == 0L) {
          gcd = 1L;
        }
        valueText = numerator / gcd + "/" + denominator / gcd;
      } else {
        valueText = null;
      }
      if (valueText != null) {
        data.put("exposure_compensation_step", step.getNumerator() + "/" + step.getDenominator());
        data.put("exposure_bias_value", valueText);
        return;
      }
    }
  }

  public final boolean hasHonorAeQuirk() {
    // This applies only in a non-zero capture mode with flash "off". It matches either the
    // manufacturer or the brand, case-insensitively.
    if (captureMode != 0 && "off".equals(flashMode)) {
      return "honor".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.BRAND);
    }
    return false;
  }

  public final boolean isAwbLockSupported() {
    CameraCharacteristics characteristics = cameraCharacteristics;
    if (characteristics == null) return false;
    Boolean available = characteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE);
    return Boolean.TRUE.equals(available);
  }

  public final boolean hasCapability(int mode) {
    CameraCharacteristics characteristics = cameraCharacteristics;
    if (characteristics != null) {
      int[] availableAwbModes =
          characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
      if (availableAwbModes != null) {
        for (int availableMode : availableAwbModes) {
          if (availableMode == mode) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public final boolean isReadyToCapture() {
    return cameraDevice != null && cameraId != null;
  }

  public final void reportRequestRoute(boolean localWhiteBalancePathChanged, boolean warmState) {
    // whiteBalancePath must be non-null, because it is dereferenced before the try block.
    String route = this.whiteBalancePath;
    boolean autoRoute = route.contains("auto");
    int previewCorrection = 0;
    int halOwned;
    // The request counts as HAL-owned for any route containing "auto", any "neutral_" route and
    // the two named native neutral routes.
    if (!autoRoute
        && !route.startsWith("neutral_")
        && !"vivo_s50_front_native_neutral".equals(route)
        && !"oppo_find_x9_ultra_native_neutral".equals(route)) {
      halOwned = 0;
    } else {
      halOwned = 1;
    }
    String manufacturer = Build.MANUFACTURER;
    String brand = Build.BRAND;
    boolean huawei = CameraPolicy.isHuawei();
    String requestedAwbState;
    if (!autoWhiteBalance && !halAutoWhiteBalance) {
      // The Huawei locked route is tested before halOwned because its name contains "auto", which
      // would otherwise report it as continuous_auto.
      if (route.startsWith("huawei_native_locked_auto")) {
        requestedAwbState = "locked_auto";
      } else if (halOwned != 0) {
        requestedAwbState = "continuous_auto";
      } else {
        requestedAwbState = "manual";
      }
    } else {
      requestedAwbState = "continuous_auto";
    }
    WhiteBalanceTelemetry telemetry = whiteBalanceTelemetry;
    boolean front = this.frontFacing;
    String whiteBalanceMode;
    if (autoWhiteBalance) {
      whiteBalanceMode = "auto";
    } else {
      whiteBalanceMode = "locked";
    }
    String requestContext;
    if (localWhiteBalancePathChanged) {
      requestContext = "preview";
    } else {
      requestContext = "capture";
    }
    int kelvin = this.manualKelvin;
    int tint = this.manualTint;
    int snapshotAvailable;
    if (getActiveSnapshot() != null) {
      snapshotAvailable = 1;
    } else {
      snapshotAvailable = 0;
    }
    int cctSupported = supportsColorTemperature() ? 1 : 0;
    String gainsLayout;
    if (halOwned != 0) {
      gainsLayout = "hal_owned";
    } else if (huawei) {
      gainsLayout = "huawei_normalized_rggb";
    } else {
      gainsLayout = "rggb";
    }
    if (localWhiteBalancePathChanged && huawei && !autoWhiteBalance) {
      previewCorrection = 1;
    }
    // Any failure while building or sending the report is swallowed, so the caller never sees it.
    try {
      if (!CaptureState.whiteBalanceModes.contains(whiteBalanceMode)) {
        whiteBalanceMode = "locked";
      }
      if (!CaptureState.whiteBalanceRoutes.contains(route)) {
        route = "unknown";
      }
      if (!CaptureState.requestContexts.contains(requestContext)) {
        requestContext = "preview";
      }
      if (!CaptureState.awbStates.contains(requestedAwbState)) {
        requestedAwbState = "unknown";
      }
      if (!CaptureState.gainsLayouts.contains(gainsLayout)) {
        gainsLayout = "unknown";
      }
      int clampedKelvin = Math.min(9800, Math.max(1800, kelvin));
      int clampedTint = Math.min(50, Math.max(-50, tint));
      // Preview reports are only sent when this key changes.
      int reportKey =
          ((((((((((527 + CaptureState.cameraRoleName(front).hashCode()) * 31
                                                      + whiteBalanceMode.hashCode())
                                                  * 31
                                              + route.hashCode())
                                          * 31
                                      + (clampedKelvin < 4500
                                              ? "cold"
                                              : clampedKelvin > 6500 ? "warm" : "neutral")
                                          .hashCode())
                                  * 31
                              + (clampedTint < -5
                                      ? "negative"
                                      : clampedTint > 5 ? "positive" : "neutral")
                                  .hashCode())
                          * 31
                      + requestedAwbState.hashCode())
                  * 31
                  + snapshotAvailable)
              * 31
              + cctSupported)
              * 31
              + gainsLayout.hashCode())
              * 31
              + previewCorrection)
              * 31
              + (warmState ? 1 : 0);
      // Only preview reports are deduplicated, and only against the last preview key. Capture
      // reports are sent every time.
      if ("preview".equals(requestContext)) {
        synchronized (telemetry) {
          if (telemetry.hasLastPreviewKey && reportKey == telemetry.lastPreviewKey) {
            return;
          }
          telemetry.lastPreviewKey = reportKey;
          telemetry.hasLastPreviewKey = true;
        }
      }
      Map map = new LinkedHashMap<>();
      map.put("camera_role", CaptureState.cameraRoleName(front));
      map.put("white_balance_mode", whiteBalanceMode);
      map.put("request_route", route);
      map.put("request_context", requestContext);
      map.put("kelvin", clampedKelvin);
      map.put("tint", clampedTint);
      map.put("requested_awb_state", requestedAwbState);
      map.put("snapshot_available", snapshotAvailable != 0);
      map.put("cct_supported", cctSupported != 0);
      map.put("gains_layout", gainsLayout);
      map.put("preview_correction", previewCorrection != 0);
      // warmState sends a plain event. Otherwise the event is recorded as failed with
      // "request_rejected".
      if (warmState) {
        Tracer.emit(CaptureState.whiteBalanceEvent, new TelemetryPayloadSupplier(map, 5));
        return;
      }
      Tracer.begin(CaptureState.whiteBalanceEvent, new TelemetryPayloadSupplier(map, 5))
          .fail("request_rejected");
    } catch (Throwable throwable) {}
  }

  public final boolean supportsColorTemperature() {
    // This requires API 36, a reported color temperature range and color correction mode 3.
    if (Build.VERSION.SDK_INT >= 36) {
      CameraCharacteristics characteristics = cameraCharacteristics;
      if (characteristics != null
          && characteristics.get(KeyFactory.colorTemperatureRangeKey())
              != null
          && supportsColorCorrectionMode(3)) {
        return true;
      }
    }
    return false;
  }

  public final void notifyPreviewFailure(String reason) {
    TextureView texture = this.textureView;
    ThreadPools.executeNamed("camera.lifecycle.release", new f_2(this, 6, texture, reason));
  }

  public final boolean shouldUseHighIso(boolean raw) {
    float zoom = zoomState.zoom;
    float requestZoom = zoomState.zoom;
    // The target is resolved for the current zoom ratio. Whatever the zoom, RAW is required for a
    // true result.
    ZoomRequest request = buildCaptureParams(3, requestZoom, false, false);
    SettingsEntry target = (SettingsEntry) AlignmentBackend.Companion.resolveDisplayDecision(request).target;
    int highMagnification = target != null && target.kind == 7 ? 1 : 0;
    return raw && (zoom >= 5.0F || highMagnification != 0);
  }

  public final boolean supportsColorCorrectionMode(int mode) {
    if (cameraCharacteristics == null) return false;
    if (Build.VERSION.SDK_INT < 36) {
      // Below API 36 the available-modes key cannot be read, so only the transform-matrix mode is
      // reported as supported.
      return mode == CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX;
    }
    int[] modes =
        cameraCharacteristics.get(KeyFactory.availableColorCorrectionModesKey());
    if (modes == null) return false;
    for (int availableMode : modes) if (availableMode == mode) return true;
    return false;
  }

  public final void recoverSamsungFlashFlip(
      RawJpegCaptureCoordinator request, int generation, AtomicBoolean handled, String status) {
    // The flag makes this run at most once per flag, even if several callbacks report the stuck
    // flash.
    if (!handled.compareAndSet(false, true)) {
      return;
    }
    Logger.warn(
        "CameraManagerHelper",
        "Samsung Flip5 flash remains active; force Camera2 reopen, status=".concat(status));
    request.cancelCapture(status);
    reopenCamera(request, generation);
    notifyPreviewFailure("samsung_flip5_flash_off_".concat(status));
  }

  /**
   * baseEv is clamped to the device's AE compensation range. It is returned unchanged when there
   * is no open device or camera id, or the range cannot be read.
   */
  public final int compensateExposure(int baseEv) {
    CameraDevice device = this.cameraDevice;
    Range range = null;
    if (device != null) {
      String id = cameraId;
      if (id != null) {
        try {
          range =
              getCameraCharacteristics2(id).get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        } catch (Exception exception) {
          Logger.error(
              "CameraManagerHelper",
              "getNullableExposureCompensationRange: " + exception.getMessage(),
              exception);
        }
      }
    }
    if (range == null) {
      return baseEv;
    }
    return clampInt(baseEv, (Integer) range.getLower(), (Integer) range.getUpper());
  }

  public final boolean isCurrentSession(int session) {
    return sessionId.get() == session;
  }

  public final void clearSystemCctRequestControls(CaptureRequest.Builder builder) {
    builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, null);
    builder.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, null);
    if (supportsColorTemperature()) {
      builder.set(KeyFactory.colorTemperatureRequestKey(), null);
      builder.set(KeyFactory.colorTintRequestKey(), null);
      // The reset to 5500 happens only when the system CCT keys exist and were cleared.
      systemColorTemperature = 5500;
      Logger.info(
          "CameraManagerHelper", "clearSystemCctRequestControls: removed manual system CCT keys.");
    }
    // The vendor key is cleared only when the device lists it. A failure to clear it is logged and
    // ignored.
    if (!isCaptureRequestKeySupported("com.oplus.manualWB.color_temperature")) {
      return;
    }
    try {
      builder.set(VENDOR_COLOR_TEMPERATURE_KEY, null);
      return;
    } catch (IllegalArgumentException | IllegalStateException exception) {
      Logger.log(
          5,
          "CameraManagerHelper",
          "clearVendorColorTemperatureRequestControl failed.",
          exception);
      return;
    }
  }

  public final boolean isPrecaptureCurrent(
      CameraCaptureSession session,
      CameraCaptureSession callbackSession,
      RawJpegCaptureCoordinator request,
      int generation,
      String phase,
      Map details) {
    boolean active = request.isActive();
    int currentGeneration = sessionGeneration;
    CameraCaptureSession currentSession = this.captureSession2;
    boolean current;
    // The callback is current only if the request is still active and the generation, callback
    // session and live session all match. Otherwise the phase is recorded in details.
    if (active
        && generation == currentGeneration
        && session == callbackSession
        && session == currentSession) {
      current = true;
    } else {
      current = false;
    }
    if (!current) {
      details.put("raw_flash_precapture_stale_phase", phase);
    }
    return current;
  }

  /**
   * Closes the camera, then stops the still-capture, ZSL and background threads, joining each one
   * unless it is the calling thread.
   */
  public final void stopAllThreads() {
    Logger.info("CameraManagerHelper", "release:");
    // The camera is closed before any handler thread stops. The threads then stop in order: still
    // capture, ZSL, background.
    closeCameraTerminal();
    HandlerThread stillThread;
    synchronized (this) {
      stillThread = stillCaptureThread;
      Logger.info(
          "CameraManagerHelper",
          "stopStillCaptureThread: "
              + stillThread
              + ", waitForExit=true, caller="
              + Thread.currentThread().getName());
      // The fields are cleared under the lock before quitting, so later readers get no handler for
      // a thread that is shutting down.
      stillCaptureThread = null;
      stillCaptureHandler = null;
    }
    if (stillThread != null) {
      stillThread.quitSafely();
      // A thread joining itself would block forever, so it is only asked to quit.
      if (Thread.currentThread() == stillThread) {
        Logger.info(
            "CameraManagerHelper",
            "stopStillCaptureThread: requested stop without waiting, thread=" + stillThread);
      } else {
        try {
          stillThread.join();
          Logger.info("CameraManagerHelper", "stopStillCaptureThread: joined thread=" + stillThread);
        } catch (InterruptedException exception) {
          // Restoring the interrupt flag keeps the interrupt visible to callers after the join is
          // abandoned.
          Thread.currentThread().interrupt();
          Logger.log(
              5,
              "CameraManagerHelper",
              "stopStillCaptureThread: " + exception.getMessage(),
              exception);
        }
      }
    }
    HandlerThread zslThread;
    synchronized (this) {
      zslThread = zslBackgroundThread;
      Logger.info(
          "CameraManagerHelper",
          "stopZslBackgroundThread: "
              + zslThread
              + ", waitForExit=true, caller="
              + Thread.currentThread().getName());
      zslBackgroundThread = null;
      zslBackgroundHandler = null;
    }
    if (zslThread != null) {
      zslThread.quitSafely();
      if (Thread.currentThread() == zslThread) {
        Logger.info(
            "CameraManagerHelper",
            "stopZslBackgroundThread: requested stop without waiting, thread=" + zslThread);
      } else {
        try {
          zslThread.join();
          Logger.info("CameraManagerHelper", "stopZslBackgroundThread: joined thread=" + zslThread);
        } catch (InterruptedException exception) {
          Thread.currentThread().interrupt();
          Logger.log(
              5,
              "CameraManagerHelper",
              "stopZslBackgroundThread: " + exception.getMessage(),
              exception);
        }
      }
    }
    HandlerThread bgThread;
    synchronized (this) {
      bgThread = backgroundThread;
      Logger.info(
          "CameraManagerHelper",
          "stopBackgroundThread: thread="
              + bgThread
              + ", waitForExit=true, caller="
              + Thread.currentThread().getName());
      backgroundThread = null;
      backgroundHandler = null;
    }
    if (bgThread != null) {
      bgThread.quitSafely();
      if (Thread.currentThread() == bgThread) {
        Logger.info(
            "CameraManagerHelper",
            "stopBackgroundThread: requested stop without waiting, thread=" + bgThread);
      } else {
        try {
          bgThread.join();
          Logger.info("CameraManagerHelper", "stopBackgroundThread: joined thread=" + bgThread);
        } catch (InterruptedException exception) {
          Thread.currentThread().interrupt();
          Logger.log(
              5,
              "CameraManagerHelper",
              "stopBackgroundThread: " + exception.getMessage(),
              exception);
        }
      }
    }
  }

  public final void clearOppoFindX9UltraLensCalibrationPending(String reason) {
    if (oppoLensCalibrationPending || oppoLensCalibrationCameraId != null) {
      LogMessages.appendAndLog(
          LogMessages.builder(
              "clearOppoFindX9UltraLensCalibrationPending: reason=", reason, ", camera="),
          oppoLensCalibrationCameraId,
          "CameraManagerHelper");
    }
    // Both values are cleared on every call. The log line is written only when something was
    // pending.
    oppoLensCalibrationPending = false;
    oppoLensCalibrationCameraId = null;
  }

  public final boolean shouldUseSensitivityBoost(boolean raw) {
    return raw && zoomState.zoom >= 5.0F;
  }

  public final void decrementRef(long captureId) {
    synchronized (stateLock) {
      // Each capture id keeps a reference count. At one or below, including an unknown id, the
      // entry is removed rather than stored as zero.
      int count = (Integer) metadataCache.getOrDefault(captureId, 0);
      if (count <= 1) {
        metadataCache.remove(Long.valueOf(captureId));
      } else {
        metadataCache.put(captureId, count - 1);
      }
    }
    // releaseFrame runs outside stateLock on every call, whether or not the id was pending.
    releaseFrame(captureId);
  }

    /**
     * Returns false while characteristics are not yet loaded or the key is absent, so callers
     * treat "unknown" as unsupported.
     */
    public final boolean supportsAeMode(int aeMode) {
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

        systemColorTemperature = 5500;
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
        postPreviewUpdate(shouldRefreshWhiteBalance());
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
        if (allConditionsMet(isOppoDevice(), frontFacing, flashAvailable, "on".equals(flashMode2), hasViewfinderCrop)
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
            boolean rawCaptureRequested = usePreviewSessionWhenAvailable && !rawJpegFastPath && rawReader != null && rawAvailable;
            // This throw is inside the try, so it goes through the same cleanup and callback path
            // as a failed submit.
            if (rawDngRequired && !rawCaptureRequested) {
                throw new IllegalStateException("RAW_DNG_UNAVAILABLE: Camera2 RAW output is unavailable");
            }
            // This flag is only written to the diagnostics map in this method.
            boolean honorNonRawFlashTemplate = !usePreviewSessionWhenAvailable
                && isBvlAn16Override(frontFacing, flashAvailable, "on".equals(flashMode2), hasViewfinderCrop);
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
            boolean requestFlashForCapture = isVivoV2419AReady(frontFacing, flashAvailable, "on".equals(flashMode2), rawCaptureRequested, rawDngRequired);
            boolean flashRaw = matchesVivoQuirk(frontFacing, flashAvailable, "on".equals(flashMode2), hasViewfinderCrop, rawCaptureRequested, rawDngRequired);
            boolean isTorchRaw = isCaptureTriggerReady(isOppoDevice(), afMode, frontFacing, flashAvailable, "on".equals(flashMode2), hasViewfinderCrop, rawCaptureRequested, rawDngRequired);
            if (isTorchRaw) {
                reqBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                reqBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
            }
            boolean requestTorchForRaw = isIdleRepeatingReady(afMode, frontFacing, flashAvailable, "on".equals(flashMode2), hasViewfinderCrop, rawCaptureRequested, rawDngRequired);
            if (requestFlashForCapture || flashRaw || requestTorchForRaw) {
                applyTorchMode(reqBuilder);
            }
            applyExposureCompensation(reqBuilder);
            applyWhiteBalanceSafely(reqBuilder, false);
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

            int orientationCode = CameraPolicy.dngOrientationCode(orientation, mirrorRawDngHorizontally);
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
            boolean controlledRawSourceCandidate = allowRawWhenFaceActive && !rawCaptureRequested && rawReader != null && rawAvailable && cameraCharacteristics != null;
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
                SettingsEntry manualRoute = (SettingsEntry) AlignmentBackend.Companion.resolveDisplayDecision(zoomRequest).value;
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
                SettingsEntry manualRoute = (SettingsEntry) AlignmentBackend.Companion.resolveDisplayDecision(zoomRequest).value;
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
        boolean aspectRatioSame = hasSameAspectRatio(bufferDisplaySize, viewSize);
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
        if (realtimePreviewOutputEnabled && !previewFailed && snapshot != null && ((Surface)snapshot.pending).isValid()) {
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
        if (!rawAvailable) {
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
            flashAvailable,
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
                return !isSettled() || resolveFlashZoomParams((zoomState.zoom)).cameraId.equals(cameraId);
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
            Logger.info(TAG, "createCameraPreviewSession: ignored stale lifecycleGeneration=" + sessionId
                    + ", generation=" + rawFrameLength);
            settings.releaseFlashCallback(rawFrameLength, "stale_session", "none");
            return false;
        }
        Logger.info(TAG, "createCameraPreviewSession: textureState=" + describeTextureView(textureView)
                + ", previewSize=" + previewSize2
                + ", jpegReader=" + describeReader(jpegReader)
                + ", rawReader=" + describeReader(rawReader)
                + ", yuvReader=" + describeReader(yuvReader)
                + ", sessionConfigured=" + sessionConfigured
                + ", generation=" + rawFrameLength);
        // Missing resources are terminal: the spans are released, the toggle is finished and the
        // camera is closed.
        if (cameraDevice == null || textureView == null || previewSize2 == null) {
            Logger.error(TAG, "createCameraPreviewSession: missing camera resources. camera=" + cameraDevice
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
                Logger.error(TAG, "createCameraPreviewSession: null surface texture");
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
            Logger.info(TAG, "createCameraPreviewSession: setDefaultBufferSize=" + size.getWidth()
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
            // directOnly means creative vision takes frames but no direct preview surface could be
            // obtained.
            boolean directOnly = creativeVisionOutput != null && directSurface == null;
            boolean requiresStillCapture = CameraPolicy.isAnyEnabled(directOnly, previewFramePool != null, analysisDeliveryEnabled);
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
                    ((SurfaceTexture)directSurface.display).setDefaultBufferSize(size.getWidth(), size.getHeight());
                }
                CaptureRequest.Builder b = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                b.addTarget(previewSurface2);
                if (directSurface != null) {
                    b.addTarget((Surface)directSurface.pending);
                }
                if (yuvOverlayNeeded) {
                    b.addTarget(yuv);
                }
                Logger.info(TAG, "createCameraPreviewSession: preview surface ready, surface=" + previewSurface2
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
                Logger.info(TAG, "createCameraPreviewSession: createCaptureSession surfaces=" + outputSurfaces.size()
                        + ", previewOnly=" + sensorBrightness
                        + ", directPreviewGeneration=" + directGeneration
                        + ", previewSize=" + size
                        + ", jpegReader=" + describeReader(jpegReader)
                        + ", rawReader=" + describeReader(rawReader)
                        + ", yuvReader=" + describeReader(yuvReader)
                        + ", rawSessionDisabled=" + rawSessionDisabled
                        + ", zslSessionDisabled=" + zslSessionDisabled
                        + ", generation=" + rawFrameLength);

                SessionEventFilter typeParser = new SessionEventFilter();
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
                    Logger.warn(TAG, "createCameraPreviewSession: optional creative YUV failed; retry once without YUV.");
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
                        Logger.warn(TAG, "createCameraPreviewSession: direct surface failed; reopen with YUV fallback.", previewEx);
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
            Logger.warn(TAG, "createCameraPreviewSession: " + t.getMessage(), (Throwable)t);
            postUiStatus("Camera preview failed: " + t.getMessage());
            finishToggleCamera("preview_exception");
            closeCameraTerminal();
            return false;
        }
    }

    public final void resetPointOfInterest(int reason) {
        PointOfInterestController controller = poiController;
        CaptureRequest.Builder r = requestBuilder;
        CameraConfig backgroundHandler;
        // The AE state is built before taking the controller lock. When it is null, no request is
        // tagged, and requestApplied counts as true.
        backgroundHandler = buildAeState(r);
        synchronized (controller) {
            NativeBridgeHandler resetTransaction = controller.stateHolder.resetMetering(reason);
            controller.clearLock();
            controller.cancelTimeouts(true);
            controller.lockedCameraId = null;
            controller.sessionId = -1;
            controller.generation = -1L;
            boolean clearUserExposure = Strings.isLockedState(reason);
            // User exposure is cleared only for reasons that ResetReasons treats as a locked
            // state.
            if (clearUserExposure) {
                controller.host.resetUserExposure();
            }
            if (backgroundHandler != null) {
                PointOfInterestController.tagRequest(((MeteringState)resetTransaction.primary).version, backgroundHandler);
                PointOfInterestController.resetMetering(backgroundHandler);
            }
            boolean requestApplied = backgroundHandler == null
                    || backgroundHandler.primaryTarget.owner.updateRepeatingRequest("pointOfInterestReset:".concat(Strings.describeCloseReason(reason)));
            Logger.info("CameraPOI",
                    "POI reset: reason=" + Strings.describeCloseReason(reason)
                            + ", generation=" + ((MeteringState)resetTransaction.primary).version
                            + ", camera=" + (backgroundHandler != null ? backgroundHandler.cameraId : "none")
                            + ", session=" + (backgroundHandler != null ? backgroundHandler.lensFacing : -1)
                            + ", resetUserExposure=" + clearUserExposure
                            + ", requestApplied=" + requestApplied);
            // The metering state is published last, after the request has been applied.
            controller.host.publishState((MeteringState)resetTransaction.primary);
        }
    }

    public final int beginStillCapture() {
        // Only one still capture may be in flight. A duplicate call returns 0, which callers must
        // treat as "no capture started". This method never clears the flag.
        if (!autoFocusLocked.compareAndSet(false, true)) {
            Logger.info(TAG, "takePicture: ignore duplicate still capture, activeId=" + activeCaptureId.get());
            return 0;
        }
        int idRaw = captureIdCounter.incrementAndGet();
        activeCaptureId.set(idRaw);
        Logger.info(TAG, "takePicture: begin still capture id=" + idRaw);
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
        if (autoCalibrated && CameraPolicy.isHuawei()) {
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
            Logger.info(TAG, "createCameraPreviewSession: ignored stale lifecycleGeneration=" + lifecycleGeneration);
            return false;
        }
        int generation = beginSessionReconfiguration("createCameraPreviewSession");
        CaptureState settings = this.settings;
        boolean frontFacing2 = frontFacing;
        // The local variables settings and closing shadow the fields of the same name for the rest
        // of this method.
        boolean ready = this.realtimePreviewOutputEnabled && !previewFailed;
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
            settings.pendingFlashCallback = Tracer.start(CaptureState.previewConfigEvent,
                    new CameraStateSnapshot(frontFacing2, ready, jpeg, flash, burst, colorSpaceManual, closing));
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
        VENDOR_RESULT_KEY_FIRST = KeyFactory.colorTemperatureResultKey();
        VENDOR_RESULT_KEY_SECOND = KeyFactory.colorTemperatureArrayKey();
        VENDOR_RESULT_KEY_THIRD = KeyFactory.awbCctFrameControlKey();
        VENDOR_RESULT_KEY_FOURTH = KeyFactory.awbCctKey();
        VENDOR_RESULT_KEY_FIFTH = KeyFactory.awbColorSensorCctKey();
        VENDOR_RESULT_KEY_SIXTH = KeyFactory.flashStatusResultKey();
        VENDOR_RESULT_KEY_SEVENTH = KeyFactory.awbCctMediatekKey();
        VENDOR_REQUEST_KEY_FIRST = KeyFactory.manualWbColorTempKey();
        VENDOR_REQUEST_KEY_SECOND = KeyFactory.flashStatusRequestKey();
        VENDOR_RESULT_KEY_EIGHTH = KeyFactory.awbCctArrayKey();
        colorCorrectionKey = CaptureResult.COLOR_CORRECTION_TRANSFORM;
        noiseProfileKey = CaptureResult.SENSOR_NOISE_PROFILE;
        lensDistortionKey = CaptureResult.LENS_DISTORTION;
        rawSensorInfoKey = CaptureResult.SENSOR_NEUTRAL_COLOR_POINT;
        colorTemperatureKey = KeyFactory.manualWbColorTempKey();
        captureResultKey = KeyFactory.flashStatusResultKey();
        flashModeKey = KeyFactory.flashStatusRequestKey();
        VENDOR_COLOR_TEMPERATURE_KEY = KeyFactory.manualWbColorTempKey();
        EXTRA_RESULT_KEY = KeyFactory.flashStatusResultKey();
        PROBE_DEFAULTS = new ProbeDefaults();
        lensStateKey = CaptureResult.LENS_STATE;
        awbStateKey = CaptureResult.CONTROL_AWB_STATE;
        PREFLASH_TRACE_KEY = FLASH_PROBE_SCHEMA;
        PREFLASH_REQUEST_KEY = KeyFactory.flashStatusRequestKey();
        MEDIATEK_AWB_CCT_ALT_KEY = KeyFactory.awbCctMediatekKey();
        MEDIATEK_AWB_CCT_KEY = KeyFactory.awbCctArrayKey();
        OPLUS_COLOR_TEMPERATURE_KEY = KeyFactory.colorTemperatureResultKey();
        OPLUS_COLOR_TEMPERATURE_ALT_KEY = KeyFactory.colorTemperatureArrayKey();
        QUIC_AWB_CCT_KEY = KeyFactory.awbCctFrameControlKey();
        QTI_AWB_CCT_KEY = KeyFactory.awbCctKey();
        OPLUS_COLOR_SENSOR_CCT_KEY = KeyFactory.awbColorSensorCctKey();
    }

    /**
     * Ids in the status record start at -1, and source and status start as "unknown", before any
     * camera has been requested.
     */
    public CameraController(CameraCaptureActivity activity, CameraCaptureActivity callbacks) {
        isBack = true;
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
        metering.state = 1;
        metering.focusX = 0.5F;
        metering.focusY = 0.5F;
        metering.flags = EnumSet.noneOf(MeteringMode.class);
        meteringState = metering;
        reopenPending = new AtomicBoolean(false);
        closeRequested = new AtomicBoolean(false);
        openAttempts = new AtomicInteger(0);
        sessionGeneration = 0;
        autoMode = true;
        mirrorPreview = false;
        previewTransform = null;
        frameStats = new FrameStats();
        sampleWindow = new SampleWindow(6);
        flashMode2 = "auto";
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
        wbMode = -1;
        previewCounter = new SequenceCounter(0);
        captureCounter = 0;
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
        controllerTask = new ControllerTask(this, 0, null, 0);
        controllerCallback = new ControllerCallback(this);
        controllerRunnable = new ControllerRunnable(this, 0);
        TagRegistry.register("CameraManagerHelper");
        this.activity = activity;
        this.callbacks = callbacks;
        activityBridge = new ActivityBridge(activity);
        // meteringState is assigned above, so the controller receives the same instance this class
        // holds. Swapping the order would pass null.
        poiController = meteringController = new PointOfInterestController(meteringState, new CameraHost(this, 2));
        // One telemetry state serves the flash, settings, still-capture and lifecycle spans.
        flashTracker = settings = captureStateHolder = lifecycle = new CaptureState();
        activity2 = activity;
        callbackActivity = callbacks;
        cameraConfig = new XiaomiCameraEngine(activity);
        repeatingCallback = new PreviewCaptureCallback(this);
        previewCaptureCallback = repeatingCallback;
        previewCallback = new PreviewCallback(this);
        awbRefreshTask = new AwbRefreshTask(this);
        colorCorrector = awbRefreshTask;
        calibrationRegistry = new ValueRegistry(1);
        awbTracker = new ValueRegistry(1);
        calibrationsByCamera = new ValueRegistry(1);
        calibrationsByKey = new ValueRegistry(1);
        awbSnapshotCache = new ValueRegistry(1);
        diagnostics = new DimensionHolder();
        dimensionHolder = new DimensionHolder();
        dimensions = new DimensionHolder();
        focusModes = EnumSet.noneOf(LockMode.class);
        awbCalibration = new PendingState();
        aeTracker = new FrameResultTracker();
        sequenceGate = new CaptureSequenceState();
        frameGate = new CaptureSequenceState();
        focusState = afTracker = new FocusState2();
        zoomRoutingGate = new RoutingFrameGate();
        presentedFrameTracker = new PresentedFrameTracker();
        sampleHistory = new SampleHistory();
        whiteBalanceHistory = new SampleHistory();
        whiteBalanceDiagnostics = new WhiteBalanceDiagnostics();
        deviceInfo = zoomState = new CameraDeviceInfo();
        zoomPlanner = new ZoomPlanner();
        zoomRouter = new ZoomRouter();
        exposureTracker = new ExposureTracker();
        focusTracker = new FocusTracker();
        captureConfigurator = new CaptureSessionConfigurator();
        frameThrottler = new FrameThrottler();
        captureScheduler = new CaptureScheduler();
        previewWatchdog = new PreviewWatchdog();
        captureStats = new CaptureStats();
        threadState = new ThreadState();
        frameWatchdog = new FrameWatchdog();
        cameraContext = new CameraContext();
        sessionBridge = new SessionBridge();
        whiteBalanceTelemetry = new WhiteBalanceTelemetry();
        captureTracker = new CaptureTracker();
        // Nothing in this class reads these; they stay unset.
        alignmentBackend = null;
        cameraRouter = null;
        lensRouter = null;
        captureMetrics = null;
        config = null;
        stillCaptureCallback = null;
        closedCameraIds = new LinkedHashSet<>();
        frameListeners = new LinkedHashSet<>();
        errorListeners = new LinkedHashSet<>();
        activeRequestTags = new LinkedHashSet<>();
        metadataCache = new LinkedHashMap<>();
        cachedRecords = new LinkedHashMap<>();
        cameraCharacteristicsMap = new HashMap<>();
        requestTags = new HashMap<>();
        pendingCaptureCounts = new LinkedHashMap<>();
        captureStartTimes = new LinkedHashMap<>();
        sessionLifecycleLock = new Object();
        captureLock2 = new Object();
        cameraSetLock = new Object();
        stateLock = new Object();
        routingLock = new Object();
        captureLock = new Object();
        zslLock = new Object();
        analysisPending = new AtomicBoolean(false);
        busy = new AtomicBoolean(false);
        autoExposureLocked = new AtomicBoolean(false);
        captureInProgress2 = new AtomicBoolean(false);
        openInProgress = new AtomicBoolean(false);
        captureInFlight = new AtomicBoolean(false);
        precaptureInFlight = new AtomicBoolean(false);
        whiteBalanceInFlight = new AtomicBoolean(false);
        previewStopInFlight = new AtomicBoolean(false);
        autoFocusLocked = new AtomicBoolean(false);
        captureQueued = new AtomicBoolean(false);
        pendingRestart = new AtomicBoolean(false);
        shutdownRequested = new AtomicBoolean(false);
        previewCopyInFlight = new AtomicBoolean(false);
        restartPreviewPending = new AtomicBoolean(false);
        toggleCameraPending = new AtomicBoolean(false);
        stillCaptureBusy = new AtomicBoolean(false);
        releaseRequested = new AtomicBoolean(false);
        closeAttempts = new AtomicInteger(0);
        activeCaptureId = new AtomicInteger(0);
        captureIdCounter = new AtomicInteger(0);
        sessionCounter = new AtomicInteger(0);
        deviceRecoveryCounter = new AtomicInteger(0);
        sessionId = new AtomicInteger(0);
        frameCounter2 = new AtomicLong();
        activeReopen = new AtomicReference<>();
        pendingReopen = new AtomicReference<>();
        lifecycleGeneration = new AtomicInteger(0);
        previewRestartInFlight = new AtomicBoolean(false);
        switchReleaseInFlight = new AtomicBoolean(false);
        analysisGeneration = new AtomicLong();
        lastAnalysisFrame = new AtomicLong(-1L);
        requestCounter = new AtomicLong();
        lastAnalysisTimestampNs = new AtomicLong(-1L);
    }

    /**
     * True only when enabled is set, both boxed values are non-null, all three floats are finite
     * and strictly positive, and value lies within 0.001 of reported. The reference must pass the
     * null, finite and positive checks but is never compared with value.
     */
    public static boolean isEqualPositiveFloat(float value, Float reported, Float reference, boolean enabled) {
        return enabled && reported != null && reference != null && Float.isFinite(value) && Float.isFinite(reported)
                && Float.isFinite(reference) && !(value <= 0.0F) && !(reported <= 0.0F) && !(reference <= 0.0F)
                && Math.abs(value - reported.floatValue()) < 0.001F;
    }

    /**
     * Keys missing from the result print as an empty value through valueToString, so the string
     * always has the same nine labels in the same order.
     */
    public static String describeCaptureState(TotalCaptureResult result) {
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
    public static long frameDurationForMode(int requestCount, boolean extendedWait) {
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
    public static float sanitizePositiveFloat(float value) {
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
    public static int parseIntMetadata(int defaultValue, Map metadata, String key) {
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
    public static String describeCloseRequest(PendingClose request) {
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
    public static boolean shouldApplyHonorFallback(boolean disabled, int kelvin, int tint, boolean overridden,
            String reason) {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        return !disabled && !overridden && (isHonorDevice(manufacturer) || isHonorDevice(brand))
                && ("honor_lens_auto_fallback".equals(reason)
                || "honor_neutral_auto_fallback".equals(reason) && isNeutralWhiteBalance(kelvin, tint));
    }

    /**
     * All of enabled, supported and active must be true and suppressed false, on top of the vendor
     * check. The model comparison ignores case.
     */
    public static boolean isBvlAn16Override(boolean enabled, boolean supported, boolean active,
            boolean suppressed) {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String model = Build.MODEL;
        return (isHonorDevice(manufacturer) || isHonorDevice(brand)) && "BVL-AN16".equalsIgnoreCase(model) && enabled
                && supported && active && !suppressed;
    }

    /**
     * A device that reports no capability array is treated as lacking every capability.
     */
    public static boolean hasRequestCapability(CameraCharacteristics characteristics, int capability) {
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
    public static Size choosePreviewAspectRatio(Size size, int rotation, Size fallback) {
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
    public static boolean shouldResetWhiteBalance(String first, String second) {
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
            Size chosen = (Size) Collections.min(preferred, new KeyedComparator(false));
            Logger.info("CameraManagerHelper",
                    "chooseOptimalSize: Preferred aspect size found: " + chosen.getWidth() + "x" + chosen.getHeight());
            return chosen;
        }
        if (bigEnough.size() > 0) {
            Size chosen = (Size) Collections.min(bigEnough, new KeyedComparator(false));
            Logger.info("CameraManagerHelper",
                    "chooseOptimalSize: No preferred aspect size, optimal covering size found: " + chosen.getWidth()
                    + "x" + chosen.getHeight());
            return chosen;
        }
        // Reached only when nothing covers the target. An empty choices array gets here too, and
        // Collections.max then throws NoSuchElementException.
        Size chosen = (Size) Collections.max(Arrays.asList(choices), new KeyedComparator(false));
        Logger.warn("CameraManagerHelper",
                "chooseOptimalSize: No size covers target, choosing largest fallback: " + chosen.getWidth() + "x"
                + chosen.getHeight());
        return chosen;
    }

    /**
     * A null reader prints as the text "null" instead of throwing.
     */
    public static String describeReader(ImageReader reader) {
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
                    return clampInt(kelvin, 1800, 9800);
                }
            } catch (IllegalArgumentException | IllegalStateException | ClassCastException e) {
                Logger.log(5, "CameraManagerHelper", "readVendorIntArrayKelvin: key=" + key.getName(), e);
                return null;
            }
        }
        return null;
    }

    /**
     * True only when neither disabled nor overridden is set and the manufacturer or brand is Honor.
     */
    public static boolean shouldUseDeviceQuirk(boolean disabled, boolean overridden) {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        return !disabled && !overridden && (isHonorDevice(manufacturer) || isHonorDevice(brand));
    }

    /**
     * Records the result on the controller before filling the map. Some keys are added only
     * conditionally: the EV index, the active physical camera id, and the effective Huawei gains.
     */
    public static void applyCaptureResult(CameraController controller, LinkedHashMap map,
            TotalCaptureResult result, int captureIndex) {
        controller.handleCaptureResult(result, captureIndex, false);
        Integer evIndex = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        if (evIndex != null) {
            map.put("capture_result_ev_index", Integer.toString(evIndex.intValue()));
            controller.putExposureCompensation(map, evIndex);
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
            if (CameraPolicy.isHuawei()) {
                boolean alreadyDetected = controller.huaweiGainsDetected;
                NormalizedGains normalized = CameraPolicy.unpackRawMetadata(gains.getRed(), gains.getGreenEven(),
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
                valueToString(sdkInt < 36 ? null : (Integer) result.get(KeyFactory.colorTemperatureKey())));
        map.put("white_balance_system_cct_tint",
                valueToString(sdkInt >= 36 ? (Integer) result.get(KeyFactory.colorTintKey()) : null));
        controller.putWhiteBalanceDiagnostics(map);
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
                if (hasSameAspectRatio(candidate, ratio)) {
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

    public static boolean isIdleRepeatingReady(int mode, boolean first, boolean second, boolean third,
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
                    .append(describeTextureView(controller.textureView))
                    .append(", previewSize=").append(controller.previewSize).append(", sessionConfigured="),
                    controller.sessionConfigured, "CameraManagerHelper");
            return;
        }
        LogText.logWithBoolean(new StringBuilder("applyPendingTextureTransform: apply deferred transform, matrix=")
                .append(transform)
                .append(", textureState=").append(describeTextureView(controller.textureView))
                .append(", previewSize=").append(controller.previewSize)
                .append(", sessionConfigured="), controller.sessionConfigured, "CameraManagerHelper");
        controller.applyTextureTransform(transform, true);
    }

    // Fewer reader buffers above 1920x1080 pixels.
    public static int analysisModeFor(Size size) {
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

    public static boolean isCaptureTriggerReady(boolean enabled, int mode, boolean first, boolean second,
            boolean third, boolean fourth, boolean fifth, boolean sixth) {
        // Like isSimpleCaptureProfile, but for modes 4 or 5 and only when enabled.
        return enabled && (mode == 4 || mode == 5) && first && second && third && !fourth && !fifth && !sixth;
    }

    public static void traceRepeatingRequest(CameraController controller, int generation,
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

    public static float clamp(float value, float min, float max) {
        // A NaN value passes through unchanged. When min is greater than max, the result is min.
        return Math.max(min, Math.min(max, value));
    }

    public static void bindClosingDevice(CameraController controller, CameraDevice device, int generation,
            String source) {
        PendingClose request = (PendingClose) controller.activeReopen.get();
        // Binds only once, and only to an active, unfinished reopen request whose
        // closingGeneration matches this callback. In every other case the call is a silent no-op.
        if (request != null && request.closeRequired && !request.finished && request.expectedCamera == null
                && request.closingGeneration == generation) {
            request.expectedCamera = device;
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

    public static boolean matchesVivoQuirk(boolean first, boolean second, boolean third, boolean fourth,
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

    public static boolean isSessionCurrent(CameraController controller, int generation, String caller,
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
                    + controller.previewSize + ", textureState=" + describeTextureView(controller.textureView));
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

    public static boolean isVivoV2419AReady(boolean first, boolean second, boolean third, boolean fourth,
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
    public static Boolean hasOplusFlashStatus(CameraController controller) {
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

    public final RggbChannelVector calibratedWhiteBalanceGains(CameraParams snapshot, int kelvin, int tint) {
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

    public final void cancelReopen(PendingClose request, String failure, boolean notifyUser) {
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
        settings.releaseRecoveryCallback(request.targetGeneration,
                !"post_failed".equals(failure) ? "validation_failed" : "post_failed");
        finishToggleCamera("reopen_" + failure + "_" + request.reason);
        if (notifyUser && !this.closing) {
            CameraCaptureActivity owner = this.activity;
            if (owner != null) {
                owner.runOnUiThread(new CameraErrorTask(owner, 3, "Camera device recovery unavailable", 0));
            }
        }
    }

    public final void scheduleReopen(PendingClose request, String trigger) {
        if (activeReopen.get() == request && request.closeConfirmed && !request.cancelled && !request.finished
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

    public final void applyStillCaptureProfile(CaptureRequest.Builder request, boolean rawStyle, boolean jpegRequested,
            boolean templateTonemap, Map profile) {
        if (rawStyle) {
            applyBaseCaptureSettings(request);
            ProcessingOptions options = processingOptions;
            String manufacturer = Build.MANUFACTURER;
            String brand = Build.BRAND;
            boolean backFacing = this.backFacing;
            boolean hasHighQuality = options != null && CameraPolicy.containsMode(options.rangeB, 2);
            boolean hasFast = options != null && CameraPolicy.containsMode(options.rangeB, 1);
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
            if (!closing && sessionConfigured && aeLocked3 && !isHighSpeedCapture()) {
                handler.post(awbRefreshTask);
            }
        }
    }

    public final void applyBaseCaptureSettings(CaptureRequest.Builder request) {
        ProcessingOptions options = processingOptions;
        // Without processing options, no base settings are applied.
        if (options != null) {
            request.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO);
            if (options.nightMode) {
                request.set(CaptureRequest.SHADING_MODE, CaptureRequest.SHADING_MODE_FAST);
            }
            if (options.denoise) {
                request.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);
            }
            if (options.sharpen) {
                request.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
            }
        }
    }

    public final void completeProbe(int code, String reason) {
        TraceSpan probe = this.pendingProbe;
        // The probe is cleared before it is dispatched, so each probe is completed at most once.
        this.pendingProbe = null;
        if (probe == null) {
            return;
        }
        int retryCount = this.deviceRetryCount;
        ProbeStateReport outcome = new ProbeStateReport(reason, code, retryCount);
        if (isFlashAeMode(code)) {
            probe.succeed(outcome);
            return;
        }
        if ("callback timeout".equals(reason)) {
            String status = "probe_timeout";
            // If the allowed-reasons lookup throws, the status falls back to unexpected_error
            // instead of propagating the error.
            try {
                if (!probe.spec.errorTypes.contains("probe_timeout")) {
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
        FramePool creativePool = creativeVisionOutput;
        long creativeGeneration = this.creativeGeneration;
        if (reader == yuvReader && isState(generation)) {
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
                                new BitmapRenderer(this, previewLease, image, timestamp, orientation, dataSpace,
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
        if (openInProgress.getAndSet(false)) {
            LogText.logConcat("restartPreviewAsync: finish reason=", reason, "CameraManagerHelper");
        }
    }

    public final void postUiStatus(String message) {
        CameraCaptureActivity owner = this.activity;
        if (owner != null) {
            owner.runOnUiThread(new CameraErrorTask(owner, 1, message, 0));
        }
    }

    public final int enableAutoWhiteBalance() {
        Logger.info("CameraManagerHelper", "setAutoWhiteBalanceEnabled: enabled=true");
        boolean wasAuto = this.aeLocked3;
        int expectedGeneration = this.autoWhiteBalanceGeneration;
        this.aeLocked3 = true;
        awbLocked = false;
        whiteBalanceHistory.entries.clear();
        resetKelvinOverride("auto_enabled");
        resetTintOverride("auto_enabled");
        if (!wasAuto) {
            String manufacturer = Build.MANUFACTURER;
            String brand = Build.BRAND;
            cctSupported = CameraPolicy.supportsCctCalibration() && autoCalibrated;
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
        LogText.logWithString(builder.append(timestampNs).append(", zoom=").append(zoomState.zoom).append(", camera="),
                cameraId, "CameraManagerHelper");
        // Once the gate closes, the repeating request is re-applied, the preview is refreshed, and
        // the UI is told that routing is ready.
        CameraCaptureSession session = this.captureSession2;
        if (session != null) {
            CaptureRequest.Builder request = this.requestBuilder;
            if (request != null) {
                applyRepeatingRequest(session, request, sessionGeneration);
            }
        }
        postPreviewUpdate(shouldRefreshWhiteBalance());
        CameraCaptureActivity owner = this.activity;
        if (owner != null) {
            owner.runOnUiThread(new CameraCaptureTask(owner, generation, 0));
        }
    }

    public final void reportCreativeVisionDeliveryUnavailable(String reason) {
        CameraCaptureActivity owner = this.activity;
        if (creativeVisionOutput != null && owner != null) {
            long generation = creativeGeneration;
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

    public final void setCameraAnalysisFrameDelivery(boolean enabled) {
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
        boolean needsYuv = CameraPolicy.needsRetry(realtimePreviewOutputEnabled, analysisUnavailable, zslSessionDisabled, hasZslFrame(),
                this.analysisDeliveryEnabled || previewAnalysisEnabled || analysisUnavailable);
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
            if (CameraPolicy.isHuawei() && hasCapability(1)) {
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
            Pattern modelPattern = DevicePatterns.vivoS50Pattern;
            DeviceIdentity deviceIdentity = DeviceIdentity.current();
            boolean vivoS50 = "vivo".equalsIgnoreCase((String) deviceIdentity.getManufacturer())
                    && DevicePatterns.vivoS50Pattern.matcher(((String) deviceIdentity.getModel()).trim()).matches();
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
            if (CameraPolicy.isOppoColorTempMatch(this.manualKelvin, this.manualTint, this.frontFacing, canUseAutoWhiteBalance(), this.aeLocked3) && hasCapability(1)) {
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
                            Logger.info("CameraManagerHelper", "prepareOppoFindX9UltraNativeNeutralSession: camera=" + selectedCameraId + ", generation=" + this.sessionGeneration + ", zoom=" + this.zoomState.zoom);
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
                Logger.info("CameraManagerHelper", "applyOppoFindX9UltraNativeNeutralWhiteBalance: path=" + this.whiteBalancePath + ", camera=" + this.cameraId + ", kelvin=" + this.manualKelvin + ", tint=" + this.manualTint + ", awbLocked=" + lock + ", zoom=" + this.zoomState.zoom);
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
                    calibrationApplicableCamera = CameraPolicy.isOppoOp61Device() && (!front || autoUsable);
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
                        Logger.info("CameraManagerHelper", "applyOppoFindX9UltraLensCalibrationAuto: path=" + this.whiteBalancePath + ", camera=" + this.cameraId + ", kelvin=" + this.manualKelvin + ", tint=" + this.manualTint + ", zoom=" + this.zoomState.zoom);
                        return;
                    }
                    clearOppoFindX9UltraLensCalibrationPending("auto_unsupported");
                } else {
                    clearOppoFindX9UltraLensCalibrationPending("stale_camera_or_route");
                }
            }
            // prepareXiaomi15ManualLensCalibration is called only when captureInProgress is false.
            // The branch is entered only if captureInProgress is true afterwards, so that call's
            // effect on the flag decides whether the pending calibration is used.
            if ((this.captureInProgress || prepareXiaomi15ManualLensCalibration("request_apply", false)) && this.captureInProgress) {
                String selectedPhysicalId = this.lensCalibrationKey;
                // The stored physical id must equal the camera that resolveCameraIdForDevice picks
                // for the current zoom. A zoom that moves to another lens clears the calibration.
                boolean calibrationMatchesCurrentCamera = isXiaomi15Device() && selectedPhysicalId != null && selectedPhysicalId.equals(resolveCameraIdForDevice(this.zoomState.zoom));
                if (calibrationMatchesCurrentCamera) {
                    if (hasCapability(1)) {
                        applyBaseControls(builder);
                        builder.set(CaptureRequest.CONTROL_AWB_MODE, 1);
                        if (isAwbLockSupported()) {
                            builder.set(CaptureRequest.CONTROL_AWB_LOCK, Boolean.FALSE);
                        }
                        builder.set(CaptureRequest.COLOR_CORRECTION_MODE, 1);
                        this.whiteBalancePath = "xiaomi15_lens_calibration_auto";
                        Logger.info("CameraManagerHelper", "applyXiaomi15ManualLensCalibrationAuto: path=" + this.whiteBalancePath + ", camera=" + this.cameraId + ", kelvin=" + this.manualKelvin + ", tint=" + this.manualTint + ", zoom=" + this.zoomState.zoom + ", key=" + this.lensCalibrationKey + ", sourcePhysicalId=" + toDisplayString(this.calibrationSourceId));
                        return;
                    }
                    clearLensCalibrationPending("auto_unsupported");
                } else {
                    clearLensCalibrationPending("stale_camera_or_lens");
                }
            }
            // Either the manufacturer or the brand naming Honor is enough for the fallback check.
            boolean honorLensNeedsProductCalibration = isUltraWideZoomDevice()
                    || (isNeutralWhiteBalance(this.manualKelvin, this.manualTint) && (isHonorDevice(deviceManufacturer) || isHonorDevice(deviceBrand)));
            if (!honorLensNeedsProductCalibration) {
                if (isNeutralWhiteBalance(this.manualKelvin, this.manualTint)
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
                        applyWhiteBalance(builder, this.manualKelvin, this.manualTint);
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
                    builder.set(KeyFactory.colorTemperatureRequestKey(), clamped);
                    builder.set(KeyFactory.colorTintRequestKey(), this.manualTint);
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
                applyWhiteBalance(builder, 5500, 0);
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
    public final void finishRawStyleZoom(int generation, String reason) {
        CaptureSequenceState sequence = this.frameGate;
        synchronized (sequence) {
            if (!sequence.isCurrent(generation)) {
                return;
            }
            sequence.active = false;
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
     * activity. The value logged as generation is previewFrameGeneration.
     */
    public final void reportPreviewDeliveryUnavailable(String str) {
        Activity activity = this.activity2;
        if (this.previewFramePool == null || hasZslFrame() || activity == null) {
            return;
        }
        long nanos = this.previewFrameGeneration;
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
            reportCreativeVisionDeliveryUnavailable("yuv_output_not_configured");
        }
        // As in setCameraAnalysisFrameDelivery, the preview is restarted when the configured YUV
        // output no longer matches what is needed.
        TextureView view = this.textureView;
        if (frameConsumer != null && sessionConfigured && view != null && view.isAvailable() && !closing
                && yuvOutputConfigured != CameraPolicy.needsRetry(realtimePreviewOutputEnabled, analysisUnavailable, zslSessionDisabled,
                hasZslFrame(), analysisDeliveryEnabled || previewAnalysisEnabled || analysisUnavailable)) {
            previewRestartRequested = true;
            restartPreviewAsync(view, "creative_vision_output", true);
        }
    }

    public final boolean applyZoomPlan(CaptureRequest.Builder builder, SettingsEntry captureParams, boolean z) {
        CropState captureSettings = (CropState) captureParams.plan;
        Logger.info("CameraManagerHelper", "applyZoom: operation=" + com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.y(captureParams.operation)
                + "; reason=" + com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.x(captureParams.reason)
                + "; route=" + ((SettingsEntry) captureParams.target)
                + "; planMode=" + com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.z(captureSettings != null ? captureSettings.status : 0)
                + "; applyPreviewAspectCrop=" + z + "; previewSize=" + this.previewSize2);
        // Operations 1, 2 and 4, or a missing or inapplicable plan, leave the builder untouched
        // and return false.
        if (captureParams.operation == 1 || captureParams.operation == 2 || captureParams.operation == 4 || captureSettings == null || !captureSettings.isValid()) {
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
        switch (Strings.decrementChecked(captureSettings.status)) {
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
                    // isValid().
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
                Logger.warn("CameraManagerHelper", "applyZoomRequestPlan: unsupported plan=" + com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.z(captureSettings.status));
                return false;
        }
        return captureSettings.isValid();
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
        Strings.logAppendBool(new StringBuilder("setFlashMode: mode=").append(this.flashMode2).append("; support="), this.flashAvailable, "CameraManagerHelper");
        SettingsEntry flashRoutePlan = AlignmentBackend.Companion.resolveDisplayDecision(buildCaptureParams(4, this.zoomState.zoom, true, true));
        SettingsEntry activeRoute = (SettingsEntry) flashRoutePlan.target;
        FocalLengthRecord activeLogicalRoute = activeRoute != null ? (FocalLengthRecord) activeRoute.target : null;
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
        // The request changes only when flashAvailable is set (logged as support). Otherwise only the
        // stored mode and route flag change.
        if (this.flashAvailable) {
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
                boolean resetVivoOp61Focus = allConditionsMet(isOppoDevice(), this.frontFacing, this.flashAvailable, "on".equals(this.flashMode2), this.flashFired) && this.afMode == 1;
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
            return applyZoomPlan(builder, AlignmentBackend.Companion.resolveDisplayDecision(buildCaptureParams(5, this.zoomState.zoom, applyPreviewAspectCrop, forceReschedule)), applyPreviewAspectCrop);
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

    /**
     * Applies a zoom level to the active camera. While the preview is closing or an open is in
     * flight, it only records the current lifecycle generation in deviceInfo.pendingGeneration and
     * returns without touching the session.
     */
    public final void setZoom(float f, int trigger) {
        // While the preview is paused or about to restart, remember the generation and apply later
        if (this.closing) {
            deviceInfo.pendingGeneration = lifecycleGeneration.get();
            Logger.info(TAG, "setZoom: defer while preview paused; zoom=" + f);
            return;
        }
        if (openInProgress.get()) {
            deviceInfo.pendingGeneration = lifecycleGeneration.get();
            Logger.info(TAG, "setZoom: defer to pending preview restart; zoom=" + f);
            return;
        }
        // The table follows the current facing. With no table for it, the call returns before
        // zoomTrigger is set and without releasing the capture lock.
        FocalLengthTable calibrationData = isFrontFacing ? frontCameras : backCameras;
        if (calibrationData == null) {
            Logger.warn(TAG, "setZoom: null active table");
            return;
        }
        // Stored before the request is built, so the trigger is in place for the capture
        // parameters that follow.
        zoomTrigger = trigger;
        ZoomRequest zoomRequest = buildCaptureParams(2, f, true, false);
        SettingsEntry settingsEntry = AlignmentBackend.Companion.resolveDisplayDecision(zoomRequest);
        StringBuilder sb = new StringBuilder("ZOOM_INFER operation type=");
        sb.append(a_2.y(settingsEntry.type));
        sb.append("; reason=");
        sb.append(a_2.x(settingsEntry.reason));
        sb.append("; zoom=");
        sb.append(f);
        sb.append("; cameraId=");
        sb.append(cameraId);
        sb.append("; record=");
        SettingsEntry settingsEntry2 = (SettingsEntry) settingsEntry.detail;
        // The logged record is null when the entry has no nested detail.
        sb.append(settingsEntry2 != null ? (FocalLengthRecord) settingsEntry2.detail : null);
        Logger.info(TAG, sb.toString());
        int operationType = settingsEntry.type;

        boolean z;
        switch (Strings.decrementChecked(operationType)) {
            case 0:
            case 1:
                z = false;
                break;
            case 2:
                z = applyZoom(f, false);
                break;
            case 3:
                TextureView textureView = this.textureView;
                if (textureView != null) {
                    SettingsEntry settingsEntry3 = (SettingsEntry) settingsEntry.detail;
                    String entityType;
                    // A null detail yields 0, which matches no case, so the restart is labelled
                    // "setZoom".
                    switch (settingsEntry3 != null ? Strings.decrementChecked(settingsEntry3.type) : 0) {
                        case 1:
                            entityType = "setRawStylePhysicalZoom";
                            break;
                        case 2:
                            entityType = "setXiaomiSatZoom";
                            break;
                        case 3:
                            entityType = "restoreMainZoom";
                            break;
                        case 5:
                            entityType = "setWideAngleZoom";
                            break;
                        default:
                            entityType = "setZoom";
                            break;
                    }
                    // The restart runs asynchronously, so this case reports success even before
                    // the new zoom takes effect. It also reports success when no TextureView is
                    // attached.
                    restartPreviewAsync(textureView, entityType, false);
                }
                z = true;
                break;
            case 4:
                // The zoom is applied on the current lens now, and the lens switch waits for the
                // gesture to end.
                Strings.logAppendString(new StringBuilder("setZoom: defer physical lens switch until zoom gesture ends; zoom=").append(f)
                        .append("; cameraId="), cameraId, "CameraManagerHelper");
                z = applyZoom(f, false);
                break;
            default:
                Logger.warn(TAG, "executeZoomOperation: unsupported type=".concat(a_2.y(operationType)));
                z = false;
                break;
        }
        // The capture lock is released only when no zoom was applied and the focus state still
        // matches this session generation.
        if (!z && focusState.matchesFocus(f, sessionGeneration)) {
            releaseCaptureLock();
        }
    }

    /**
     * Returns null when no camera is open, no id is set, or the characteristics lookup fails.
     */
    public final Rational getExposureCompensationStep2() {
        if (cameraDevice != null && cameraId != null) {
            try {
                CameraCharacteristics chars = getCameraCharacteristics2(cameraId);
                return chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
                Logger.log(5, TAG, "getExposureCompensationStepRational: failed.", e);
            }
        }
        return null;
    }

    /**
     * Does nothing while a reopen is pending or when requestId is no longer the current
     * generation.
     */
    public final void openCamera(TextureView textureView, int requestId) {
        PendingClose pendingState = (PendingClose) activeReopen.get();
        if (pendingState != null) {
            Strings.logAppendInt(new StringBuilder("openCameraForGeneration: blocked by pending close, requestId=").append(pendingState.requestId)
                    .append(", reason=").append(pendingState.reason).append(", targetGeneration="), TAG, pendingState.targetGeneration);
            return;
        }
        if (!isState(requestId)) {
            Logger.info(TAG, "openCameraForGeneration: ignored stale generation=" + requestId);
            return;
        }
        this.textureView = textureView;
        // The listener is attached before the availability check. If the texture is not ready yet,
        // the callback opens the camera once it becomes available.
        textureView.setSurfaceTextureListener(previewCallback);
        if (textureView.isAvailable()) {
            Logger.info(TAG, "openCamera: texture available, textureState=" + describeTextureView(textureView));
            int w = textureView.getWidth();
            int h = textureView.getHeight();
            // The open runs on a named pool with the current view size rather than on the calling
            // thread.
            ThreadPools.executeNamed("camera.lifecycle.release", new CameraOpenTask(this, w, h, requestId, 0));
        } else {
            Logger.info(TAG, "openCamera: texture not available, wait for SurfaceTextureListener");
        }
    }

    /**
     * Returns true while a lens calibration is pending for the current camera; any other outcome
     * clears the pending state and returns false.
     */
    public final boolean prepareOppoLensCalibration(String triggerReason) {
        boolean snapshotAvailable = currentLensSnapshot() != null;

        boolean demandNow = false;
        if (!whiteBalanceLocked) {
            boolean autoWbUsable = canUseAutoWhiteBalance();
            // Demand needs the device check to pass, no exposure lock, and no lens snapshot yet. A
            // front camera also needs auto white balance to be usable.
            demandNow = CameraPolicy.isOppoOp61Device()
                        && (!frontFacing || autoWbUsable) && !exposureLocked && !snapshotAvailable;
        }

        final String targetCamera = cameraId;
        if (!demandNow || targetCamera == null) {
            // The reason is prefixed so the clear can be told apart from clears made by other
            // paths.
            clearOppoFindX9UltraLensCalibrationPending("not_applicable_".concat(triggerReason));
            return false;
        }

        // Only a newly set flag or a switch of camera counts as a change, so repeated calls for
        // the same camera do not log again.
        final boolean changed = !oppoLensPending || !targetCamera.equals(flashStrategy);

        oppoLensPending = true;
        // Here flashStrategy holds the id of the camera the calibration targets.
        flashStrategy = targetCamera;
        if (changed) {
            Logger.info("CameraManagerHelper", "prepareOppoFindX9UltraLensCalibration: reason=" + triggerReason
                    + ", camera=" + targetCamera + ", zoom=" + zoomState.zoom
                    + ", snapshotAvailable=" + snapshotAvailable);
        }
        return true;
    }

    public final boolean isCalibrationReady() {
        boolean isFront = frontFacing;
        boolean lensLocked = multiCameraDisabled;
        boolean cameraOk = cameraReady;
        boolean physical = cameraCharacteristics != null
                && hasPhysicalCameras(cameraCharacteristics);
        boolean hasExposure = exposureRange != null;
        // All five conditions are required; a front camera with multiCameraDisabled set is never
        // ready.
        return isFront && !lensLocked && cameraOk
                && physical && hasExposure;
    }

    public final void releaseCaptureLock() {
        boolean aeWasLocked;
        // The lock state is sampled under the tracker's monitor before reset, so the listener
        // fires only if a lock was actually held.
        synchronized (afTracker) {
            aeWasLocked = afTracker.locked;
        }
        afTracker.reset();
        if (aeWasLocked && activity != null) {
            activity.onCaptureLockReleased();
        }
    }

    public final boolean isSnapshotForActiveCamera() {
        return snapshotActive && snapshotCameraId != null && snapshotCameraId.equals(cameraId);
    }

    public final boolean prepareXiaomi15ManualLensCalibration(String reason, boolean forceRefresh) {
        final boolean shouldLock = !exposureLocked
                && !whiteBalanceLocked
                && cameraId != null
                && isXiaomi15Device();
        if (!shouldLock) {
            clearLensCalibrationPending("not_applicable_".concat(reason));
            return false;
        }

        // The calibration key follows the zoom ratio, so a zoom change can select another key and
        // start a new calibration.
        String key = resolveCameraIdForDevice(zoomState.zoom);
        boolean snapshotAvailable = calibrationsByKey.lookup(key) != null;
        if (!forceRefresh && snapshotAvailable) {
            clearLensCalibrationPending("snapshot_available_".concat(reason));
            return false;
        }

        // A calibration counts as started when none was in progress or the key differs from the
        // pending one.
        boolean started = !captureInProgress || !key.equals(lensCalibrationKey);

        captureInProgress = true;
        lensCalibrationKey = key;
        // A forced refresh takes the active physical-id override as its source. A new key clears
        // the source, and a repeat call for the same key keeps the earlier one.
        if (forceRefresh) {
            calibrationSourceId = activePhysicalIdOverride;
        } else if (started) {
            calibrationSourceId = null;
        }
        if (started || forceRefresh) {
            Logger.info("CameraManagerHelper", "prepareXiaomi15ManualLensCalibration: reason=" + reason
                    + ", forceRefresh=" + forceRefresh
                    + ", key=" + key + ", zoom=" + zoomState.zoom
                    + ", previousSnapshot=" + snapshotAvailable
                    + ", sourcePhysicalId=" + toDisplayString(calibrationSourceId));
            return true;
        }
        return true;
    }

    public final void cancelSamsungRawFlashPrecapture(CameraCaptureSession session, RawJpegCaptureCoordinator capture)
            throws CameraAccessException {
        // The flag is tested and cleared under the coordinator's monitor, so the cancel is
        // submitted at most once for each time the flag is set. It stays cleared even when
        // submission fails.
        synchronized (capture) {
            if (!capture.rawFlashPrecaptureCancel) return;
            capture.rawFlashPrecaptureCancel = false;
        }
        try {
            cancelPrecaptureTrigger(session);
            synchronized (capture) {
                capture.metadata.put("samsung_raw_flash_precapture_cancel_status", "submitted");
            }
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            synchronized (capture) {
                capture.metadata.put("samsung_raw_flash_precapture_cancel_status", "failed");
            }
            // The status is recorded first, then the original exception is rethrown to the caller.
            throw e;
        }
    }

    /**
     * Builds one request per EV offset from a single shared builder. Each build copies the
     * builder's current targets, so the JPEG surface is added or removed only when the wanted
     * state changes.
     */
    public final void captureRawBracketBurst(CameraCaptureSession session, CaptureRequest.Builder request, RawJpegCaptureCoordinator capture, int generation,
        LinkedHashMap<String, String> metadata, int[] offsets, int assignedCaptureId)
            throws CameraAccessException {
        ArrayList<CaptureRequest> requests = new ArrayList<>();
        Surface jpegSurface = jpegImageReader.getSurface();
        // Assumes the builder arrives with the JPEG surface already attached.
        boolean shutter = true;
        metadata.put("raw_bracket_offsets_submitted", joinInts(offsets));
        for (int i = 0; i < offsets.length; i++) {
            int evOffset = offsets[i];
            boolean baseFrame = evOffset == 0;
            // Only the EV0 frame (or the first frame) also targets the JPEG reader.
            boolean jpegTarget = baseFrame || i == 0;
            if (jpegTarget && !shutter) {
                request.addTarget(jpegSurface);
                shutter = true;
            } else if (!jpegTarget && shutter) {
                request.removeTarget(jpegImageReader.getSurface());
                shutter = false;
            }
            int baseCompensation = aeCompensationIndex;
            Rational aeStep = getExposureCompensationStep2();
            float stepValue;
            // Converts EV to compensation index steps, for example an offset of 2 with a 1/3 EV
            // step gives round(2 / 0.333) = 6. Without a positive step the offset is used as the
            // index directly.
            int evIndex = (aeStep != null && !((stepValue = aeStep.floatValue()) <= 0.0F))
                    ? Math.round(evOffset / stepValue)
                    : evOffset;
            int targetCompensation = compensateExposure(baseCompensation + evIndex);
            request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                    targetCompensation);
            request.setTag(new StillCaptureTag(evOffset, i, offsets.length));
            metadata.put("raw_bracket_frame_" + i + "_request_ev", Integer.toString(evOffset));
            metadata.put("raw_bracket_frame_" + i + "_ae_compensation_index", Integer.toString(targetCompensation));
            metadata.put("raw_bracket_frame_" + i + "_jpeg_target", Boolean.toString(jpegTarget));
            requests.add(buildRepeatingRequest(request));
        }
        // Restores the JPEG target so the caller's builder ends with the same targets it started
        // with.
        if (!shutter) {
            request.addTarget(jpegSurface);
        }
        metadata.put("ev_bracket_capture_enabled", "true");
        metadata.put("ev_bracket_capture_reason", "raw_burst_internal");
        metadata.put("ev_bracket_capture_request_count", Integer.toString(requests.size()));
        metadata.put("ev_bracket_delivery_contract", "single_reference_dng");
        metadata.put("raw_bracket_jpeg_target_policy", "ev0_jpeg_only");
        metadata.put("raw_burst_capture_callback_timeout_ms", Long.toString(8000L));
        recordRequestParams(request, metadata);
        // A cancelled coordinator stops here, after the metadata is filled but before anything is
        // submitted.
        if (!capture.isActive()) {
            Logger.info("CameraManagerHelper", "captureStillBurstWithAeLock: cancelled before capture burst.");
            return;
        }
        Logger.info("CameraManagerHelper", "captureStillBurstWithAeLock: submitting raw bracket offsets="
                + metadata.get("raw_bracket_offsets_submitted") + ", requestCount=" + requests.size()
                + ", scene=" + metadata.get("scene_type")
                + ", bracketMode=" + metadata.get("ev_bracket_mode")
                + ", rawCaptureAvailable=" + rawEnabled
                + ", generation=" + generation);
        // The same flag goes to both the burst callback and the timeout task. The 8000 ms delay
        // matches the timeout recorded in the metadata.
        AtomicBoolean fired = new AtomicBoolean(false);
        session.captureBurst(requests, new BurstCaptureCallback(this, capture, generation, fired, metadata, requests, assignedCaptureId), stillCaptureHandler);
        Handler stillHandler = stillCaptureHandler;
        // Without a still-capture handler the burst runs with no timeout task.
        if (stillHandler != null) {
            stillHandler.postDelayed(new BurstTimeoutTask(this, fired, generation, metadata, capture, session),
                    8000L);
        }
        Logger.info("CameraManagerHelper", "takePicture: after active-session captureBurst request, generation=" + generation);
    }

    public final boolean isCaptureRequestKeySupported(String keyName) {
        CameraCharacteristics characteristics = cameraCharacteristics;
        if (characteristics == null) return false;
        List<CaptureRequest.Key<?>> keys = characteristics.getAvailableCaptureRequestKeys();
        if (keys == null) return false;
        // Matches by key name string, so callers can name keys this API level has no constant for.
        // Missing characteristics or key list means unsupported.
        for (CaptureRequest.Key<?> key : keys) {
            if (keyName.equals(key.getName())) {
                return true;
            }
        }
        return false;
    }

    public final void retryPrecaptureWithFlashCopy(CameraCaptureSession session, CaptureRequest.Builder request, int generation) {
        if (afMode == 1 && allConditionsMet(isOppoDevice(), frontFacing, flashAvailable, "on".equals(flashMode2), flashFired)) {
            // The retry budget is per camera: switching camera resets the counter.
            if (cameraId != null && !cameraId.equals(activeCameraId)) {
                activeCameraId = cameraId;
                deviceRetryCount = 0;
            }
            // After two retries the state moves to 6 and no further preflash is attempted.
            if (deviceRetryCount >= 2) {
                afMode = 6;
                recalibrationAttempts(false);
                return;
            }
            deviceRetryCount++;
            afMode = 2;
            // Each attempt gets a fresh id, so callbacks and timeouts can be matched to the
            // attempt that scheduled them.
            int retryAttemptId = captureCounter + 1;
            captureCounter = retryAttemptId;
            pendingProbe = Tracer.begin(PREFLASH_TRACE_KEY);

            CaptureRequest.Builder retryRequest;
            try {
                CameraDevice device = cameraDevice;
                Surface surface = previewSurface;
                if (device == null || surface == null || !surface.isValid()) {
                    throw new IllegalStateException("Preview unavailable");
                }
                CaptureRequest source = request.build();
                retryRequest = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                // Copies every key from the built request into a preview template. Flash and the
                // precapture trigger are then overridden so the retry runs with flash off and no
                // new precapture.
                for (CaptureRequest.Key key : source.getKeys()) {
                    retryRequest.set(key, source.get(key));
                }
                retryRequest.setTag(source.getTag());
                retryRequest.addTarget(surface);
                retryRequest.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                retryRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                        CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
                onPrecaptureUpdate(session, generation, retryAttemptId,
                        6, "request copy failed");
                return;
            }
            try {
                retryRequest.set(PREFLASH_REQUEST_KEY, 1);
            } catch (IllegalArgumentException e) {
                onPrecaptureUpdate(session, generation, retryAttemptId,
                        canRecordFallback(3) ? 5 : 6,
                        "request field unavailable");
                return;
            } catch (IllegalStateException e) {
                onPrecaptureUpdate(session, generation, retryAttemptId,
                        6, "builder unavailable");
                return;
            }
            CaptureRequest retry;
            try {
                retry = buildRepeatingRequest(retryRequest);
            } catch (IllegalArgumentException | IllegalStateException e) {
                onPrecaptureUpdate(session, generation, retryAttemptId,
                        6, "request build failed");
                return;
            }
            try {
                session.capture(retry, new CaptureResultCallback(this, generation, retryAttemptId), backgroundHandler);
                Handler handler = backgroundHandler;
                if (handler != null) {
                    // The 500 ms timeout is scheduled only after capture() returns without
                    // throwing.
                    handler.postDelayed(new TimeoutTask(this, session, generation, retryAttemptId, 0),
                            500L);
                } else {
                    // By this point the capture is already submitted; only the timeout could not
                    // be scheduled.
                    onPrecaptureUpdate(session, generation, retryAttemptId,
                            6, "handler unavailable");
                }
            } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
                onPrecaptureUpdate(session, generation, retryAttemptId,
                        6, "submit failed");
            }
        }
    }

    public final boolean shouldUseHighZoomLens(int aeMode2, boolean isFront) {
        // The 5.0 zoom threshold is inclusive.
        return isFront && aeMode2 == 1
                && zoomState.zoom >= 5.0F;
    }

    /**
     * Returns false without side effects unless the coordinator's flash-off flag was set. The flag
     * is tested and cleared under the coordinator lock, so only one caller submits the cancel.
     * Once it is cleared, the method returns true even when submission fails, because the recovery
     * path then owns the cleanup.
     */
    public final boolean cancelStillCapture(CameraCaptureSession session, int generation, String reason, RawJpegCaptureCoordinator coordinator, int requestId) {
        synchronized (coordinator) {
            if (!coordinator.samsungFlashOffRequired) {
                return false;
            }
            coordinator.samsungFlashOffRequired = false;
        }
        Handler stillHandler = stillCaptureHandler;
        AtomicBoolean cancelledRef = new AtomicBoolean(false);
        FlashOffTask task = new FlashOffTask(this, cancelledRef, session, generation, reason, coordinator, requestId);
        try {
            // A missing handler is thrown inside the try on purpose, so it takes the same recovery
            // path as a failed submit.
            if (stillHandler == null) {
                throw new IllegalStateException("Still capture handler unavailable");
            }
            // Repeating preview is stopped first so the one-shot cancel request is not interleaved
            // with repeating frames. The settings below are written into the shared builder and
            // stay there for later requests.
            session.stopRepeating();
            requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            requestBuilder.set(CaptureRequest.FLASH_MODE, 0);
            // Value 2 is the camera2 precapture CANCEL trigger; flash mode 0 is OFF.
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, 2);
            session.capture(buildRepeatingRequest(requestBuilder),
                    new FlashCancelCallback(this, coordinator, generation, requestId, cancelledRef, task, stillHandler),
                    stillHandler);
            coordinator.setFlashOffStatus("cancel_submitted");
            // Runs 500 ms after submission on the same handler and shares cancelledRef with the
            // callback and task, so whichever runs second can see that the other already acted.
            stillHandler.postDelayed(new DispatchTask(requestId, 0, this, coordinator, cancelledRef), 500L);
            return true;
        } catch (android.hardware.camera2.CameraAccessException | IllegalArgumentException | IllegalStateException ex) {
            Logger.log(Log.WARN, "CameraManagerHelper", "Samsung Flip5 flash cancel submit failed.", ex);
            recoverSamsungFlashFlip(coordinator, requestId, cancelledRef,
                    "cancel_submit_failed");
            return true;
        }
    }

    public final void clearStillCaptureReaders() {
        ImageReader jpeg = jpegReader;
        if (jpeg != null) {
            jpeg.setOnImageAvailableListener(null, stillCaptureHandler);
        }
        ImageReader raw = rawReader;
        if (raw != null) {
            raw.setOnImageAvailableListener(null, stillCaptureHandler);
            discardPendingRawImages("clear still capture readers");
        }
    }

    /**
     * The 0.999 cut treats lower bounds just under 1.0 as 1.0. For example, a range from 0.6 to 10
     * gives true and one from 1.0 to 10 gives false.
     */
    public final boolean hasZoomAdjustment() {
        CameraLensInfo lens = zoomState.lens;
        if (lens == null) {
            return false;
        }
        if (lens.zoomLocked) {
            return true;
        }
        Range zoomRange = lens.zoomRange;
        return zoomRange != null && ((Float) zoomRange.getLower()).floatValue() < 0.999f;
    }

    /**
     * Asynchronous release runs only when raw capture or configured is set. Still outputs are
     * always updated on the caller's thread afterwards.
     */
    public final void releaseCaptureOutputs(boolean retryEnabled, long timestampNanos) {
        boolean fallbackActive = rawCaptureEnabled || configured;
        if (fallbackActive) {
            ThreadPools.executeNamed("camera.lifecycle.release",
                    new ReleaseRetryTask(this, fallbackActive, retryEnabled, timestampNanos));
        }
        updateStillCaptureOutputs("release_still_capture_outputs", false, false);
    }

    /**
     * Synchronized and idempotent. The thread must be started before getLooper, which returns null
     * for a thread that is not alive.
     */
    public final synchronized void startStillCaptureThread() {
        Logger.info("CameraManagerHelper", "startStillCaptureThread: " + stillCaptureThread);
        if (stillCaptureThread == null) {
            stillCaptureThread = new HandlerThread("CameraStillCapture");
            stillCaptureThread.start();
            stillCaptureHandler = new Handler(stillCaptureThread.getLooper());
        }
    }

    /**
     * Logs only when something was pending, but always clears all three fields.
     */
    public final void clearLensCalibrationPending(String reason) {
        if (captureInProgress || lensCalibrationKey != null) {
            Logger.info("CameraManagerHelper", "clearXiaomi15ManualLensCalibrationPending: reason=" + reason + ", key=" + lensCalibrationKey);
        }
        captureInProgress = false;
        lensCalibrationKey = null;
        calibrationSourceId = null;
    }

    /**
     * previousGeneration is read before the increment and becomes the closing generation for the
     * reopen. Only critical errors advance the device recovery counter; other errors use attempt 0
     * and reopen with no delay.
     */
    public final void reopenPreviewAfterSessionFailure(TextureView view, String errMessage, boolean zoomRestartDebounceOn, boolean isCriticalPreviewError) {
        int previousGeneration = lifecycleGeneration.get();
        int recoveryGeneration = lifecycleGeneration.incrementAndGet();
        int attempt = isCriticalPreviewError ? deviceRecoveryCounter.incrementAndGet() : 0;
        CaptureState state = settings;
        boolean frontFacing = this.frontFacing;
        // Ends any earlier recovery span before starting a new one, so at most one is open. Its
        // token is the new generation, which later releaseRecoveryCallback calls must match.
        synchronized (state) {
            TraceSpan recoveryCallback = state.pendingRecoveryCallback;
            state.pendingRecoveryCallback = null;
            state.pendingRecoveryToken = -1;
            if (recoveryCallback != null) {
                recoveryCallback.end();
            }
            state.pendingRecoveryToken = recoveryGeneration;
            state.pendingRecoveryCallback = Tracer.start(CaptureState.recoveryEvent, new ErrorReportSupplier(attempt, errMessage, frontFacing));
        }
        boolean textureAvailable = view.isAvailable();
        boolean retry;
        if (isCriticalPreviewError) {
            // Device errors are retried a bounded number of times while the texture is still usable.
            retry = isState(recoveryGeneration) && !closing && textureAvailable && attempt >= 1 && attempt <= 3;
        } else {
            retry = true;
        }
        Logger.warn("CameraManagerHelper", "reopenPreviewAfterUnusableSession: reason=" + errMessage + ", generation=" + recoveryGeneration + ", deviceRecoveryAttempt=" + attempt + ", " + describeState());
        if (zoomRestartDebounceOn) {
            CameraCaptureActivity activity = activity2;
            if (activity != null) {
                activity.runOnUiThread(new CameraActionRunnable(activity, 3));
            }
        }
        busy2 = false;
        // With critical errors, attempts 1 to 3 are retried and any later one closes the camera
        // terminally. For example, the fourth critical error gives attempt 4 and retry false.
        if (!retry) {
            settings.releaseRecoveryCallback(recoveryGeneration, "retry_exhausted");
            closeCameraTerminal();
            finishToggleCamera("device_error_retries_exhausted");
            CameraCaptureActivity activity = activity2;
            if (activity != null) {
                activity.runOnUiThread(new CameraErrorTask(activity, 3, "Camera device recovery failed", 0));
            }
            return;
        }
        long delayMillis;
        if (isCriticalPreviewError) {
            if (attempt < 1 || attempt > 3) {
                throw new IllegalArgumentException("Unsupported camera device recovery attempt=" + attempt);
            }
            // The delays are indexed by attempt - 1, so the table needs at least three entries;
            // attempt 2 uses the second entry.
            delayMillis = CameraPolicy.warmupDelaysMs[attempt - 1];
        } else {
            delayMillis = 0L;
        }
        reopenCameraDevice(view, previousGeneration, recoveryGeneration, errMessage, delayMillis);
    }

    /**
     * Same lazy, idempotent start as the still-capture thread.
     */
    public final synchronized void startZslBackgroundThread() {
        Logger.info("CameraManagerHelper", "startZslBackgroundThread: " + zslBackgroundThread);
        if (zslBackgroundThread == null) {
            zslBackgroundThread = new HandlerThread("CameraZslBuffer");
            zslBackgroundThread.start();
            zslBackgroundHandler = new Handler(zslBackgroundThread.getLooper());
        }
    }

    public final void closeCameraTerminal() {
        closeCamera("terminal_close", true);
    }

    public final void reopenPreviewOnSurfaceError(TextureView view, boolean zoomRestartDebounceOn) {
        reopenPreviewAfterSessionFailure(view, "realtime_preview_surface_exception", zoomRestartDebounceOn, false);
    }

    /**
     * Returns 1, 2 or 3. Mode 2 needs session and UI configured, flashEnabled and a JPEG reader.
     * When useRawWithProcessing is true, mode 2 also needs rawCaptureEnabled, burstEnabled, a raw
     * reader and rawAvailable. If both flags are set but there is neither a raw reader nor
     * rawAvailable, the result is 3. Every other case gives 1.
     */
    public final int computeCaptureMode(boolean useRawWithProcessing) {
        boolean sessionConfigured = this.sessionConfigured;
        boolean uiReady = configured;
        boolean readyForTransform = flashEnabled;
        boolean hasJpegReader = jpegReader != null;
        boolean zoomRestartDebounce = rawCaptureEnabled;
        boolean useRawWithProcessingRaw = burstEnabled;
        boolean hasRawReader = rawReader != null;
        boolean context = rawAvailable;
        if (sessionConfigured && uiReady && readyForTransform && hasJpegReader) {
            if (useRawWithProcessing) {
                if (!zoomRestartDebounce || !useRawWithProcessingRaw) {
                    return 1;
                }
                if (!hasRawReader || !context) {
                    if (!hasRawReader && !context) {
                        return 3;
                    }
                    return 1;
                }
            }
            return 2;
        }
        return 1;
    }

    /**
     * When zoomRestartDebounceOn is false, a pending reopen and its recovery span are kept.
     * reopenCameraDevice relies on that when it closes the device before reopening.
     */
    public final void closeCamera(String errMessage, boolean zoomRestartDebounceOn) {
        releaseCaptureLock();
        Logger.info("CameraManagerHelper", "closeCamera: reason=" + errMessage + ", cancelPendingReopen=" + zoomRestartDebounceOn + ", activeCameraId=" + cameraIdOf(cameraDevice) + ", pendingReopen=" + describeCloseRequest((PendingClose) activeReopen.get()));
        if (zoomRestartDebounceOn) {
            PendingClose reopenSnapshot = (PendingClose) activeReopen.get();
            if (reopenSnapshot != null) {
                // A request still waiting for its device close is only marked released, not
                // removed, so its close barrier stays in place.
                boolean closeInProgress = reopenSnapshot.closeRequired && !reopenSnapshot.closeConfirmed;
                boolean cancelled = false;
                if (closeInProgress) {
                    reopenSnapshot.cancelled = true;
                    cancelled = true;
                } else {
                    // Drop the pending request unless another one replaced it meanwhile.
                    do {
                        if (activeReopen.compareAndSet(reopenSnapshot, null)) {
                            cancelled = true;
                            break;
                        }
                    } while (activeReopen.get() == reopenSnapshot);
                }
                if (cancelled) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("cameraDeviceReopen: cancel pending requestId=");
                    builder.append(reopenSnapshot.requestId);
                    builder.append(", requestReason=");
                    builder.append(reopenSnapshot.reason);
                    builder.append(", cancelReason=");
                    builder.append(errMessage);
                    builder.append(", closeConfirmed=");
                    builder.append(reopenSnapshot.closeConfirmed);
                    builder.append(", keepCloseBarrier=");
                    builder.append(closeInProgress);
                    builder.append(", targetGeneration=");
                    builder.append(reopenSnapshot.targetGeneration);
                    Logger.info("CameraManagerHelper", builder.toString());
                }
            }
        }
        CaptureState state = settings;
        synchronized (state) {
            TraceSpan pendingCallback = state.pendingCallback;
            state.pendingCallback = null;
            state.pendingToken = -1;
            if (pendingCallback != null) {
                pendingCallback.end();
            }
            TraceSpan pendingFlashCallback = state.pendingFlashCallback;
            state.pendingFlashCallback = null;
            state.pendingFlashToken = -1;
            if (pendingFlashCallback != null) {
                pendingFlashCallback.end();
            }
            TraceSpan pendingStillCapture = state.pendingStillCapture;
            state.pendingStillCapture = null;
            state.stillCaptureToken = -1;
            if (pendingStillCapture != null) {
                pendingStillCapture.end();
            }
            if (zoomRestartDebounceOn) {
                TraceSpan pendingRecovery = state.pendingRecoveryCallback;
                state.pendingRecoveryCallback = null;
                state.pendingRecoveryToken = -1;
                if (pendingRecovery != null) {
                    pendingRecovery.end();
                }
            }
        }
        Handler handler = backgroundHandler;
        if (handler != null) {
            handler.removeCallbacks(colorCorrector);
        }
        synchronized (this) {
            cameraListener = null;
            captureSequence = 0;
        }
        finishStillCapture(activeCaptureId.get(), "camera_closed");
        closing = false;
        // Bumping sessionGeneration makes any updateRepeatingRequest that captured the old
        // generation skip its submit.
        synchronized (captureLock2) {
            sessionConfigured = false;
            sessionGeneration++;
            awbTracker.entries.clear();
            activeCaptureState = null;
        }
        // Focus and delivery flags survive a close that happens during an open, so the open in
        // progress keeps them.
        if (!openInProgress.get()) {
            focusLocked = false;
            cvDeliveryStopped = false;
            lutApplied = false;
        }
        postPreviewUpdate(false);
        colorMatrix = null;
        Logger.info("CameraManagerHelper", "clearTextureTransform: textureState=" + describeTextureView(textureView) + ", previewSize=" + previewSize2 + ", sessionConfigured=" + sessionConfigured);
        applyTextureTransform(new Matrix(), false);
        zoomState.lastZoom = -1.0f;
        zoomState.lastZoomLimit = -1.0f;
        zoomState.lastZoomRegion = null;
        cameraOpening = false;
        // The session is closed before its surface is released and before the device and readers
        // are closed. Raw and YUV reader close failures are only logged, so the rest of the
        // teardown still runs.
        CameraCaptureSession session = captureSession2;
        if (session != null) {
            session.close();
            captureSession2 = null;
        }
        requestBuilder = null;
        previewSurface2 = null;
        configuredFlag = false;
        repeatingFlag = false;
        afLocked = false;
        currentRequest = null;
        Surface surface = previewSurface;
        previewSurface = null;
        if (surface != null) {
            surface.release();
        }
        CameraDevice device = cameraDevice;
        if (device != null) {
            device.close();
            cameraDevice = null;
        }
        ImageReader jpeg = jpegReader;
        if (jpeg != null) {
            jpeg.close();
            jpegReader = null;
        }
        ImageReader raw = rawReader;
        if (raw != null) {
            try {
                raw.close();
            } catch (Exception failure) {
                Logger.log(Log.WARN, "CameraManagerHelper", "closeRawImageReader: failed.", failure);
            }
            rawReader = null;
        }
        ImageReader yuv = yuvReader;
        if (yuv != null) {
            try {
                yuv.close();
            } catch (Exception failure) {
                Logger.log(Log.WARN, "CameraManagerHelper", "closeYuvImageReader: failed.", failure);
            }
            yuvReader = null;
        }
        ImageBuffer buffer = cameraLog;
        if (buffer != null) {
            buffer.close();
        }
        synchronized (cachedRecords) {
            cachedRecords.clear();
        }
        cameraId = null;
        previewSize2 = null;
        previewSize = null;
        rawSize = null;
        yuvSize = null;
        burstEnabled = false;
        flashEnabled = false;
        jpegReady = false;
        rawAvailable = false;
        captureStarted = false;
        completeProbe(1, "cancel");
        int currentAfMode = afMode;
        int deviceRetryCounter = deviceRetryCount;
        // Only when afMode is 2 is the retry count decremented, and it is clamped at zero. For
        // example, 0 stays 0 and 3 becomes 2.
        if (currentAfMode == 2) {
            deviceRetryCounter--;
            deviceRetryCounter = Math.max(0, deviceRetryCounter);
        }
        deviceRetryCount = deviceRetryCounter;
        afMode = 1;
        // Every close advances captureCounter, whatever the reason.
        captureCounter++;
        cameraCharacteristics = null;
        exposureRange = null;
        Logger.info("CameraManagerHelper", "closeCamera: done reason=" + errMessage + ", pendingReopen=" + describeCloseRequest((PendingClose) activeReopen.get()));
    }

    /**
     * Returns true outright when raw preview and zoom lock are both on. Otherwise any armed
     * calibration, device fallback or pending lens state forces a restart.
     */
    public final boolean needsSessionRestart() {
        boolean useEisDebounce = rawPreviewEnabled && zoomLocked;
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        boolean dualWide = CameraPolicy.isHuawei() && !zoomLocked && !previewPageVisible && !opticalZoomLocked;
        boolean tele = shouldApplyHonorFallback(zoomLocked, manualKelvin, manualTint, findTelezoomConfig() != null, whiteBalancePath);
        if (!useEisDebounce) {
            PendingState awb = awbCalibration;
            boolean armed;
            synchronized (awb) {
                armed = awb.armed;
            }
            if (!armed && !dualWide && !tele && !captureInProgress && !oppoLensPending) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false only when no deferred zoom matches this generation. While closing, the
     * deferred zoom is left armed.
     */
    public final boolean applyZoomIfCurrent(int lifecycleGeneration) {
        if (zoomState.pendingZoomGeneration != lifecycleGeneration) {
            return false;
        }
        if (closing) {
            return true;
        }
        // The deferred request is cleared before replay so it runs at most once per restart.
        zoomState.pendingZoomGeneration = -1;
        if (isBusy(lifecycleGeneration)) {
            return true;
        }
        float zoom = zoomState.zoom;
        Logger.info("CameraManagerHelper", "setZoom: replay deferred request after preview restart; zoom=" + zoom + "; lifecycleGeneration=" + lifecycleGeneration);
        setZoom(zoom, zoomState.zoomRequestId.get());
        // Re-arms the deferred zoom if a close began during the apply while this generation is
        // still current and no open is in progress.
        if (closing && !openInProgress.get() && isState(lifecycleGeneration)) {
            zoomState.pendingZoomGeneration = lifecycleGeneration;
        }
        return isBusy(lifecycleGeneration);
    }

    /**
     * Throws if the session was replaced or the builder is gone. The cancel settings stay in the
     * shared builder for later repeating requests.
     */
    public final void cancelPrecaptureTrigger(CameraCaptureSession session) throws android.hardware.camera2.CameraAccessException {
        CaptureRequest.Builder builder = requestBuilder;
        if (builder == null || session != captureSession2) {
            throw new IllegalStateException("Preview session unavailable for precapture cancel");
        }
        builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
        applyFlashSettings(builder, false, false);
        builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, 2);
        session.capture(buildRepeatingRequest(builder), null, backgroundHandler);
    }

    /**
     * Requests for a stale generation are dropped, and their recovery span is released. A request
     * that arrives while pausing also closes the camera terminally.
     */
    public final void reopenCameraDevice(TextureView view, int closingGeneration, int recoveryGeneration, String errMessage, long delayMillis) {
        if (!isState(recoveryGeneration)) {
            Logger.info("CameraManagerHelper", "cameraDeviceReopen: reject stale request reason=" + errMessage + ", targetGeneration=" + recoveryGeneration + ", currentGeneration=" + lifecycleGeneration.get());
            finishToggleCamera("reopen_stale_" + errMessage);
            settings.releaseRecoveryCallback(recoveryGeneration, "validation_failed");
            return;
        }
        if (closing) {
            Logger.info("CameraManagerHelper", "cameraDeviceReopen: reject paused request reason=" + errMessage + ", targetGeneration=" + recoveryGeneration);
            settings.releaseRecoveryCallback(recoveryGeneration, "validation_failed");
            closeCameraTerminal();
            finishToggleCamera("reopen_paused_" + errMessage);
            return;
        }
        PendingClose zoomRequest = (PendingClose) activeReopen.get();
        CameraDevice zoomDevice = cameraDevice;
        // True when a device is open or opening, which means onClosed must be awaited before
        // reopening.
        boolean laneId = zoomDevice != null || cameraOpening;
        // A previous request still waiting for its close keeps that device and generation.
        if (zoomDevice == null && zoomRequest != null && zoomRequest.closeRequired && !zoomRequest.closeConfirmed) {
            zoomDevice = zoomRequest.expectedCamera;
            closingGeneration = zoomRequest.closingGeneration;
            laneId = true;
        }
        int requestId = closeAttempts.incrementAndGet();
        // Negative delays count as zero. For example, a delay of 300 ms makes the request due at
        // uptime + 300.
        PendingClose logNullabilityBit = new PendingClose(requestId, closingGeneration, recoveryGeneration, view, errMessage, SystemClock.uptimeMillis() + Math.max(0L, delayMillis), laneId, zoomDevice);
        // Any earlier pending request is replaced here; the replaced one is only logged.
        PendingClose logNullabilityBit2 = (PendingClose) activeReopen.getAndSet(logNullabilityBit);
        StringBuilder builder = new StringBuilder();
        builder.append("cameraDeviceReopen: register requestId=");
        builder.append(requestId);
        builder.append(", reason=");
        builder.append(errMessage);
        builder.append(", closingGeneration=");
        builder.append(closingGeneration);
        builder.append(", targetGeneration=");
        builder.append(recoveryGeneration);
        builder.append(", closeRequired=");
        builder.append(laneId);
        builder.append(", expectedCameraId=");
        builder.append(cameraIdOf(zoomDevice));
        builder.append(", reopenDelayMillis=");
        builder.append(delayMillis);
        builder.append(", replacedRequestId=");
        builder.append(logNullabilityBit2 != null ? logNullabilityBit2.requestId : 0);
        builder.append(", texture=");
        builder.append(describeTextureView(view));
        Logger.info("CameraManagerHelper", builder.toString());
        // Passing false keeps the request just registered and its recovery span alive through the
        // close.
        closeCamera(errMessage, false);
        // With nothing to close, the reopen completes at once instead of waiting.
        if (!laneId) {
            logNullabilityBit.closeConfirmed = true;
            Logger.info("CameraManagerHelper", "cameraDeviceReopen: no active device, local cleanup complete requestId=" + requestId + ", reason=" + errMessage);
            completeDeviceReopen(logNullabilityBit, "no_active_device");
            return;
        }
        Logger.info("CameraManagerHelper", "cameraDeviceReopen: wait onClosed requestId=" + requestId + ", reason=" + errMessage + ", expectedCameraId=" + cameraIdOf(zoomDevice) + ", closingGeneration=" + closingGeneration + ", targetGeneration=" + recoveryGeneration);
        CameraReopenTask waitTask = new CameraReopenTask(this, logNullabilityBit, 0);
        // Posted 2500 ms later to handle the case where onClosed never resolves the request.
        ThreadPools.postToMainDelayed(new MessageRunnable("camera.lifecycle.release", waitTask, 0), 2500L);
    }

    /**
     * The capture stage advances before the try, so a failed submit still uses up a stage.
     */
    public final boolean retryJpegOnlyStill(CameraCaptureSession session, RawJpegCaptureCoordinator coordinator, int generation, Map metadata, boolean retryReason, boolean lifecycle, String coordinatorReason) {
        if (coordinator.isDone()) {
            return false;
        }
        int requestId = coordinator.nextCaptureStage();
        try {
            // The raw listener is detached only when retryReason is set, so late raw frames cannot
            // reach the coordinator during a JPEG-only retry.
            if (retryReason) {
                ImageReader raw = rawReader;
                if (raw != null) {
                    raw.setOnImageAvailableListener(null, stillCaptureHandler);
                }
            }
            CaptureRequest.Builder zoomRequest = buildStillCaptureRequest(true, false, lifecycle, metadata);
            zoomRequest.setTag(new StillCaptureTag(0, 0, 1));
            metadata.put("jpeg_only_retry_reason", coordinatorReason);
            recordRequestParams(zoomRequest, metadata);
            session.capture(buildRepeatingRequest(zoomRequest), new StillCaptureCallback(this, coordinator, generation, coordinatorReason, requestId), stillCaptureHandler);
            Logger.info("CameraManagerHelper", "retryJpegOnlyStillAfterRawFailure: submitted JPEG-only fallback, generation=" + generation + ", reason=" + coordinatorReason);
            return true;
        } catch (android.hardware.camera2.CameraAccessException | IllegalArgumentException | IllegalStateException ex) {
            Logger.log(Log.WARN, "CameraManagerHelper", "submitJpegOnlyRetry: failed to submit JPEG-only fallback.", ex);
            String requestParam = ex.getMessage();
            metadata.put("capture_request_retry_without_raw", "failed");
            metadata.put("raw_retry_error", requestParam != null ? requestParam : ex.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Session, builder and generation are snapshotted and checked again just before submit. A
     * close or reconfigure between build and submit then skips instead of reusing a replaced
     * session.
     */
    public final boolean updateRepeatingRequest(String reason) {
        CameraCaptureSession currentSession = captureSession2;
        CaptureRequest.Builder builder = requestBuilder;
        int generation = sessionGeneration;
        if (currentSession == null || builder == null) {
            return false;
        }
        try {
            CaptureRequest request = buildRepeatingRequest(builder);
            if (currentSession == captureSession2 && builder == requestBuilder && generation == sessionGeneration) {
                // A repeating callback is attached only in high-speed capture.
                currentSession.setRepeatingRequest(request, isHighSpeedCapture() ? repeatingCallback : null, backgroundHandler);
                repeatingFlag = configuredFlag;
                currentRequest = request;
                rescheduleRetry();
                return true;
            }
            Logger.info("CameraManagerHelper", reason + ": skip replaced repeating request, generation=" + generation + "->" + sessionGeneration);
            return false;
        } catch (android.hardware.camera2.CameraAccessException | IllegalArgumentException | IllegalStateException ex) {
            Logger.log(Log.WARN, "CameraManagerHelper", reason + ": skip stale repeating request", ex);
            return false;
        }
    }

    /**
     * Counts acquisitions per preview-output generation under stateLock. For example, the first
     * call for a generation stores 1 and the second stores 2. Returns null and changes no count
     * when there is no preview output.
     */
    public final SwipeHintController acquireCaptureToken() {
        synchronized (stateLock) {
            SwipeHintController previewOutput = getPreviewOutput();
            if (previewOutput != null) {
                int useCount = (Integer) metadataCache.getOrDefault(previewOutput.generation, 0);
                metadataCache.put(previewOutput.generation, useCount + 1);
                return previewOutput;
            }
        }
        return null;
    }

    /**
     * Does nothing without a session and builder. Writes the white balance into the preview
     * builder, sends a one-shot capture first, then refreshes the repeating request with the same
     * builder.
     */
    public final void commitWhiteBalance() {
        if (captureSession2 == null) {
            return;
        }
        CaptureRequest.Builder builder = requestBuilder;
        if (builder == null) {
            return;
        }
        applyWhiteBalanceSafely(builder, true);
        captureWithRecovery(builder, true);
        updateRepeatingRequest("commitWhiteBalanceChange");
    }

    /**
     * Checks stop at the first match, so needsSessionRestart runs only when the earlier checks are
     * false.
     */
    public final boolean isHighSpeedCapture() {
        if (isCalibrationReady()) {
            return true;
        }
        if (!zoomLocked && isUltraWideZoomDevice()) {
            return true;
        }
        if (needsSessionRestart()) {
            return true;
        }
        synchronized (focusModes) {
            return focusModes.contains(LockMode.POINT_OF_INTEREST_LOCKING);
        }
    }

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
        boolean isHuawei = CameraPolicy.isHuawei();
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
            NormalizedGains singleUnpacker = CameraPolicy.unpackRawMetadata(rawGains.getRed(), rawGains.getGreenEven(),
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
            sysKelvin = result.get(KeyFactory.colorTemperatureKey());
        }

        // The vendor key is reset and only kept when a vendor Kelvin value is found
        String prevAwbSource = awbSource2;
        awbSource2 = "";

        // First match wins, in this fixed order: MediaTek, Oplus, QUIC, QTI, then the Oplus float
        // color-sensor key. The two Oplus keys are also read in different ways.
        Integer rawKelvin = readVendorIntArrayKelvin(result, MEDIATEK_AWB_CCT_KEY);
        if (rawKelvin != null) {
            awbSource2 = "com.mediatek.3afeature.awbCct";
        } else if ((rawKelvin = readVendorIntKelvin(result, MEDIATEK_AWB_CCT_ALT_KEY)) != null) {
            awbSource2 = "com.mediatek.3afeature.awbCct";
        } else if ((rawKelvin = readVendorIntKelvin(result, OPLUS_COLOR_TEMPERATURE_KEY)) != null) {
            awbSource2 = "com.oplus.pf.colortemperature";
        } else if ((rawKelvin = readVendorIntArrayKelvin(result, OPLUS_COLOR_TEMPERATURE_ALT_KEY)) != null) {
            awbSource2 = "com.oplus.pf.colortemperature";
        } else if ((rawKelvin = readVendorIntKelvin(result, QUIC_AWB_CCT_KEY)) != null) {
            awbSource2 = "org.quic.camera2.statsconfigs.AWBFrameControlCCT";
        } else if ((rawKelvin = readVendorIntKelvin(result, QTI_AWB_CCT_KEY)) != null) {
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
                        rawKelvin = rounded <= 0 ? null : clampInt(rounded, 1800, 9800);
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
            rawTint = result.get(KeyFactory.colorTintKey());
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
                    awbCal.index = awbCal.count;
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
            boolean physicalLens = canUseAutoWhiteBalance();
            boolean autoWhiteBalance = this.aeLocked3;
            if (CameraPolicy.isOppoColorTempMatch(this.manualKelvin, this.manualTint, facing, physicalLens,
                    autoWhiteBalance)) {
                activeGeneration = triggerGen4;
            }
            clearOppoFindX9UltraLensCalibrationPending("complete");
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
            if (CameraPolicy.isHuawei()) {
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
                int pMode = actForPreview.cameraController.aeMode2;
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
    public final CameraConfig buildAeState(CaptureRequest.Builder builder) {
        String validCameraId = this.cameraId;
        Size validPreviewSize = this.previewSize;
        View validTextureView = this.textureView;

        if (validCameraId == null || builder == null || validPreviewSize == null || validTextureView == null) {
            return null;
        }

        try {
            // Reuse the cached context while camera, request, session and view size are unchanged
            CameraConfig currentState = this.cameraState;
            // The builder is compared by identity. A new builder, a new session generation,
            // another camera or a resized view builds a fresh context.
            if (currentState != null
                    && currentState.requestBuilder == builder
                    && currentState.lensFacing == this.sessionGeneration
                    && currentState.cameraId.equals(validCameraId)
                    && currentState.width == validTextureView.getWidth()
                    && currentState.height == validTextureView.getHeight()) {
                return currentState;
            }
            CameraCharacteristics characteristics = this.cameraCharacteristics;
            // Cached characteristics are used when present; otherwise they are read again for the
            // camera id.
            CameraCharacteristics resolvedCharacteristics = characteristics == null
                    ? getCameraCharacteristics2(validCameraId) : characteristics;
            return this.cameraState = new CameraConfig(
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

  /**
   * Only front-facing cameras can return true. FLASH_MODE SINGLE (1) or TORCH (2), or AE mode
   * ON_ALWAYS_FLASH (3), count; auto-flash AE mode does not.
   */
  public final boolean needsFlashCapture(CaptureRequest.Builder builder) {
    if (!frontFacing) {
      return false;
    }
    Integer flashMode = builder.get(CaptureRequest.FLASH_MODE);
    Integer aeMode = builder.get(CaptureRequest.CONTROL_AE_MODE);
    if (flashMode != null && (flashMode == 1 || flashMode == 2)) {
      return true;
    }
    return aeMode != null && aeMode == 3;
  }

  /**
   * Flags are compared before they are stored. A restart is requested only when raw or JPEG output
   * actually changed; true means a restart was requested, though it may be deferred.
   */
  public final boolean updateStillCaptureOutputs(String reason, boolean rawEnabled, boolean jpegEnabled) {
    boolean stateChanged = rawCaptureEnabled != rawEnabled;
    boolean jpegChanged = configured != jpegEnabled;
    rawCaptureEnabled = rawOutputEnabled = rawEnabled;
    configured = jpegOutputEnabled = jpegEnabled;
    Logger.info("CameraManagerHelper", "updateStillCaptureOutputs: raw=" + rawEnabled
            + ", jpeg=" + jpegEnabled
            + ", rawChanged=" + stateChanged
            + ", jpegChanged=" + jpegChanged
            + ", sessionConfigured=" + sessionConfigured
            + ", reason=" + reason);
    if (!stateChanged && !jpegChanged) {
      return false;
    }
    restartPreviewForStillCaptureOutputs(reason);
    return true;
  }

  /**
   * Returns false without touching the builder when there is no snapshot or a capability check
   * fails. AWB OFF and TRANSFORM_MATRIX mode are required for the manual gains and transform to
   * take effect.
   */
  public final boolean applyAeMode(CaptureRequest.Builder builder, int kelvin, int tint) {
    CameraParams snapshot = getActiveSnapshot();
    if (snapshot == null || !hasCapability(0) || !supportsColorCorrectionMode(0)) {
      return false;
    }
    RggbChannelVector gains = calibratedWhiteBalanceGains(snapshot, kelvin, tint);
    // The keys below are set after the base controls, so their values are the last ones written
    // for these keys.
    applyBaseControls(builder);
    builder.set(CaptureRequest.CONTROL_AWB_MODE, 0);
    builder.set(CaptureRequest.COLOR_CORRECTION_MODE, 0);
    builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, gains);
    builder.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, snapshot.colorTransform);
    whiteBalancePath = "calibrated_auto_snapshot";
    Logger.info("CameraManagerHelper", "applyCalibratedAutoSnapshotWhiteBalance: path=" + whiteBalancePath
            + ", kelvin=" + kelvin + ", tint=" + tint + ", gains=" + gains
            + ", transformApplied=true");
    return true;
  }

  /**
   * Attempt order: with an analysis surface, a vendor session and then a Camera2
   * SessionConfiguration; without one, a vendor session, then an API 34+ color-space session, then
   * the plain surface-list call. Vendor failures never propagate; they fall through to the next
   * Camera2 call.
   */
  public final void createSessionWithOptionalColorSpace(ArrayList outputs, CaptureRequest.Builder builder, Surface primarySurface, Surface analysisSurface, SessionStateCallback callback) throws CameraAccessException {
    XiaomiCameraEngine capture = cameraConfig;
    capture.applyCommonParameters(builder, cameraId);
    // A locked color space means no explicit color space is requested; the session uses the
    // default.
    ColorSpace.Named preferredColorSpace = colorSpaceLocked ? null : colorSpaceName;
    ArrayList<OutputConfiguration> configurations = null;
    boolean sharedOutput = analysisSurface != null;
    // && binds tighter than ||, so configurations are built whenever an analysis surface exists,
    // or on API 34+ with a color space and a handler. The API 34 branch below repeats that second
    // condition, so it never sees a null list.
    if (sharedOutput || Build.VERSION.SDK_INT >= 34 && preferredColorSpace != null && backgroundHandler != null) {
      configurations = new ArrayList<>();
      for (Object surfaceObject : outputs) {
        Surface surface = (Surface) surfaceObject;
        // The analysis surface gets no output of its own; it is attached to the primary output's
        // configuration through surface sharing.
        if (surface == analysisSurface) {
          continue;
        }
        OutputConfiguration configuration = new OutputConfiguration(surface);
        // The analysis surface shares the primary preview output.
        if (sharedOutput && surface == primarySurface) {
          configuration.enableSurfaceSharing();
          configuration.addSurface(analysisSurface);
        }
        configurations.add(configuration);
      }
    }
    // Shared output without a handler skips this block. The vendor and API 34 paths both need the
    // handler, so that case ends in createCaptureSessionByOutputConfigurations.
    if (sharedOutput && backgroundHandler != null) {
      SessionConfiguration sessionConfig = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, configurations, new HandlerExecutor(backgroundHandler), callback);
      if (Build.VERSION.SDK_INT >= 34 && preferredColorSpace != null) {
        sessionConfig.setColorSpace(preferredColorSpace);
      }
      String requestedCameraId = cameraId;
      if (requestedCameraId != null) {
        CameraDevice device = cameraDevice;
        if (device != null && capture.isCameraAvailable(requestedCameraId)) {
          MiCamera sdk = capture.sdk;
          if (sdk != null) {
            try {
              sdk.createCaptureSession(65290, device, 1, sessionConfig);
              Logger.info("XIAOMI_CAMERA_ENGINE", "createCaptureSession: cameraId=" + requestedCameraId + "; sessionConfiguration=true");
              Logger.info("CameraManagerHelper", "XIAOMI_CAMERA_ENGINE createSessionWithOptionalColorSpace: shared vendor session");
              return;
            } catch (CameraAccessException | LinkageError | RuntimeException e) {
              Logger.log(5, "XIAOMI_CAMERA_ENGINE", "createCaptureSession: configured vendor path failed; use Camera2 fallback. cameraId=".concat(requestedCameraId), e);
            }
          }
        }
      }
      // Reached when the camera id or device is missing, the vendor camera is unavailable, the SDK
      // is absent, or the vendor call threw.
      SessionConfiguration sessionConfig2 = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, configurations, new HandlerExecutor(backgroundHandler), callback);
      if (Build.VERSION.SDK_INT >= 34 && preferredColorSpace != null) {
        sessionConfig2.setColorSpace(preferredColorSpace);
      }
      Logger.info("CameraManagerHelper", "createSessionWithOptionalColorSpace: colorSpace=" + preferredColorSpace + ", sharedRealtimePreviewOutput=true");
      cameraDevice.createCaptureSession(sessionConfig2);
      return;
    }
    String requestedCameraId = cameraId;
    if (requestedCameraId != null) {
      CameraDevice device = cameraDevice;
      Handler handler = backgroundHandler;
      if (device != null && handler != null && capture.isCameraAvailable(requestedCameraId)) {
        MiCamera sdk = capture.sdk;
        if (sdk != null) {
          try {
            sdk.createCaptureSession(65290, device, builder, outputs, new HandlerExecutor(handler), callback);
            Logger.info("XIAOMI_CAMERA_ENGINE", "createCaptureSession: cameraId=" + requestedCameraId + "; surfaces=" + outputs.size());
            Logger.info("CameraManagerHelper", "XIAOMI_CAMERA_ENGINE createSessionWithOptionalColorSpace: vendor session");
            return;
          } catch (CameraAccessException | LinkageError | RuntimeException e) {
            Logger.log(5, "XIAOMI_CAMERA_ENGINE", "createCaptureSession: vendor path failed; use Camera2 fallback. cameraId=".concat(requestedCameraId), e);
          }
        }
      }
    }
    if (Build.VERSION.SDK_INT >= 34 && preferredColorSpace != null && backgroundHandler != null) {
      SessionConfiguration sessionConfig = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, configurations, new HandlerExecutor(backgroundHandler), callback);
      sessionConfig.setColorSpace(preferredColorSpace);
      Logger.info("CameraManagerHelper", "createSessionWithOptionalColorSpace: colorSpace=" + preferredColorSpace);
      cameraDevice.createCaptureSession(sessionConfig);
      return;
    }
    if (sharedOutput) {
      Logger.info("CameraManagerHelper", "createSessionWithOptionalColorSpace: colorSpace=default, sharedRealtimePreviewOutput=true");
      cameraDevice.createCaptureSessionByOutputConfigurations(configurations, callback, backgroundHandler);
    } else {
      Logger.info("CameraManagerHelper", "createSessionWithOptionalColorSpace: colorSpace=default");
      cameraDevice.createCaptureSession(outputs, callback, backgroundHandler);
    }
  }

  public final boolean isCalibratedSnapshotAllowed(boolean activeRequested) {
    return computeCaptureMode(activeRequested) != 1 && !shouldSkipCalibratedSnapshot();
  }

  /**
   * Release runs on the named lifecycle pool, off the calling thread.
   */
  public final void releaseCameraAsync(String reason, boolean resumePreview) {
    ThreadPools.executeNamed("camera.lifecycle.release", new SessionTask(0, this, resumePreview, reason));
  }

  /**
   * Unlike applyAeMode, nothing is checked here and the profile may be null. The transform falls
   * back to the controller's own field; when both are null the transform key is left unchanged.
   */
  public final void applyWhiteBalance(CaptureRequest.Builder builder, int kelvin, int tint) {
    whiteBalancePath = "calibrated_gains";
    Logger.info("CameraManagerHelper", "applyWhiteBalance: path=" + whiteBalancePath
            + ", kelvin=" + kelvin + ", tint=" + tint
            + ", cctSupported=" + supportsColorTemperature());
    builder.set(CaptureRequest.CONTROL_AWB_MODE, 0);
    builder.set(CaptureRequest.COLOR_CORRECTION_MODE, 0);
    CameraParams profile = getActiveSnapshot();
    builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, calibratedWhiteBalanceGains(profile, kelvin, tint));
    ColorSpaceTransform transform = profile != null ? profile.colorTransform : colorTransform;
    if (transform != null) {
      builder.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, transform);
    }
  }

  public final ZoomRequest buildCaptureParams(int focalLength35mm, float zoomRatio, boolean applyCapturePostWork, boolean noiseSuppressionEnabled) {
    CameraLensInfo cameraConfiguration = zoomState.lensInfo;
    // Lens info is built lazily on first use.
    if (cameraConfiguration == null) {
      loadLensInfo();
      cameraConfiguration = zoomState.lensInfo;
    }
    FocalLengthTable records = frontFacing ? frontCameras : backCameras;
    // A missing table becomes an empty one, so the request never carries a null table.
    FocalLengthTable table = records == null ? new FocalLengthTable(Collections.EMPTY_LIST) : records;
    Range exposure = exposureRange;
    CameraCharacteristics characteristics = cameraCharacteristics;
    Rect activeArraySize = characteristics != null ? characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) : null;
    Rect captureCropRect = null;
    if (applyCapturePostWork) {
      Size previewSize = previewSize2;
      // Center-crop the active array to the preview aspect ratio when they differ noticeably.
      if (activeArraySize != null && previewSize != null && activeArraySize.width() > 0 && activeArraySize.height() > 0
              && previewSize.getWidth() > 0 && previewSize.getHeight() > 0
              && !hasSameAspectRatio(new Size(activeArraySize.width(), activeArraySize.height()), previewSize)) {
        // Worked example: a 4000x3000 array with 1920x1080 preview gives height
        // round(1080*4000/1920) = 2250, rect (0,375)-(4000,2625). With 1080x1920 preview the
        // height would be 7111, so height is clamped to 3000 and width becomes
        // round(1080*3000/1920) = 1688.
        int cropWidth = activeArraySize.width();
        int cropHeight = Math.round((float) (previewSize.getHeight() * cropWidth) / previewSize.getWidth());
        if (cropHeight > activeArraySize.height()) {
          cropHeight = activeArraySize.height();
          cropWidth = Math.round((float) (previewSize.getWidth() * cropHeight) / previewSize.getHeight());
        }
        cropWidth = Math.max(1, Math.min(cropWidth, activeArraySize.width()));
        cropHeight = Math.max(1, Math.min(cropHeight, activeArraySize.height()));
        // No crop is made when both axes are within 4 px of the full array; the crop rect then
        // stays null.
        if (activeArraySize.width() - cropWidth > 4 || activeArraySize.height() - cropHeight > 4) {
          int left = (activeArraySize.width() - cropWidth) / 2 + activeArraySize.left;
          int top = (activeArraySize.height() - cropHeight) / 2 + activeArraySize.top;
          captureCropRect = new Rect(left, top, cropWidth + left, cropHeight + top);
        }
      }
    }
    CameraCharacteristics currentCharacteristics = cameraCharacteristics;
    boolean logicalMultiCamera = currentCharacteristics != null && hasPhysicalCameras(currentCharacteristics);
    ZoomRequest request = new ZoomRequest(focalLength35mm, zoomRatio, frontFacing, table, cameraConfiguration, buildDeviceInfo(cameraConfiguration));
    request.cameraId = cameraId;
    boolean awbLockRequested = awbLocked2;
    boolean torchOn = "on".equals(torchModeEnabled);
    boolean aeLocked = flashAdvertised;
    request.awbLockRequested = awbLockRequested;
    request.torchOn = torchOn;
    request.aeLocked = aeLocked;
    request.awbLockActive = awbLocked2;
    request.primaryLensId = zoomState.primaryLensId;
    request.fallbackLensId = zoomState.fallbackLensId;
    request.noiseSuppressionEnabled = noiseSuppressionEnabled;
    request.isRawCapture = request.isRawCapture && rawCaptureEnabled;
    CropRect captureCropRegion = toCropRect(captureCropRect);
    request.applyCapturePostWork = applyCapturePostWork;
    request.captureCropRegion = captureCropRegion;
    Float exposureLower = exposure != null ? (Float) exposure.getLower() : null;
    Float exposureUpper = exposure != null ? (Float) exposure.getUpper() : null;
    CropRect activeArrayRegion = toCropRect(activeArraySize);
    request.exposureRangeLower = exposureLower;
    request.exposureRangeUpper = exposureUpper;
    request.logicalMultiCamera = logicalMultiCamera;
    request.activeArrayRegion = activeArrayRegion;
    float sensorWidthMm = zoomState.sensorWidthMm;
    float sensorHeightMm = zoomState.sensorHeightMm;
    CameraDeviceInfo params = zoomState;
    CropRect sensorRegion = params.sensorRegion;
    request.sensorWidthMm = sensorWidthMm;
    request.sensorHeightMm = sensorHeightMm;
    request.sensorRegion = sensorRegion;
    request.physicalIds = params.physicalIds;
    return new ZoomRequest(request);
  }

  /**
   * A null camera id is never tracked. The set is read under cameraSetLock.
   */
  public final boolean isCameraTracked() {
    String activeCameraId = cameraId;
    if (activeCameraId == null) {
      return false;
    }
    synchronized (cameraSetLock) {
      return errorListeners.contains(activeCameraId);
    }
  }

  /**
   * A non-finite or non-positive zoom becomes 1.0. When a dedicated lens record is found, the
   * logical zoom is held at 1.0 or more: a zoom of 0.6 routes with 1.0.
   */
  public final RawZoomCaptureRoute resolveFlashZoomParams(float zoomRatio) {
    ZoomRequest request = buildCaptureParams(5, zoomRatio, false, false);
    float safeZoom = request.zoom;
    if (!Float.isFinite(safeZoom) || !(safeZoom > 0.0f)) {
      safeZoom = 1.0f;
    }
    FocalLengthRecord huaweiSelection = ImageUtils.findHuaweiLens(request);
    if (huaweiSelection != null) {
      float flashLogicalZoom = Math.max(1.0f, safeZoom);
      return new RawZoomCaptureRoute(
              safeZoom,
              1.0f,
              flashLogicalZoom,
              flashLogicalZoom,
              huaweiSelection.cameraId,
              true,
              "huawei_raw_flash_logical_provider");
    }
    return ImageUtils.buildLensSelection(request);
  }

  /**
   * True only when aeLocked3 is clear, there is no snapshot for the active camera, manual white
   * balance is exactly 5500 with tint 0, and capability 1 is present.
   */
  public final boolean isDaylightWhiteBalanceNeeded() {
    if (!aeLocked3) {
      boolean ultraWideZoom = isUltraWideZoomDevice();
      boolean snapshotActive = isSnapshotForActiveCamera();
      int kelvin = manualKelvin;
      int tint = manualTint;
      if (ultraWideZoom && !snapshotActive && kelvin == 5500 && tint == 0 && hasCapability(1)) {
        return true;
      }
    }
    return false;
  }

  public final CameraDeviceInfo buildDeviceInfo(CameraLensInfo deviceConfig) {
    int deviceApiLevel = Build.VERSION.SDK_INT;
    String lensId = deviceConfig.lensId;
    Float focalLength = deviceConfig.focalLength;
    Float aperture = deviceConfig.aperture;
    boolean multiLensRear = cameraConfig.isMultiLensRearCamera(cameraId, cameraCharacteristics);
    return new CameraDeviceInfo(deviceApiLevel, lensId, focalLength, aperture, multiLensRear);
  }

  /**
   * A null camera id becomes "". Matching devices get one suffix for zoom strictly between 0 and
   * 1, and the other for NaN, zero, negative or 1 and above.
   */
  public final String resolveCameraIdForDevice(float zoomRatio) {
    boolean multiLensRear = cameraConfig.isMultiLensRearCamera(cameraId, cameraCharacteristics);
    String resolvedCameraId = cameraId == null ? "" : cameraId;
    boolean isXiaomiDevice = ImageUtils.isXiaomiDevice(
            Build.MANUFACTURER,
            Build.BRAND,
            Build.MODEL,
            Build.DEVICE,
            multiLensRear);
    if (!isXiaomiDevice) {
      return resolvedCameraId;
    }
    return resolvedCameraId.concat(Float.isFinite(zoomRatio) && zoomRatio > 0f && zoomRatio < 1f
            ? "#xiaomi15_ultra_wide"
            : "#xiaomi15_wide");
  }

  /**
   * Requires front-facing, API 30+ (when CONTROL_ZOOM_RATIO_RANGE appeared), a manufacturer or
   * brand match, exactly one focal length, and a zoom range reaching below 1x.
   */
  public final boolean isUltraWideZoomDevice() {
    if (!frontFacing
            || Build.VERSION.SDK_INT < 30
            || !isHonorDevice(Build.MANUFACTURER) && !isHonorDevice(Build.BRAND)
            || cameraCharacteristics == null) {
      return false;
    }
    float[] physicalFocals = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
    // Only a single reported focal length qualifies.
    if (physicalFocals == null || physicalFocals.length != 1) {
      return false;
    }
    Range<Float> zoomRatioRange = cameraCharacteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
    return zoomRatioRange != null && zoomRatioRange.getLower() < 1f;
  }

  /**
   * Returns 0 when no request is active; read under stateLock.
   */
  public final long getLastTimestamp() {
    synchronized (stateLock) {
      SwipeHintController request = activeRequest;
      return request == null ? 0L : request.generation;
    }
  }

  /**
   * Skips when the device qualifies but daylight balance is not forced, and no calibrated snapshot
   * balance is in effect.
   */
  public final boolean shouldSkipCalibratedSnapshot() {
    return !aeLocked3 && isUltraWideZoomDevice() && !isDaylightWhiteBalanceNeeded()
            && (getActiveSnapshot() == null || !"calibrated_auto_snapshot".equals(whiteBalancePath));
  }

  /**
   * The view is stored before any early return, so a skipped or coalesced request still leaves the
   * latest view for the next restart.
   */
  public final void restartPreviewAsync(TextureView root, String reason, boolean force) {
    textureView = root;
    Logger.info("CameraManagerHelper", "restartPreviewAsync: request reason=" + reason + ", resumePausedPreview=" + force
        + ", " + describeState() + ", lifecycleGeneration=" + lifecycleGeneration.get()
            + ", sessionGeneration=" + sessionGeneration + ", restartInFlight=" + openInProgress.get());
    if (!force && closing) {
      Logger.info("CameraManagerHelper", "restartPreviewAsync: skip paused zoom restart, reason=".concat(reason));
      return;
    }
    // A forced restart clears the paused flag so the preview can resume.
    if (force) {
      closing = false;
    }
    // Only one restart runs at a time. Requests arriving while one is in flight are dropped, not
    // queued.
    if (!openInProgress.compareAndSet(false, true)) {
      Logger.info("CameraManagerHelper", "restartPreviewAsync: coalesce reason=".concat(reason));
      return;
    }
    // Both generations go to the task so it can tell whether a newer lifecycle has replaced the
    // one it was started for.
    int previousGeneration = lifecycleGeneration.get();
    int generation = lifecycleGeneration.incrementAndGet();
    Logger.info("CameraManagerHelper", "restartPreviewAsync: accepted generation=" + generation
            + ", reason=" + reason
            + ", previousCameraId=" + cameraId
            + ", sessionGeneration=" + sessionGeneration);
    ThreadPools.executeNamed("camera.lifecycle.release", new CallbackTask(this, root, previousGeneration, generation, reason));
  }

  public final boolean isXiaomi15Device() {
    return ImageUtils.isXiaomiDevice(
            Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE,
            cameraConfig.isMultiLensRearCamera(cameraId, cameraCharacteristics));
  }

  /**
   * AE compensation is ignored while AE is off, so a missing or OFF AE mode is first restored
   * through applyFlashSettings.
   */
  public final void applyExposureCompensation(CaptureRequest.Builder builder) {
    if (builder == null) return;
    Integer aeMode = builder.get(CaptureRequest.CONTROL_AE_MODE);
    if (aeMode == null || aeMode == 0) {
      Logger.warn("CameraManagerHelper", "ensureAutoExposureEnabled: AE mode is " + aeMode
              + ", restoring auto AE before EV compensation.");
      applyFlashSettings(builder, false, false);
    }

    // The request takes the index in steps, not EV. The ev value is for the log only: with a 1/3
    // step and index 2 it logs about 0.667 while the key gets 2.
    float ev = getExposureCompensationStep() * awbRetryCount;
    Logger.info("CameraManagerHelper", "applyExposureCompensation: index=" + awbRetryCount + ", ev=" + ev);
    builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, awbRetryCount);
  }

  /**
   * Drains every queued raw image and closes each one, so the reader's image slots are free again.
   * A null reader discards nothing.
   */
  public final void discardPendingRawImages(String reason) {
    int discardedCount = 0;
    while (true) {
      Image image = null;
      try {
        ImageReader reader = rawReader;
        if (reader != null) {
          image = reader.acquireNextImage();
        }
        if (image == null) {
          break;
        }
        discardedCount++;
        image.close();
      } catch (IllegalStateException e) {
        Logger.log(5, "CameraManagerHelper", "discardPendingRawImages: failed, reason=" + reason, e);
        if (image != null) {
          image.close();
        }
        break;
      } catch (Throwable e) {
        if (image != null) {
          image.close();
        }
        throw e;
      }
    }
    if (discardedCount > 0) {
      Logger.info("CameraManagerHelper", "discardPendingRawImages: discarded=" + discardedCount + ", reason=" + reason);
    }
  }

  /**
   * While aeLocked3 is set, zoom is allowed only once the frame gate reports it is ready to
   * finish.
   */
  public final boolean canUseZoom() {
    return isUltraWideZoomDevice() && (!aeLocked3 || frameGate.isReadyToFinish());
  }

  /**
   * Defers when closing, when a restart is in flight, or when focusLocked is set. In that case
   * cvDeliveryStopped is left true to record the pending change.
   */
  public final void restartPreviewForStillCaptureOutputs(String reason) {
    if (closing || openInProgress.get() || focusLocked) {
      cvDeliveryStopped = true;
      Logger.info("CameraManagerHelper", "restartPreviewForStillCaptureOutputs: defer reason=".concat(reason));
      return;
    }
    TextureView view = textureView;
    // This return leaves no pending marker: without a configured session and an available view
    // there is nothing to restart.
    if (!sessionConfigured || view == null || !view.isAvailable() || closing) {
      return;
    }

    cvDeliveryStopped = false;
    lutApplied = false;
    // Set before scheduling so a second call defers until the flag is cleared.
    focusLocked = true;
    int generation = lifecycleGeneration.get();
    ThreadPools.executeNamed("camera.lifecycle.release", new ControllerTask(this, generation, reason, 0));
  }

    public final void discoverCameras(CameraManager cameraManager) throws CameraAccessException {
        Logger.info("CameraManagerHelper", "discoverCameras:");
        // The map is rebuilt on each discovery, so entries from ids that are gone do not linger.
        this.cameraCharacteristicsMap.clear();
        ArrayList<FocalLengthRecord> arrayList = new ArrayList<>();
        ArrayList<FocalLengthRecord> arrayList2 = new ArrayList<>();
        ArrayList<CameraLensInfo> arrayList3 = new ArrayList<>();
        LinkedHashSet<String> linkedHashSet = new LinkedHashSet<>(Arrays.asList(cameraManager.getCameraIdList()));
        LinkedHashSet<String> linkedHashSet2 = new LinkedHashSet<>();
        LinkedHashSet<String> linkedHashSet3 = new LinkedHashSet<>();
        LinkedHashSet<String> linkedHashSet4 = new LinkedHashSet<>();
        HashMap hashMap = this.cameraCharacteristicsMap;
        LinkedHashSet<String> linkedHashSet5 = new LinkedHashSet<>(Arrays.asList(cameraManager.getCameraIdList()));
        // Iterate over a copy because physical ids are added to linkedHashSet5 inside the loop;
        // only ids present before the loop have their physical ids expanded here.
        for (String string : new ArrayList<String>(linkedHashSet5)) {
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(string);
            hashMap.put(string, cameraCharacteristics);
            Set<String> set = cameraCharacteristics.getPhysicalCameraIds();
            if (set == null || set.isEmpty()) continue;
            linkedHashSet5.addAll(set);
        }
        linkedHashSet5.addAll(new ArrayList<String>(this.cameraConfig.cameraIds));
        ArrayList<String> arrayList4 = new ArrayList<String>();
        // Probe low numeric ids that the camera list does not report.
        for (int i2 = 0; i2 <= 7; ++i2) {
            String string = Integer.toString(i2);
            if (linkedHashSet5.contains(string)) continue;
            try {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(string);
                // A hidden id is kept only if it is not logical and hasLowFocalLength accepts it.
                if (hasPhysicalCameras(cameraCharacteristics) || !hasLowFocalLength(cameraCharacteristics)) continue;
                hashMap.put(string, cameraCharacteristics);
                arrayList4.add(string);
                Logger.info("CameraManagerHelper", "ZOOM_INFER hidden camera id=" + string + "; logical=" + hasPhysicalCameras(cameraCharacteristics));
                continue;
            } catch (CameraAccessException | RuntimeException throwable) {
                Logger.info("CameraManagerHelper", "ZOOM_INFER hidden camera unavailable id=" + string + "; reason=" + throwable.getClass().getSimpleName());
            }
        }
        linkedHashSet5.addAll(arrayList4);
        for (String string : arrayList4) {
            CameraCharacteristics cameraCharacteristics = (CameraCharacteristics)hashMap.get(string);
            if (cameraCharacteristics == null) continue;
            Set<String> set = cameraCharacteristics.getPhysicalCameraIds();
            if (set == null || set.isEmpty()) continue;
            linkedHashSet5.addAll(set);
        }
        // Hidden ids are collected separately so they can be added to the openable set at the end.
        linkedHashSet3.addAll(arrayList4);
        Logger.info("CameraManagerHelper", "ZOOM_INFER discoverIds=" + linkedHashSet5);
        for (String string2 : new ArrayList<String>(linkedHashSet5)) {
            CameraCharacteristics cameraCharacteristics;
            try {
                cameraCharacteristics = this.getCameraCharacteristics2(string2);
            } catch (CameraAccessException | IllegalArgumentException throwable) {
                Logger.log(5, "CameraManagerHelper", "discoverCameras: skip unavailable camera[" + string2 + "]", throwable);
                continue;
            }
            Integer n3 = (Integer)cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            float[] arrf = (float[])cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            Float f2 = (Float)cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            Rect rect = (Rect)cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Rect rect2 = (Rect)cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE);
            Boolean bl = (Boolean)cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            SizeF sizeF = (SizeF)cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            float[] arrf2 = (float[])cameraCharacteristics.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION);
            int[] arrn = (int[])cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            int[] arrn2 = (int[])cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            // CONTROL_ZOOM_RATIO_RANGE exists only from API 30, so older devices get null.
            Range<Float> range = Build.VERSION.SDK_INT < 30 ? null : (Range)cameraCharacteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
            Range<Float> range2 = null;
            if (Build.VERSION.SDK_INT >= 30) {
                XiaomiCameraEngine xiaomiCameraEngine = this.cameraConfig;
                // The SAT range is queried only for the configured engine camera when the engine
                // is enabled.
                if (xiaomiCameraEngine.sdkEnabled && string2.equals(xiaomiCameraEngine.rearPhotoId)) {
                    MiCamera miCamera = xiaomiCameraEngine.sdk;
                    if (miCamera != null) {
                        try {
                            range2 = miCamera.getSATZoomRange(cameraCharacteristics);
                            // The range is kept only if both bounds are finite, the lower bound is
                            // above zero and the upper bound is not below the lower one. Anything
                            // else becomes null.
                            if (range2 != null && Float.isFinite((Float)range2.getLower())
                                    && Float.isFinite((Float)range2.getUpper())
                                    && !((Float)range2.getLower() <= 0.0f)
                                    && !((Float)range2.getUpper() < (Float)range2.getLower())) {
                                Logger.info("XIAOMI_CAMERA_ENGINE", "getSatZoomRange: cameraId=" + string2 + "; range=" + range2);
                            } else {
                                Logger.warn("XIAOMI_CAMERA_ENGINE", "getSatZoomRange: ignore invalid range=" + range2 + "; cameraId=" + string2);
                                range2 = null;
                            }
                        } catch (LinkageError | RuntimeException throwable) {
                            Logger.log(5, "XIAOMI_CAMERA_ENGINE", "getSatZoomRange: failed for cameraId=" + string2, throwable);
                            range2 = null;
                        }
                    }
                }
            }
            boolean bl2 = hasPhysicalCameras(cameraCharacteristics);
            if (bl2) {
                linkedHashSet2.add(string2);
            }
            // A camera counts as RAW-capable only if it also reports readable RAW_SENSOR output sizes.
            if (hasRequestCapability(cameraCharacteristics, 3)) {
                StreamConfigurationMap streamConfigurationMap = (StreamConfigurationMap)cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (streamConfigurationMap != null) {
                    try {
                        Size[] outputSizes = streamConfigurationMap.getOutputSizes(32);
                        if (outputSizes != null && outputSizes.length > 0) {
                            linkedHashSet4.add(string2);
                        }
                    } catch (IllegalArgumentException throwable) {
                        Logger.log(5, "CameraManagerHelper", "hasRawSensorOutput: RAW capability has no readable output sizes.", throwable);
                    }
                }
            }
            Logger.info("CameraManagerHelper", "discoverCameras: camera[" + string2 + "]: facing=" + n3 + "; focals=" + (arrf == null ? -1 : arrf.length) + "; maxDig=" + (Object) f2 + "; sensorRect=" + (Object) rect + "; flash=" + (Object) bl + "; physicalSize=" + (Object) sizeF + "; intrinsic=" + Arrays.toString(arrf2) + "; caps=" + (arrn == null ? -1 : arrn.length) + "; zrange=" + (Object) range + "; xiaomiSatRange=" + (Object) range2);
            if ("0".equals(string2)) {
                boolean bl3 = false;
                if (arrn2 != null) {
                    for (int n2 : arrn2) {
                        // Mode 3 is CONTROL_AE_MODE_ON_ALWAYS_FLASH. This is checked and logged
                        // for camera "0" only.
                        if (n2 != 3) continue;
                        bl3 = true;
                        break;
                    }
                }
                Logger.info("CameraManagerHelper", new StringBuilder().append("discoverCameras: camera[0]: CONTROL_AE_AVAILABLE_MODES=").append(Arrays.toString(arrn2)).append("; alwaysFlashSupported=").append(bl3).toString());
            }
            if (arrn != null && arrn.length > 0) {
                for (int i3 = 0; i3 < arrn.length; ++i3) {
                    Logger.info("CameraManagerHelper", "discoverCameras: camera[" + string2 + "]: caps[" + i3 + "]=" + arrn[i3]);
                }
            }
            // Cameras without facing, focal lengths or an active array get no table entry or
            // CameraLensInfo. They still stay in the logical and RAW sets recorded above.
            if (n3 == null || arrf == null || arrf.length == 0 || rect == null) continue;
            // A missing max digital zoom is treated as 1.0.
            float f3 = f2 != null ? f2.floatValue() : 1.0f;
            boolean bl4 = bl != null ? bl.booleanValue() : false;
            int n4 = rect.width();
            int n5 = rect.height();
            // Prefer the pre-correction array width, because LENS_INTRINSIC_CALIBRATION is
            // expressed in pre-correction active array coordinates. Fall back to the active array
            // width.
            int n6 = rect2 != null ? rect2.width() : rect.width();
            // NaN marks a missing physical size or intrinsic focal length for computeFocalLength.
            float f5 = sizeF != null ? sizeF.getWidth() : Float.NaN;
            float f6 = arrf2 != null && arrf2.length > 0 ? arrf2[0] : Float.NaN;
            // The result is a scale from native to 35 mm equivalent focal length. For example, a
            // 4.0 mm lens with a scale of 6.0 gives a 24.0 mm equivalent.
            float f7 = FocalLengthTable.computeFocalLength(arrf[0], f5, f6, n6);
            // A non-finite or non-positive scale drops the whole camera, all of its focal lengths
            // included.
            if (!Float.isFinite(f7) || f7 <= 0.0f) {
                Logger.warn("CameraManagerHelper", "discoverCameras: skip camera[" + string2 + "] because equivalent focal scale is unavailable");
                continue;
            }
            Logger.info("CameraManagerHelper", "ZOOM_INFER camera id=" + string2 + "; facing=" + n3 + "; logical=" + bl2 + "; physicalIds=" + (cameraCharacteristics.getPhysicalCameraIds() == null ? "[]" : cameraCharacteristics.getPhysicalCameraIds().toString()) + "; zoomRange=" + (Object) range + "; maxDigital=" + f3 + "; focals=" + Arrays.toString(arrf) + "; physicalSize=" + (Object) sizeF + "; calibrationWidth=" + n6 + "; intrinsicFocalPixels=" + f6 + "; cropFactor=" + f7);
            // The profile is flagged as back-facing only when LENS_FACING is 1.
            arrayList3.add(new CameraLensInfo(string2, n3 == 1, range != null ? (Float)range.getLower() : null, range != null ? (Float)range.getUpper() : null, range2 != null ? (Float)range2.getLower() : null, range2 != null ? (Float)range2.getUpper() : null, f3, arrf, f7, bl2, cameraCharacteristics.getPhysicalCameraIds().size()));
            for (int i4 = 0; i4 < arrf.length; ++i4) {
                float f8 = arrf[i4];
                float f9 = f8 * f7;
                // Only a single-focal-length camera may take its equivalent from
                // characteristicsKey. A null, non-finite, non-positive or unreadable value keeps
                // the computed one.
                if (arrf.length == 1) {
                    // A single-lens camera may report its equivalent focal length directly.
                    Float f10;
                    try {
                        f10 = (Float)cameraCharacteristics.get(characteristicsKey);
                        if (f10 == null || !Float.isFinite(f10) || !(f10 > 0.0f)) {
                            f10 = null;
                        }
                    } catch (IllegalArgumentException | ClassCastException throwable) {
                        f10 = null;
                    }
                    if (f10 != null) {
                        f9 = f10.floatValue();
                    }
                }
                Logger.info("CameraManagerHelper", "discoverCameras: camera[" + string2 + "].focal[" + i4 + "]=" + f8 + "; equiv=" + f9);
                // The third value is the focal length times the max digital zoom. For example, 4.0
                // mm with 8.0 gives 32.0.
                FocalLengthRecord cameraRecord = new FocalLengthRecord(f8, f9, f8 * f3, string2, n4, n5, bl4);
                // LENS_FACING 1 (back) feeds backCameras and 0 (front) feeds frontCameras. Any
                // other facing is dropped.
                if (n3 == 1) {
                    arrayList.add(cameraRecord);
                    continue;
                }
                if (n3 != 0) continue;
                arrayList2.add(cameraRecord);
            }
        }
        this.backCameras = new FocalLengthTable(arrayList);
        this.frontCameras = new FocalLengthTable(arrayList2);
        // The openable set is the reported ids plus hidden ids that passed the probe. Physical ids
        // and cameraConfig ids are left out unless the list reported them.
        LinkedHashSet<String> linkedHashSet6 = new LinkedHashSet<String>(linkedHashSet);
        linkedHashSet6.addAll(linkedHashSet3);
        // Each set is built completely before it is published as an unmodifiable view, so readers
        // of these volatile fields never see a partly filled set.
        this.activeSurfaces = Collections.unmodifiableSet(linkedHashSet6);
        this.supportedKeys = Collections.unmodifiableSet(linkedHashSet2);
        this.activeKeys = Collections.unmodifiableSet(linkedHashSet4);
        this.calibrationCandidates = Collections.unmodifiableList(arrayList3);
        Logger.info("CameraManagerHelper", "discoverCameras: Back Table: anchor=" + this.backCameras);
        Logger.info("CameraManagerHelper", "discoverCameras: Front Table: anchor=" + this.frontCameras);
        Logger.info("CameraManagerHelper", "discoverCameras: rawZoomCapabilities openable=" + this.activeSurfaces + "; logical=" + this.supportedKeys + "; raw=" + this.activeKeys);
    }

    public final void resumeRepeatingPreview(CameraCaptureSession cameraCaptureSession, int n2, String string, RawJpegCaptureCoordinator rawJpegCaptureCoordinator, int n3) {
        // A cancelled capture returns without completeRequest, unlike the closing and stale paths
        // below.
        if (!rawJpegCaptureCoordinator.isActive()) {
            Logger.info("CameraManagerHelper", "resumeRepeatingPreview: ignore cancelled still capture after " + string);
            return;
        }
        if (this.closing) {
            Logger.info("CameraManagerHelper", "resumeRepeatingPreview: keep paused after " + string);
            this.completeRequest(rawJpegCaptureCoordinator, n3);
            return;
        }
        // The generation, the session identity and the builder must all still match. Otherwise the
        // session changed after the still capture began and this resume belongs to an old session.
        if (n2 != this.sessionGeneration || cameraCaptureSession != this.captureSession2 || this.requestBuilder == null) {
            Logger.info("CameraManagerHelper", "resumeRepeatingPreview: skip stale preview resume, reason=" + string + ", generation=" + n2 + ", currentGeneration=" + this.sessionGeneration);
            this.completeRequest(rawJpegCaptureCoordinator, n3);
            return;
        }
        try {
            // A true result means cancelStillCapture has taken over the resume, so the repeating
            // request is not set here.
            if (this.cancelStillCapture(cameraCaptureSession, n2, string, rawJpegCaptureCoordinator, n3)) {
                return;
            }
            this.cancelSamsungRawFlashPrecapture(cameraCaptureSession, rawJpegCaptureCoordinator);
            this.cancelPrecaptureTrigger();
            this.requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            String string2 = Build.MANUFACTURER;
            String string3 = Build.BRAND;
            // The Huawei zoom is reasserted only when awbLockSupported is false.
            if (!this.awbLockSupported && CameraPolicy.isHuawei()) {
                boolean bl = this.applyHuaweiPreviewZoom(this.requestBuilder, true, true);
                Logger.info("CameraManagerHelper", "resumeRepeatingPreview: reassert Huawei non-RAW preview zoom, zoom=" + this.zoomState.zoom + ", applied=" + bl + ", reason=" + string);
            }
            CameraConfig swipeHintController = this.buildAeState(this.requestBuilder);
            if (swipeHintController != null) {
                this.poiController.onFrameUpdate(swipeHintController);
            }
            CaptureRequest captureRequest = this.buildRepeatingRequest(this.requestBuilder);
            // The repeating callback is attached only for high-speed capture. Otherwise the
            // callback is null.
            CameraCaptureSession.CaptureCallback captureCallback = this.isHighSpeedCapture() ? this.repeatingCallback : null;
            cameraCaptureSession.setRepeatingRequest(captureRequest, captureCallback, this.backgroundHandler);
            // currentRequest changes only after setRepeatingRequest has succeeded.
            this.currentRequest = captureRequest;
            this.rescheduleRetry();
            rawJpegCaptureCoordinator.onPreviewResumed(n3, string);
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException throwable) {
            Logger.log(5, "CameraManagerHelper", "resumeRepeatingPreview: failed after " + string, throwable);
            rawJpegCaptureCoordinator.failDelivery(new IllegalStateException("Preview resume failed after " + string, throwable));
            this.notifyPreviewFailure(string);
        }
    }

    public final void applyNeutralWhiteBalance(CaptureRequest.Builder builder) {
        // Daylight AWB is preferred, then auto AWB, then applyWhiteBalance. Color correction mode
        // 1 is FAST.
        if (this.hasCapability(5)) {
            this.applyBaseControls(builder);
            builder.set(CaptureRequest.CONTROL_AWB_MODE, 5);
            builder.set(CaptureRequest.COLOR_CORRECTION_MODE, 1);
            this.whiteBalancePath = "neutral_daylight";
            Logger.info("CameraManagerHelper", "applyNeutralWhiteBalance: path=" + this.whiteBalancePath);
            return;
        }
        if (this.hasCapability(1)) {
            this.applyBaseControls(builder);
            builder.set(CaptureRequest.CONTROL_AWB_MODE, 1);
            builder.set(CaptureRequest.COLOR_CORRECTION_MODE, 1);
            this.whiteBalancePath = "neutral_auto";
            Logger.info("CameraManagerHelper", "applyNeutralWhiteBalance: path=" + this.whiteBalancePath);
            return;
        }
        // When neither check passes, whiteBalancePath is left to applyWhiteBalance.
        this.applyWhiteBalance(builder, 5500, 0);
    }

    public final void setZoom(float f2, boolean bl, int n2) {
        // Facing is read once, so the UI update and ZoomTask see the same value even if
        // isBack changes meanwhile.
        boolean bl2 = this.isBack;
        ZoomRequest zoomRequest = this.buildCaptureParams(3, this.zoomState.zoom, false, false);
        float f5 = zoomRequest.zoomMax;
        Float f6 = zoomRequest.zoomOverride;
        Logger.info("CameraManagerHelper", "setZoom: zoomFactor=" + f2 + "; max=" + (f6 != null ? Math.max(f5, f6.floatValue()) : f5));
        // A limit of 1 rejects the zoom before any state changes.
        if (AlignmentBackend.Companion.resolveDisplayDecision(this.buildCaptureParams(3, f2, false, false)).value == null) {
            Logger.info("CameraManagerHelper", "setZoom: reject facing lower bound; requestBack=" + bl2 + "; zoom=" + f2);
            return;
        }
        // The capture lock is released when the new zoom no longer matches the tracked focus for
        // this session generation.
        if (!this.afTracker.matchesFocus(f2, this.sessionGeneration)) {
            this.releaseCaptureLock();
        }
        this.zoomState.zoom = f2;
        CameraCaptureActivity cameraCaptureActivity = this.activity2;
        if (cameraCaptureActivity != null) {
            float f3 = this.zoomState.zoom;
            float f4 = this.zoomState.baseZoom;
            cameraCaptureActivity.runOnUiThread(new ZoomUpdateTask(cameraCaptureActivity, bl2, f3, f4));
        }
        // Every call takes a new sequence number. It is passed to ZoomTask and, while focus still
        // matches, stored as afTracker.pendingId.
        int n3 = this.zoomState.zoomSequence.incrementAndGet();
        FocusState2 focusState2 = this.afTracker;
        int n4 = this.sessionGeneration;
        // matchesFocus is checked again under afTracker's monitor, so the check and the pendingId
        // write happen together.
        synchronized (focusState2) {
            if (focusState2.matchesFocus(f2, n4)) {
                focusState2.pendingId = n3;
            }
        }
        // The zoom work runs on a pool thread, not on the caller's thread.
        ThreadPools.executeNamed("camera.lifecycle.release", new ZoomTask(this, bl, n2, n3, bl2, f2));
    }

    /**
     * True while no preview streams (paused, opening or not configured): the blur overlay would
     * have no frame to cover a lens switch with, so the zoom preset is applied at once.
     */
    public final boolean shouldApplyZoomNow() {
        return closing || openInProgress.get() || !sessionConfigured;
    }

    /** True while an auto white-balance calibration round that switching into Auto armed still runs. */
    public final boolean isCalibratingWhiteBalance() {
        synchronized (awbCalibration) {
            return awbCalibration.armed;
        }
    }

    /**
     * RAW session state for a capture: 0 RAW not requested, 1 the open session has a RAW output or
     * the selected lens lists RAW sizes, 2 not known yet (no characteristics), 3 the selected lens
     * cannot open a RAW session.
     */
    public final int rawSessionStatus(boolean rawRequested) {
        if (!rawRequested) {
            return 0;
        }
        if (rawAvailable) {
            return 1;
        }
        if (cameraCharacteristics == null) {
            return 2;
        }
        return selectRawCaptureSize() == null ? 3 : 1;
    }

    public final Size selectRawCaptureSize() {
        CameraCharacteristics cameraCharacteristics = this.cameraCharacteristics;
        // Returns null when there are no characteristics, when the RAW session is disabled, or
        // when there is no RAW capability.
        if (cameraCharacteristics == null || this.rawSessionDisabled || !hasRequestCapability(cameraCharacteristics, 3)) {
            return null;
        }
        StreamConfigurationMap streamConfigurationMap = (StreamConfigurationMap)cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizeArray = streamConfigurationMap != null ? streamConfigurationMap.getOutputSizes(32) : null;
        if (sizeArray != null && sizeArray.length != 0) {
            // Picks the maximum under KeyedComparator(false). Returns null when no RAW_SENSOR
            // sizes are listed.
            return Collections.max(Arrays.asList(sizeArray), (Comparator<? super Size>)new KeyedComparator(false));
        }
        return null;
    }

    public final void onCameraIdApplied(String string) {
        Object object = this.cameraSetLock;
        synchronized (object) {
            // Both flags are recomputed under cameraSetLock, so they agree with the set contents.
            // A global flag or membership of the id sets each one.
            this.previewFailed = this.afTriggered || this.frameListeners.contains(string);
            this.zslSessionDisabled = this.lensCalibrationActive || this.closedCameraIds.contains(string);
        }
    }

    public final void releaseFrame(long l2) {
        boolean release;
        Object object = this.stateLock;
        synchronized (object) {
            SwipeHintController previewRequest = this.activeRequest;
            long l3 = previewRequest != null ? previewRequest.generation : 0L;
            int n2 = (Integer)this.metadataCache.getOrDefault(l2, 0);
            boolean bl = this.activeRequestTags.contains(l2);
            // A frame is released only if its tag is positive, still tracked, not the active
            // request's generation, and has a zero count in metadataCache (an absent entry counts
            // as zero). For example, tag 7 while the active request's generation is 7 is kept.
            release = l2 > 0L && bl && l2 != l3 && n2 == 0;
            if (release) {
                this.activeRequestTags.remove(l2);
                this.metadataCache.remove(Long.valueOf(l2));
            }
        }
        // Renderer work happens after stateLock is released.
        if (!release) {
            return;
        }
        CameraCaptureActivity cameraCaptureActivity = this.activity2;
        if (cameraCaptureActivity == null) {
            return;
        }
        CameraLutPreviewView cameraLutPreviewView = cameraCaptureActivity.lutPreviewView;
        if (cameraLutPreviewView == null) {
            return;
        }
        Handler handler;
        // The handler is read under the view's lock. When there is no handler, the frame is
        // released directly on the calling thread.
        synchronized (cameraLutPreviewView.lock) {
            handler = cameraLutPreviewView.handler;
        }
        if (handler != null) {
            handler.post(new DrawTask(cameraLutPreviewView, l2, 2));
            return;
        }
        cameraLutPreviewView.renderer.releaseStaleSurface(l2);
    }

   public final void handleCaptureResult(CaptureResult result, int generation, boolean notify) {
      // On Honor devices only results of the current, configured session are applied.
      if (isHonorDevice(Build.MANUFACTURER) || isHonorDevice(Build.BRAND)) {
         // Both checks and the update run under captureLock2. A result from another session
         // generation, or from a session not yet configured, is dropped instead of applied.
         synchronized (this.captureLock2) {
            if (generation != this.sessionGeneration) {
               return;
            }
            if (!this.sessionConfigured) {
               return;
            }
            this.updateAutoWhiteBalanceSnapshot(result, notify);
         }
      } else this.updateAutoWhiteBalanceSnapshot(result, notify);
   }

   public final void applyCaptureResults(LinkedHashMap targetMetadata) {
      // ZSL counts as active only when capture has started, a YUV reader exists and ZSL is not
      // disabled. Otherwise the candidate fields report zero and no reference.
      boolean zslActive = this.captureStarted && this.yuvReader != null && !this.zslSessionDisabled;
      targetMetadata.put("zsl_enabled", Boolean.toString(zslActive));
      targetMetadata.put("zsl_reader_available", Boolean.toString(this.yuvReader != null));
      targetMetadata.put("zsl_session_disabled", Boolean.toString(this.zslSessionDisabled));
      targetMetadata.put("zsl_preview_analysis_enabled", Boolean.toString(false));
      targetMetadata.put("zsl_size", sizeToString(this.yuvSize));
      targetMetadata.put("zsl_window_ns", Long.toString(ZSL_WINDOW_NS));
      if (!zslActive) {
         targetMetadata.put("zsl_candidate_count", "0");
         targetMetadata.put("zsl_reference_selected", "false");
         targetMetadata.put("zsl_reference_reason", "preview_analysis_disabled");
      } else {
         ArrayList candidates;
         // Preview analysis is off, so no candidates are ever collected.
         synchronized (cameraLog) {
            candidates = new ArrayList<>(0);
         }
         synchronized (cameraLog) {
         }
         targetMetadata.put("zsl_buffer_size", Integer.toString(0));
         // Capacity comes from the slot array, while the reported size stays 0.
         targetMetadata.put("zsl_buffer_capacity", Integer.toString(cameraLog.slots.length));
         if (!candidates.isEmpty()) {
            candidates.get(candidates.size() - 1).getClass();
            throw new ClassCastException();
         }
         targetMetadata.put("zsl_candidate_count", "0");
         targetMetadata.put("zsl_reference_selected", "false");
         targetMetadata.put("zsl_reference_reason", "empty_buffer");
      }
   }

   /**
    * Throws IllegalStateException when the device or JPEG reader is missing, or when RAW is
    * requested without a RAW reader. metadata is written to as well as read, so it must be
    * mutable.
    */
   public final CaptureRequest.Builder buildStillCaptureRequest(boolean includeJpeg, boolean includeRaw, boolean flashEnabled, Map metadata) throws CameraAccessException {
      CameraDevice device = this.cameraDevice;
      if (device == null || this.jpegReader == null) {
         throw new IllegalStateException("Camera still capture resources are not ready");
      } else if (includeRaw && this.rawReader == null) {
         throw new IllegalStateException("RAW reader is not ready");
      } else {
         boolean honorNonZeroEvPreviewCompatibility = Boolean.parseBoolean((String)metadata.get("honor_nonzero_ev_preview_compatibility"));
         // Honor compatibility uses the preview template (1) and adds the preview surface below,
         // so the request keeps preview 3A; otherwise the still-capture template (2) is used.
         CaptureRequest.Builder builder = this.cameraDevice.createCaptureRequest(honorNonZeroEvPreviewCompatibility ? 1 : 2);
         if (includeJpeg) {
            builder.addTarget(this.jpegReader.getSurface());
         }
         if (honorNonZeroEvPreviewCompatibility && this.previewSurface != null) {
            builder.addTarget(this.previewSurface);
         }
         if (includeRaw && this.rawReader != null) {
            builder.addTarget(this.rawReader.getSurface());
         }
         builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
         applyHuaweiPreviewZoom(builder, false, true);
         if (flashEnabled) {
            // Explicit AE and flash modes are used only when both are present and non-negative. A
            // missing or unparseable value defaults to -1 and falls back to applyFlashSettings.
            int requestedAeMode = parseIntMetadata(-1, metadata, "capture_request_ae_mode");
            int requestedFlashMode = parseIntMetadata(-1, metadata, "capture_request_flash_mode");
            if (requestedAeMode >= 0 && requestedFlashMode >= 0) {
               builder.set(CaptureRequest.CONTROL_AE_MODE, requestedAeMode);
               builder.set(CaptureRequest.FLASH_MODE, requestedFlashMode);
            } else {
               applyFlashSettings(builder, true, includeRaw);
            }
         } else {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
         }
         boolean samsungManualExposureRequested = Boolean.parseBoolean((String)metadata.get("samsung_raw_flash_manual_exposure"));
         Integer requestAeMode = builder.get(CaptureRequest.CONTROL_AE_MODE);
         // AE mode 3 is ON_ALWAYS_FLASH. It is read after the flash settings so it reflects
         // whichever branch set the mode.
         boolean jpegAeMetered = requestAeMode != null && requestAeMode == 3;
         boolean manualAeRequested = jpegAeMetered || (flashEnabled && samsungManualExposureRequested);
         applyExposureCompensation(builder);
         captureWithRecovery(builder, false);
         int jpegOrientation = parseIntMetadata(getJpegOrientation(), metadata, "jpeg_orientation");
         builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);
         applyStillCaptureProfile(builder, includeRaw, includeJpeg, false, metadata);
         applyStillCaptureSettings(builder, includeRaw, honorNonZeroEvPreviewCompatibility, false, metadata);
         // JPEG-only gets flash-off AE. RAW switches to manual exposure with single flash only
         // when both exposure time and sensitivity parse as positive; otherwise the request is
         // left as built.
         if (flashEnabled && samsungManualExposureRequested) {
            if (!includeRaw) {
               applyFlashOffAe(builder);
               builder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean.FALSE);
            } else if (Boolean.parseBoolean((String)metadata.get("samsung_raw_flash_manual_exposure"))) {
               String exposureValue = (String)metadata.get("samsung_raw_flash_exposure_ns");
               long exposureTime = -1L;
               if (exposureValue != null) {
                  try {
                     exposureTime = Long.parseLong(exposureValue);
                  } catch (NumberFormatException e) {
                     // An invalid value is logged and exposureTime stays -1, so the manual
                     // exposure branch is skipped.
                     Logger.log(5, TAG,
                           "metadataLongOrDefault: invalid samsung_raw_flash_exposure_ns=".concat(exposureValue), e);
                  }
               }
               int sensitivity = parseIntMetadata(-1, metadata, "samsung_raw_flash_sensitivity");
               if (exposureTime > 0L && sensitivity > 0) {
                  builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
                  builder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean.FALSE);
                  builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
                  builder.set(CaptureRequest.SENSOR_SENSITIVITY, sensitivity);
                  builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_SINGLE);
               }
            }
         }
         // This is evaluated after every AE and flash change above, so it sees the final request.
         boolean activeFlash = includeRaw && needsFlashCapture(builder);
         // AE stays unlocked for JPEG-only, Honor compatibility or manual AE. The recorded reason
         // checks Honor first, then manual AE, then JPEG-only.
         if (!includeRaw || honorNonZeroEvPreviewCompatibility || manualAeRequested) {
            builder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean.FALSE);
            metadata.put("ae_lock_requested", "false");
            String lockReason = honorNonZeroEvPreviewCompatibility ? "honor_nonzero_ev_keep_preview_3a"
                  : manualAeRequested ? "ae_owned_flash_keep_ae_unlocked" : "jpeg_only_processed_photo";
            metadata.put("ae_lock_reason", lockReason);
            metadata.put("awb_lock_applied", "false");
            metadata.put("awb_lock_reason", "jpeg_only_device_auto_awb");
         } else {
            CaptureRequest.Key locKey = CaptureRequest.CONTROL_AE_LOCK;
            // RAW without hardware flash locks AE. With flash, AE stays unlocked so it can meter
            // the flash.
            boolean lockAeForRaw = !activeFlash;
            builder.set(locKey, lockAeForRaw);
            metadata.put("ae_lock_requested", Boolean.toString(lockAeForRaw));
            metadata.put("ae_lock_reason", activeFlash ? "rear_hardware_flash_keep_ae_unlocked" : "raw_single");
            applyAwbLock(builder, metadata);
         }
         return builder;
      }
   }

   public final boolean hasZslFrame() {
      // This is true whenever a preview output is configured; it is read under stateLock.
      synchronized (stateLock) {
         SwipeHintController request = getPreviewOutput();
         return request != null;
      }
   }

   /**
    * A reported value wins and is clamped to -50..50. Otherwise gains give a tint; for example red
    * 2.0, greens 1.0, blue 1.5 gives (1.75 - 1.0) / 2.75 = 0.27, which becomes 27. With neither,
    * the manual tint is returned.
    */
   public final int computeWhiteBalanceCompensation(Integer colorCorrectionAberrationMode, RggbChannelVector gains) {
      if (colorCorrectionAberrationMode != null) {
         return clampInt(colorCorrectionAberrationMode.intValue(), -50, 50);
      } else if (gains != null) {
         // The 0.0001 floors keep both divisions finite when the gains are zero.
         float green = Math.max(0.0001f, (sanitizePositiveFloat(gains.getGreenEven()) + sanitizePositiveFloat(gains.getGreenOdd())) * 0.5f);
         float color = (sanitizePositiveFloat(gains.getRed()) + sanitizePositiveFloat(gains.getBlue())) * 0.5f;
         float warmDominance = (color - green) / Math.max(0.0001f, color + green);
         return clampInt(Math.round(warmDominance * 100.0f), TINT_MIN, TINT_MAX);
      } else {
         return this.manualTint;
      }
   }

    /**
     * Set when a preview metadata resample could not run because the session was not ready; the
     * next successful repeating request reschedules it.
     */
    public volatile boolean retryPending;

    public volatile boolean gyroTelemetryActive;
    public volatile long lastPublishedYuvGeneration;
    public volatile ImageReader rawCandidateReader;
    public volatile boolean rawReaderAvailable;
    public volatile boolean stillOutputsReconfigureRequested;
    public volatile boolean stillOutputsReconfigurePending;
    public volatile int pendingSessionToken;
    public final AtomicBoolean reconfigureBlocked = new AtomicBoolean(false);

    public static String toDisplayString(Object value) {
        return value == null ? "null" : valueToString(value);
    }

    public static Size sizeOf(int width, int height) {
        return new Size(width, height);
    }

    public static String describeAeState(TotalCaptureResult result) {
        return "aeState=" + toDisplayString(result.get(CaptureResult.CONTROL_AE_STATE))
                + ", aeMode=" + toDisplayString(result.get(CaptureResult.CONTROL_AE_MODE))
                + ", flashState=" + toDisplayString(result.get(CaptureResult.FLASH_STATE))
                + ", flashMode=" + toDisplayString(result.get(CaptureResult.FLASH_MODE));
    }

    /**
     * Keeps the metadata of the last few still captures by capture session id.
     */
    public static void recordSessionMetadata(CameraController controller, int sessionId, LinkedHashMap<String, String> metadata) {
        LinkedHashMap sessions = controller.captureMetadata;
        synchronized (sessions) {
            sessions.put(sessionId, new LinkedHashMap<>(metadata));
            while (sessions.size() > 8) {
                sessions.remove(sessions.keySet().iterator().next());
            }
        }
    }

    /**
     * Brands whose auto white balance reports no usable tint, so a calibrated tint starts neutral.
     */
    public static boolean isNeutralTintBrand(String name) {
        return isHonorDevice(name) || name != null && "huawei".equalsIgnoreCase(name.trim());
    }

    public final boolean isState(int lifecycleGeneration) {
        return this.lifecycleGeneration.get() == lifecycleGeneration;
    }

    public final boolean isActiveGeneration(int generation) {
        return sessionGeneration == generation;
    }

    /**
     * True while a camera open is running or the preview session is not configured yet.
     */
    public final boolean isBusy(int lifecycleGeneration) {
        return !isState(lifecycleGeneration) || openInProgress.get() || cameraOpening || !sessionConfigured;
    }

    public final boolean isLogicalMultiCamera() {
        CameraCharacteristics characteristics = cameraCharacteristics;
        return characteristics != null && hasPhysicalCameras(characteristics);
    }

    public final boolean isRealtimePreviewSurfaceAvailable() {
        return getPreviewOutput() != null;
    }

    public final boolean isFacingEligible(boolean isBack) {
        return isBack && !frontFacing;
    }

    public final boolean canUseAutoWhiteBalance() {
        return hasCapability(CaptureRequest.CONTROL_AWB_MODE_AUTO);
    }

    /**
     * A probe state that is already known (3 to 5) can be kept as the fallback result.
     */
    public final boolean canRecordFallback(int state) {
        return afMode == state;
    }

    public final boolean shouldUseDisplayP3Path(boolean hasViewfinderCrop, boolean usePreviewSession) {
        return displayP3Supported && colorSpaceName == ColorSpace.Named.DISPLAY_P3 && !hasViewfinderCrop && !usePreviewSession;
    }

    public final boolean shouldUseRawJpegFastPath(boolean usePreviewSession) {
        return shouldUseSensitivityBoost(usePreviewSession);
    }

    /**
     * The auto white balance snapshot stored for the current camera, if any.
     */
    public final CameraParams currentLensSnapshot() {
        String id = cameraId;
        return id == null ? null : (CameraParams) calibrationsByCamera.lookup(id);
    }

    public final CameraParams getHonorNeutralBaseline() {
        return getActiveSnapshot();
    }

    /**
     * The back camera record with the longest reach beyond the wide anchor, when there is one.
     */
    public final FocalLengthRecord findTelezoomConfig() {
        FocalLengthTable table = backCameras;
        if (table == null || table.anchorFocal <= 0.0f) {
            return null;
        }
        FocalLengthRecord best = null;
        for (FocalLengthRecord record : table.records) {
            if (record.baseFocal / table.anchorFocal > 1.5f && (best == null || record.baseFocal > best.baseFocal)) {
                best = record;
            }
        }
        return best;
    }

    public final void applyBaseControls(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
    }

    /**
     * Resends the repeating request built from builder on session, if that session generation is
     * still current.
     */
    public final void applyRepeatingRequest(CameraCaptureSession session, CaptureRequest.Builder builder, int generation) {
        if (generation != sessionGeneration || session != captureSession2) {
            return;
        }
        try {
            session.setRepeatingRequest(buildRepeatingRequest(builder), isHighSpeedCapture() ? repeatingCallback : null, backgroundHandler);
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            Logger.log(5, TAG, "applyRepeatingRequest: failed, generation=" + generation, e);
        }
    }

    /**
     * Sends one capture built from builder on the preview session when submit is true. A failed
     * submit is reported as a preview failure, which reopens the preview.
     */
    public final void captureWithRecovery(CaptureRequest.Builder builder, boolean submit) {
        CameraCaptureSession session = captureSession2;
        if (!submit || session == null || builder == null) {
            return;
        }
        try {
            session.capture(buildRepeatingRequest(builder), repeatingCallback, backgroundHandler);
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            Logger.log(5, TAG, "captureWithRecovery: capture failed.", e);
            notifyPreviewFailure("capture_with_recovery_failed");
        }
    }

    public final void refreshPreviewRequest(String reason, boolean force) {
        if (force || sessionConfigured) {
            updateRepeatingRequest(reason);
        }
    }

    /**
     * The reopen no longer waits for a device close: it is marked confirmed and scheduled.
     */
    public final void completeDeviceReopen(PendingClose request, String trigger) {
        request.closeConfirmed = true;
        scheduleReopen(request, trigger);
    }

    /**
     * Reopens the camera under a new lifecycle generation after the given still capture was
     * abandoned.
     */
    public final void reopenCamera(RawJpegCaptureCoordinator request, int generation) {
        TextureView view = textureView;
        if (view == null || closing) {
            return;
        }
        int requestId = lifecycleGeneration.get();
        int targetGeneration = lifecycleGeneration.incrementAndGet();
        Logger.info(TAG, "reopenCamera: captureGeneration=" + generation + ", targetGeneration=" + targetGeneration);
        reopenCameraDevice(view, requestId, targetGeneration, "still_capture_reopen", 0L);
    }

    public final void markAeConverged() {
        aeConverged = true;
    }

    public final void markCloseComplete(String reason) {
        closeInFlight.set(false);
        Logger.info(TAG, "markCloseComplete: reason=" + reason);
    }

    public final void resetFlashPrecaptureState() {
        flashFired = false;
        precaptureRunning = false;
        precaptureDone = false;
    }

    public final void resetKelvinOverride(String reason) {
        if (kelvinOverride) {
            kelvinOverride = false;
            Logger.info(TAG, "resetKelvinOverride: reason=" + reason);
        }
    }

    public final void resetTintOverride(String reason) {
        if (transformOverride) {
            transformOverride = false;
            Logger.info(TAG, "resetTintOverride: reason=" + reason);
        }
    }

    /**
     * After the last preflash retry the probe is finished with its current state.
     */
    public final void recalibrationAttempts(boolean retry) {
        if (!retry) {
            completeProbe(afMode, "retries exhausted");
        }
        postPreviewUpdate(retry);
    }

    public final void notifyWhiteBalanceChanged(int kelvin, int tint) {
        whiteBalanceSample.set(kelvin, tint);
        Logger.info(TAG, "notifyWhiteBalanceChanged: kelvin=" + kelvin + ", tint=" + tint);
    }

    /**
     * The camera about to be configured; remembered until its outputs are set up.
     */
    public final void prepareCamera(String id) {
        pendingCameraId = id;
    }

    public final void rescheduleRetry() {
        Handler handler = backgroundHandler;
        if (retryPending && handler != null) {
            retryPending = false;
            handler.removeCallbacks(colorCorrector);
            handler.post(colorCorrector);
        }
    }

    public final void reportCameraFault(String reason) {
        Logger.error(TAG, "cameraFault: " + reason);
    }

    public final void reportSetupFailure(String message) {
        Logger.error(TAG, "setupCameraOutputs: " + message);
        postUiStatus(message);
    }

    public final void reportStillCaptureError(String message) {
        postUiStatus(message);
    }

    public final String describeTraceState() {
        return "previewTraceId=" + previewTraceId + ", framesLeft=" + previewTraceFramesLeft + ", sessionGeneration=" + sessionGeneration;
    }
}
