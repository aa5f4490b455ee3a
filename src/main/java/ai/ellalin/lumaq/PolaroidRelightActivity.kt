/*
 * Runs one relight session from launch to close. onCreate reads the extras, builds the views in
 * code and starts the pipeline. The pipeline records a plan of loading steps, polls progress on
 * the main thread every 200 ms, and hands the actual preparation to a background task. When the
 * materials are ready, startPreparedRelight posts pendingRelightTask, which builds a fresh WebView
 * with path handlers and the script bridge; a 30 s reveal timer turns a page that never shows into
 * a retryable error. The volatile plan fields and stageStartTimes are written from background
 * threads and read on the main thread. Every exit passes through cancelRelightWork, which cancels
 * the shared cancelSignal, removes posted tasks and starts the WebView dispose handshake.
 */
package ai.ellalin.lumaq

import ai.ellalin.lumaq.relight.RelightCancellationSignal
import android.app.Dialog
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.ComposeLambda
import androidx.compose.runtime.d_2
import androidx.core.view.ViewCompat
import androidx.media3.common.util.f_2
import androidx.webkit.WebViewAssetLoader
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.camera3.ActivityTask
import app.camera3.BackPressCallback
import app.camera3.DispatchLambda
import app.camera3.DispatchTask
import app.camera3.DownloadState
import app.camera3.InsetsPaddingListener
import app.camera3.RelightActionInvoker
import app.camera3.RelightBridge
import app.camera3.RelightClickListener
import app.camera3.RelightLoadTask
import app.camera3.RelightTimeoutTask
import app.camera3.RelightWebClient
import app.camera3.RelightWebViewClient
import app.camera3.TaskRunnable
import app.camera3.ViewLayoutChangeListener
import app.filter.PolaroidRecordStore
import app.image.DispatchingRefFunction
import app.image.ImageDispatchFunction
import app.imaging.ImageUtils
import app.imaging.RelightSupport
import app.lumaq.support.LumaUtils
import app.relight.ClosePage
import app.relight.ConsentChoice
import app.relight.ConsentPendingException
import app.relight.DownloadProgress
import app.relight.KeepPageMaterial
import app.relight.MissingFilesException
import app.relight.ModelDownloadCoordinator
import app.relight.PhotoStore
import app.relight.RelightAnalyticsSnapshot
import app.relight.RelightAssetPathHandler
import app.relight.RelightIoException2
import app.relight.RelightPhotoFiles
import app.relight.RelightScriptBridge
import app.relight.RelightWebBridge
import app.relight.RelightWebPathHandler
import app.relight.ServiceHolder
import app.relight.UnsupportedAppVersionException
import app.relight.UnsupportedChipsetException
import app.util.Logger
import app.util.ThreadPools
import app.util.ToastUtils
import inference.RelightStage
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import app.camera3.RelightCallback as RelightUiCallback
import app.image.RelightCallback as RelightSnapshotCallback

/**
 * The AI relight editor. It prepares the photo (model download, relight input, material maps) and
 * then hosts the relight web client in a WebView: the page is served from the bundled assets and
 * the /api/relight/ data paths, talks to native code through [RelightWebBridge] ("EllaLinNativeHost")
 * and is called through [RelightScriptBridge]. Most of the flow lives in the app.camera3 and
 * app.relight helpers; this class holds the state and wires them together.
 */
class PolaroidRelightActivity : AppCompatActivity() {

    // Launch arguments. photoDir/materialDbId are the current source: a debug material switch
    // replaces them.
    @JvmField var photoDir: File? = null
    /**
     * -1 means no record. loadRelightWeb treats any value not above 0 as no record and keeps the
     * page's material under the directory name instead.
     */
    @JvmField var materialDbId: Long = -1L
    var photoId: String? = null
    var isReEdit = false
    /**
     * Joins every analytics event of this page under one id. It is a new random UUID when the
     * launch gives none.
     */
    var taskId: String = ""
    /**
     * The validated preset as JSON text. Being non-null shows the debug buttons, and
     * loadRelightWeb parses it again on every page load.
     */
    @JvmField var debugPresetJson: String? = null
    private var syncToWeiglow = false
    /**
     * Handed to RelightLoadTask. startRelightPipeline overwrites it on each run.
     */
    private var allowDownload = true

    /**
     * The same instance goes to the load task, the path handler and the web bridge, so one cancel
     * reaches all of them.
     */
    @JvmField var cancelSignal = RelightCancellationSignal()
    /**
     * Built on first use, with the application context rather than the activity.
     */
    val repository by lazy { PolaroidRecordStore(applicationContext) }

    // Views, built in code.
    var contentRoot: View? = null
    var webView: WebView? = null
    var loadingOverlay: View? = null
    private var webContainer: FrameLayout? = null
    private var placeholderView: ImageView? = null
    private var progressBar: ProgressBar? = null
    private var statusText: TextView? = null
    private var retryButton: View? = null
    private var saveButton: View? = null
    private var debugButtons: View? = null
    /**
     * previewWidth and previewHeight hold the area the placeholder was last decoded for. 0 forces
     * the next refreshPreview to decode again.
     */
    private var previewWidth = 0
    private var previewHeight = 0
    /**
     * Top inset applied as the placeholder's top padding in onInsetsChanged.
     */
    var topInset = 0

