/*
 * Runs the camera home screen. onCreate binds the views through the holder, builds the camera
 * controller, the interaction handler, the overlays and the creative strategy manager, registers
 * the permission and import launchers, and routes each control to the interaction handler. A shot
 * goes from takePhoto through an optional CountdownTimer to startCapture, is queued while the
 * session is rebuilt, may first freeze a creative snapshot, and is then posted by
 * takePendingCapture under a 15-second timeout; processCapture saves it on the executor and
 * finishCapture reopens the captureInFlight gate. Counters such as previewLutGeneration,
 * selectionGeneration and the collage and tracker generations let a newer request be told apart
 * from results of an older one. onResume reopens the camera when the permission is held, and
 * onPause stops the preview session.
 */
package ai.ellalin.lumaq;

import ai.ellalin.lumaq.albumimport.LQAlbumListActivity;
import ai.ellalin.lumaq.debug.SandboxAlbumImportActivity;
import ai.ellalin.lumaq.diagnostics.CreativeStrategyRegistry;
import ai.ellalin.lumaq.ui.camera.CameraLutPreviewView;
import ai.ellalin.lumaq.ui.camera.ColorTemperaturePadView;
import ai.ellalin.lumaq.ui.camera.PointOfInterestView;
import ai.ellalin.lumaq.ui.camera.ShutterGlowView;
import ai.ellalin.lumaq.ui.onboarding.LumaQOnboardingHomeEmbeddedActivity;
import ai.ellalin.lumaq.ui.settings.LumaQSettingsActivity;
import ai.ellalin.lumaq.ui.widgets.AnimalCoPreviewOverlayView;
import ai.ellalin.lumaq.ui.widgets.CameraTimestampOverlayView;
import ai.ellalin.lumaq.ui.widgets.MainPagePreviewSwipeHintView;
import ai.ellalin.lumaq.ui.widgets.PostcardOverlayView;
import ai.ellalin.lumaq.ui.widgets.RetroSparkleOverlayView;
import ai.ellalin.lumaq.ui.widgets.StarCollageOverlayView;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Range;
import android.util.SparseLongArray;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import animal.collage.snapshot.CreativeEffectId;
import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import app.camera.AnalysisFrame;
import app.camera.CameraController;
import app.camera.PhotoCaptureState;
import app.camera.PreviewTask;
import app.camera.ResumePreviewTask;
import app.camera.SwipeHintController;
import app.camera.creative.CameraOverlayController;
import app.camera.session.AnimalCreativeStrategy;
import app.camera.session.CreativePresentationState;
import app.camera.session.CreativeStrategyManager;
import app.camera2.CameraCreativeEffectV3;
import app.camera3.CameraActionRunnable;
import app.camera3.CameraActionRunnable2;
import app.camera3.CameraInteractionHandler;
import app.camera3.CameraPreviewPreDrawListener;
import app.camera3.CameraResultHandler;
import app.camera3.CameraTakePictureTask;
import app.camera3.CameraUiTask;
import app.camera3.CaptureResultHandler;
import app.camera3.CountdownTimer;
import app.camera3.DispatchTask;
import app.camera3.FirstCaptureTask;
import app.camera3.LayoutListener;
import app.camera3.ModeNameFeedbackController;
import app.camera3.PreviewPollingTask;
import app.camera3.ScaleLabel;
import app.camera3.ViewLayoutChangeListener;
import app.camera4.PreviewLutRequestKey;
import app.camera4.CameraInputSurfaceListener;
import app.camera4.StarCollageController;
import app.camera4.VisionTracker;
import app.camera6.ActivityHolder;
import app.camera6.AspectRatioTransition;
import app.camera6.BackPressCallback;
import app.camera6.BlurPreviewOverlay;
import app.camera6.CameraModeCatalog;
import app.camera6.CameraModeRuntimeState;
import app.camera6.CameraPreviewLutOption;
import app.camera6.CameraModeSelectionRequest;
import app.camera6.CameraModeSelectionTerminalDecision;
import app.camera6.CameraModeSheetController;
import app.camera6.CameraViewHolder;
import app.camera6.ControlClickListener;
import app.camera6.DelayedAction;
import app.camera6.ImageValidator;
import app.camera6.IntFrame;
import app.camera6.MainCameraLayoutInput;
import app.camera6.OutputRatio;
import app.camera6.PanelState;
import app.camera6.PreviewTouchListener;
import app.camera6.SelectionCallback;
import app.camera6.SystemUiController;
import app.album.CameraUtils;
import app.filter.PolaroidRecord;
import app.filter.PolaroidRecordStore;
import app.gallery.GalleryPreviewController;
import app.gallery.MoreSettingsController;
import app.gallery.OrientationManager;
import app.gallery.PointOfInterestTouchHandler;
import app.gesture.ZoomScaleListener;
import app.lumaq.support.LumaUtils;
import app.prefs.SharedPrefsCache;
import app.tasks.PreviewPipeline;
import app.camera.CameraCallbackTask;
import app.camera3.CallbackDispatcher;
import app.camera3.CameraCaptureCallback;
import app.postcard.MultiActionCallback;
import app.postcard.SparkleDrawables;
import app.update.CameraCaptureTask;
import app.update.ReleaseUpdateKtKt;
import app.util.Logger;
import app.util.RotateViewHelper;
import app.util.ThreadPools;
import app.util.ToastUtils;
import diagnostics.TraceSpan;
import pelnerex.gallery.GalleryResultContract;
import pelnerex.gallery.PlayMaterialsCatalog;
import pelnerex.gallery.PreparedSelection;
import pelnerex.gallery.PreparedSelectionCache;
import vision.CreativeVisionSession;
import app.settings.SettingsEntry;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The camera home: holds the screen's state and wires the view holder, the camera controller and
 * the helper tasks together. Views come from activity_camera_capture through CameraViewHolder.
 */
public class CameraCaptureActivity extends AppCompatActivity {
    /**
     * Log tag for every Logger call in this class, including the static recordCaptureOutcome.
     */
    private static final String TAG = "CameraCaptureActivity";
    /**
     * Process-wide counter behind the creative presentation epochs: nextEpoch advances it and
     * buildCaptureContext reads it unchanged. Because it is static, its value is shared by every
     * instance of this activity in the process.
     */
    private static final AtomicLong EPOCH = new AtomicLong();

    public static final boolean DEBUG = false;
    public static final boolean DEBUG_ENABLED = false;
    public static final boolean verboseZoom = false;
    public static final boolean captureFlag = false;
    /** True once the first instance has finished onCreate. */
    public static volatile boolean initialized;
    /** Process foreground state, kept by processLifecycle. */
    public static volatile boolean isForeground;
    /**
     * Static, so it lasts for the whole process rather than for one instance of the activity.
     */
    public static boolean ultraWideToastShown;

    // Views and helpers, set in onCreate.
    public CameraViewHolder viewHolder;
    /**
     * Created in onCreate once the view holder exists. Several methods still check it for null,
     * and processLifecycle reads it from the process lifecycle callback.
     */
    public CameraController cameraController;
    /**
     * Receives the control clicks (through ControlClickListener), the slider and pad events
     * (through ActivityHolder), preview touches and back presses.
     */
    public CameraInteractionHandler interactionHandler;
    /**
     * Draws the LUT-filtered preview. renderFilteredPreview sends it each new LUT generation, and
     * clearPreview empties it when a mode has no LUT.
     */
    public CameraLutPreviewView lutPreviewView;
    /**
     * The camera's TextureView. updatePreviewVisibility changes only its alpha, and
     * hasPreviewWindow requires its surface to be available.
     */
    public TextureView previewTexture;
    /**
     * The preview card that refreshLayout sizes and places inside its parent from the computed
     * frame.
     */
    public View previewContainer;
    /**
     * Full-screen overlay for the front camera's screen flash; resetCaptureState hides it again.
     */
    public View frontFlashOverlay;
    public TextView countdownView;
    public ShutterGlowView glowView;
    public ImageView timerIcon;
    public View gestureExcludedView;
    /**
     * setPanelMode points this at the exposure panel in mode 4 and at the colour temperature panel
     * in every other mode.
     */
    public View gestureExcludedPanel;
    public View gestureExcludedBar;
    public View gestureExcludedButton;
    public View touchForwardView;
    /**
     * Detector for taps forwarded to the star collage. isTouchForwardingEnabled requires it and a
     * shown touchForwardView.
     */
    public android.view.GestureDetector touchForwardTarget;
    public View overlayView;
    public View notificationOverlay;
    public View exposureHud;
    public ViewGroup snapModeContainer;
    public MoreSettingsController morePanelController;
    public CameraModeSheetController modeSheetController;
    public PointOfInterestTouchHandler poiTouchHandler;
    public OrientationManager orientationManager;
    public GalleryPreviewController galleryPreviewController;
    public AspectRatioTransition aspectTransition;
    public BlurPreviewOverlay zoomOverlay;
    public CameraOverlayController overlayController;
    public CreativeStrategyManager creativeManager;
    public AnimalCreativeStrategy creativeStrategy;
    public CreativeVisionSession creativeVisionSession;
    public VisionTracker visionTracker;
    public PreviewPipeline previewPipeline;
    public SwipeHintController swipeHintController;
    public SwipeHintController previewSwipeController;
    public StarCollageController collageController;
    public StarCollageOverlayView starCollageOverlay;
    public RetroSparkleOverlayView retroSparkleOverlay;
    public PostcardOverlayView postcardOverlay;
    public AnimalCoPreviewOverlayView animalCoPreviewOverlayView;
    public CameraTimestampOverlayView timestampOverlay;
    public MainPagePreviewSwipeHintView mainSwipeHintView;
    public ModeNameFeedbackController modeNameFeedback;
    public View templateOverlay;
    public ImageValidator carousel = new ImageValidator();
    /**
     * One helper shared by the More panel controller and the orientation manager, both of which
     * receive this instance in onCreate.
     */
    public final RotateViewHelper rotateHelper = new RotateViewHelper();
    public final AlbumPermissionGate albumPermissionGate = new AlbumPermissionGate();
    public PolaroidRecordStore recordStore;
    /**
     * Progress dialog shown by registerImport and dismissed by clearImportProgress.
     */
    public Dialog importProgress;
    public Dialog firstCaptureAlbumPromptDialog;
    public Dialog mobileConsentDialog;

    /**
     * Handler on the main looper. uiHandler is this same object, so removeCallbacksAndMessages in
     * onDestroy clears what was posted under either name.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler uiHandler = mainHandler;
    /**
     * Named worker pool for capture saves and preview LUT loads. creativeExecutor is the same
     * executor.
     */
    public final Executor executor = ThreadPools.getNamedExecutor("camera.capture");
    public final Executor creativeExecutor = executor;
    /**
     * Auto-hide action. showHints and resetAutoHide post it 3 seconds ahead, and onPause removes
     * it.
     */
    public final Runnable hideRunnable = new CameraActionRunnable(this, 10);
    public final Runnable hideLockHintRunnable = this::hideLockHint;
    public CameraActionRunnable pendingExposureRunnable;
    public CameraUiTask frontFlashHideTask;
    public DispatchTask frontFlashCaptureTask;
    /**
     * Built by startCapture and posted by takePendingCapture. cancelPendingCapture drops it.
     */
    public CameraTakePictureTask pendingCaptureTask;
    /**
     * Non-null only while a timer countdown runs. takePhoto and canTakePhoto treat a running
     * countdown like a capture in flight, and onPause cancels it.
     */
    public CountdownTimer countdownTimer;
    public CameraActionRunnable2 pendingPostAction;
    public CameraActionRunnable2 pendingPermissionRequest;
    /**
     * Set the first time showPermissionRequest runs, so repeated prompts do not attach a second
     * pre-draw listener.
     */
    public ViewTreeObserver.OnPreDrawListener preDrawListener;
    /**
     * Thread built with the instance. Its body, warmUpCreative, only sets creativeWarmupDone.
     */
    public Thread creativeWarmup = new Thread(this::warmUpCreative, "creative-warmup");

    /**
     * All launchers are registered in onCreate, because the Activity Result API accepts
     * registrations only before the activity reaches STARTED.
     */
    public ActivityResultLauncher<String[]> cameraPermissionLauncher;
    public ActivityResultLauncher<String> storagePermissionLauncher;
    public ActivityResultLauncher<String> notificationPermissionLauncher;
    public ActivityResultLauncher<String> pickerLauncher;
    public ActivityResultLauncher<Intent> albumImportLauncher;
    public ActivityResultLauncher<Intent> rawImportLauncher;
    public ActivityResultLauncher<Intent> jpegImportLauncher;

    // Lifecycle and permission state.
    public boolean resumed;
    /**
     * Follows this activity's onStart and onStop. The static isForeground follows the whole
     * process instead.
     */
    public boolean inForeground;
    public boolean isActivityResumed;
    public boolean permissionPromptReady;
    /**
     * Blocks showPermissionRequest and requestPermissionFor while set. reportPermissionFlow,
     * logPermissionAbort and onCameraPermissionGranted clear it.
     */
    public boolean permissionRequestInFlight;
    public boolean albumPermissionRequesting;
    public boolean openedFromOnboarding;
    public boolean requestInitialPermission;
    /**
     * Read from the launching intent. onEnterAnimationComplete clears it and then makes the
     * deferred first permission request.
     */
    public boolean waitForEnterAnimation;
    public boolean restoreAllowed = true;
    public boolean homeVisible = true;
    public boolean destroyed;
    /**
     * Set false by onResume and true by onDestroy. isCaptureAllowed refuses captures while it is
     * set.
     */
    public final AtomicBoolean exiting = new AtomicBoolean(false);
    public String permissionRequestSource;
    /**
     * 1 when no camera permission denial has been recorded, 2 after one or more.
     */
    public int permissionRound;
    /**
     * One-shot action: retryCapture clears it and then runs it. The auto-save getter and setter
     * expose it under other names.
     */
    public Runnable pendingAlbumAction;
    /**
     * Set by openAlbum. The next onResume clears it and offers the notification permission prompt.
     */
    public boolean albumOpened;
    public TraceSpan pendingNotificationRequest;
    public TraceSpan notificationTrace;
    public TraceSpan traceSpan;
    public TraceSpan pelneRexRequest;
    public TraceSpan pendingSpan;
    public TraceSpan secondarySpan;
    /**
     * Makes finishStartup do its work once per instance, even if the post runs more than once.
     */
    private boolean startupFinished;