    // The page.
    var webBridge: RelightScriptBridge? = null
    var relightClient: RelightWebClient? = null
    /** URL of the last page that finished loading; a renderer recovery reloads it. */
    var stageLabel: String? = null
    var lastActionTime = 0L
    var pendingAdjustCount = 0
    /**
     * The web bridge's event lambda forwards each page event to this handler. The handler is
     * described by the name and JVM signature of handleRelightClientEvent taking a JSONObject.
     */
    private val clientEventHandler = DispatchingRefFunction(
        1, this, PolaroidRelightActivity::class.java, "handleRelightClientEvent",
        "handleRelightClientEvent(Lorg/json/JSONObject;)V", 0, 26,
    )

    // Task status and the loading progress plan.
    private var currentStatus = DownloadState.DOWNLOADING
    /**
     * Read-only; changes go through setStatus so the views refresh with them.
     */
    val status: DownloadState get() = currentStatus
    var recoverable = false
    /**
     * Failure paths set retryVisible together with recoverable and errorMessageRes. The retry
     * button shows only while the status is ERROR and this flag is true.
     */
    var retryVisible = false
    var errorMessageRes = R.string.relight_model_inference_failed
    /**
     * Download progress as 0–100. It moves the bar only while the current step is
     * resource_prepare, and is clamped there.
     */
    var modelDownloadPercent = 0
    var loadingStartedAtMs = 0L
    var currentStage = RelightStage.WITHOUT_VARIANT
    /**
     * The plan fields are volatile because recordStageStartTime writes the index and stage start
     * from a background thread while pollProgress reads them on the main thread.
     */
    @Volatile private var planSteps: List<String> = emptyList()
    @Volatile private var planIndex = 0
    @Volatile private var stageStartedAtMs = 0L
    /**
     * Start time per stage name, used for each stage's duration_ms. A concurrent map because
     * stages are recorded off the main thread.
     */
    private val stageStartTimes = ConcurrentHashMap<String, Long>()
    var progressPollActive = false
    /**
     * A single instance, so removeMainCallbacks can drop a queued poll before posting another and
     * two poll loops never run at once.
     */
    val progressPollRunnable: Runnable = Runnable { pollProgress() }
    @JvmField var relightReady = false
    /**
     * The conditions are checked again when the task runs. A cancel between post and run has
     * cleared relightReady, and a finishing or destroyed activity gets no WebView.
     */
    @JvmField val pendingRelightTask: Runnable = Runnable {
        val dir = photoDir
        if (relightReady && dir != null && !isFinishing && !isDestroyed) {
            loadRelightWeb(dir, materialDbId, null)
        }
    }

    // Editor state.
    var firstRelightReady = false
    var isGuideRevealed = false
    var showingPlaceholder = true
    var closeRequested = false
    var saveInProgress = false
    @JvmField var saveCompleted = false
    var saveReported = false
    var relightUiLocked = false
    var isDirty = false
    var discardDialogShown = false
    /** The restore confirmation is showing. */
    var webReady = false
    /** After a confirmed reset, the next clean state refreshes the analytics snapshot. */
    var pendingCleanAction = false
    /**
     * Last known strength and angle. runWhenReady returns it when no WebView exists, and save
     * reports use it unless savedEditState is set.
     */
    var analyticsSnapshot = RelightAnalyticsSnapshot(0, 0)
    var savedEditState: RelightAnalyticsSnapshot? = null
    /**
     * Becomes "debug_template" whenever the debug template extra is true, even if the preset file
     * was rejected.
     */
    var strategyType = "auto_lighting"
    var faceCount = 0
    var defaultStrength = 0
    var editCount = 0
    var editorShowTracked = false
    var editorShownAtMs = 0L
    var mobileDataDialog: Dialog? = null
    var mobileDataPromptShowing = false
    /** Closes the page when the web client never reports saveFinished after a native save. */
    val closeRunnable: Runnable = RelightTimeoutTask(this, 1)
    /**
     * loadRelightWeb posts it for REVEAL_TIMEOUT_MS until the guide is revealed. cancelRelightWork
     * removes it.
     */
    val revealTimeoutTask: Runnable = Runnable { onRevealTimeout() }
    /**
     * onResume removes it if it is still queued, and onDestroy removes it as well.
     */
    private val pauseTask = RelightTimeoutTask(this, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the extras are checked so LumaQDebugService and the callbacks can find this
        // page. onDestroy clears it only if it still points to this instance.
        activeInstance = WeakReference(this)
        val dirPath = intent.getStringExtra(EXTRA_PHOTO_DIR)
        // Without a photo directory nothing can load, so the page closes before any view is built.
        if (dirPath.isNullOrBlank()) {
            Logger.warn(TAG, "relight page opened without a photo directory")
            finish()
            return
        }
        val dir = File(dirPath)
        photoDir = dir
        materialDbId = intent.getLongExtra(EXTRA_RECORD_DB_ID, -1L)
        photoId = intent.getStringExtra(EXTRA_PHOTO_ID)
        isReEdit = intent.getBooleanExtra(EXTRA_IS_RE_EDIT, false)
        taskId = intent.getStringExtra(EXTRA_RELIGHT_TASK_ID) ?: UUID.randomUUID().toString()
        syncToWeiglow = intent.getBooleanExtra(EXTRA_WEIGLOW_DEBUG_RELIGHT, false)
        if (intent.getBooleanExtra(EXTRA_DEBUG_RELIGHT_TEMPLATE, false)) {
            // A rejected preset does not stop the page. It opens without a template, and the
            // validation message is logged.
            val validation = RelightPhotoFiles.validatePresetPath(this, intent.getStringExtra(EXTRA_DEBUG_PRESET_FILE))
            debugPresetJson = validation.params?.toString()
            if (debugPresetJson == null) {
                Logger.warn(TAG, "debug relight template rejected: ${validation.message}")
            }
            strategyType = "debug_template"
        }
        // 0 when the cache, its faceParse object or the face_count key is missing.
        faceCount = RelightPhotoFiles.readFaceParseCache(dir)?.faceParse?.optInt("face_count", 0) ?: 0
        buildViews()
        onBackPressedDispatcher.addCallback(this, BackPressCallback(this, 0))
        // The debug pickers show when the sync extra is set or a preset was accepted.
        applyDebugButtonsVisibility(syncToWeiglow || debugPresetJson != null)
        // true permits the model download on this first run.
        startRelightPipeline(dir, materialDbId, true)
    }

    override fun onResume() {
        super.onResume()
        // A pause still queued from onPause is dropped before the page is told it is active again.
        ThreadPools.removeMainCallbacks(pauseTask)
        webBridge?.callWebMethod("setLifecycle", JSONObject.quote("active"))
    }

    override fun onPause() {
        super.onPause()
        ThreadPools.postToMain(pauseTask)
    }

    override fun onDestroy() {
        // false skips the dispose handshake, so the page receives no disposed lifecycle call here.
        cancelRelightWork("activity_destroyed", false)
        ThreadPools.removeMainCallbacks(pauseTask)
        contentRoot?.removeCallbacks(closeRunnable)
        val view = webView
        // A dispose handshake in flight destroys the WebView itself.
        if (view != null && relightClient == null) {
            d_2(this, view, 9).invoke()
        }
        // Cleared so callbacks that arrive late find neither a WebView nor a bridge.
        webView = null
        webBridge = null
        if (activeInstance?.get() === this) {
            activeInstance = null
        }
        super.onDestroy()
    }

    private fun buildViews() {
        // Layers from back to front: the WebView container, the placeholder photo, then the chrome
        // with the buttons, debug row and loading overlay. The page therefore never covers the
        // controls.
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        val web = FrameLayout(this)
        root.addView(web, FrameLayout.LayoutParams(MATCH, MATCH))
        val placeholder = ImageView(this)
        placeholder.scaleType = ImageView.ScaleType.FIT_CENTER
        root.addView(placeholder, FrameLayout.LayoutParams(MATCH, MATCH))
        val chrome = FrameLayout(this)
        root.addView(chrome, FrameLayout.LayoutParams(MATCH, MATCH))

        val buttonSize = resources.getDimensionPixelSize(R.dimen.polaroid_relight_navigation_button_size)
        val back = ImageButton(this)
        back.setImageResource(R.drawable.ic_relight_back)
        back.setBackgroundResource(R.drawable.bg_relight_circle_button)
        back.setOnClickListener(RelightClickListener(this, 3))
        chrome.addView(back, FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP or Gravity.START))
        val save = ImageButton(this)
        save.setImageResource(R.drawable.ic_relight_check)
        save.setBackgroundResource(R.drawable.bg_relight_circle_button)
        save.setOnClickListener(RelightClickListener(this, 0))
        chrome.addView(save, FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP or Gravity.END))

        // Debug pickers: action 4 switches the material directory, action 5 picks a JSON preset.
        val debug = LinearLayout(this)
        debug.orientation = LinearLayout.HORIZONTAL
        debug.addView(Button(this).also {
            it.text = "选择素材目录"
            it.setOnClickListener(RelightClickListener(this, 4))
        })
        debug.addView(Button(this).also {
            it.text = "选择预设文件"
            it.setOnClickListener(RelightClickListener(this, 5))
        })
        chrome.addView(debug, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))

        val overlay = LinearLayout(this)
        overlay.orientation = LinearLayout.VERTICAL
        overlay.gravity = Gravity.CENTER
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        // max 100 matches progressPercent, which never goes above 99.
        bar.max = 100
        overlay.addView(bar, LinearLayout.LayoutParams(dpToPx(200), WRAP))
        val text = TextView(this)
        text.setTextColor(Color.WHITE)
        text.gravity = Gravity.CENTER
        overlay.addView(text, LinearLayout.LayoutParams(WRAP, WRAP))
        val retry = Button(this)
        retry.setText(R.string.relight_retry)
        retry.setOnClickListener(RelightClickListener(this, 2))
        overlay.addView(retry, LinearLayout.LayoutParams(WRAP, WRAP))
        val cancel = Button(this)
        cancel.setText(R.string.relight_cancel)
        cancel.setOnClickListener(RelightClickListener(this, 1))
        overlay.addView(cancel, LinearLayout.LayoutParams(WRAP, WRAP))
        chrome.addView(overlay, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER))

        // The listener gets the chrome's padding as it was before any insets.
        ViewCompat.setOnApplyWindowInsetsListener(
            chrome,
            InsetsPaddingListener(this, chrome.paddingLeft, chrome.paddingTop, chrome.paddingRight, chrome.paddingBottom),
        )
        root.addOnLayoutChangeListener(ViewLayoutChangeListener(this, 1))
        setContentView(root)
        // Until these assignments run, every view field is null. The ?. calls in updateViewState
        // and refreshPreview allow for that.
        contentRoot = root
        webContainer = web
        placeholderView = placeholder
        loadingOverlay = overlay
        progressBar = bar
        statusText = text
        retryButton = retry
        saveButton = save
        debugButtons = debug
    }

    fun dpToPx(dp: Int): Int = RelightSupport.dpToPx(this, dp)

    fun onInsetsChanged() {
        placeholderView?.setPadding(0, topInset, 0, 0)
        // Resetting the cached width makes refreshPreview decode again for the new padding, even
        // if the computed area equals the last one.
        previewWidth = 0
        refreshPreview()
    }

    /** Shows the photo under the loading overlay, decoded for the placeholder's current size. */
    fun refreshPreview() {
        val view = placeholderView ?: return
        val dir = photoDir ?: return
        val width = view.width - view.paddingLeft - view.paddingRight
        val height = view.height - view.paddingTop - view.paddingBottom
        // Skips when the placeholder is hidden, not yet laid out, or already decoded for exactly
        // this area.
        if (!showingPlaceholder || width <= 0 || height <= 0 || (width == previewWidth && height == previewHeight)) {
            return
        }
        // Stored before decoding, so a failed decode is not retried until the area changes.
        previewWidth = width
        previewHeight = height
        // If the source file cannot be resolved, the placeholder keeps whatever it showed.
        val source = runCatching { RelightWebPathHandler.resolveSourceInfo(dir).file }.getOrNull() ?: return
        // A bounds-only decode reads the dimensions without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return
        var sample = 1
        // This finds the largest power-of-two sample that keeps both sides at least the target
        // size. Example: a 4000x3000 photo in a 900x700 area passes at 2 (2000x1500) and at 4
        // (1000x750), then stops because 500 < 900, so it decodes at 1000x750.
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
            sample *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        BitmapFactory.decodeFile(source.absolutePath, options)?.let(view::setImageBitmap)
    }

    fun applyDebugButtonsVisibility(visible: Boolean) {
        debugButtons?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setStatus(value: DownloadState) {
        currentStatus = value
        updateViewState()
    }

    fun updateViewState() {
        val error = currentStatus == DownloadState.ERROR
        // The overlay stays visible until the guide is revealed, including the error state, where
        // it carries the message and the retry button.
        loadingOverlay?.visibility = if (isGuideRevealed) View.GONE else View.VISIBLE
        placeholderView?.visibility = if (showingPlaceholder) View.VISIBLE else View.GONE
        progressBar?.visibility = if (error) View.GONE else View.VISIBLE
        progressBar?.progress = progressPercent()
        statusText?.text = when {
            error -> getString(errorMessageRes)
            currentStatus == DownloadState.GENERATED -> getString(R.string.relight_loading_effect)
            // Only the resource_prepare step shows the download percentage. The other loading
            // steps show the generic material text.
            currentStageName() == "resource_prepare" -> getString(R.string.relight_downloading_resource, modelDownloadPercent)
            else -> getString(R.string.relight_generating_material)
        }
        retryButton?.visibility = if (error && retryVisible) View.VISIBLE else View.GONE
        // Save needs the generated status, a first relight frame, and no save or close already
        // under way.
        saveButton?.isEnabled = currentStatus == DownloadState.GENERATED && firstRelightReady &&
            !saveInProgress && !closeRequested
    }

    fun hideLoadingOverlay(overlay: View?) {
        overlay?.visibility = View.GONE
        // Ending the poll here means the next pollProgress returns without posting again.
        progressPollActive = false
    }

    // ---- Loading pipeline: RelightLoadTask -> RelightPlanResultTask -> RelightMaterialTask ->
    // ActivityTask (kind 1) -> startPreparedRelight -> loadRelightWeb.

    fun startRelightPipeline(dir: File, recordId: Long, allowDownload: Boolean) {
        this.allowDownload = allowDownload
        // Per-run flags are reset, so a retry or a material switch starts from a fresh loading
        // state.
        relightReady = false
        firstRelightReady = false
        isGuideRevealed = false
        showingPlaceholder = true
        modelDownloadPercent = 0
        loadingStartedAtMs = SystemClock.elapsedRealtime()
        stageStartTimes.clear()
        // resource_prepare is timed from the start of the run even when no download step is
        // planned.
        stageStartTimes["resource_prepare"] = loadingStartedAtMs
        trackEvent(
            AnalyticsEvent.RELIGHTING_TASK_START,
            AnalyticsTracker.properties(
                "task_id", taskId,
                "photo_id", photoId ?: "",
                "edit_type", if (isReEdit) "re_edit" else "first_time",
            ),
        )
        // The plan is fixed up front. A download step is added only when no working model exists.
        // An inference step is added unless dir already holds both normal.png and basecolor.png.
        val needsDownload = ModelDownloadCoordinator.getWorkingModel(this) == null
        val needsInference = !(File(dir, "normal.png").isFile && File(dir, "basecolor.png").isFile)
        preparePlan(dir, needsDownload, needsInference, 0)
        setStatus(DownloadState.DOWNLOADING)
        startPlan(dir, recordId)
    }

    /** Loads the relight input of dir off the main thread; RelightPlanResultTask takes it on. */
    fun startPlan(dir: File, recordId: Long) {
        photoDir = dir
        materialDbId = recordId
        progressPollActive = true
        // Removing before posting keeps a single poll loop when startPlan runs again.
        ThreadPools.removeMainCallbacks(progressPollRunnable)
        ThreadPools.postToMain(progressPollRunnable)
        ThreadPools.executeNamed(
            "polaroid.relight.prepare",
            RelightLoadTask(this, dir, cancelSignal, SystemClock.elapsedRealtime(), allowDownload),
        )
    }

    /**
     * Steps still to run, as loading stage names; completedSteps of them are already done. The
     * relight stage that follows depends on the device variant.
     */
    fun preparePlan(source: File, needsDownload: Boolean, needsInference: Boolean, completedSteps: Int) {
        currentStage = if (ImageUtils.detectVariantName() != null) RelightStage.WITH_VARIANT else RelightStage.WITHOUT_VARIANT
        val steps = ArrayList<String>()
        if (needsDownload) steps.add("resource_prepare")
        if (needsInference) steps.add("material_generate")
        // first_frame is always the last step, so the plan has one to three steps and is never
        // empty after this.
        steps.add("first_frame")
        planSteps = steps
        // The index is clamped onto a real step. For example, completedSteps 5 on a two-step plan
        // gives index 1.
        planIndex = completedSteps.coerceIn(0, steps.size - 1)
        stageStartedAtMs = SystemClock.elapsedRealtime()
        Logger.info(TAG, "relight progress plan: source=${source.absolutePath}, steps=$steps")
        updateViewState()
    }

    /** Material generation is done; the relight stage runs next. */
    fun completeStage(stage: RelightStage) {
        currentStage = stage
        // Moves to the last step, first_frame. coerceAtLeast(0) covers an empty plan when
        // preparePlan has not run yet.
        planIndex = (planSteps.size - 1).coerceAtLeast(0)
        stageStartedAtMs = SystemClock.elapsedRealtime()
        updateViewState()
    }

    /** Called off the main thread when a stage starts. */
    fun recordStageStartTime(startedAtMs: Long, stage: String) {
        stageStartTimes[stage] = startedAtMs
        // A stage that is not in the plan is still timed for analytics but does not move the
        // progress bar.
        val index = planSteps.indexOf(stage)
        if (index >= 0) {
            planIndex = index
            stageStartedAtMs = startedAtMs
        }
    }

    /**
     * Before any plan exists, or with an index outside it, the name falls back to first_frame.
     */
    fun currentStageName(): String = planSteps.getOrNull(planIndex) ?: "first_frame"

    private fun progressPercent(): Int {
        val steps = planSteps
        if (steps.isEmpty()) return 0
        val index = planIndex.coerceIn(0, steps.size - 1)
        val fraction = if (steps[index] == "resource_prepare") {
            modelDownloadPercent.coerceIn(0, 100) / 100f
        } else {
            // Stages without a reported progress creep towards their end.
            val elapsed = (SystemClock.elapsedRealtime() - stageStartedAtMs).coerceAtLeast(0L).toFloat()
            // elapsed/(elapsed+5000) is 0.5 after 5 s and 0.9 after 45 s, so the bar keeps moving
            // but never completes the step on its own.
            elapsed / (elapsed + 5000f)
        }
        // Each step gets an equal share. With three steps, index 1 at fraction 0.5 gives 1.5*100/3
        // = 50. The result never reaches 100.
        return ((index + fraction) * 100f / steps.size).toInt().coerceIn(0, 99)
    }

    private fun pollProgress() {
        if (!progressPollActive || isDestroyed) return
        // The loop stops itself on reveal or error. A cleared progressPollActive or a destroyed
        // activity stops it without a repost.
        if (isGuideRevealed || currentStatus == DownloadState.ERROR) {
            progressPollActive = false
            return
        }
        updateViewState()
        // Reposting every 200 ms also advances the time-based fraction of steps that report no
        // progress.
        ThreadPools.postToMainDelayed(progressPollRunnable, 200L)
    }

    fun onDownloadProgress(progress: DownloadProgress) {
        f_2(cancelSignal, 19, this, progress).run()
    }

    /** The material maps of file's photo are ready: the page loads next. */
    fun startPreparedRelight(file: File, recordId: Long) {
        Logger.info(TAG, "relight materials ready: source=${file.absolutePath}, dbId=$recordId")
        // pendingRelightTask checks this flag. cancelRelightWork clears it, so a cancel after the
        // post drops the page load.
        relightReady = true
        stageStartTimes["first_frame"] = SystemClock.elapsedRealtime()
        setStatus(DownloadState.GENERATED)
        // Removing first keeps at most one page load queued.
        ThreadPools.removeMainCallbacks(pendingRelightTask)
        ThreadPools.postToMain(pendingRelightTask)
    }

    fun handleModelPrepareFailure(throwable: Throwable) {
        progressPollActive = false
        val message = throwable.message.orEmpty()
        // The first matching branch wins. A type listed above is never reclassified by the generic
        // IOException disk-space check below it.
        val (messageRes, retryable) = when {
            throwable is UnsupportedAppVersionException -> R.string.relight_model_app_upgrade_required to false
            throwable is UnsupportedChipsetException -> R.string.relight_model_device_unsupported to false
            throwable is MissingFilesException -> R.string.relight_model_missing_restart to false
            throwable is RelightIoException2 || throwable is ConsentPendingException ->
                R.string.relight_model_network_required to true
            // Running out of storage is recognised only from the message text, ENOSPC or "No space
            // left".
            throwable is IOException && (message.contains("ENOSPC") || message.contains("No space left")) ->
                R.string.relight_model_storage_full to true
            else -> R.string.relight_model_download_failed to true
        }
        recoverable = retryable
        retryVisible = retryable
        errorMessageRes = messageRes
        setStatus(DownloadState.ERROR)
        Logger.error(TAG, "relight model prepare failed", throwable)
    }

    // ---- The page.

    fun loadRelightWeb(dir: File, recordId: Long, url: String?) {
        val container = webContainer ?: return
        // An existing WebView is taken out of the fields before the new one is built, so nothing
        // keeps using it.
        webView?.let { old ->
            webView = null
            webBridge = null
            d_2(this, old, 9).invoke()
        }
        val view = WebView(this)
        view.setBackgroundColor(Color.BLACK)
        // JavaScript and DOM storage are on for the web client. File and content access stay off:
        // the page's files reach it only through the asset loader's https paths.
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.settings.allowFileAccess = false
        view.settings.allowContentAccess = false
        // The preset is parsed again for each load. Text that does not parse loads the page
        // without a template.
        val debugTemplate = debugPresetJson?.let { runCatching { JSONObject(it) }.getOrNull() }
        // WebViewAssetLoader tries matching handlers in the order they were added, so
        // /api/relight/ requests reach RelightWebPathHandler before the catch-all asset handler.
        val loader = WebViewAssetLoader.Builder()
            .addPathHandler(
                "/api/relight/",
                RelightWebPathHandler(this, dir, recordId, cancelSignal, debugTemplate, null, syncToWeiglow),
            )
            .addPathHandler("/", RelightAssetPathHandler(this))
            .build()
        view.webViewClient = RelightWebViewClient(this, loader)
        // A record id above 0 selects ClosePage with that id. Otherwise KeepPageMaterial gets the
        // directory name.
        val destination: ServiceHolder = if (recordId > 0L) ClosePage(dir, recordId) else KeepPageMaterial(dir.name)
        // A PhotoStore exists only when the sync extra was set. Otherwise the sync callback
        // receives null.
        val syncStore = if (syncToWeiglow) PhotoStore(this, dir, null) else null
        val bridge = RelightWebBridge(
            this,
            destination,
            cancelSignal,
            { RelightActionInvoker(this, 3).invoke() },
            { RelightActionInvoker(this, 4).invoke() },
            { event -> clientEventHandler.invoke(event) },
            { success, callbackId, message -> DispatchLambda(this, destination, 0).invoke(callbackId, success, message.orEmpty()) },
            { requestId, ok, message -> RelightBridge(this, 0).invoke(requestId, ok, message.orEmpty()) },
            { requestId, ok, message -> RelightBridge(this, 1).invoke(requestId, ok, message.orEmpty()) },
            { requestId, payload -> ComposeLambda(syncStore, this, 2).invoke(payload, requestId) },
            RelightUiCallback(this, 2),
        )
        // The interface is added before loadUrl. A JavaScript interface is visible only to pages
        // loaded after it was added.
        view.addJavascriptInterface(bridge, JS_INTERFACE)
        // A renderer recovery destroys the old WebView without detaching it.
        container.removeAllViews()
        container.addView(view, FrameLayout.LayoutParams(MATCH, MATCH))
        webView = view
        webBridge = RelightScriptBridge(view)
        // Each load before the reveal restarts the 30 s timer. A reload after the reveal gets no
        // timer.
        if (!isGuideRevealed) {
            ThreadPools.removeMainCallbacks(revealTimeoutTask)
            ThreadPools.postToMainDelayed(revealTimeoutTask, REVEAL_TIMEOUT_MS)
        }
        // With no url, the bundled index.html is loaded from the asset loader's default https
        // domain.
        view.loadUrl(url ?: PAGE_URL)
    }

    private fun onRevealTimeout() {
        // If the guide was revealed, or the activity finished or was destroyed first, the timeout
        // does nothing.
        if (isGuideRevealed || isFinishing || isDestroyed) return
        // A first frame that already succeeded makes this report a no-op. The task result is still
        // reported, as "timeout", because the code contains "timeout".
        reportFirstFrameResult("first_frame_timeout", "guide_reveal_timeout", false)
        reportTaskResult(classifyTimeoutStatus("first_frame_timeout"), "first_frame", "first_frame_timeout", "guide_reveal_timeout")
        // A reveal timeout is always offered as retryable.
        recoverable = true
        retryVisible = true
        errorMessageRes = R.string.relight_model_inference_failed
        setStatus(DownloadState.ERROR)
    }

    /** Asks the page for its current strength and angle; the callback gets the snapshot. */
    fun runWhenReady(onSnapshot: (RelightAnalyticsSnapshot?) -> Unit) {
        val view = webView
        // With no WebView the callback runs at once, on the calling thread, with the cached
        // snapshot. Otherwise the request is posted to the WebView's queue and the answer comes
        // later.
        if (view == null) {
            onSnapshot(analyticsSnapshot)
            return
        }
        view.post(f_2(view, 13, RelightSnapshotCallback(this, onSnapshot, 13), null))
    }

    fun pauseRelight() {
        if (isFinishing || isDestroyed) return
        webBridge?.callWebMethod("setLifecycle", JSONObject.quote("paused"))
    }

    /**
     * Back from the system, the back button or the page. A native back first asks the page to
     * close; the page answers with closeRelightPageWithPayload or a false reply.
     */
    fun handleBack(source: String, dirty: Boolean?) {
        if (isFinishing || isDestroyed) return
        val bridge = webBridge
        if (source != "web") {
            // While a close request is pending, further native backs are ignored until the page
            // answers.
            if (closeRequested) return
            trackEvent(AnalyticsEvent.RELIGHTING_BACK_CLICK, AnalyticsTracker.properties("source", source))
            // With a bridge and a first frame, a native back never closes directly. It sets
            // closeRequested, which also disables save, and asks the page instead.
            if (bridge != null && firstRelightReady) {
                closeRequested = true
                updateViewState()
                bridge.callWebMethod("requestClose", onResult = RelightUiCallback(this, 0))
                return
            }
        }
        // A page back, or a native back before the first frame or without a bridge, continues
        // here.
        closeRequested = false
        // A dirty flag passed by the page wins over isDirty. Without a bridge no dialog appears
        // and the page closes.
        if ((dirty ?: isDirty) && bridge != null) {
            // Repeated backs while the dialog is open do not stack a second one.
            if (discardDialogShown) return
            discardDialogShown = true
            LumaUtils.showOptionsDialog(
                this,
                getString(R.string.relight_discard_adjustment_title),
                null,
                getString(R.string.common_cancel),
                getString(R.string.relight_discard),
                RelightActionInvoker(this, 0),
                RelightActionInvoker(this, 1),
                RelightActionInvoker(this, 2),
            )
            return
        }
        // The reason carries the source, for example "back_web" for a back from the page.
        cancelRelightWork("back_$source")
        finish()
    }

    fun closeAfterSave() {
        // The timeout close is removed first, even when the activity is already finishing, so it
        // cannot run afterwards.
        contentRoot?.removeCallbacks(closeRunnable)
        if (isFinishing || isDestroyed) return
        setResult(RESULT_OK)
        cancelRelightWork("save_completed")
        finish()
    }

    fun showSaveError(message: String, errorCode: String, success: Boolean) {
        // The report is made once per save through saveReported. The toast shows on every call.
        reportSaveResult(message, errorCode, success)
        ToastUtils.showToast(this, getString(R.string.relight_save_failed), Toast.LENGTH_SHORT)
    }

    /**
     * Stops the running and queued relight work. With disposeWeb the page is told it is disposed
     * and the WebView is destroyed once it answers (or after a timeout).
     */
    @JvmOverloads
    fun cancelRelightWork(reason: String, disposeWeb: Boolean = true) {
        // Cancels the shared signal held by the load task, the path handler and the bridge.
        cancelSignal.cancel(reason)
        relightReady = false
        progressPollActive = false
        // All three posted main-thread tasks are removed, so no poll, page load or reveal timeout
        // runs after a cancel.
        ThreadPools.removeMainCallbacks(progressPollRunnable)
        ThreadPools.removeMainCallbacks(pendingRelightTask)
        ThreadPools.removeMainCallbacks(revealTimeoutTask)
        abandonAutoLightingConsents(reason)
        if (disposeWeb) {
            disposeRelightWeb(reason)
        }
        Logger.info(TAG, "relight work cancelled: reason=$reason")
    }

    private fun disposeRelightWeb(reason: String) {
        val view = webView ?: return
        // When a handshake already owns the old WebView, a second dispose request does nothing.
        if (relightClient != null) return
        val client = RelightWebClient(this, view, d_2(this, view, 9))
        relightClient = client
        // Posted on the WebView for WEB_DISPOSE_TIMEOUT_MS (1.5 s) as the timeout half of the
        // handshake.
        view.postDelayed(client.pendingFlags as Runnable, WEB_DISPOSE_TIMEOUT_MS)
        val bridge = webBridge
        // The fields are cleared at once, so a following loadRelightWeb builds a new view instead
        // of touching the one being disposed.
        webView = null
        webBridge = null
        // Without a bridge the page cannot be asked, so the client disposes right away.
        if (bridge == null) {
            client.dispose("no_bridge")
        } else {
            Logger.info(TAG, "RelightWebClient dispose requested: reason=$reason")
            bridge.callWebMethod("setLifecycle", JSONObject.quote("disposed"), ImageDispatchFunction(client, 10))
        }
    }

    // ---- Mobile data consent for the model download (RelightBridge mode 2).

    fun showAutoLightingConsentOnMain(
        finished: AtomicBoolean,
        abandoned: AtomicBoolean,
        done: CountDownLatch,
        downloadBytes: Long,
        result: AtomicReference<ConsentChoice?>,
    ) {
        ActivityTask(finished, this, abandoned, done, downloadBytes, result, 2).run()
    }

    fun finishAutoLightingConsentWait(promptId: Long, result: AtomicReference<ConsentChoice?>, done: CountDownLatch) {
        TaskRunnable(this, result, done, promptId, 4).run()
    }

    fun abandonAutoLightingConsents(reason: String) {
        DispatchTask(this, reason, 11).run()
    }

    // ---- Analytics.

    fun trackEvent(event: AnalyticsEvent, properties: Map<String, Any?>) {
        AnalyticsTracker.track(event, properties)
    }

    fun reportLoadingStageResult(stage: String, result: String, errorCode: String? = null, detail: String? = null) {
        // A stage that was never timed falls back to the load start, so its duration covers the
        // whole load so far.
        val startedAt = stageStartTimes[stage] ?: loadingStartedAtMs
        trackEvent(
            AnalyticsEvent.RELIGHTING_LOADING_STAGE_RESULT,
            AnalyticsTracker.properties(
                "task_id", taskId,
                "stage", stage,
                "result", result,
                "error_code", errorCode ?: "",
                "error_msg", detail ?: "",
                "duration_ms", elapsedSince(startedAt),
            ),
        )
    }

    fun reportTaskResult(status: String, stage: String, errorCode: String, detail: String) {
        // The task duration always runs from loadingStartedAtMs, the start of the current pipeline
        // run.
        trackEvent(
            AnalyticsEvent.RELIGHTING_TASK_RESULT,
            AnalyticsTracker.properties(
                "task_id", taskId,
                "result", status,
                "stage", stage,
                "error_code", errorCode,
                "error_msg", detail,
                "duration_ms", elapsedSince(loadingStartedAtMs),
            ),
        )
    }

    /** Reported once: the first success marks the first relight frame ready. */
    fun reportFirstFrameResult(errorType: String, detail: String, success: Boolean) {
        // Failures may be reported more than once. After the first success every later call is
        // ignored.
        if (firstRelightReady) return
        if (success) {
            firstRelightReady = true
            updateViewState()
        }
        trackEvent(
            AnalyticsEvent.RELIGHTING_FIRST_FRAME_RESULT,
            AnalyticsTracker.properties(
                "task_id", taskId,
                "result", if (success) "success" else classifyTimeoutStatus(errorType),
                "error_code", errorType,
                "error_msg", detail,
                "duration_ms", elapsedSince(stageStartTimes["first_frame"] ?: loadingStartedAtMs),
            ),
        )
    }

    fun reportLightingResult(success: Boolean, cacheDecision: String, persistence: String) {
        trackEvent(
            AnalyticsEvent.RELIGHTING_TEMPLATE_GENERATE_FINISH,
            AnalyticsTracker.properties(
                "task_id", taskId,
                "result", if (success) "success" else "fail",
                "cache_decision", cacheDecision,
                "persistence", persistence,
            ),
        )
    }

    /** Reported once per save; the save click clears saveReported. */
    fun reportSaveResult(message: String, errorCode: String, success: Boolean) {
        if (saveReported) return
        saveReported = true
        // The state captured at save time wins over the live snapshot.
        val snapshot = savedEditState ?: analyticsSnapshot
        trackEvent(
            AnalyticsEvent.RELIGHTING_SAVE_RESULT,
            AnalyticsTracker.properties(
                "task_id", taskId,
                "result", if (success) "success" else "fail",
                "error_code", errorCode,
                "error_msg", message,
                "strength", snapshot.strength,
                "angle", snapshot.angle,
                "edit_count", editCount,
                "edit_type", if (isReEdit) "re_edit" else "first_time",
            ),
        )
    }

    /**
     * An unset start (0 or less) gives 0, and a negative span is clamped to 0.
     */
    private fun elapsedSince(startedAtMs: Long): Long =
        if (startedAtMs > 0L) (SystemClock.elapsedRealtime() - startedAtMs).coerceAtLeast(0L) else 0L

    companion object {
        private const val TAG = "PolaroidRelight"
        private const val EXTRA_PHOTO_DIR = "ai.ellalin.lumaq.extra.PHOTO_DIR"
        private const val EXTRA_RECORD_DB_ID = "ai.ellalin.lumaq.extra.RECORD_DB_ID"
        private const val EXTRA_PHOTO_ID = "ai.ellalin.lumaq.extra.PHOTO_ID"
        private const val EXTRA_IS_RE_EDIT = "ai.ellalin.lumaq.extra.IS_RE_EDIT"
        private const val EXTRA_RELIGHT_TASK_ID = "ai.ellalin.lumaq.extra.RELIGHT_TASK_ID"
        private const val EXTRA_WEIGLOW_DEBUG_RELIGHT = "ai.ellalin.lumaq.extra.WEIGLOW_DEBUG_RELIGHT"
        private const val EXTRA_DEBUG_RELIGHT_TEMPLATE = "ai.ellalin.lumaq.extra.DEBUG_RELIGHT_TEMPLATE"
        private const val EXTRA_DEBUG_PRESET_FILE = "ai.ellalin.lumaq.extra.DEBUG_PRESET_FILE"
        private const val JS_INTERFACE = "EllaLinNativeHost"
        /**
         * WebViewAssetLoader.DEFAULT_DOMAIN is the host the loader intercepts, so this URL is
         * served from the path handlers, never from the network.
         */
        private const val PAGE_URL = "https://" + WebViewAssetLoader.DEFAULT_DOMAIN + "/index.html"
        private const val REVEAL_TIMEOUT_MS = 30_000L
        private const val WEB_DISPOSE_TIMEOUT_MS = 1_500L
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

        /** The open relight page, for LumaQDebugService and the callbacks. */
        @JvmField
        var activeInstance: WeakReference<PolaroidRelightActivity>? = null

        /**
         * A blank message counts as missing: "  " also returns fallback.
         */
        @JvmStatic
        fun resolveErrorMessage(message: String?, fallback: String): String =
            if (message.isNullOrBlank()) fallback else message

        /** "timeout" for a timeout error code, else "failed". */
        @JvmStatic
        fun classifyTimeoutStatus(errorCode: String): String = if (errorCode.contains("timeout")) "timeout" else "failed"

        /**
         * Only one level of cause is checked, so a SocketTimeoutException wrapped twice maps to
         * fallback.
         */
        @JvmStatic
        fun mapThrowableToErrorCode(fallback: String, throwable: Throwable): String =
            if (throwable is SocketTimeoutException || throwable.cause is SocketTimeoutException) "network_timeout" else fallback

        /**
         * Example: prefix "save" with IOException("disk") gives "save:IOException:disk". With no
         * message it gives "save:IOException".
         */
        @JvmStatic
        fun buildErrorCode(prefix: String, throwable: Throwable): String =
            prefix + ":" + throwable.javaClass.simpleName + (throwable.message?.let { ":$it" } ?: "")

        /** A button of the mobile data prompt: the first answer wins and releases the waiting download. */
        @JvmStatic
        fun completeMobileDataPrompt(
            finished: AtomicBoolean,
            activity: PolaroidRelightActivity,
            result: AtomicReference<ConsentChoice?>,
            latch: CountDownLatch,
            choice: ConsentChoice,
            declined: Boolean,
        ) {
            // The first answer wins. A later call returns here without touching the result or the
            // latch.
            if (!finished.compareAndSet(false, true)) return
            // The result is set before the latch is counted down, so the waiting download thread
            // sees the choice when it wakes.
            result.set(choice)
            activity.mobileDataDialog = null
            activity.mobileDataPromptShowing = false
            latch.countDown()
            Logger.info(TAG, "mobile data prompt answered: choice=$choice, declined=$declined")
        }
    }
}