    // Capture state.
    public String flashMode = "off";
    public boolean flashChecked;
    public boolean screenFlashDisabled;
    /**
     * Brightness to restore after the screen flash. resetCaptureState writes it back and then
     * clears it.
     */
    public Float savedScreenBrightness;
    /**
     * Seeded from the process-wide LumaUtils value. updateTimerState writes it back, so the next
     * instance of the screen starts with the same timer.
     */
    public int timerSeconds;
    public boolean pendingReset;
    public boolean pendingCapture;
    public boolean pendingBurst;
    /**
     * Set when startCapture finds the session busy, together with captureTarget, so the shot can
     * be taken once the session is ready.
     */
    public boolean captureQueued;
    public Object captureTarget;
    public boolean busy;
    public long sequence;
    public long lastShutterNanos = -1L;
    /**
     * Long copy of the latest request id. abandonCapture compares tokens against it, and
     * abortCapture narrows it back to the int it came from.
     */
    public long captureId;
    public boolean capturing;
    public boolean previewActive;
    public boolean previewReady;
    public boolean previewStable;
    public boolean realtimePreviewRequested;
    public boolean realtimePreviewEnabled;
    public Object pendingPreview;
    public boolean pendingPreviewSurfaceAttached;
    public boolean visionStarted;
    /**
     * Read once at construction. refreshAutoSaveAlbumState reads the setting again.
     */
    public boolean autoSaveAlbumEnabled = LumaUtils.isSaveToAlbumEnabled();
    public boolean firstCaptureAlbumPromptShown;
    /**
     * The single gate for captures: only the compareAndSet(false, true) in startCapture opens a
     * capture, so a second shutter press while one is in flight does nothing. resetCaptureState
     * and finishCapture reopen the gate. captureInProgress is the same AtomicBoolean.
     */
    public final AtomicBoolean captureInFlight = new AtomicBoolean(false);
    public final AtomicBoolean captureInProgress = captureInFlight;
    public final AtomicBoolean collageBusy = new AtomicBoolean(false);
    /**
     * While set, updateCaptureControls keeps the import button disabled. clearImportProgress
     * clears it, but only for the active import generation.
     */
    public final AtomicBoolean importInProgress = new AtomicBoolean(false);
    public final AtomicBoolean creativeWarmupDone = new AtomicBoolean(false);
    /**
     * registerImport returns its current value as the import token, and isActiveImport compares
     * tokens with it.
     */
    public final AtomicInteger importSequence = new AtomicInteger();
    public final AtomicReference<Object> creativeSnapshot = new AtomicReference<>();
    /** The creative snapshot the capture in flight was taken with; its save renders it into the derived image. */
    public animal.collage.snapshot.CreativeEffectSnapshotEnvelope captureSnapshot;
    /**
     * Source of capture request ids. incrementAndGet makes the first id 1, the next 2, and so on.
     */
    public final AtomicInteger captureRequestIds = new AtomicInteger();
    /**
     * Start times of captures still loading, keyed by request id. The spinner stays up while any
     * entry remains. thumbnailTokens and captureThumbnailTokens name this same array.
     */
    public final SparseLongArray captureLoadingStarts = new SparseLongArray();
    public final SparseLongArray thumbnailTokens = captureLoadingStarts;
    public final SparseLongArray captureThumbnailTokens = captureLoadingStarts;
    public boolean captureLoadingActive;
    public ObjectAnimator captureLoader;
    public PhotoCaptureState captureLoadingState;
    public final List<Object> deferredExports = Collections.synchronizedList(new ArrayList<>());
    public final List<byte[]> imageStream = new ArrayList<>();
    public boolean isRecording;
    /**
     * Last attempt time for each import generation. Putting an existing generation again replaces
     * its time but keeps its place in the insertion order.
     */
    public final LinkedHashMap<Integer, Long> importAttempts = new LinkedHashMap<>();
    public SettingsEntry pendingSettingsEntry;
    public SettingsEntry whiteBalanceCalibrationToken;
    public int completedWbGeneration;
    /**
     * The LUT option last requested. renderFilteredPreview compares options by reference, not by
     * equals.
     */
    public CameraPreviewLutOption filterSource;
    /**
     * Together with an unchanged filterSource, this lets renderFilteredPreview skip a reload.
     * handleLutLoadTimeout clears it, so the same option loads again on the next request.
     */
    public boolean lutReady;
    public PreviewLutRequestKey lutRequest;
    /**
     * Incremented for each LUT request, and given to the request key, the LUT view and the
     * controller's frame delivery.
     */
    public long previewLutGeneration;
    public int previewMode;
    /**
     * applyPreviewState uses these only when both the width and the height are positive.
     */
    public int pendingPreviewWidth;
    public int pendingPreviewHeight;
    /**
     * Starts true. refreshLayout clears it once the preview container has a non-zero size.
     */
    public boolean awaitingLayout = true;
    public boolean conditionFlag;
    public boolean creativeEntryPending;
    public long creativeGeneration;
    public PreparedSelection pendingSelection;
    public PreparedSelection preparedSelection;
    public boolean preparingSelection;
    public boolean restoringSelection;
    public boolean allowFallback = true;
    /**
     * showPreparedSelection discards any selection whose generation is not equal to this value.
     */
    public long selectionGeneration;
    public long pendingAssetId;
    public long requestId;
    public PlayMaterialsCatalog materialsCatalog;
    public List<?> recentMaterials = Collections.emptyList();
    public int selectedIndex;
    public boolean materialsPanelVisible;
    /**
     * Mode current when the album import was launched, kept for its result; the RAW and JPEG
     * variants below do the same for their own launchers.
     */
    public CameraModeRuntimeState pendingImportMode;
    public CameraModeRuntimeState pendingRawImportMode;
    public CameraModeRuntimeState pendingJpegImportMode;
    public CameraModeRuntimeState currentModeState;
    public List<String> pendingSnapModes;

    // Mode, zoom, exposure and white balance.
    public CameraModeRuntimeState cameraModeState;
    /**
     * Stored ratio string. outputRatioOption maps "1:1" and "16:9", and any other value falls to
     * 4:3.
     */
    public String outputRatio = LumaUtils.getOutputAspectRatio();
    /**
     * Read from the ai.lm.cam_view preferences at construction; updateGridState reads the grid
     * flag again later.
     */
    public boolean gridEnabled = SharedPrefsCache.getBoolean("ai.lm.cam_view", "grid_enabled", false);
    public boolean levelerEnabled = SharedPrefsCache.getBoolean("ai.lm.cam_view", "leveler_enabled", false);
    public int panelState = 1;
    public int expectedPanelState;
    /**
     * 1 means no panel is open, following the modes listed at setPanelMode.
     */
    public int activePanel = 1;
    public View activePopup;
    public float zoomLevel = 1.0f;
    public float currentZoom = 1.0f;
    public float frontZoom = 1.0f;
    public float pinchZoom = 1.0f;
    public boolean pinching;
    public boolean zoomSwitchInProgress;
    /**
     * Presets searched by lensForZoom. The list is empty until something assigns it.
     */
    public List<ScaleLabel> zoomPresetItems = Collections.emptyList();
    public float deviceExposureAdditionalEv;
    /**
     * Exposure step index; 0 shows as "0". applyExposureIndex also copies it into the controller.
     */
    public int exposureIndex;
    public boolean autoExposure = true;
    public boolean exposureLocked;
    /**
     * 1 auto, 2 sun and 3 bulb, as refreshWhiteBalanceControls marks the buttons.
     * applyWhiteBalance sets 0 for a manual value, which leaves all three unmarked.
     */
    public int whiteBalanceMode = 1;
    /**
     * Shown on the colour temperature label with a "K" suffix, so it starts as "5500K".
     */
    public int whiteBalanceKelvin = 5500;
    public int whiteBalanceTint;
    public int whiteBalancePreset;
    public int colorTempKelvin = 5500;
    public int colorTempTint;
    public boolean kelvinOverride;
    public int overrideKelvin;
    public int kelvinAnchor = 5500;
    public Object whiteBalanceSnapshot;
    public boolean manualAdjustment;
    /**
     * Time of the last interaction, from uptimeMillis, set by noteInteraction.
     */
    public long lastInteractionMs;

    // Touch state used by PreviewTouchListener.
    public int touchSlop;
    public float touchDownX;
    public float touchDownY;
    public int touchPointerCount;
    public boolean swipeHandled;
    public boolean gestureLocked;
    public boolean forwardingTouch;
    public boolean userInteracting;
    public boolean zoomGestureActive;
    /**
     * TRUE when a flash is available, and null rather than FALSE when not.
     */
    public Boolean flashHardware;
    public Object creativeEffect;
    /**
     * Latest saved record. importCaptureToAlbum reports false until a capture has been saved.
     */
    public PolaroidRecord lastCapturedRecord;

    /** Stops the preview session when the whole app goes to the background. */
    public final DefaultLifecycleObserver processLifecycle = new DefaultLifecycleObserver() {
        @Override
        public void onStart(@NonNull LifecycleOwner owner) {
            // Static, so every instance and other code read the same process state.
            isForeground = true;
        }

        @Override
        public void onStop(@NonNull LifecycleOwner owner) {
            isForeground = false;
            // The field is read once, so the null check and the task see the same controller.
            CameraController controller = cameraController;
            if (controller != null) {
                // The release runs on the named lifecycle pool instead of the main thread.
                ThreadPools.executeNamed("camera.lifecycle.release", new PreviewTask(controller, 2));
            }
        }
    };

    // ---- Lifecycle ------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: the mode state must exist before applyOutputAspectRatio, and the
        // views must exist before the listeners are attached.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Each of the three intent extras defaults to false when it is absent.
        requestInitialPermission = intent.getBooleanExtra("request_initial_camera_permission", false);
        openedFromOnboarding = intent.getBooleanExtra("return_to_onboarding_home_embedded", false);
        waitForEnterAnimation = intent.getBooleanExtra("wait_for_enter_animation", false);
        timerSeconds = LumaUtils.timerSeconds;
        // The layout is set first, because the holder built next takes its views from it.
        setContentView(R.layout.activity_camera_capture);
        CameraViewHolder holder = new CameraViewHolder(this);
        viewHolder = holder;
        // The holder's views are copied into fields under the names the rest of the class uses.
        lutPreviewView = holder.lutPreviewView;
        previewTexture = holder.textureView;
        previewContainer = holder.previewCard;
        frontFlashOverlay = holder.frontScreenFlash;
        countdownView = holder.countdownText;
        glowView = holder.shutterGlow;
        timerIcon = holder.timerButton;
        gestureExcludedView = holder.zoomPanel;
        gestureExcludedPanel = holder.colorTempPanel;
        gestureExcludedBar = holder.cameraControlBar;
        gestureExcludedButton = holder.frontZoomButton;
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        // The capture spinner turns once a second and repeats until finishCaptureLoading cancels
        // it.
        captureLoader = ObjectAnimator.ofFloat(holder.captureLoadingIcon, View.ROTATION, 0.0f, 360.0f);
        captureLoader.setDuration(1000L);
        captureLoader.setRepeatCount(ValueAnimator.INFINITE);
        recordStore = new PolaroidRecordStore(this);
        // Must be set before the next call, because applyOutputAspectRatio writes the ratio into
        // this state.
        cameraModeState = CameraModeCatalog.INSTANCE.resolveFilter(CameraModeCatalog.INSTANCE.defaultFilter());
        // Without UI, because nothing has been measured yet. The layout listeners attached below
        // call refreshLayout later.
        applyOutputAspectRatio(outputRatio, false);

        cameraController = new CameraController(this, this);
        // The still-capture outputs are prepared for whether the start mode prefers RAW.
        cameraController.updateStillCaptureOutputs("camera_home", cameraModeState.getDefinition().getRawCapturePreferred(), true);
        interactionHandler = new CameraInteractionHandler(this);
        // The handler is built first, because the mode sheet takes it in its constructor.
        modeSheetController = new CameraModeSheetController(this, interactionHandler);
        collageController = new StarCollageController();
        // The postcard palette reaches the postcard: its active colour fills the quote block.
        collageController.pendingRequest = state -> {
            postcardOverlay.setBlockColor(state.getActiveColor());
            return kotlin.Unit.INSTANCE;
        };
        visionTracker = new VisionTracker(this);
        starCollageOverlay = findViewById(R.id.star_collage_overlay);
        // The subject theme reaches the star collage: its band takes the active theme's colour.
        collageController.subjectListener = state -> {
            starCollageOverlay.setTheme(state.getActiveTheme());
            return kotlin.Unit.INSTANCE;
        };
        // The hand tracking's finger groups reach the star collage, whose stars gather around them.
        visionTracker.frameListener = tracking -> starCollageOverlay.showFingerGroups(tracking.getFingerGroups());
        retroSparkleOverlay = findViewById(R.id.retro_sparkle_overlay);
        // postcardOverlay is assigned after the palette lambda that uses it. That is fine, because
        // the lambda reads the field when it runs, not when it is created.
        postcardOverlay = findViewById(R.id.postcard_overlay);
        animalCoPreviewOverlayView = findViewById(R.id.animal_co_preview_overlay);
        timestampOverlay = findViewById(R.id.camera_timestamp_overlay);
        timestampOverlay.setTimestampEnabled(SharedPrefsCache.getBoolean("ai.lm.cam_view", "camera_timestamp_enabled", false));
        // Read at creation. onResume compares the stored setting with this value and restarts the
        // preview when they differ.
        cameraController.realtimePreviewOutputEnabled = SharedPrefsCache.getBoolean("ai.lm.cam_view", "realtime_preview_lut_enabled", true);
        // The LUT view's frame mailbox. renderFilteredPreview hands it to the controller for YUV
        // frame delivery.
        lutPreviewView.setFrameMailbox(new app.camera.FramePool());
        previewPipeline = new PreviewPipeline(this, cameraController, retroSparkleOverlay);
        lutPreviewView.setCameraInputSurfaceListener(new CameraInputSurfaceListener(this));
        lutPreviewView.setWhiteBalanceFrameValidator(new app.camera3.CameraExposureMapper(this));
        // The start mode is applied (its preview LUT requested) once the views are attached.
        lutPreviewView.post(new CameraActionRunnable(this, 12));
        poiTouchHandler = new PointOfInterestTouchHandler(previewContainer, holder.pointOfInterestView, interactionHandler);
        morePanelController = new MoreSettingsController(this, holder.morePanelContainer, holder.moreRecyclerView, holder.blurView, rotateHelper);
        morePanelController.animator = interactionHandler;
        modeNameFeedback = new ModeNameFeedbackController(holder.cameraModeNameFeedback);
        orientationManager = new OrientationManager(this, rotateHelper, holder.levelerView);
        // The orientation listener keeps currentOrientation up to date, which startCapture turns
        // into the capture orientation.
        orientationManager.listener = new CameraResultHandler(this, 1);
        // The creative overlay at rest; a tap on its entry bar refreshes the material catalog, then opens it.
        app.palette.PostcardPaletteController swipeHintFrequency = new app.palette.PostcardPaletteController();
        swipeHintFrequency.target = new app.prefs2.PreferenceStore(this, 2);
        app.relight.debug.RuntimeEnvironment environment = app.relight.debug.RuntimeEnvironment.current();
        // Material catalog loader: a file cache under files/play_materials_cache keyed by the
        // environment's key with a wall clock, plus a fallback loader.
        analytics.sls.ContractLoader materials = new analytics.sls.ContractLoader(
                new pelnerex.gallery.PlayMaterialsCache(new java.io.File(getFilesDir(), "play_materials_cache"), environment.key, System::currentTimeMillis),
                new androidx.compose.runtime.d_2(getApplicationContext(), environment, 27), new app.image.MaterialsFallbackLoader(getApplicationContext(), 2));
        // Takes the overlay view, its entry button and swipe hint, the palette controller, and
        // suppliers and consumers bound to this activity and to the material loader.
        overlayController = new CameraOverlayController(this, findViewById(R.id.camera_creative_flutter_overlay), findViewById(R.id.btn_camera_creative),
                findViewById(R.id.camera_creative_swipe_hint), swipeHintFrequency, new app.camera3.ConditionSupplier(this, 0),
                new app.camera3.ResultConsumer(this, 0), new CameraActionRunnable(this, 24), new app.camera3.ConditionSupplier(materials, 1));
        overlayController.resetState();
        overlayController.getEntryBar().setOnClickListener(new app.camera3.ClickHandler(this, 0, materials, overlayController));
        creativeStrategy = new AnimalCreativeStrategy(new CameraResultHandler(this, 9));
        // The animal factory returns the one creativeStrategy instance each time, so
        // startPreparedSelection and the manager share it. The postcard and NONE factories build a
        // new FreezeCreativeStrategy on each call.
        creativeManager = new CreativeStrategyManager(new CreativeStrategyRegistry(Map.of(CreativeEffectId.Companion.getANIMAL_CO_PHOTO(), () -> creativeStrategy,
                // The postcard freezes into its snapshot (the quote on screen, turned as the device is); NONE freezes no snapshot.
                CreativeEffectId.Companion.getPOSTCARD(), () -> new app.camera.session.FreezeCreativeStrategy(CreativeEffectId.Companion.getPOSTCARD(), new CameraResultHandler(this, 9),
                        new androidx.media3.exoplayer.analytics.a_2((kotlin.jvm.functions.Function1<app.camera.session.CreativeCaptureContext, Object>) context ->
                                postcardOverlay.toConfig(context.getCaptureOrientationState()).toRenderSpec(), null, 0)),
                CreativeEffectId.Companion.getNONE(), () -> new app.camera.session.FreezeCreativeStrategy(CreativeEffectId.Companion.getNONE(), new CameraResultHandler(this, 9),
                        new androidx.media3.exoplayer.analytics.a_2((kotlin.jvm.functions.Function1<app.camera.session.CreativeCaptureContext, Object>) context -> null, null, 0)))),
                interactionHandler);

        // Each launcher has its own CameraResultHandler kind, so each result is handled by the
        // path for the request that caused it.
        cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new CameraResultHandler(this, 2)::onActivityResult);
        storagePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new CameraResultHandler(this, 3)::onActivityResult);
        notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new CameraResultHandler(this, 4)::onActivityResult);
        albumImportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new CameraResultHandler(this, 5)::onActivityResult);
        pickerLauncher = registerForActivityResult(new GalleryResultContract(), new CameraResultHandler(this, 6)::onActivityResult);
        rawImportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new CameraResultHandler(this, 7)::onActivityResult);
        jpegImportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new CameraResultHandler(this, 8)::onActivityResult);

        // Each control gets a ControlClickListener with its own kind, and that kind is how the
        // interaction handler tells the controls apart.
        holder.shutterButton.setOnClickListener(new ControlClickListener(interactionHandler, 1));
        holder.flashButton.setOnClickListener(new ControlClickListener(interactionHandler, 7));
        holder.timerButton.setOnClickListener(new ControlClickListener(interactionHandler, 8));
        holder.switchButton.setOnClickListener(new ControlClickListener(interactionHandler, 10));
        holder.cameraModeButton.setOnClickListener(new ControlClickListener(interactionHandler, 11));
        holder.cameraModeOptionsIndicator.setOnClickListener(new ControlClickListener(interactionHandler, 12));
        holder.colorTempButton.setOnClickListener(new ControlClickListener(interactionHandler, 3));
        holder.focalButton.setOnClickListener(new ControlClickListener(interactionHandler, 13));
        holder.frontZoomButton.setOnClickListener(new ControlClickListener(interactionHandler, 14));
        holder.exposureButton.setOnClickListener(new ControlClickListener(interactionHandler, 15));
        holder.exposureAuto.setOnClickListener(new ControlClickListener(interactionHandler, 0));
        holder.exposureReset.setOnClickListener(new ControlClickListener(interactionHandler, 20));
        holder.colorTempAuto.setOnClickListener(new ControlClickListener(interactionHandler, 16));
        holder.colorTempSun.setOnClickListener(new ControlClickListener(interactionHandler, 17));
        holder.colorTempBulb.setOnClickListener(new ControlClickListener(interactionHandler, 18));
        holder.colorTempClose.setOnClickListener(new ControlClickListener(interactionHandler, 19));
        holder.morePanelOutside.setOnClickListener(new ControlClickListener(interactionHandler, 2));
        holder.reservedButton.setOnClickListener(new ControlClickListener(interactionHandler, 6));
        holder.moreButton.setOnClickListener(new com.google.android.material.snackbar.a_2(interactionHandler, holder, 13));
        // The exposure slider and the colour temperature pad reach the camera home through one holder.
        ActivityHolder controlListener = new ActivityHolder(interactionHandler);
        holder.exposureSlider.setOnIndexChangeListener(controlListener);
        holder.exposureSlider.setOnInteractionEndListener(controlListener);
        holder.colorTempPad.setOnValueChangeListener(controlListener);
        holder.colorTempPad.setOnInteractionEndListener(controlListener);
        // The gallery button opens the captured-image list, and the import button starts the album
        // import for the current mode.
        holder.galleryButton.setOnClickListener(v -> openAlbum());
        holder.reservedImportButton.setOnClickListener(v -> openAlbumImport());
        // Preview touches go to the interaction handler through PreviewTouchListener.
        previewContainer.setOnTouchListener(new PreviewTouchListener(interactionHandler, 0));
        // A tap on the star collage's colour band, while the collage runs, starts a colour match.
        touchForwardTarget = new android.view.GestureDetector(this, new app.gesture.GestureTapListener(this, 1));
        // Touches are forwarded only while this view is shown, as isTouchForwardingEnabled
        // requires.
        touchForwardView = starCollageOverlay;
        // Both layout listeners fire again whenever the preview card is laid out, and they run the
        // layout work skipped earlier in onCreate.
        previewContainer.addOnLayoutChangeListener(new ViewLayoutChangeListener(this, 0));
        previewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));
        holder.cameraPermissionPrompt.setOnAuthorizeClickListener(v -> new CameraCaptureCallback(this, 5).invoke());
        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(interactionHandler, getOnBackPressedDispatcher()));
        // On registration the process lifecycle delivers the events up to its current state, so an
        // app already started calls onStart at once.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(processLifecycle);
        SystemUiController.configureSystemBars(this);

        // Controls are drawn from the field defaults before any permission handling.
        updateTimerUi();
        updateOverlays();
        refreshFlashUi();
        refreshExposureControls();
        refreshWhiteBalanceControls();
        // Without the permission: when asked on first entry, the request is shown now, or after
        // the enter animation if it must wait; otherwise the entry card is shown with the reason
        // "no_permission".
        if (!hasCameraPermission()) {
            if (requestInitialPermission) {
                if (!waitForEnterAnimation) {
                    showPermissionRequest("first_entry");
                }
            } else {
                updatePermissionEntry("no_permission");
            }
        }
        // Static, so it stays true after the first instance has been created.
        initialized = true;
        // Posted so that the update check runs after onCreate returns instead of during creation.
        getWindow().getDecorView().post(this::finishStartup);
    }

    /** With wait_for_enter_animation, the first permission request waits for the entry transition. */
    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        if (waitForEnterAnimation) {
            // Cleared before the request, so a later call of this callback does not ask again.
            waitForEnterAnimation = false;
            if (requestInitialPermission && !hasCameraPermission()) {
                showPermissionRequest("first_entry");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        inForeground = true;
    }

    @Override
    protected void onResume() {
        // A resumed activity is no longer exiting, which re-enables isCaptureAllowed.
        super.onResume();
        resumed = true;
        isActivityResumed = true;
        exiting.set(false);
        // The orientation sensor is registered only when the device has one, at the UI delay rate.
        if (orientationManager.sensor != null) {
            orientationManager.sensorManager.registerListener(orientationManager, orientationManager.sensor, SensorManager.SENSOR_DELAY_UI);
        }
        // The Magic menu's realtime preview setting, changed while away, restarts the preview with (or without) the LUT view's input.
        boolean realtimePreview = SharedPrefsCache.getBoolean("ai.lm.cam_view", "realtime_preview_lut_enabled", true);
        // The setting may have changed in another screen while this one was paused.
        if (realtimePreview != cameraController.realtimePreviewOutputEnabled) {
            cameraController.realtimePreviewOutputEnabled = realtimePreview;
            // Off, the LUT view is hidden with no LUT to draw (as when started off); on, the mode's LUT is loaded again.
            if (realtimePreview) {
                // Forced, so the current option reloads even though it is unchanged. With no
                // option it clears the view.
                renderFilteredPreview(filterSource, false, true);
            } else {
                lutPreviewView.clearPreview();
            }
            // A restart is needed only when a session is already configured.
            if (cameraController.sessionConfigured) {
                cameraController.restartPreviewAsync(previewTexture, "realtime_preview_setting_changed", true);
            }
        }
        // Here resumed is true, so restoreCamera(false) passes its resumed check.
        if (hasCameraPermission()) {
            hidePermissionCards();
            restoreCamera(false);
        }
        // The flag is cleared first, so the prompt is offered once per album visit.
        if (albumOpened) {
            albumOpened = false;
            showNotificationPermissionPrompt();
        }
    }

    @Override
    protected void onPause() {
        // The flags are cleared and the countdown cancelled before the preview stops, so no timed
        // shot fires after the pause.
        resumed = false;
        isActivityResumed = false;
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        mainHandler.removeCallbacks(hideRunnable);
        // Unregistered unconditionally. Unregistering a listener that was never registered is
        // harmless.
        orientationManager.sensorManager.unregisterListener(orientationManager);
        stopPreviewSession();
        super.onPause();
    }

    @Override
    protected void onStop() {
        inForeground = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Set first, so isAlive, isCaptureAllowed and canApplyCatalog report false for callbacks
        // that arrive during teardown.
        destroyed = true;
        exiting.set(true);
        // The anonymous observer holds this activity, and the process lifecycle outlives it, so
        // the observer must be removed.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(processLifecycle);
        // Removes everything this handler posted, including the auto-hide, capture timeout and
        // settings retry runnables.
        mainHandler.removeCallbacksAndMessages(null);
        if (cameraController != null) {
            // The final release runs on the lifecycle pool, as the other camera releases do.
            ThreadPools.executeNamed("camera.lifecycle.release", new PreviewTask(cameraController, 3));
        }
        previewPipeline.close();
        overlayController.tearDown();
        super.onDestroy();
    }

    /** Runs once after startup: the internal update check. */
    public void finishStartup() {
        if (startupFinished) {
            return;
        }
        startupFinished = true;
        // The check flag is process-wide, and only the caller whose compareAndSet moves it from
        // false to true starts a check.
        if (ReleaseUpdateKtKt.getCheckInProgress().compareAndSet(false, true)) {
            ThreadPools.executeNamed("internal-apk-update", new CameraCaptureTask(this, 0));
        }
    }

    // ---- Statics used by the helper tasks -------------------------------------------------

    public static CreativePresentationState nextEpoch() {
        // Advances the epoch, e.g. from 3 to 4, and returns a state carrying the new value.
        return new CreativePresentationState(EPOCH.incrementAndGet());
    }

    public static CreativePresentationState buildCaptureContext() {
        // Reads the epoch without advancing it, so a capture context carries the epoch of the
        // latest activation.
        return new CreativePresentationState(EPOCH.get());
    }

    public static void applyCameraModeRatio(CameraCaptureActivity activity, String ratio) {
        applyOutputRatio(activity, ratio);
    }

    public static void applyOutputRatio(CameraCaptureActivity activity, String ratio) {
        // The ratio is persisted before it is applied, so later instances start with it.
        LumaUtils.setOutputAspectRatio(ratio);
        activity.applyOutputAspectRatio(ratio, true);
    }

    public static void openPreviewSettings(CameraCaptureActivity activity) {
        activity.startActivity(new Intent(activity, LumaQSettingsActivity.class));
    }

    public static void switchLens(CameraCaptureActivity activity) {
        CameraController controller = activity.cameraController;
        TextureView view = activity.previewTexture;
        // The lens does not switch while its controller or view is missing, while a capture is in
        // flight, or while an earlier switch is pending (the compareAndSet on
        // toggleCameraPending).
        if (controller == null || view == null || activity.captureInFlight.get()
                || !controller.toggleCameraPending.compareAndSet(false, true)) {
            return;
        }
        activity.noteInteraction(true);
        // The point of interest is reset before the facing changes.
        controller.resetPointOfInterest(4);
        controller.toggleCameraStartedAt = SystemClock.elapsedRealtime();
        // Both facing flags flip, and isBack is derived from the new isFrontFacing.
        controller.frontFacing = !controller.frontFacing;
        controller.isFrontFacing = !controller.isFrontFacing;
        controller.isBack = !controller.isFrontFacing;
        // The new camera opens on the lifecycle pool with the new facing and the view's current
        // size.
        ThreadPools.executeNamed("camera.lifecycle.release",
                new app.camera.CameraTask(controller, controller.isBack, view, view.getWidth(), view.getHeight()));
    }

    /** The mode sheet's primary action: import a photo to retouch in the current mode. */
    public static void onSheetPrimaryAction(CameraCaptureActivity activity) {
        requestRetouch(activity);
    }

    /** The mode sheet's secondary action: close the sheet and shoot. */
    public static void onSheetSecondaryAction(CameraCaptureActivity activity) {
        activity.dismissModeSheet();
    }

    public static void requestRetouch(CameraCaptureActivity activity) {
        // The JPEG import takes RAW modes only; the others import through the album import.
        if (activity.cameraModeState.getDefinition().getCategory() != app.camera6.CameraCategory.Raw) {
            activity.openAlbumImport();
            return;
        }
        // The mode is kept for the result, because the user may change mode while picking.
        activity.pendingJpegImportMode = activity.cameraModeState;
        // Asks for any openable image through the system content picker.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        activity.jpegImportLauncher.launch(pick);
    }

    public static void recordImportAttempt(CameraCaptureActivity activity, int generation) {
        // Stores the current elapsed time for the generation, replacing any earlier time.
        activity.importAttempts.put(generation, SystemClock.elapsedRealtime());
    }

    /**
     * The dialog is dismissed for any generation. Only the active import generation clears
     * importInProgress and re-enables the import button.
     */
    public static void clearImportProgress(CameraCaptureActivity activity, int generation) {
        recordImportAttempt(activity, generation);
        if (activity.importProgress != null) {
            activity.importProgress.dismiss();
        }
        if (activity.isActiveImport(generation)) {
            activity.importInProgress.set(false);
            activity.viewHolder.reservedImportButton.setEnabled(true);
            activity.refreshControls();
        }
    }

    /**
     * Writes into the caller's map. A null error adds no "error" key, and an error without a
     * message stores null.
     */
    public static void recordCaptureOutcome(Map<Object, Object> attributes, String outcome, Throwable error) {
        attributes.put("outcome", outcome);
        if (error != null) {
            attributes.put("error", error.getMessage());
        }
        Logger.info(TAG, "captureOutcome: " + attributes);
    }

    // ---- Getters under the other names Kotlin callers use ----------------------------------

    public CameraController getCameraManager() {
        return cameraController;
    }

    public CameraController getCameraManagerHelper() {
        return cameraController;
    }

    public CameraModeSheetController getModeSheet() {
        return modeSheetController;
    }

    public CameraModeSheetController getModeSelector() {
        return modeSheetController;
    }

    public PointOfInterestTouchHandler getPoiController() {
        return poiTouchHandler;
    }

    public CameraModeRuntimeState getModeState() {
        return cameraModeState;
    }

    public CameraModeRuntimeState getCameraMode() {
        return cameraModeState;
    }

    public CameraLutPreviewView getPreviewView() {
        return lutPreviewView;
    }

    public View getImportButton() {
        return viewHolder.reservedImportButton;
    }

    public View getSwitchButton() {
        return viewHolder.switchButton;
    }

    public ColorTemperaturePadView getWhiteBalancePanel() {
        return viewHolder.colorTempPad;
    }

    public ImageView getTimerView() {
        return timerIcon;
    }

    /**
     * Null before the holder exists, so callers must check the result.
     */
    public TextView getLockHintView() {
        return viewHolder == null ? null : viewHolder.pointOfInterestLockNotice;
    }

    public PointOfInterestView getFocusLockIndicator() {
        return viewHolder == null ? null : viewHolder.pointOfInterestView;
    }

    public View getPreviewRoot() {
        return viewHolder == null ? null : viewHolder.rootContainer;
    }

    public CameraTimestampOverlayView getCaptureOverlayView() {
        return timestampOverlay;
    }

    public PostcardOverlayView getPostcardOverlayView() {
        return postcardOverlay;
    }

    public AspectRatioTransition getCaptureListener() {
        return aspectTransition;
    }

    public AlbumPermissionGate getStoragePermissionRequester() {
        return albumPermissionGate;
    }

    public Runnable getPendingAutoSaveTask() {
        return pendingAlbumAction;
    }

    public void setPendingAutoSaveTask(Runnable task) {
        pendingAlbumAction = task;
    }

    /**
     * True while a pending album action is stored.
     */
    public boolean getAutoSavePending() {
        return pendingAlbumAction != null;
    }

    /**
     * Only false has an effect: it drops the pending action. Passing true changes nothing.
     */
    public void setAutoSavePending(boolean pending) {
        if (!pending) {
            pendingAlbumAction = null;
        }
    }

    public boolean getHasPendingCapture() {
        return pendingCapture;
    }

    /**
     * Requires a running preview, a resumed activity and no teardown.
     */
    public boolean isCameraActive() {
        return previewActive && resumed && !destroyed;
    }

    public boolean isPageResumed() {
        return resumed;
    }

    public boolean isAlive() {
        return !isFinishing() && !destroyed;
    }

    public PreviewLutRequestKey getActiveLutRequest() {
        return lutRequest;
    }

    public PreviewLutRequestKey getActiveLutRequestKey() {
        return lutRequest;
    }

    public long getLutRequestGeneration() {
        return previewLutGeneration;
    }

    public long getActiveGeneration() {
        return previewLutGeneration;
    }

    /**
     * The controller's repeating request builder, or null when there is no controller.
     */
    public CaptureRequest.Builder getPreviewRequest() {
        return cameraController == null ? null : cameraController.requestBuilder;
    }

    public int getPanelMode() {
        return activePanel;
    }

    // ---- Permission ------------------------------------------------------------------------

    public boolean hasCameraPermission() {
        // Checked on each call, not cached, so a permission granted in system settings is seen on
        // the next resume.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /** Shows the permission prompt and launches the system request once it has been drawn. */
    public void showPermissionRequest(String source) {
        // Nothing is shown while a request is running or once the permission is held.
        if (permissionRequestInFlight || hasCameraPermission()) {
            return;
        }
        View prompt = viewHolder.cameraPermissionPrompt;
        permissionRequestSource = source;
        permissionPromptReady = true;
        prompt.setVisibility(View.VISIBLE);
        viewHolder.cameraPermissionPrompt.setPermissionContentVisible(true);
        // The listener is created once and keeps the source it was created with.
        if (preDrawListener == null) {
            preDrawListener = new CameraPreviewPreDrawListener(this, viewHolder.cameraPermissionPrompt, source);
            prompt.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
        // Forces a draw, so the pre-draw listener fires even if nothing else invalidates the
        // prompt.
        prompt.invalidate();
    }

    public void requestPermissionFor(String source) {
        // With the permission already held, the camera opens even if the activity is not resumed
        // (force = true).
        if (hasCameraPermission()) {
            restoreCamera(true);
            return;
        }
        if (permissionRequestInFlight) {
            return;
        }
        permissionRequestSource = source;
        // Example: a denial count of 0 gives round 1; a count of 1 or more gives round 2.
        permissionRound = LumaUtils.getCameraPermissionDenialCount() <= 0 ? 1 : 2;
        permissionPromptReady = true;
        // The request is posted rather than run here, and the posted runnable is kept in
        // pendingPermissionRequest.
        mainHandler.post(pendingPermissionRequest = new CameraActionRunnable2(this, source, 3));
    }

    public void retryPermission(String source) {
        requestPermissionFor(source);
    }

    public void requestSystemPermission() {
        requestPermissionFor("system_permission");
    }

    public void reportPermissionFlow(String stage) {
        // Any reported stage ends the in-flight request, so a later request can start.
        permissionRequestInFlight = false;
        Logger.info(TAG, "cameraPermissionFlow: stage=" + stage + ", source=" + permissionRequestSource);
    }

    public void logPermissionAbort(String reason) {
        permissionRequestInFlight = false;
        Logger.warn(TAG, "cameraPermissionRequest: aborted, reason=" + reason);
    }

    public void showPermissionFallback(String reason) {
        Logger.warn(TAG, "cameraPermissionRequest: fallback, reason=" + reason);
        // Coming from onboarding, or with the stored home-fallback flag, the fallback screen is
        // shown; otherwise the permission entry card is shown with the reason.
        if (openedFromOnboarding || SharedPrefsCache.getBoolean("ai.lm.cam_view", "camera_permission_home_fallback_active", false)) {
            showHomeFallback();
        } else {
            updatePermissionEntry(reason);
        }
    }

    public void updatePermissionEntry(String reason) {
        Logger.info(TAG, "updatePermissionEntry: reason=" + reason);
        // The prompt, its content and the capture controls all follow the current permission:
        // hidden and enabled with it, shown and disabled without.
        viewHolder.cameraPermissionPrompt.setVisibility(hasCameraPermission() ? View.GONE : View.VISIBLE);
        viewHolder.cameraPermissionPrompt.setPermissionContentVisible(!hasCameraPermission());
        updateCaptureControls(hasCameraPermission());
    }

    public void onCameraPermissionGranted() {
        permissionRequestInFlight = false;
        hidePermissionCards();
        updateCaptureControls(true);
    }

    public void hidePermissionCards() {
        viewHolder.cameraPermissionPrompt.setVisibility(View.GONE);
        viewHolder.albumPermissionUsageNotice.setVisibility(View.GONE);
    }

    public void showHomeFallback() {
        hidePermissionCards();
        // A ViewStub leaves its parent once inflated, so this check makes the fallback inflate
        // only once.
        if (viewHolder.cameraPermissionFallbackStub.getParent() != null) {
            viewHolder.cameraPermissionFallbackStub.inflate();
        }
    }

    public void openPermissionSettings() {
        // Opens this app's details page in system settings, where the user can grant the
        // permission.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        AnalyticsTracker.trackWithProperties(AnalyticsEvent.CAMERA_PERMISSION_SETTING_CLICK, AnalyticsTracker.buildProperties("permission_type", "camera"));
        startActivity(intent);
    }

    public void finishAfterPermission() {
        if (openedFromOnboarding) {
            // CLEAR_TOP with SINGLE_TOP returns to the onboarding activity already in the task
            // instead of stacking a new one.
            startActivity(new Intent(this, LumaQOnboardingHomeEmbeddedActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        finish();
    }

    public void onNotificationPermissionHandled() {
        View overlay = notificationOverlay;
        // The field is cleared first. The view is then removed only if its parent is a ViewGroup.
        notificationOverlay = null;
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }

    // ---- Camera open and close ---------------------------------------------------------------

    /** Resumes or opens the camera on the lifecycle pool, once the permission is held. */
    public void restoreCamera(boolean force) {
        // force skips only the resumed check. The permission, the controller and the texture view
        // are still required.
        if (!hasCameraPermission() || cameraController == null || previewTexture == null || (!force && !resumed)) {
            return;
        }
        // The resume task runs on the named lifecycle pool, the same pool the releases use.
        ThreadPools.executeNamed("camera.lifecycle.release", new ResumePreviewTask(cameraController, previewTexture, 0));
    }

    public void openFromSource(String source) {
        Logger.info(TAG, "openCamera: source=" + source);
        restoreCamera(false);
    }

    public void closeFromSource(String source) {
        Logger.info(TAG, "closeCamera: source=" + source);
        stopPreviewSession();
    }

    /**
     * With the permission the camera reopens; without it the entry card is updated with the source
     * as its reason.
     */
    public void refreshFromSource(String source) {
        if (hasCameraPermission()) {
            hidePermissionCards();
            restoreCamera(false);
        } else {
            updatePermissionEntry(source);
        }
    }

    /** Pauses the repeating preview (PreviewTask 1); the next resume restarts it. */
    public void stopPreviewSession() {
        CameraController controller = cameraController;
        // Cleared at once, so canTakePhoto and isCameraActive fail while the release is still
        // queued.
        previewActive = false;
        if (controller != null) {
            // Marked as closing, so isRepeatingActive reports false from now on.
            controller.closing = true;
            ThreadPools.executeNamed("camera.lifecycle.release", new PreviewTask(controller, 1));
        }
    }

    public void releaseCamera() {
        closeFromSource("release");
    }

    public void setPreviewRunning(boolean running) {
        previewActive = running;
        previewReady = running;
        // Set under the collage lock, because the collage's tasks read it on their own executor.
        synchronized (collageController.lock) {
            collageController.previewReady = running;
        }
        // A stop clears stability. A start does not set it; onSessionRestored or a published YUV
        // frame does.
        if (!running) {
            previewStable = false;
        }
    }

    public void onPreviewResumed(int state, String reason) {
        Logger.info(TAG, "onPreviewResumed: state=" + state + ", reason=" + reason);
        // Running, but not yet stable, so the preview can stay transparent until a stable frame
        // arrives.
        setPreviewRunning(true);
        refreshCaptureReadiness();
    }

    public void onSessionRestored() {
        setPreviewRunning(true);
        previewStable = true;
        refreshCaptureReadiness();
        if (overlayController != null) {
            // The overlay controller is told on the main thread that the session is back.
            mainHandler.post(new DispatchTask(this, overlayController, 1));
        }
    }

    public void onCaptureLockReleased() {
        refreshCaptureReadiness();
    }

    public void refreshCaptureReadiness() {
        // Wrapped in runOnUiThread, because the camera callbacks that call this may run on other
        // threads.
        runOnUiThread(() -> {
            // The preview is shown, as at a layout, once it has a preview window and is stable.
            updatePreviewVisibility(hasPreviewWindow() && previewStable);
            updateCaptureControls(!captureInFlight.get());
        });
    }

    public void updateFlashAvailability(boolean available) {
        // null rather than FALSE when the flash is unavailable.
        flashHardware = available ? Boolean.TRUE : null;
        runOnUiThread(this::refreshFlashUi);
    }

    public String activeCameraId() {
        return cameraController == null ? null : cameraController.cameraId;
    }

    public String cameraLabel() {
        CameraController controller = cameraController;
        // For example "front:1" for a front camera with id "1", or "none" without a controller.
        return controller == null ? "none" : (controller.isFrontFacing ? "front:" : "back:") + controller.cameraId;
    }

    public boolean isRepeatingActive() {
        CameraController controller = cameraController;
        // True only with a configured session that is not closing.
        return controller != null && controller.sessionConfigured && !controller.closing;
    }

    public void requestPreviewUpdate() {
        if (cameraController != null) {
            cameraController.postPreviewUpdate(false);
        }
    }

    public void updatePreview() {
        requestPreviewUpdate();
    }

    public boolean hasPreviewWindow() {
        // A TextureView is available once its SurfaceTexture exists.
        return previewTexture != null && previewTexture.isAvailable();
    }

    public boolean isPreviewReady() {
        return previewReady;
    }

    public boolean isPreviewLaidOut() {
        return previewContainer.getWidth() > 0 && previewContainer.getHeight() > 0;
    }

    public void refreshLayout() {
        // The card's parent must be measured before a frame can be computed.
        View root = (View) previewContainer.getParent();
        if (root.getWidth() > 0) {
            // The preview takes the frame computeLayout gives the output ratio, with the More panel's state.
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(root);
            // Before attach there are no insets, and Insets.NONE is used. System bars and the
            // display cutout are merged into one safe area.
            Insets safe = insets == null ? Insets.NONE : insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            IntFrame frame = CameraUtils.INSTANCE.computeLayout(new MainCameraLayoutInput(root.getWidth(), root.getHeight(), getResources().getDisplayMetrics().density, safe.top, safe.bottom,
                    outputRatioOption(outputRatio),
                    morePanelController.stateHolder.b_4 == PanelState.OPEN)).getPreview();
            // The params assume a FrameLayout parent. The margins place the frame at its left and
            // top.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(frame.width, frame.height);
            params.setMargins(frame.left, frame.top, 0, 0);
            previewContainer.setLayoutParams(params);
        }
        // awaitingLayout is cleared only once the card has both a width and a height.
        if (isPreviewLaidOut()) {
            awaitingLayout = false;
        }
        // The transform and overlays are refreshed even when the parent was not yet measured.
        refreshSurfaceBounds();
        refreshOverlayBounds();
    }

    public void refreshSurfaceBounds() {
        // The transform is configured only for a measured texture view.
        if (cameraController != null && previewTexture != null && previewTexture.getWidth() > 0) {
            cameraController.configureTransform(previewTexture.getWidth(), previewTexture.getHeight());
        }
    }

    public void refreshOverlayBounds() {
        // Grid lines and leveler redraw for the new preview bounds.
        viewHolder.gridLines.invalidate();
        viewHolder.levelerView.invalidate();
    }

    public void updatePreviewVisibility(boolean visible) {
        // Alpha hides the frames while the view stays laid out.
        previewTexture.setAlpha(visible ? 1.0f : 0.0f);
    }

    public void applyPreviewState(boolean apply) {
        if (apply && pendingPreviewWidth > 0 && pendingPreviewHeight > 0 && cameraController != null) {
            cameraController.configureTransform(pendingPreviewWidth, pendingPreviewHeight);
        }
    }

    public void applyPreviewRequest(CaptureRequest.Builder request) {
        CameraController controller = cameraController;
        if (controller != null && request != null) {
            // The exposure compensation is written into the given builder before the repeating
            // request is updated with a reason tag.
            controller.applyExposureCompensation(request);
            controller.updateRepeatingRequest("mode_exposure_adjustment");
        }
    }

    public void handleConfigChange(String reason) {
        if (cameraController != null && previewTexture != null) {
            // Restarts the preview for the given reason, with false as its last argument.
            cameraController.restartPreviewAsync(previewTexture, reason, false);
        }
    }

    public void handlePreviewStall(long generation) {
        Logger.warn(TAG, "preview stalled, generation=" + generation);
        handleConfigChange("preview_stall");
    }

    public void setMode(int mode) {
        previewMode = mode;
        refreshModeUi();
    }

    public void showPreviewUi() {
        previewContainer.setVisibility(View.VISIBLE);
        viewHolder.captureLoadingView.setVisibility(View.GONE);
    }

    public void showHints() {
        View hint = overlayView;
        if (hint != null) {
            hint.setVisibility(View.VISIBLE);
            // Removing before posting keeps a single pending auto-hide, which runs 3 seconds after
            // the last call.
            mainHandler.removeCallbacks(hideRunnable);
            mainHandler.postDelayed(hideRunnable, 3000L);
        }
    }

    public void restoreUi() {
        refreshControls();
        refreshFlashUi();
        updateTimerUi();
        updateGridState(false);
    }

    public void prepareCapture() {
        if (cameraController != null) {
            cameraController.startStillCaptureThread();
        }
    }

    // ---- Capture ---------------------------------------------------------------------------

    public boolean canTakePhoto() {
        // Needs the permission, a running preview, no capture in flight and no countdown.
        return hasCameraPermission() && previewActive && !captureInFlight.get() && countdownTimer == null;
    }

    public boolean isCaptureIdle() {
        return !captureInFlight.get() && !busy;
    }

    public boolean isCaptureAllowed() {
        // Unlike canTakePhoto, this does not check the preview or a capture in flight.
        return resumed && hasCameraPermission() && !exiting.get();
    }

    /** Shutter: asks for the permission first, runs the timer if one is set, then captures. */
    public void takePhoto() {
        if (!hasCameraPermission()) {
            // Without the permission the shutter starts the request instead, with "shutter" as its
            // source.
            requestPermissionFor("shutter");
            return;
        }
        // Ignored while a capture is in flight or a countdown is running.
        if (captureInFlight.get() || countdownTimer != null) {
            return;
        }
        if (timerSeconds > 0) {
            countdownView.setVisibility(View.VISIBLE);
            if (glowView != null) {
                glowView.setCountdownState(true);
            }
            // The countdown gets the timer in milliseconds, e.g. 3 seconds becomes 3000.
            countdownTimer = new CountdownTimer(this, timerSeconds * 1000L);
            countdownTimer.start();
            return;
        }
        startCapture();
    }

    public void startCapture() {
        // While the session is rebuilt the shot is queued (action 3 flags it); the session-ready action 4 takes it.
        CameraController controller = cameraController;
        // The controller reports whether it is busy for its current lifecycle generation.
        if (controller != null && controller.isBusy(controller.lifecycleGeneration.get())) {
            captureQueued = true;
            captureTarget = controller;
            pendingBurst = false;
            // The action runs at once on this thread instead of being posted.
            new CameraActionRunnable(this, 3).run();
            return;
        }
        startCapture(false, false, true);
    }

    /** When a capture is queued, builds the capture task for the current mode and hands it to the main thread. */
    public void startCapture(boolean burst, boolean fromRestore, boolean queued) {
        CameraController controller = cameraController;
        // Only a queued request with a controller goes on, and only if it wins the captureInFlight
        // gate.
        if (!queued || controller == null || !captureInFlight.compareAndSet(false, true)) {
            return;
        }
        capturing = true;
        captureQueued = false;
        captureTarget = null;
        // Each capture gets a new id, e.g. 1 for the first and 2 for the next, stored as captureId
        // and passed to the result handler.
        int requestId = captureRequestIds.incrementAndGet();
        captureId = requestId;
        lastShutterNanos = System.nanoTime();
        // The controls are disabled before the task is built, so no second shot or lens switch can
        // start.
        updateCaptureControls(false);
        CameraModeRuntimeState mode = cameraModeState;
        // RAW only when a mode exists and its definition prefers RAW capture.
        boolean raw = mode != null && mode.getDefinition().getRawCapturePreferred();
        // Ordered attributes for the capture outcome, starting with burst and queued.
        LinkedHashMap<Object, Object> attributes = new LinkedHashMap<>();
        attributes.put("burst", burst);
        attributes.put("queued", queued);
        screenFlashDisabled = !controller.isFrontFacing; // the screen flash is the front camera's; the back one has its flash unit
        // The task carries the RAW choice, the source ("restore" or "shutter"), the mode, a result
        // handler tied to this request id, and the facing.
        CameraTakePictureTask task = new CameraTakePictureTask(this, raw, new AtomicReference<>(), new AtomicReference<>(),
                false, raw, raw ? 2 : 1, new AtomicReference<>(), fromRestore ? "restore" : "shutter", mode,
                new CaptureResultHandler(this, requestId), controller.isFrontFacing, false, attributes, requestId, 0);
        // Stored, because the freeze path takes the capture later through takePendingCapture.
        pendingCaptureTask = task;
        // With a creative strategy active the shutter freezes its effect first; the frozen snapshot
        // then takes the capture (captureCreativeSnapshot), or the freeze fails with a toast.
        if (hasActiveSession()) {
            int degrees = orientationManager.currentOrientation;
            // 90 maps to LandscapeRight, 180 to PortraitUpsideDown and 270 to LandscapeLeft. Any
            // other value, including 0, maps to Portrait.
            animal.collage.snapshot.CaptureOrientation orientation = degrees == 90 ? animal.collage.snapshot.CaptureOrientation.LandscapeRight
                    : degrees == 180 ? animal.collage.snapshot.CaptureOrientation.PortraitUpsideDown
                    : degrees == 270 ? animal.collage.snapshot.CaptureOrientation.LandscapeLeft : animal.collage.snapshot.CaptureOrientation.Portrait;
            // The result handler keeps the request id, the start time and the RAW choice, so
            // captureCreativeSnapshot can take this same capture.
            creativeManager.freeze(new app.camera3.CreativeSnapshotResultHandler(this, creativeManager, requestId, System.currentTimeMillis(), raw, true),
                    new app.camera.session.CreativeCaptureContext(orientation.getRawValue(), degrees, controller.isFrontFacing, controller.isFrontFacing));
            return;
        }
        // Without a creative session the capture is taken at once, with no snapshot.
        takePendingCapture(requestId, null);
    }

    /** Takes the capture built at the shutter, with the creative snapshot it was frozen with (null for none). */
    public void takePendingCapture(int requestId, animal.collage.snapshot.CreativeEffectSnapshotEnvelope snapshot) {
        // Kept on the field until processCapture reads and clears it.
        captureSnapshot = snapshot;
        startCaptureLoading(requestId);
        // The task is posted to the main thread rather than run inline.
        mainHandler.post(new DispatchTask(this, pendingCaptureTask, 3));
        // The timeout is armed only after the capture has been posted.
        scheduleCaptureTimeout();
    }

    public void scheduleCaptureTimeout() {
        // Removing before posting leaves one timeout, 15000 ms (15 s) after the latest capture.
        mainHandler.removeCallbacks(captureTimeout);
        mainHandler.postDelayed(captureTimeout, 15000L);
    }

    /**
     * An instance field, set when the activity is constructed, before any method can run.
     */
    private final Runnable captureTimeout = new CameraActionRunnable(this, 19);

    public void runPendingCapture() {
        // pendingCapture is cleared before the capture starts, so the capture runs once.
        if (pendingCapture) {
            pendingCapture = false;
            startCapture();
        }
    }

    public void retryCapture() {
        Runnable action = pendingAlbumAction;
        // The field is cleared before the action runs, so an action that stores a new one does not
        // lose it.
        pendingAlbumAction = null;
        if (action != null) {
            action.run();
        }
    }

    public void runPendingAction() {
        retryCapture();
    }

    public void cancelPendingCapture() {
        pendingCapture = false;
        if (pendingCaptureTask != null) {
            pendingCaptureTask = null;
        }
        if (frontFlashCaptureTask != null) {
            // A front-flash capture already posted is removed from the handler, so it does not
            // fire.
            mainHandler.removeCallbacks(frontFlashCaptureTask);
            frontFlashCaptureTask = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    public void abortCapture(String reason) {
        Logger.warn(TAG, "takePicture: abort, reason=" + reason);
        cancelPendingCapture();
        resetCaptureState();
        // Hides the loading state for the latest capture; captureId is narrowed back to the int it
        // came from.
        finishCaptureLoading((int) captureId);
    }

    public void abandonCapture(long token) {
        // Only the latest capture's token resets the state; tokens from older captures are
        // ignored.
        if (token == captureId) {
            capturing = false;
            resetCaptureState();
        }
    }

    public void abortCreativeCapture() {
        creativeSnapshot.set(null);
        resetCaptureState();
    }

    /** The freeze's snapshot takes the shutter's capture; the freeze is then settled. */
    public void captureCreativeSnapshot(Object snapshot, int requestId, long startedAtMs, boolean originalFile, boolean withOverlay) {
        // The snapshot is cast to the envelope type that takePendingCapture stores.
        takePendingCapture(requestId, (animal.collage.snapshot.CreativeEffectSnapshotEnvelope) snapshot);
        // The manager is told that the freeze succeeded, with the current epoch.
        creativeManager.finish(app.camera.session.FreezeOutcome.SUCCESS, buildCaptureContext());
    }

    /** Clears every capture flag and restores the screen brightness raised for the screen flash. */
    public void resetCaptureState() {
        // The timeout is removed first, so it cannot fire against a cleared state.
        mainHandler.removeCallbacks(captureTimeout);
        captureInFlight.set(false);
        creativeSnapshot.set(null);
        busy = false;
        capturing = false;
        pendingCapture = false;
        captureQueued = false;
        frontFlashCaptureTask = null;
        // Restored only if a brightness was saved, and then forgotten.
        if (savedScreenBrightness != null) {
            android.view.WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.screenBrightness = savedScreenBrightness;
            getWindow().setAttributes(attributes);
            savedScreenBrightness = null;
        }
        frontFlashOverlay.setVisibility(View.GONE);
        // Unlike finishCapture, this resets busy, the queue flags, the front flash and the
        // brightness.
        updateCaptureControls(true);
    }

    public void finishCapture(int requestId) {
        // Removes the timeout, opens the gate and hides this request's loading state; brightness
        // and queue flags are left as they are.
        mainHandler.removeCallbacks(captureTimeout);
        captureInFlight.set(false);
        creativeSnapshot.set(null);
        capturing = false;
        finishCaptureLoading(requestId);
        updateCaptureControls(true);
    }

    public void finishCaptureRequest(int requestId) {
        finishCaptureLoading(requestId);
    }

    private void startCaptureLoading(int token) {
        // The start time is stored under the token, and the spinner starts.
        captureLoadingStarts.put(token, SystemClock.elapsedRealtime());
        captureLoadingActive = true;
        viewHolder.captureLoadingView.setVisibility(View.VISIBLE);
        captureLoader.start();
    }

    public void finishCaptureLoading(int token) {
        // Example: with tokens 4 and 5 loading, finishing 4 keeps the spinner, and finishing 5
        // hides it. Deleting an unknown token changes nothing.
        captureLoadingStarts.delete(token);
        if (captureLoadingStarts.size() == 0) {
            captureLoadingActive = false;
            captureLoadingState = null;
            captureLoader.cancel();
            viewHolder.captureLoadingView.setVisibility(View.GONE);
        }
    }

    public void handleCapturedBytes(int requestId, byte[] jpeg) {
        // Bytes are saved with the current mode and counted as selected.
        processCapture(requestId, jpeg, cameraModeState, true);
    }

    /**
     * Save step: writes the captured JPEG into the album's record store on a worker thread, then
     * offers the system-album export and shows the thumbnail. A capture taken with a creative
     * snapshot or the date stamp on first renders them into the derived image, which the record
     * keeps beside the JPEG.
     */
    public void processCapture(int requestId, byte[] pixels, CameraModeRuntimeState mode, boolean selected) {
        // Read and cleared on the main thread before the worker starts, so the next capture cannot
        // pick up this snapshot.
        animal.collage.snapshot.CreativeEffectSnapshotEnvelope snapshot = captureSnapshot;
        captureSnapshot = null;
        // Empty or null bytes fail at once with a toast, and the capture still finishes.
        if (pixels == null || pixels.length == 0) {
            ToastUtils.showToast(this, getString(R.string.camera_creative_capture_failed), 0);
            finishCapture(requestId);
            return;
        }
        String modeId = mode == null ? null : mode.getDefinition().getId();
        // The facing and the time stamp are read now on the main thread, not later in the worker.
        boolean mirrored = cameraController != null && cameraController.isFrontFacing;
        app.image.TimestampSnapshot stamp = SharedPrefsCache.getBoolean("ai.lm.cam_view", "camera_timestamp_enabled", false)
                ? new app.image.TimestampSnapshot(System.currentTimeMillis()) : null;
        executor.execute(() -> {
            PolaroidRecord record = null;
            try {
                JSONObject params = new JSONObject();
                // Android's JSONObject.put with a null value stores no key, so a capture without a
                // mode has no camera_mode_id.
                params.put("camera_mode_id", modeId);
                params.put("output_ratio", outputRatio);
                app.image.DerivedImageArtifacts derived = null;
                // A derived image is rendered only when there is a creative snapshot or a date
                // stamp.
                if (snapshot != null || stamp != null) {
                    derived = new app.image.CreativeRenderer(this, app.imaging.ImageUtils.createPluginRegistry(this)).render(new app.image.DerivedImageRequest(
                            app.image.BaseRole.FILTER_OUTPUT, pixels, snapshot, stamp, app.image.DerivedOperation.DERIVE_AFTER_CAPTURE, Integer.MAX_VALUE, true));
                    Logger.info(TAG, "saveCapture: derived image rendered, effect=" + (snapshot == null ? "none" : snapshot.getCreativeType().getRawValue()));
                }
                // With a derived image the record stays pending until its derived assets are committed.
                record = recordStore.insertCapturedPhoto(pixels, modeId, params, 0, mirrored ? 1 : 0, derived != null);
                // If the derived assets cannot be committed, the record is treated as a failed
                // save. A capture without a stamp commits the date as 0.
                if (derived != null && !recordStore.setCameraTimestamp(record.getId(), new app.image.DerivedAssetCommit(
                        derived.getCreativeV2JsonBytes(), derived.getModifiedJpegBytes(), derived.getThumbnailJpegBytes()), stamp == null ? 0L : stamp.dateMillis)) {
                    record = null;
                }
            } catch (Exception e) {
                Logger.error(TAG, "saveCapture: failed", e);
            }
            // An effectively final copy for the UI lambda.
            PolaroidRecord saved = record;
            runOnUiThread(() -> {
                if (saved == null) {
                    ToastUtils.showToast(this, getString(R.string.camera_creative_capture_failed), 0);
                } else {
                    lastCapturedRecord = saved;
                    if (selected) {
                        // The first-capture task gets the pixels and a file name made from the
                        // record's creation time in milliseconds.
                        new FirstCaptureTask(this, pixels, "IMG_" + saved.getCreatedAtMillis() + ".jpg", null, 0).run();
                    }
                }
                // Runs after both success and failure, so the gate and the spinner are released
                // either way.
                finishCapture(requestId);
            });
        });
    }

    public boolean importCaptureToAlbum(int mode) {
        // True only when a record has been saved and saving to the album is on.
        return lastCapturedRecord != null && LumaUtils.isSaveToAlbumEnabled();
    }

    public void continueRecording(int mode, int aspectMode, String lutId) {
        isRecording = true;
        Logger.info(TAG, "continueRecording: mode=" + mode + ", aspect=" + aspectMode + ", lut=" + lutId);
    }

    public void applyRecordingMode() {
        if (cameraModeState != null) {
            // Reapplies the current mode's LUT without refreshing the mode UI.
            applyModeDefinition(cameraModeState, false, false);
        }
    }

    public void submitSelection(PreparedSelection selection, long token, boolean persist) {
        capturing = false;
        // Passes the current selectionGeneration, so the check in showPreparedSelection lets it
        // through.
        showPreparedSelection(selection, selectionGeneration, persist);
    }

    public String currentCaptureKey() {
        // Camera id and ratio, e.g. "0:4:3".
        return activeCameraId() + ":" + outputRatio;
    }

    public void clearPendingSettings() {
        mainHandler.removeCallbacks(settingsRetry);
    }

    /**
     * The lambda reads the controller's session generation when it runs, not when it is posted.
     */
    private final Runnable settingsRetry = () -> new app.camera3.CameraCaptureTask(this, cameraController == null ? 0 : cameraController.sessionGeneration, 4).run();

    public void scheduleSettingsRetry(Object snapshotId) {
        // Removing before posting collapses calls made within 100 ms into one retry.
        mainHandler.removeCallbacks(settingsRetry);
        mainHandler.postDelayed(settingsRetry, 100L);
    }

    public void applySettingsEntry(SettingsEntry entry) {
        whiteBalanceCalibrationToken = null;
        startCapture();
    }

    public void updateCaptureControls(boolean enabled) {
        if (viewHolder == null) {
            return;
        }
        viewHolder.shutterButton.setEnabled(enabled);
        viewHolder.switchButton.setEnabled(enabled);
        // The import button also needs no import in progress.
        viewHolder.reservedImportButton.setEnabled(enabled && !importInProgress.get());
    }

    public void refreshControls() {
        updateCaptureControls(!captureInFlight.get());
    }

    public void refreshState() {
        refreshControls();
    }

    // ---- Album, import and other screens -----------------------------------------------------

    public void openAlbum() {
        // The flag makes the next onResume offer the notification permission.
        albumOpened = true;
        startActivity(new Intent(this, CapturedImageListActivity.class));
    }

    /** Back from the album with notifications off: Agree shows the rationale card and asks the system. */
    public void showNotificationPermissionPrompt() {
        // Nothing is asked when notifications are already enabled.
        if (androidx.core.app.NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            return;
        }
        // The defer and agree callbacks return null, because they are Kotlin functions that must
        // return a value.
        LumaUtils.showOptionsDialog(this, getString(R.string.notification_permission_guide_title),
                getString(R.string.notification_permission_guide_message), getString(R.string.notification_permission_defer),
                getString(R.string.notification_permission_agree), () -> { new app.camera.creative.CleanupRunnable(5).run(); return null; },
                () -> { new CameraActionRunnable(this, 11).run(); return null; }, null, null, null, null);
        AnalyticsTracker.track(AnalyticsEvent.PERMISSION_NOTICE_CUSTOM_POP_VIEW);
    }

    public void openAlbumImport() {
        pendingImportMode = cameraModeState;
        albumImportLauncher.launch(new Intent(this, LQAlbumListActivity.class));
    }

    public void openSandboxAlbum() {
        startActivity(new Intent(this, SandboxAlbumImportActivity.class));
    }

    /** Shows the import progress and returns the import's token (the current import generation). */
    public int registerImport(String label) {
        Logger.info(TAG, "registerImport: " + label);
        // A dialog that cannot be cancelled, shown until clearImportProgress dismisses it.
        importProgress = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(R.string.capture_processing).setCancelable(false).show();
        return importSequence.get();
    }

    public boolean isActiveImport(int generation) {
        return generation == importSequence.get();
    }

    public void showImportResult(int generation, int count, String message) {
        Logger.info(TAG, "import finished: generation=" + generation + ", count=" + count + ", result=" + message);
        // Opening the album also sets albumOpened for the next resume.
        openAlbum();
    }

    public void refreshAutoSaveAlbumState() {
        autoSaveAlbumEnabled = LumaUtils.isSaveToAlbumEnabled();
        morePanelController.refreshItems();
    }

    public void refreshSaveState() {
        refreshAutoSaveAlbumState();
    }

    public boolean canApplyCatalog() {
        return !isFinishing() && !destroyed;
    }

    public void refreshMaterials(long requestId) {
        refreshModeUi();
    }

    // ---- Creative selection ------------------------------------------------------------------

    public boolean hasActiveSession() {
        // When true, startCapture freezes the effect before capturing.
        return creativeManager != null && creativeManager.getStrategy() != null;
    }

    public boolean isPageActive() {
        return resumed && !isFinishing() && !destroyed;
    }

    public void showPreparedSelection(PreparedSelection selection, long generation, boolean persist) {
        // A selection prepared under an older generation is dropped, e.g. generation 2 when the
        // current one is 3.
        if (generation != selectionGeneration) {
            return;
        }
        preparedSelection = selection;
        startPreparedSelection();
    }

    public void startPreparedSelection() {
        PreparedSelection selection = preparedSelection;
        if (selection == null) {
            return;
        }
        // The selection becomes the current one in the shared selection cache before the strategy
        // is activated.
        PreparedSelectionCache.INSTANCE.setCurrent(selection);
        if (creativeManager != null) {
            // Activation advances the epoch, and the strategy's new epoch is then read for the
            // callback.
            creativeManager.activate(CreativeEffectId.Companion.getANIMAL_CO_PHOTO(), nextEpoch());
        }
        // The material's image shows in the animal preview overlay; the strategy keeps the
        // selection it shows, and the outcome is stored as the last selection (or reported).
        pendingAssetId = selectionGeneration;
        // The display trace starts here, and its span goes to the result handler.
        pendingSpan = diagnostics.Tracer.begin(pelnerex.gallery.PelneRexEvents.INSTANCE.getDisplayEvent());
        app.camera.session.FreezeCallback shown = new app.camera.session.FreezeCallback(creativeStrategy.getEpoch(), creativeStrategy, selection,
                new app.camera3.CaptureResultHandler2(this, pendingAssetId, pendingSpan, selection, true));
        byte[] jpeg = selection.getMaterial().getJpegBytes();
        // decodeByteArray returns null for bytes it cannot decode. The overlay is then left as it
        // was.
        android.graphics.Bitmap image = android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (image != null) {
            // The previous bitmap is recycled before the overlay takes the new one.
            if (animalCoPreviewOverlayView.getBitmap() != null) {
                animalCoPreviewOverlayView.getBitmap().recycle();
            }
            animalCoPreviewOverlayView.setBitmap(image);
            animalCoPreviewOverlayView.setAnimalActive(true);
        }
        // The callback learns whether the image decoded.
        shown.accept(image != null);
        refreshControls();
    }

    public void cancelSelectionPreparation() {
        preparingSelection = false;
    }

    public void clearSelectionPreview() {
        preparedSelection = null;
    }

    public void clearPreviewState() {
        clearSelectionPreview();
        restoringSelection = false;
    }

    public void resetPendingSelection() {
        pendingSelection = null;
        preparedSelection = null;
        preparingSelection = false;
    }

    public void finishPreparation() {
        preparingSelection = false;
        refreshControls();
    }

    public void fallbackToDefault(long assetId) {
        // Drops the pending and prepared selections and stops any preparation.
        resetPendingSelection();
        refreshControls();
    }

    public void handleCameraEvent(CreativeEffectId effect) {
        Logger.info(TAG, "creative camera event: " + effect);
        refreshModeUi();
    }

    public void applyCreativeEffect(CameraCreativeEffectV3 effect) {
        creativeEffect = effect;
        // The shutter freezes the postcard's snapshot; the other effects have no snapshot builder and freeze none.
        creativeManager.activate(effect == CameraCreativeEffectV3.POSTCARD ? CreativeEffectId.Companion.getPOSTCARD() : CreativeEffectId.Companion.getNONE(), nextEpoch());
        // The selected effect's overlay shows; the others are cleared and hidden.
        new CameraCaptureCallback(this, 3).invoke();
        starCollageOverlay.setVisibility(effect == CameraCreativeEffectV3.STAR_COLLAGE ? View.VISIBLE : View.GONE);
        retroSparkleOverlay.setVisibility(effect == CameraCreativeEffectV3.RETRO_SPARKLE ? View.VISIBLE : View.GONE);
        postcardOverlay.setVisibility(effect == CameraCreativeEffectV3.POSTCARD ? View.VISIBLE : View.GONE);
        // A postcard with no quote yet (index below zero) gets one, using the same next-quote
        // supplier and apply callback the quote editor uses.
        if (effect == CameraCreativeEffectV3.POSTCARD && postcardOverlay.getQuoteIndex() < 0) {
            new MultiActionCallback(postcardOverlay, 0).invoke(new CallbackDispatcher(postcardOverlay, 10).invoke());
        }
        // The collage runs for the star collage and the postcard, in postcard mode only for the
        // postcard.
        startCollage(effect == CameraCreativeEffectV3.STAR_COLLAGE || effect == CameraCreativeEffectV3.POSTCARD,
                effect == CameraCreativeEffectV3.POSTCARD);
        // Retro sparkle: the stars of the first pack load for the view's new generation (decoded at
        // a tenth of the screen width), and the face pipeline reveals them.
        retroSparkleOverlay.setActive(effect == CameraCreativeEffectV3.RETRO_SPARKLE);
        if (retroSparkleOverlay.getActive()) {
            // The stars are decoded at a tenth of the screen width, e.g. 108 px on a 1080 px
            // screen.
            ThreadPools.executeOnPool(new CameraCallbackTask(SparkleDrawables.retroSparkleCharacters, retroSparkleOverlay.getGeneration(), retroSparkleOverlay, getResources().getDisplayMetrics().widthPixels / 10));
        }
        // The preview pipeline runs only while retro sparkle is active.
        previewPipeline.setRunning(retroSparkleOverlay.getActive(), true);
        refreshModeUi();
    }

    public void onCreativePreviewFrame(long generation) {
        // The creative frame is the retro sparkle pipeline's: one processFrame at a time (stopRequested, cleared by it).
        if (previewPipeline.stopRequested.compareAndSet(false, true)) {
            ThreadPools.executeNamed("camera.creative.vision", new app.tasks.ScheduledTask(previewPipeline, generation, 2));
        }
    }

    /**
     * Star collage and postcard: the palette starts on a new generation (ResetTask publishes the
     * subject theme, or in postcard mode the default palette) and the camera delivers analysis
     * frames for its samples and the hand tracking; any other effect ends it.
     */
    private void startCollage(boolean active, boolean postcard) {
        StarCollageController controller = collageController;
        long generation;
        boolean wasActive;
        // The state changes under the lock, so tasks on the collage executor never see a
        // half-updated state.
        synchronized (controller.lock) {
            wasActive = controller.active;
            controller.active = active;
            controller.postcard = postcard;
            // The generation advances on every call, including deactivation, so work from an
            // earlier generation can be told apart.
            generation = ++controller.generation;
            // Cleared, so the next frame can be sampled for the new generation at once.
            controller.inFlight = false;
        }
        if (active) {
            controller.executor.execute(new app.camera4.ResetTask(controller, generation, postcard));
        } else if (wasActive) {
            controller.executor.execute(new app.camera3.DispatchRunnable(controller, 10));
        }
        // Frame delivery is switched only when the wanted state differs from the current one.
        if (active != visionStarted) {
            visionStarted = active;
            cameraController.setCameraAnalysisFrameDelivery(active);
        }
        // The star collage tracks hands: the tracker starts on a new generation with it (TimeoutTask
        // kind 0 prepares the tracking on its lifecycle thread) and is reset when it is left.
        boolean tracking = active && !postcard;
        if (tracking && !visionTracker.started) {
            long trackerGeneration;
            synchronized (visionTracker.lock) {
                visionTracker.started = true;
                // A new tracker generation is taken under the tracker's lock.
                trackerGeneration = ++visionTracker.generation;
            }
            visionTracker.setTrackingEnabled(true);
            ThreadPools.executeNamed("app.star_collage_vision.lifecycle", new app.camera4.TimeoutTask(visionTracker, trackerGeneration, 0));
            // Its "tap a colour block" hint shows as it starts; StarCollageAnimator kind 1 hides it 3 s later.
            starCollageOverlay.setHintVisible(true);
            starCollageOverlay.invalidate();
            mainHandler.postDelayed(new app.postcard.StarCollageAnimator(starCollageOverlay, 1), 3000L);
        } else if (!tracking && visionTracker.started) {
            visionTracker.reset();
        }
    }

    public void onAnalysisFrame(AnalysisFrame frame) {
        // Without vision the frame is recycled at once. A frame without a bitmap is ignored.
        if (!visionStarted && frame.bitmap != null) {
            frame.bitmap.recycle();
        } else if (frame.bitmap != null) {
            // The palette sample works on its own copy, so this method still owns the frame.
            sampleCollagePalette(frame);
            // Hands and faces are tracked for the star collage only.
            if (collageController.postcard) {
                // In postcard mode the frame is recycled after sampling, since there is nothing to
                // track.
                frame.bitmap.recycle();
            } else {
                submitCollageVision(frame);
            }
        }
    }

    /**
     * While the collage is active and no sample is in flight, an upright copy of the frame (at
     * most 640 px a side) is analysed for its palette (BitmapProcessTask, which recycles it).
     */
    private void sampleCollagePalette(AnalysisFrame frame) {
        StarCollageController controller = collageController;
        // The postcard geometry is read outside the lock. Without it, no postcard region is given.
        app.postcard.PostcardGeometry geometry = postcardOverlay.geometryOrNull();
        app.camera4.ReservedSample sample;
        synchronized (controller.lock) {
            // An inactive collage or a sample already in flight skips this frame.
            if (!controller.active || controller.inFlight) {
                return;
            }
            // Marked under the lock, so only one sample can be queued at a time.
            controller.inFlight = true;
            // Postcard mode samples the rows of the postcard's photo.
            sample = new app.camera4.ReservedSample(controller.generation, controller.postcard, new app.collage.PaletteRegion(0f, 0f, 1f, 1f),
                    geometry == null ? null : app.palette.PostcardSamplingRegion.fromBounds(geometry.photoTop, geometry.photoBottom, 0f, postcardOverlay.getHeight()),
                    controller.regionRevision, controller.revision);
        }
        android.graphics.Bitmap bitmap = frame.bitmap;
        // Scaled so the longer side is at most 640 px, e.g. 1920x1080 gives 0.333 and 640x360.
        // Smaller frames keep scale 1.
        float scale = Math.min(1f, 640f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        android.graphics.Matrix upright = new android.graphics.Matrix();
        upright.postScale(scale, scale);
        // Rotated after scaling, so the copy is upright at the reduced size.
        upright.postRotate(frame.rotation);
        android.graphics.Bitmap copy = android.graphics.Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), upright, true);
        // createBitmap hands back the frame itself when nothing changes, and the task owns its sample.
        // The theme tracker reads sample times in seconds.
        controller.executor.execute(new app.camera4.BitmapProcessTask(controller, sample,
                copy == bitmap ? bitmap.copy(bitmap.getConfig(), false) : copy, SystemClock.uptimeMillis() / 1000.0));
    }

    /**
     * The star collage's analysis frames go to hand and face tracking on the tracker's generation;
     * FrameResultHandler hands the result to the tracker and recycles the frame.
     */
    private void submitCollageVision(AnalysisFrame frame) {
        VisionTracker tracker = visionTracker;
        long generation;
        synchronized (tracker.lock) {
            // The generation is read under the tracker's lock.
            generation = tracker.generation;
        }
        try {
            // Nanoseconds become milliseconds (33000000 ns is 33 ms), and the rotation becomes an
            // orientation index (270 gives 3).
            app.gesture.model.VisionFrame vision = new app.gesture.model.VisionFrame(frame.bitmap, frame.timestampNs / 1_000_000L,
                    app.gesture.model.FrameOrientation.values()[frame.rotation / 90], frame.mirrored, generation,
                    new app.gesture.model.FrameGeometry(frame.bitmap.getWidth(), frame.bitmap.getHeight()));
            // The result handler gets the overlay's size to map results onto it, along with the
            // tracker, the generation and the frame.
            tracker.getVision().submit(vision, new app.camera4.FrameResultHandler(starCollageOverlay.getWidth(), starCollageOverlay.getHeight(),
                    tracker, generation, frame.bitmap, vision));
        } catch (app.gesture.model.VisionException e) {
            // A frame the tracking refuses (not prepared, paused, another generation) is dropped.
            frame.bitmap.recycle();
        }
    }

    public void onRealtimePreviewYuvPublished(long timestamp) {
        // A published frame marks the preview as stable.
        previewStable = true;
        // A copied YUV frame in the LUT view's mailbox is drawn as a camera input frame is.
        lutPreviewView.scheduleRender();
    }

    public void onFilterCacheUpdated(java.util.Set<?> keys) {
        if (filterSource != null) {
            // The current option is reloaded with force, because its cached data changed.
            renderFilteredPreview(filterSource, false, true);
        }
    }

    public boolean isCollageActive() {
        // Read without the collage lock.
        return collageController != null && collageController.active;
    }

    public void handleDeferredResult(String token, boolean success) {
        Logger.info(TAG, "deferred result: token=" + token + ", success=" + success);
        refreshControls();
    }

    private void warmUpCreative() {
        creativeWarmupDone.set(true);
    }

    // ---- Modes and LUT preview ---------------------------------------------------------------

    public String modeName(CameraModeRuntimeState state) {
        return state == null ? "none" : state.getDefinition().getId();
    }

    public String cameraModeLabel(CameraModeRuntimeState state) {
        return state == null ? "" : state.getDefinition().getName();
    }

    public void applyModeDefinition(CameraModeRuntimeState state, boolean applyUi, boolean animate) {
        cameraModeState = state;
        // The mode is stored before its pre-capture preview LUT loads. A null LUT clears the
        // preview.
        renderFilteredPreview(state.getDefinition().getPreCapture().getPreviewLut(), animate, false);
        if (applyUi) {
            refreshModeUi();
        }
    }

    public void applyCameraModeState(CameraModeRuntimeState state) {
        cameraModeState = state;
        refreshModeUi();
    }

    public void handleModeSelection(CameraModeSelectionRequest request, CameraModeRuntimeState state,
                                    CameraModeSelectionTerminalDecision decision, SelectionCallback callback) {
        // The mode is applied with UI, and its name is then flashed.
        applyModeDefinition(state, true, false);
        if (modeNameFeedback != null) {
            modeNameFeedback.show(cameraModeLabel(state));
        }
    }

    public void applyModeState(CameraModeRuntimeState state) {
        // Only currentModeState changes; cameraModeState stays as it is.
        currentModeState = state;
        if (state != null) {
            renderFilteredPreview(state.getDefinition().getPreCapture().getPreviewLut(), false, false);
        }
    }

    public void restoreSnapModes(ViewGroup container, List<String> modes) {
        pendingSnapModes = null;
        if (container != null) {
            container.requestLayout();
        }
    }

    public void refreshModeUi() {
        CameraModeRuntimeState state = cameraModeState;
        if (viewHolder != null && state != null) {
            // The mode button's content description is the mode's name.
            viewHolder.cameraModeButton.setContentDescription(state.getDefinition().getName());
        }
    }

    public void refreshModeUi(CameraModeRuntimeState state, boolean animate, boolean announce) {
        currentModeState = state;
        refreshModeUi();
    }

    public void dismissModeSheet() {
        if (modeSheetController != null) {
            modeSheetController.dismissModeOverlay();
        }
    }

    public void onPanelOpened() {
        dismissPopup(true);
    }

    public void onPanelIdle() {
        refreshControls();
    }

    public void onModeSwiped() {
        noteInteraction(true);
        modeNameFeedback.show(cameraModeLabel(cameraModeState));
    }

    public String describeFilterSource(CameraPreviewLutOption source) {
        return String.valueOf(source);
    }

    /** Loads the LUT of the given option off the main thread (PreviewRunnable) for the preview. */
    public void renderFilteredPreview(CameraPreviewLutOption source, boolean animate, boolean force) {
        if (source == null) {
            // A mode without a preview LUT (the native camera) drops the last mode's LUT from the preview.
            filterSource = null;
            lutRequest = null;
            lutPreviewView.clearPreview();
            return;
        }
        // Skipped when the same option object is already loaded and no reload is forced.
        if (!force && source == filterSource && lutReady) {
            return;
        }
        filterSource = source;
        // The generation advances, e.g. from 4 to 5, and goes into the key with the option's
        // resource id.
        long generation = ++previewLutGeneration;
        PreviewLutRequestKey key = new PreviewLutRequestKey(generation, source.getResourceId(), false);
        // lutRequest names the newest request before the load is queued, while older loads may
        // still be running.
        lutRequest = key;
        // The LUT view learns the new generation before the load starts.
        lutPreviewView.setLutBitItem(generation);
        // The YUV fallback's frames reach the view's mailbox on this request's generation.
        cameraController.setPreviewFrameDelivery(lutPreviewView.frameMailbox, generation);
        // The load runs on the capture executor with the key, the option and the animate flag.
        executor.execute(new app.camera3.PreviewRunnable(this, key, (int) generation, source, animate, generation));
    }

    public void handleLutLoadTimeout(int sessionId, String reason, long startTime) {
        // Clearing lutReady lets the next request for the same option reload it.
        lutReady = false;
        Logger.warn(TAG, "preview LUT load timed out: session=" + sessionId + ", reason=" + reason
                + ", elapsedMs=" + (SystemClock.elapsedRealtime() - startTime));
    }

    /** The stored "1:1" / "16:9" ratio as its option; any other is 4:3. */
    public static OutputRatio outputRatioOption(String ratio) {
        // equals is called on the literals, so a null ratio falls to FOUR_BY_THREE, like "3:2".
        return "1:1".equals(ratio) ? OutputRatio.ONE_BY_ONE : "16:9".equals(ratio) ? OutputRatio.SIXTEEN_BY_NINE : OutputRatio.FOUR_BY_THREE;
    }

    public void applyOutputAspectRatio(String ratio, boolean applyUi) {
        outputRatio = ratio;
        // The mode state's ratio (the options sheet's mark, the record's) is the one the preview shows.
        cameraModeState.setOutputRatio(outputRatioOption(ratio));
        if (applyUi) {
            // The layout is redone only when UI is requested; onCreate skips it before
            // measurement.
            refreshLayout();
        }
    }

    // ---- Panels, popups and interaction notes --------------------------------------------------

    /** Panel modes: 1 none, 2 colour temperature, 3 focal length, 4 exposure. */
    public void setPanelMode(int mode) {
        activePanel = mode;
        // At most one of the three panels is visible; mode 1 hides all of them.
        viewHolder.colorTempPanel.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        viewHolder.exposurePanel.setVisibility(mode == 4 ? View.VISIBLE : View.GONE);
        viewHolder.zoomPanel.setVisibility(mode == 3 ? View.VISIBLE : View.GONE);
        gestureExcludedPanel = mode == 4 ? viewHolder.exposurePanel : viewHolder.colorTempPanel;
        // The expected state follows the mode just set.
        expectedPanelState = mode;
        if (mode == 2) {
            // Mode 2 posts a polling task to the main thread.
            mainHandler.post(new PreviewPollingTask(this, 0));
        }
        if (mode == 4) {
            // The slider spans the open camera's compensation range, its thumb and label at the current index.
            Range<Integer> range = cameraController.getExposureRange();
            // The slider is rebuilt from the controller's range bounds and compensation step each
            // time the panel opens.
            CameraUtils.INSTANCE.configureExposureSlider(viewHolder, range.getLower(), range.getUpper(), cameraController.getExposureCompensationStep());
            viewHolder.exposureSlider.setCurrentIndex(exposureIndex);
            refreshExposureControls();
        }
    }

    public void showPanel(int mode) {
        setPanelMode(mode);
    }

    public void openPanel(int mode) {
        setPanelMode(mode);
    }

    public void dismissPanels() {
        dismissPopup(true);
        // The panels are closed only if one is open, and the More panel always collapses.
        if (activePanel != 1) {
            setPanelMode(1);
        }
        morePanelController.collapsePanel();
    }

    public void dismissPopup(boolean animate) {
        View popup = activePopup;
        // The field is cleared before the popup is hidden.
        activePopup = null;
        if (popup != null) {
            popup.setVisibility(View.GONE);
        }
    }

    public void dismissPopups(boolean animate) {
        dismissPopup(animate);
    }

    public void closePopups() {
        dismissPopup(true);
    }

    public void dismissTransientUi() {
        dismissPopup(true);
        hideLockHint();
    }

    private void hideLockHint() {
        TextView hint = getLockHintView();
        if (hint != null) {
            hint.setVisibility(View.GONE);
        }
    }

    public void onBeforeMorePanelOpen() {
        dismissTransientUi();
        if (activePanel != 1) {
            setPanelMode(1);
        }
    }

    public void resetAutoHide() {
        mainHandler.removeCallbacks(hideRunnable);
        // The same 3-second auto-hide as showHints, restarted on each call.
        mainHandler.postDelayed(hideRunnable, 3000L);
    }

    public LinkedHashMap colorPanelAnalyticsProperties() {
        // White balance mode and kelvin for the colour panel's analytics.
        return AnalyticsTracker.buildProperties("white_balance_mode", whiteBalanceMode, "kelvin", whiteBalanceKelvin);
    }

    public void onPreviewTapped() {
        dismissTransientUi();
        noteInteraction(true);
    }

    public void noteInteraction(boolean user) {
        // Uptime is used, so the value does not follow wall-clock changes.
        lastInteractionMs = SystemClock.uptimeMillis();
        userInteracting = user;
    }

    public void markUserInteraction(boolean user) {
        noteInteraction(user);
    }

    public void setUserInteracting(boolean interacting) {
        userInteracting = interacting;
    }

    public void markChange(String change) {
        noteInteraction(true);
        Logger.info(TAG, "setting changed: " + change);
    }

    public void recordSettingChange(String change) {
        markChange(change);
    }

    public void markManualAdjustment(boolean whiteBalance) {
        manualAdjustment = true;
    }

    public void recordInteraction(String action) {
        noteInteraction(true);
        Logger.info(TAG, "interaction: " + action);
    }

    public void logInteraction(String action) {
        recordInteraction(action);
    }

    public void onUserGesture(String gesture) {
        recordInteraction(gesture);
    }

    public void recordCameraEvent(String event) {
        Logger.info(TAG, "camera event: " + event);
    }

    public void trackEvent(String event) {
        Logger.info(TAG, "event: " + event);
    }

    public void logEvent(String event) {
        Logger.info(TAG, event);
    }

    // ---- Touch ------------------------------------------------------------------------------

    /**
     * A tap on the postcard's quote opens its editor over the keyboard: the hint ring hides and the
     * handle fades. The editor's next and apply callbacks are those the postcard is applied with;
     * Save keeps the text and Random takes the next quote, each applied as the editor closes.
     */
    public boolean handleOverlayTouch(MotionEvent event) {
        PostcardOverlayView postcard = postcardOverlay;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // The decision is made on the down event: only when no editor is open and the touch
            // starts inside the quote.
            quoteTouched = !postcard.editorShowing && postcard.quoteContains(event.getX(), event.getY());
        }
        // Events after a down on the quote return true and so are consumed. An up outside the
        // quote opens nothing, and the flag stays set until the next down.
        if (!quoteTouched || action != MotionEvent.ACTION_UP || !postcard.quoteContains(event.getX(), event.getY())) {
            return quoteTouched;
        }
        // Cleared, so the same gesture cannot open the editor twice.
        quoteTouched = false;
        new app.camera3.DeferredValueSupplier(0).invoke();
        new app.postcard.PostcardOverlayRunnable(postcard, 1).run();
        new app.postcard.PostcardOverlayRunnable(postcard, 0).run();
        // Set before the editor opens, so later downs do not start a second editor.
        postcard.editorShowing = true;
        // The editor gets the quote numbered as its index plus one (index 0 gives 1), the
        // next-quote supplier, the apply callback and the two postcard callbacks.
        app.postcard.QuoteEditorDialog editor = new app.postcard.QuoteEditorDialog(this,
                new app.postcard.PostcardQuote(postcard.getQuoteIndex() + 1, postcard.getQuote()),
                (kotlin.jvm.functions.Function0) new CallbackDispatcher(postcard, 10), (kotlin.jvm.functions.Function1) new MultiActionCallback(postcard, 0),
                new app.postcard.PostcardOverlayCallback(postcard, 0), (quote, text) -> kotlin.Unit.INSTANCE,
                new app.postcard.PostcardOverlayCallback(postcard, 1));
        // Random fetches the editor's next quote, shows it in the editor and puts its text in the
        // input field.
        postcard.quoteRandomListener = () -> {
            new app.camera3.DeferredValueSupplier(1).invoke();
            app.postcard.PostcardQuote next = editor.onNextQuote.invoke();
            editor.updateQuote(next);
            editor.inputField.setText(next.quoteText);
            return kotlin.Unit.INSTANCE;
        };
        editor.show();
        // The tap is consumed once the editor is shown.
        return true;
    }

    private boolean quoteTouched;

    public boolean isTouchForwardingEnabled() {
        // Forwarding needs the detector, the target view, and that view currently shown.
        return touchForwardTarget != null && touchForwardView != null && touchForwardView.isShown();
    }

    public boolean isTouchInside(MotionEvent event, View view) {
        // A missing or hidden view contains no touch.
        if (view == null || !view.isShown()) {
            return false;
        }
        Rect rect = new Rect();
        // The event's raw coordinates are compared with the view's visible rect from
        // getGlobalVisibleRect.
        view.getGlobalVisibleRect(rect);
        return rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    public void dispatchPreviewTouch(MotionEvent event) {
        // Created on first use and kept, so the pinch state lasts across events.
        if (scaleDetector == null) {
            scaleDetector = new android.view.ScaleGestureDetector(this, new ZoomScaleListener(this, 1));
        }
        scaleDetector.onTouchEvent(event);
    }

    private android.view.ScaleGestureDetector scaleDetector;

    public void setZoomGestureActive(boolean active) {
        zoomGestureActive = active;
    }

    // ---- Flash, timer, grid and level ------------------------------------------------------------

    public void refreshFlashUi() {
        if (viewHolder != null) {
            // Selected state and icon both follow the "on" value alone.
            viewHolder.flashButton.setSelected("on".equals(flashMode));
            viewHolder.flashButton.setImageResource("on".equals(flashMode) ? R.drawable.ios_icon_flash_on
                    : R.drawable.ios_icon_flash_off);
        }
    }

    public void syncFlashState() {
        if (cameraController != null) {
            // The controller gets the mode string before the button is redrawn.
            cameraController.setFlashMode(flashMode);
        }
        refreshFlashUi();
    }

    public void updateTimerUi() {
        // 3 and 10 have their own icons; any other value, e.g. 5, shows the no-timer icon.
        timerIcon.setImageResource(timerSeconds == 3 ? R.drawable.ios_icon_countdown_3
                : timerSeconds == 10 ? R.drawable.ios_icon_countdown_10 : R.drawable.ios_icon_countdown_none);
    }

    public void updateTimerState() {
        // Written back to the process-wide value that onCreate reads.
        LumaUtils.timerSeconds = timerSeconds;
        updateTimerUi();
    }

    public void updateOverlays() {
        viewHolder.gridLines.setVisibility(gridEnabled ? View.VISIBLE : View.GONE);
        viewHolder.levelerView.setVisibility(levelerEnabled ? View.VISIBLE : View.GONE);
    }

    public void updateGridState(boolean animate) {
        // Only the grid flag is read again; the leveler flag keeps its value.
        gridEnabled = SharedPrefsCache.getBoolean("ai.lm.cam_view", "grid_enabled", false);
        updateOverlays();
    }

    // ---- Zoom -------------------------------------------------------------------------------------

    public float clampZoom(float zoom) {
        // Without a controller the maximum is 1. Example: with a maximum of 8, zoom 10 gives 8,
        // and zoom 0.5 gives 1.0.
        float max = cameraController == null ? 1.0f : Math.max(1.0f, cameraController.getMaxZoomRatio());
        return Math.max(1.0f, Math.min(max, zoom));
    }

    public float normalizeZoom(float zoom) {
        // Rounded to two decimals before clamping, e.g. 2.345 becomes 2.35.
        return clampZoom(Math.round(zoom * 100.0f) / 100.0f);
    }

    public void applyZoomOptions(float zoom, List<ScaleLabel> items) {
        currentZoom = zoom;
        zoomLevel = zoom;
        // One chip per preset after the front zoom button; a tap sets the preset's zoom.
        viewHolder.zoomPanel.removeViews(1, viewHolder.zoomPanel.getChildCount() - 1);
        for (ScaleLabel item : items) {
            // Locale.US keeps the decimal point, e.g. "0.5x" rather than "0,5x".
            String label = String.format(java.util.Locale.US, "%.1fx", item.getScale());
            TextView chip = new TextView(this);
            chip.setText(label);
            chip.setTextColor(0xFFFFFFFF);
            chip.setOnClickListener(new com.google.android.material.snackbar.a_2(interactionHandler,
                    new app.camera6.SettingValue(label, item.getScale(), cameraController.rawCaptureEnabled && item.getScale() < 1.0f), 0));
            viewHolder.zoomPanel.addView(chip);
        }
        updateZoomUi();
    }

    public void updateZoomUi() {
        if (viewHolder != null) {
            viewHolder.focalButtonValue.setText(String.format(java.util.Locale.US, "%.1fx", currentZoom));
            // The lens switch stays disabled while a zoom switch is in progress.
            viewHolder.switchButton.setEnabled(!zoomSwitchInProgress);
        }
    }

    /** The preset lens that serves the given zoom: the largest preset factor not above it. */
    public ScaleLabel lensForZoom(float zoom) {
        ScaleLabel match = null;
        for (ScaleLabel item : zoomPresetItems) {
            // A tolerance of 0.001 lets 1.9999 match a 2.0 preset. Example: presets 0.5, 1 and 2
            // with zoom 1.5 give 1. A zoom below every preset gives null.
            if (item != null && item.getScale() <= zoom + 0.001f && (match == null || item.getScale() > match.getScale())) {
                match = item;
            }
        }
        return match;
    }

    public void applyZoomUi() {
        updateZoomUi();
    }

    public void notifyZoomChange(String reason) {
        markChange(reason);
    }

    public void onZoomPreviewTimeout() {
        // The timeout ends the switch and re-enables the lens button.
        zoomSwitchInProgress = false;
        updateZoomUi();
    }

    // ---- Exposure ---------------------------------------------------------------------------------

    public void applyExposureIndex(int index) {
        exposureIndex = index;
        viewHolder.exposureSlider.setCurrentIndex(index);
        refreshExposureControls();
        CameraController controller = cameraController;
        if (controller != null) {
            // The controller's awbRetryCount field receives the index before the compensation is
            // applied.
            controller.awbRetryCount = index;
            // The focus marker's exposure icon sits at the index on the camera's range.
            poiTouchHandler.onExposureIndexChanged(index);
            // Without a request builder the index is only stored, for the session to use later.
            if (controller.requestBuilder != null) {
                controller.applyExposureCompensation(controller.requestBuilder);
                controller.updateRepeatingRequest("exposure_index");
            }
        }
    }

    public void applyAutoExposure() {
        // Index 0 without setting autoExposure; resetExposure sets the flag too.
        applyExposureIndex(0);
    }

    public void resetExposure() {
        autoExposure = true;
        applyExposureIndex(0);
        refreshExposureControls();
    }

    public void refreshExposureControls() {
        // The panel copies the button's text, e.g. -2 shows as "-2" on both.
        viewHolder.exposureButtonValue.setText(exposureIndex == 0 ? "0" : String.valueOf(exposureIndex));
        viewHolder.exposurePanelValue.setText(viewHolder.exposureButtonValue.getText());
        viewHolder.exposurePanelValue.post(new DelayedAction(viewHolder, 1));
        viewHolder.exposureAuto.setSelected(autoExposure);
    }

    public void updateExposureUi() {
        refreshExposureControls();
    }

    // ---- White balance ------------------------------------------------------------------------------

    public void applyWhiteBalance(int kelvin, int tint, boolean manual) {
        whiteBalanceKelvin = kelvin;
        whiteBalanceTint = tint;
        if (manual) {
            // A manual value sets mode 0, so no preset button is marked.
            whiteBalanceMode = 0;
        }
        if (cameraController != null) {
            // The controller keeps its current AWB lock and gets the pad as the source.
            cameraController.setManualWhiteBalance(kelvin, tint, cameraController.awbLocked, "color_temperature_pad");
        }
        refreshWhiteBalanceControls();
    }

    public void applyKelvin(int kelvin, int tint, boolean manual) {
        applyWhiteBalance(kelvin, tint, manual);
        // A preset's kelvin and tint also move the pad's thumb (a drag's are already there).
        app.album2.CameraUtils.INSTANCE.updateColorTemperatureLabel(viewHolder, kelvin, tint);
    }

    public void applyWhiteBalanceMode() {
        // Only mode 1 switches the controller back to auto; other modes only refresh the buttons.
        if (whiteBalanceMode == 1 && cameraController != null) {
            cameraController.enableAutoWhiteBalance();
        }
        refreshWhiteBalanceControls();
    }

    public void prepareWhiteBalance() {
        kelvinOverride = false;
    }

    public void markAwbDisabled(String reason) {
        Logger.info(TAG, "auto white balance off: " + reason);
    }

    public void setWhiteBalanceUi(boolean auto) {
        refreshWhiteBalanceControls();
        if (!auto) {
            // Manual at the kelvin and tint the controller was set to (Auto's second tap): the label and the pad's thumb show them.
            whiteBalanceKelvin = cameraController.manualKelvin;
            whiteBalanceTint = cameraController.manualTint;
            app.album2.CameraUtils.INSTANCE.updateColorTemperatureLabel(viewHolder, whiteBalanceKelvin, whiteBalanceTint);
        }
    }

    public void syncWhiteBalance(boolean auto) {
        if (auto) {
            whiteBalanceMode = 1;
        }
        refreshWhiteBalanceControls();
    }

    public void releaseAutoWhiteBalance(String reason) {
        Logger.info(TAG, "auto white balance preview released: " + reason);
        refreshWhiteBalanceControls();
    }

    public void refreshWhiteBalanceControls() {
        if (viewHolder == null) {
            return;
        }
        // Example: 5500 and mode 1 show "5500K" with the Auto button selected.
        viewHolder.colorTempValue.setText(whiteBalanceKelvin + "K");
        viewHolder.colorTempAuto.setSelected(whiteBalanceMode == 1);
        viewHolder.colorTempSun.setSelected(whiteBalanceMode == 2);
        viewHolder.colorTempBulb.setSelected(whiteBalanceMode == 3);
    }

    /** Asks for the album (storage) permission while showing why, or runs the action at once. */
    public final class AlbumPermissionGate {
        public void request(Runnable requestPermission, Runnable onGranted) {
            // With the storage permission already held, the action runs at once and the notice is
            // not shown.
            if (ContextCompat.checkSelfPermission(CameraCaptureActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                onGranted.run();
                return;
            }
            // Otherwise the usage notice appears before the caller's request runs, so the reason
            // is on screen during the system dialog.
            albumPermissionRequesting = true;
            viewHolder.albumPermissionUsageNotice.setVisibility(View.VISIBLE);
            requestPermission.run();
        }

        public void release() {
            // Hides the notice; albumPermissionRequesting is left as it is.
            viewHolder.albumPermissionUsageNotice.setVisibility(View.GONE);
        }
    }
}
