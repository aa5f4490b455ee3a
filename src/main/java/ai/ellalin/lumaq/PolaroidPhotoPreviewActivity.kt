/*
 * Shows a full-screen, swipeable preview of stored polaroid records, with a controls layer that
 * fades in and out, a hold-to-compare view and a relight button gated by a face precheck. onCreate
 * sets up an edge-to-edge window and wires the pager and buttons. When the intent names an
 * existing image, onCreate shows it as a single page at once, then starts a background reload.
 * onRecordsLoaded accepts only the newest reload and hands off to refreshCurrentPage, which
 * updates the title, buttons and pager for currentIndex. Relight eligibility is read from
 * relightStates, which startRelightPrecheck moves to CHECKING before its background task runs.
 * onDestroy undoes the listeners, callbacks and receiver that onCreate and onStart set up.
 */
package ai.ellalin.lumaq

import app.filter.RecordLookup
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import android.content.Context
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.d_2
import androidx.compose.runtime.snapshots.f_2
import androidx.compose.runtime.snapshots.g_2
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updateLayoutParams
import androidx.media3.common.util.c_2
import androidx.recyclerview.widget.RecyclerView
import app.album2.CameraUtils
import app.camera6.CameraCategory
import app.camera6.CameraModeCatalog
import com.google.android.material.textfield.h_2
import app.imaging.ImageUtils
import common.RelightAvailability
import app.prefs.SharedPrefsCache
import eightbitlab.com.blurview.a_2
import app.gesture.PagerItem
import app.gesture.PhotoPager
import app.filter.ImageKind
import app.filter.PhotoFiles
import app.filter.PolaroidImageSelection
import app.filter.PolaroidRecord
import app.filter.PolaroidRecordStore
import app.camera3.BlockedState
import app.camera3.DeferredValueSupplier
import app.camera3.FilterDownloader
import app.camera3.PhotoPreviewClickListener
import app.camera3.PhotoPreviewRunnable
import app.camera3.ImageSaver
import preview.PrecheckPassed
import preview.PrecheckStart
import preview.PrecheckState
import preview.PrecheckWaiting
import app.camera3.PreviewAnimationEndListener
import app.camera3.PreviewCallback
import preview.RelightPrecheckTask
import app.camera3.ShareResultReceiver
import app.camera3.TouchHandler
import app.relight.FeatureState
import app.relight.LocalFaceParseAnalyzer
import app.relight.RelightFeatureGate
import app.relight.RelightMarker
import app.ui.common.OnResumedObserver
import app.postcard.StateHolder
import app.util.Logger
import app.util.ThreadPools
import java.io.File
import kotlin.math.max

/**
 * The invoke override makes this activity a listener in RelightFeatureGate.listeners, registered
 * in onCreate and removed in onDestroy.
 */
class PolaroidPhotoPreviewActivity : AppCompatActivity(), RelightMarker {
    lateinit var previewPager: RecyclerView
    lateinit var previewBackdrop: View
    lateinit var previewControlsLayer: View
    lateinit var previewTopBar: View
    lateinit var previewBottomActionContainer: View
    lateinit var previewBottomActionButtons: List<View>
    lateinit var titleLabel: TextView
    lateinit var relightButton: View
    lateinit var saveButton: View
    lateinit var compareButton: View
    /**
     * Null until onCreate creates it, so onResume checks it before reloading.
     */
    var recordStore: PolaroidRecordStore? = null
    var receiverRegistered = false
    /**
     * Index into records. It can briefly point past the end, so currentRecord range-checks it
     * rather than indexing directly.
     */
    var currentIndex = 0
    /**
     * Taken from the intent. It is searched for on every load, and when found its index replaces
     * currentIndex.
     */
    var initialRecordId: String? = null
    /**
     * False during the first onResume, which skips a reload because onCreate has already started
     * one.
     */
    var resumedOnce = false
    /**
     * Bumped by each reloadRecords. Only the load carrying the latest value is applied.
     */
    var reloadToken = 0
    /**
     * Keeps PHOTO_DETAIL_VIEW to at most one event per activity instance, however many reloads
     * finish.
     */
    var detailViewTracked = false
    var compareActive = false
    /**
     * Passed to each controls animation's end listener and bumped again in onDestroy, so an older
     * animation's token no longer matches.
     */
    var controlsAnimToken = 0

    val records = ArrayList<PolaroidRecord>()
    /**
     * Precheck state per record id. A missing key is read as IDLE everywhere, and entries are
     * never removed here.
     */
    val relightStates = linkedMapOf<String?, PrecheckState>()
    /**
     * Count per record id of relight check results still to report. reportPendingRelightResults
     * removes the entry and sends that many events.
     */
    val pendingRemovals = linkedMapOf<String, Int>()
    /**
     * Default category, used when the intent extra is absent or empty. It is passed to every
     * background reload.
     */
    var filterCategory = "__all__"
    var relightVisible = false
    lateinit var photoPager: PhotoPager
    /**
     * True only after onCreate shows the intent's image. refreshCurrentPage uses it once to splice
     * the loaded pages around that image, then clears it.
     */
    var pendingPagerReset = false
    var pendingSelection: PolaroidImageSelection? = null
    var preDrawAttached = false
    var preDrawListener: a_2? = null
    /**
     * enabled means the controls are hidden: animatePreviewControls fades to alpha 0 when it is
     * true and to 1 when it is false.
     */
    val controlsState = StateHolder()
    val photoFiles = PhotoFiles()
    val lazyDelegate = lazy(f_2<RecordLookup>(this, 13))
    /**
     * Assigned at the start of onCreate, sent dispatchResume on every onResume, and detached in
     * onDestroy.
     */
    lateinit var manualSavePromptResumeScheduler: OnResumedObserver
    /**
     * Registered at the end of onCreate and unregistered in onDestroy, guarded by
     * receiverRegistered.
     */
    val shareResultReceiver = ShareResultReceiver(this, 1)

    /**
     * Posted with a 900 ms delay by scheduleHideControls, and cancelled whenever the controls are
     * toggled, hidden or the page changes.
     */
    val hideControlsRunnable = PhotoPreviewRunnable(3, this)
    // Read by DispatchingRefFunction kinds 24 (zoom settled) and 25 (first frame of a selection).
    class ZoomState { var isZoomed = false }
    val zoomState = ZoomState()
    /**
     * Delegates to preDrawAttached, so reading or writing either one reads or writes the same
     * field.
     */
    var awaitingFirstFrame by ::preDrawAttached
    val pendingFrameSelection get() = pendingSelection
    /**
     * A reset zoom restarts the 900 ms auto-hide timer, as handlePreviewZoomSettled does for a
     * scale of 1.
     */
    fun onZoomReset() = scheduleHideControls()

    /**
     * Steps run in a set order: the window feature is requested and the window styled before
     * setContentView, the views are looked up after it, and the record store exists before
     * reloadRecords starts the first load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val canShow = DeferredValueSupplier(7)
        manualSavePromptResumeScheduler = OnResumedObserver(lifecycle, d_2(this, canShow, 10))
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        // Content draws behind the system bars, so every bar and cutout offset is applied by hand
        // in applyWindowInsets.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        window.navigationBarDividerColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            h_2.v(window)
        }
        // Light-appearance flags are false, so bar icons stay light over the dark preview. The
        // navigation bar is hidden and comes back only briefly after a swipe.
        val insetsController = WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.navigationBars())
        }
        // Legacy flags request the same sticky immersive, hide-navigation layout through the
        // deprecated API as well.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        setContentView(
            ImageUtils.wrapInBlurTarget(
                this,
                layoutInflater.inflate(R.layout.activity_polaroid_photo_preview, null),
            ),
        )
        previewBackdrop = findViewById(R.id.preview_backdrop)
        previewControlsLayer = findViewById(R.id.preview_controls_layer)
        previewTopBar = findViewById(R.id.preview_top_bar)
        previewBottomActionContainer = findViewById(R.id.preview_bottom_action_container)
        // applyWindowInsets gives every view in this list the same inset-based bottom margin.
        previewBottomActionButtons = listOf(
            findViewById(R.id.btn_preview_save),
            findViewById(R.id.btn_preview_relight),
            findViewById(R.id.btn_preview_frame),
            findViewById(R.id.btn_preview_share),
        )
        compareButton = findViewById(R.id.btn_preview_compare)
        previewPager = findViewById(R.id.preview_pager)
        // The first-page callback is wired only when the intent carries an initial image path, so
        // the backdrop fade in handlePhotoImageLoadFinished is only triggered in that flow.
        photoPager = PhotoPager(
            recyclerView = previewPager,
            onPageSettled = PreviewCallback(1, this) as (Int) -> Unit,
            onDragDismissProgress = FilterDownloader(this, 0) as (View, Float, Float) -> Unit,
            onDragDismissReleased = g_2(this, 5),
            onPhotoSingleTap = ::togglePreviewControlsVisibility,
            onPhotoPinchBegan = ::hidePreviewControls,
            onPhotoZoomSettled = ::handlePreviewZoomSettled,
            onFirstPageReady = if (intent.hasExtra(EXTRA_INITIAL_RENDERED_IMAGE_PATH)) {
                ::handlePhotoImageLoadFinished
            } else {
                null
            },
        )
        titleLabel = findViewById(R.id.preview_title)
        relightButton = findViewById(R.id.btn_preview_relight)
        saveButton = findViewById(R.id.btn_preview_save)
        initialRecordId = intent.getStringExtra(EXTRA_INITIAL_RECORD_ID)
        // orEmpty then ifEmpty turn both a missing extra and an empty string into "__all__".
        filterCategory = intent.getStringExtra(EXTRA_FILTER_CATEGORY).orEmpty().ifEmpty { "__all__" }
        val initialRenderedImagePath = intent.getStringExtra(EXTRA_INITIAL_RENDERED_IMAGE_PATH)
        // Runs only if the path names an existing regular file. Otherwise the pager stays empty
        // until records load.
        initialRenderedImagePath?.let(::File)?.takeIf(File::isFile)?.let { initialImage ->
            val initialSelection = PolaroidImageSelection(
                file = initialImage,
                mirrorHorizontal = intent.getBooleanExtra(EXTRA_INITIAL_RENDERED_IMAGE_MIRRORED, false),
            )
            titleLabel.text = intent.getStringExtra(EXTRA_INITIAL_TITLE).orEmpty()
            // No record is loaded yet, so visibility here depends only on the feature state.
            // updateRelightButton later also requires a current record.
            relightVisible = RelightFeatureGate.featureState == FeatureState.ENABLED
            relightButton.visibility = if (relightVisible) View.VISIBLE else View.GONE
            // These fields let refreshCurrentPage keep this single page in place and insert the
            // loaded pages around it.
            pendingPagerReset = true
            pendingSelection = initialSelection
            preDrawAttached = true
            // The listener is kept in preDrawListener so removePreDrawListener can detach it
            // later.
            val listener = a_2(this, 1)
            preDrawListener = listener
            previewPager.viewTreeObserver.addOnPreDrawListener(listener)
            photoPager.submitItems(0, listOf(initialSelection))
        }
        findViewById<View>(R.id.btn_preview_back).setOnClickListener(PhotoPreviewClickListener(6, this))
        findViewById<View>(R.id.btn_preview_share).setOnClickListener(PhotoPreviewClickListener(0, this))
        findViewById<View>(R.id.btn_preview_delete).setOnClickListener(PhotoPreviewClickListener(1, this))
        findViewById<View>(R.id.btn_preview_frame).setOnClickListener(PhotoPreviewClickListener(2, this))
        relightButton.setOnClickListener(PhotoPreviewClickListener(3, this))
        saveButton.setOnClickListener(PhotoPreviewClickListener(4, this))
        compareButton.setOnClickListener(PhotoPreviewClickListener(5, this))
        compareButton.setOnTouchListener(TouchHandler(this, 0))
        updateCompareButton()
        // Removed again in onDestroy, so feature-state callbacks stop with this activity.
        RelightFeatureGate.listeners.add(this)
        val previewRoot = findViewById<View>(R.id.preview_root)
        // Returns the insets unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(previewRoot) { _, insets ->
            applyWindowInsets(insets)
            insets
        }
        // Before attachment the root insets can be null, and applyWindowInsets then uses zero
        // offsets until real insets arrive.
        applyWindowInsets(ViewCompat.getRootWindowInsets(previewRoot))
        ViewCompat.requestApplyInsets(previewRoot)
        // Before the first layout the root insets may be null. This listener reapplies them when
        // the root's bounds change and is never removed.
        if (!previewRoot.isLaidOut || previewRoot.isLayoutRequested) {
            previewRoot.addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) return@addOnLayoutChangeListener
                ViewCompat.requestApplyInsets(view)
                applyWindowInsets(ViewCompat.getRootWindowInsets(view))
            }
        } else {
            ViewCompat.requestApplyInsets(previewRoot)
            applyWindowInsets(ViewCompat.getRootWindowInsets(previewRoot))
        }
        recordStore = PolaroidRecordStore(this)
        reloadRecords()
        // The receiver listens only for this app-specific action. On Android 13 and later it must
        // be registered with an export flag, and RECEIVER_NOT_EXPORTED accepts no broadcasts from
        // other apps.
        val shareResultFilter = IntentFilter("ai.ellalin.lumaq.action.POLAROID_SHARE_SAVE_SUCCEEDED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(shareResultReceiver, shareResultFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(shareResultReceiver, shareResultFilter)
        }
        receiverRegistered = true
    }

    override fun onDestroy() {
        // Bumping the token first means the cancelled animation's end listener holds an outdated
        // token. The listener is also cleared so it no longer references this activity.
        controlsAnimToken++
        previewControlsLayer.animate().cancel()
        previewControlsLayer.animate().setListener(null)
        removePreDrawListener()
        photoPager.release()
        ThreadPools.removeMainCallbacks(hideControlsRunnable)
        LocalFaceParseAnalyzer.reportReason("photo_preview_destroy")
        RelightFeatureGate.listeners.remove(this)
        // Clears any pending resume work and detaches the observer only if it is still observing,
        // so it is never removed twice.
        manualSavePromptResumeScheduler.pending = false
        if (manualSavePromptResumeScheduler.observing) {
            manualSavePromptResumeScheduler.observing = false
            manualSavePromptResumeScheduler.lifecycle.removeObserver(manualSavePromptResumeScheduler)
        }
        if (receiverRegistered) {
            unregisterReceiver(shareResultReceiver)
            receiverRegistered = false
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Every resume after the first reloads, so the list matches the store when the user comes
        // back to this screen.
        if (resumedOnce && recordStore != null) {
            reloadRecords()
        }
        // Runs on every resume, so the relight button follows the current record and feature
        // state, and may start a precheck.
        updateRelightButton()
        manualSavePromptResumeScheduler.dispatchResume()
        resumedOnce = true
    }

    override fun onStart() {
        super.onStart()
        // The controls auto-hide 900 ms after each start unless a precheck for the current record
        // is running.
        scheduleHideControls()
        RelightFeatureGate.initialize(applicationContext)
    }

    override fun onStop() {
        // Cancels the auto-hide so it cannot run while the activity is stopped.
        ThreadPools.removeMainCallbacks(hideControlsRunnable)
        LocalFaceParseAnalyzer.reportReason("photo_preview_stop")
        super.onStop()
    }

    private fun reloadRecords() {
        // The token is taken before the task starts. For example, if reloads 3 and 4 overlap and 3
        // finishes last, onRecordsLoaded(3, ...) returns early because reloadToken is already 4.
        val token = ++reloadToken
        ThreadPools.executeNamed(
            "polaroid-photo-preview-reload",
            c_2(this, filterCategory, token, 10),
        )
    }

    fun onRecordsLoaded(token: Int, items: List<PolaroidRecord>) {
        // Drops stale loads and results that arrive after the activity is finishing or gone.
        if (token != reloadToken || isFinishing || isDestroyed) {
            return
        }
        records.clear()
        records.addAll(items)
        // An empty result leaves nothing to show, so the activity closes.
        if (records.isEmpty()) {
            finish()
            return
        }
        val targetId = initialRecordId
        val matchedIndex = if (!targetId.isNullOrEmpty()) {
            // TextUtils.equals compares null-safely. indexOfFirst gives -1 when the id is absent,
            // which leads to the fallback below.
            records.indexOfFirst { TextUtils.equals(targetId, it.id) }
        } else {
            -1
        }
        // A matching initial id wins. Otherwise the old index is clamped to the new size: with 5
        // records and currentIndex 7 it becomes 4.
        currentIndex = when {
            matchedIndex >= 0 -> matchedIndex
            else -> currentIndex.coerceAtMost(records.size - 1)
        }
        if (!detailViewTracked) {
            detailViewTracked = true
            currentRecord()?.let { record ->
                AnalyticsTracker.trackWithProperties(
                    AnalyticsEvent.PHOTO_DETAIL_VIEW,
                    analyticsProperties(record),
                )
            }
        }
        refreshCurrentPage()
    }

    fun animatePreviewControls() {
        // Each run takes a new token, and the end listener receives it, so only the newest
        // animation's end is current.
        val token = ++controlsAnimToken
        previewControlsLayer.animate().cancel()
        // When showing, the layer is made visible before the fade-in starts. When hiding,
        // visibility is left unchanged here.
        if (!controlsState.enabled) {
            previewControlsLayer.visibility = View.VISIBLE
        }
        previewControlsLayer.animate()
            .alpha(if (controlsState.enabled) 0f else 1f)
            .setDuration(300L)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .setListener(PreviewAnimationEndListener(token, this))
            .start()
    }

    /**
     * Null insets count as zero on every side. Each edge uses the largest of the overlapping inset
     * types.
     */
    fun applyWindowInsets(insets: WindowInsetsCompat?) {
        val systemBarInsets = insets?.getInsets(WindowInsetsCompat.Type.systemBars()) ?: Insets.NONE
        val displayCutoutInsets = insets?.getInsets(WindowInsetsCompat.Type.displayCutout()) ?: Insets.NONE
        val systemGestureInsets =
            insets?.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures()) ?: Insets.NONE
        val topInset = max(systemBarInsets.top, displayCutoutInsets.top)
        // The bottom also considers mandatory gesture insets. For example, a 48 px navigation bar
        // with a 60 px gesture area gives bottomInset 60.
        val bottomInset = max(systemBarInsets.bottom, max(displayCutoutInsets.bottom, systemGestureInsets.bottom))

        val topBarHeight = resources.getDimensionPixelSize(R.dimen.polaroid_preview_navigation_height)
        val bottomActionContainerBarHeight = resources.getDimensionPixelSize(R.dimen.polaroid_preview_bottom_action_bar_height)
        val bottomActionContainerBottomPadding = resources.getDimensionPixelSize(R.dimen.polaroid_preview_bottom_action_bottom_margin)
        val bottomActionContainerTopPadding = resources.getDimensionPixelSize(R.dimen.polaroid_preview_bottom_action_container_top_padding)
        val compareGap = resources.getDimensionPixelSize(R.dimen.polaroid_preview_compare_share_gap)
        // The top padding pushes the bar's content below the status bar or cutout, and the bar
        // grows by the same amount so its content area keeps its height.
        previewTopBar.setPadding(0, topInset, 0, 0)
        previewTopBar.updateLayoutParams<ViewGroup.LayoutParams> {
            height = topBarHeight + topInset
        }
        previewBottomActionButtons.forEach { button ->
            (button.layoutParams as ViewGroup.MarginLayoutParams).apply {
                bottomMargin = bottomInset + bottomActionContainerBottomPadding
                // Assigning the params back makes the view pick up the changed margin.
                button.layoutParams = this
            }
        }
        previewBottomActionContainer.updateLayoutParams<ViewGroup.LayoutParams> {
            // The container spans top padding, bar height, bottom padding and the inset. For
            // example, 12 + 56 + 16 + 60 gives 144 px.
            height = bottomActionContainerTopPadding + bottomActionContainerBarHeight + bottomActionContainerBottomPadding + bottomInset
        }
        (compareButton.layoutParams as ViewGroup.MarginLayoutParams).apply {
            // Places the compare button one gap above the action bar. With bottomInset 60, padding
            // 16, bar 56 and gap 12, the margin is 144 px.
            bottomMargin = bottomInset + bottomActionContainerBottomPadding + bottomActionContainerBarHeight + compareGap
            compareButton.layoutParams = this
        }
    }

    val currentPrecheckState: PrecheckState
        get() {
            // Reports IDLE when there is no current record, as well as when the record has no
            // precheck entry yet.
            val recordId = currentRecord()?.id ?: return PrecheckState.IDLE
            return relightStates[recordId] ?: PrecheckState.IDLE
        }

    fun currentRecord(): PolaroidRecord? {
        val index = currentIndex
        // Gives null for an empty list or an index out of range, instead of throwing.
        return if (index >= 0 && index < records.size) records[index] else null
    }

    /**
     * Checks run in order and the first failure wins: record validity, the imported-photo switch,
     * the camera mode, then either the face precheck state or the filter output file.
     */
    fun relightAvailability(record: PolaroidRecord): RelightAvailability {
        val photoDir = record.photoDirectoryPath
        val recordId = record.id
        if (photoDir.isNullOrEmpty() || record.dbId <= 0L) {
            return BlockedState(R.string.relight_missing_negative, "invalid_record")
        }
        // Imported photos are only eligible when the remote switch allows them.
        val importAllowed = if (record.source == 1) {
            SharedPrefsCache.getBoolean("relight", "imported_image_relight_enabled", false)
        } else {
            true
        }
        if (!importAllowed) {
            return BlockedState(R.string.relight_imported_photo_unsupported, "imported_photo_blocked")
        }
        // Only Raw-category modes are restricted. Modes in any other category pass this check.
        val cameraMode = CameraModeCatalog.findFilter(record.cameraMode)
        if (cameraMode.category == CameraCategory.Raw && !RELIGHT_CAMERA_MODES.contains(cameraMode.id)) {
            return BlockedState(R.string.relight_unsupported_photo, "unsupported_camera_mode")
        }
        // By default the result follows the precheck. For example, FACE_FOUND without filter
        // output gives PrecheckWaiting while ImageSaver still has the record pending, and
        // missing_negative otherwise.
        if (!SharedPrefsCache.getBoolean("ai.lm.cam_view", "magic.relight.skipFaceDetection.enabled", false)) {
            val state = relightStates[recordId] ?: PrecheckState.IDLE
            val renderPending = ImageSaver.isPendingRecord(recordId)
            return when (state) {
                PrecheckState.IDLE -> PrecheckStart
                PrecheckState.CHECKING -> PrecheckWaiting
                PrecheckState.FACE_FOUND -> when {
                    hasFilterOutput(record) -> PrecheckPassed
                    renderPending -> PrecheckWaiting
                    else -> BlockedState(R.string.relight_missing_negative, "missing_negative")
                }
                PrecheckState.NO_FACE -> BlockedState(R.string.relight_no_face, "no_face")
                PrecheckState.FAILED -> BlockedState(R.string.relight_face_detection_failed, "precheck_failed")
            }
        } else if (!hasFilterOutput(record)) {
            return BlockedState(R.string.relight_missing_negative, "missing_negative")
        }
        return PrecheckPassed
    }

    /** RelightFeatureGate listener (main thread): the relight button follows the feature state. */
    override fun invoke(state: FeatureState) {
        updateRelightButton()
    }

    fun updateRelightButton() {
        // Hidden when the feature is off or there is no current record, and then the label is
        // reset to its idle text.
        relightVisible = RelightFeatureGate.featureState == FeatureState.ENABLED && currentRecord() != null
        relightButton.visibility = if (relightVisible) View.VISIBLE else View.GONE
        if (!relightVisible) {
            updateRelightButtonLabel(false)
            return
        }
        val state = currentPrecheckState
        updateRelightButtonLabel(state == PrecheckState.CHECKING)
        // Showing a record whose availability is PrecheckStart starts its face precheck
        // automatically. This happens only from IDLE, after every earlier check has passed.
        currentRecord()?.let { record ->
            if (relightAvailability(record) == PrecheckStart) {
                startRelightPrecheck(record)
            }
        }
    }

    fun updateCompareButton() {
        val record = currentRecord()
        // A record without usable creative output only dims the button. The button still receives
        // clicks, and startCompare returns early when there is no comparison source.
        val canCompare = photoFiles.hasUsableCreative(record)
        compareButton.alpha = if (canCompare) 1f else 0.45f
        compareButton.contentDescription = getString(
            if (canCompare) R.string.polaroid_compare_original else R.string.polaroid_compare_no_edits,
        )
    }

    fun togglePreviewControlsVisibility() {
        // Cancels a pending auto-hide so it cannot undo the user's toggle straight away.
        ThreadPools.removeMainCallbacks(hideControlsRunnable)
        controlsState.enabled = !controlsState.enabled
        animatePreviewControls()
    }

    fun handlePreviewZoomSettled(scale: Float) {
        // Zoomed in past 1x hides the controls. At 1x or below, the 900 ms auto-hide timer
        // restarts.
        if (scale > 1f) {
            hidePreviewControls()
        } else {
            scheduleHideControls()
        }
    }

    fun scheduleHideControls() {
        if (isFinishing || isDestroyed) {
            return
        }
        // While the current record's precheck is CHECKING the controls are left as they are, with
        // no auto-hide.
        if (currentPrecheckState == PrecheckState.CHECKING) {
            return
        }
        // Removing before posting keeps at most one pending auto-hide, so each call restarts the
        // 900 ms delay.
        ThreadPools.removeMainCallbacks(hideControlsRunnable)
        ThreadPools.postToMainDelayed(hideControlsRunnable, 900L)
    }

    fun updateRelightButtonLabel(isRelighting: Boolean) {
        // The button stays enabled in both states. Only its content description changes.
        relightButton.isEnabled = true
        relightButton.contentDescription = if (isRelighting) {
            getString(R.string.relight_face_analyzing)
        } else {
            getString(R.string.polaroid_relight)
        }
    }

    fun refreshCurrentPage() {
        val record = currentRecord() ?: return
        // A page change ends compare mode and cancels the pending auto-hide.
        compareActive = false
        ThreadPools.removeMainCallbacks(hideControlsRunnable)
        LocalFaceParseAnalyzer.reportReason("photo_preview_current_changed")
        titleLabel.text = titleFor(record)
        updateRelightButton()
        updateCompareButton()
        // selections has the same order and indices as records.
        val selections = records.map(PolaroidRecord::resolveFile)
        // When the pager still shows only the initial image and it matches the current record,
        // insert the other pages around it instead of resubmitting the whole list.
        val pageEntered = pendingPagerReset && run {
            val targetIndex = currentIndex
            val adapter = photoPager.adapter
            val pagerItems = selections.map { selection ->
                PagerItem(selection, selection.file.absolutePath, selection.file.lastModified())
            }
            // For example, with 5 records, currentIndex 2 and the pager holding one item equal to
            // pagerItems[2], items 0 and 1 are inserted before it and items 3 and 4 after it,
            // since trailingCount is 5 - 2 - 1 = 2.
            if (adapter.items.size == 1 && pagerItems.getOrNull(targetIndex) == adapter.items.single()) {
                adapter.items = pagerItems
                if (targetIndex > 0) {
                    adapter.notifyItemRangeInserted(0, targetIndex)
                }
                val trailingCount = pagerItems.size - targetIndex - 1
                if (trailingCount > 0) {
                    adapter.notifyItemRangeInserted(targetIndex + 1, trailingCount)
                }
                photoPager.scrollToIndex(targetIndex)
                true
            } else {
                false
            }
        }
        // Cleared whatever the outcome, so the splice is tried only on the first refresh after
        // onCreate.
        pendingPagerReset = false
        if (!pageEntered) {
            // When no splice was made, the whole list is resubmitted at the current index.
            pendingSelection = selections[currentIndex]
            photoPager.submitItems(currentIndex, selections)
        }
        // Preparing the comparison page now lets startCompare swap to it on the current page.
        preloadComparison(record)
        relightButton.post(PhotoPreviewRunnable(2, this))
    }

    fun handlePhotoImageLoadFinished(selection: PolaroidImageSelection) {
        // Posted so the fade starts after the current frame. When it ends the backdrop is hidden
        // and its drawable released.
        previewBackdrop.post {
            previewBackdrop.animate()
                .alpha(0f)
                .setDuration(250L)
                .withEndAction {
                    previewBackdrop.visibility = View.INVISIBLE
                    previewBackdrop.background = null
                }
                .start()
        }
    }

    fun preloadComparison(record: PolaroidRecord) {
        // The comparison source is opened only when the record has usable creative output, and is
        // preloaded with the COMPARISON kind.
        if (photoFiles.hasUsableCreative(record)) {
            photoFiles.openSourceForComparison(record)?.let { source ->
                val sourceFile = source.file
                photoPager.preloadPage(
                    PagerItem(source, sourceFile.absolutePath, sourceFile.lastModified(), ImageKind.COMPARISON),
                )
            }
        }
    }

    fun startCompare() {
        // Does nothing without a current record or a comparison source, and then compareActive
        // stays false.
        val record = currentRecord() ?: return
        val source = photoFiles.openSourceForComparison(record) ?: return
        compareActive = true
        AnalyticsTracker.trackWithProperties(
            AnalyticsEvent.PHOTO_COMPARE,
            analyticsProperties(record),
        )
        // The current page's image is replaced in place rather than moving the pager. endCompare
        // puts the display file back.
        photoPager.updateItem(
            position = currentIndex,
            item = source,
            purpose = ImageKind.COMPARISON,
        )
    }

    fun endCompare() {
        // The guard makes repeated end calls harmless and skips the swap when startCompare never
        // took effect.
        if (!compareActive) {
            return
        }
        compareActive = false
        val record = currentRecord() ?: return
        photoPager.updateItem(
            position = currentIndex,
            item = record.resolveFile(),
            purpose = ImageKind.DISPLAY,
        )
    }

    fun removePreDrawListener() {
        // The flag is cleared even when no listener is stored, which keeps awaitingFirstFrame
        // false from here on.
        preDrawAttached = false
        val listener = preDrawListener ?: return
        preDrawListener = null
        val observer = previewPager.viewTreeObserver
        // A ViewTreeObserver that is no longer alive throws on removal, so the listener is removed
        // only from a live one.
        if (observer.isAlive) {
            observer.removeOnPreDrawListener(listener)
        }
    }

    fun hidePreviewControls() {
        ThreadPools.removeMainCallbacks(hideControlsRunnable)
        // Sets the hidden state rather than toggling, so repeated pinches or zooms keep the
        // controls hidden.
        controlsState.enabled = true
        animatePreviewControls()
    }

    fun startRelightPrecheck(record: PolaroidRecord) {
        val recordId = record.id
        // Only an IDLE record starts a check, so a record is checked at most once unless its state
        // goes back to IDLE.
        if ((relightStates[recordId] ?: PrecheckState.IDLE) != PrecheckState.IDLE) {
            return
        }
        // With no photo directory nothing starts and the state stays IDLE.
        val photoDir = record.photoDirectoryPath?.let(::File) ?: return
        val dbId = record.dbId
        ThreadPools.removeMainCallbacks(hideControlsRunnable)
        // CHECKING is set before the task is queued, so later updateRelightButton calls do not
        // launch a second check, and scheduleHideControls stops auto-hiding.
        relightStates[recordId] = PrecheckState.CHECKING
        updateRelightButtonLabel(true)
        Logger.info(
            "PolaroidPhotoPreview",
            "relight entry perf accepted: recordId=$recordId, dbId=$dbId, photoDir=${photoDir.absolutePath}",
        )
        ThreadPools.executeNamed(
            "polaroid-relight-precheck",
            RelightPrecheckTask(this, dbId, photoDir, recordId, record),
        )
    }

    fun reportPendingRelightResults(recordId: String, result: String, reason: String) {
        // Removing the entry means these results are reported only once. A record no longer in the
        // list is passed as null.
        val count = pendingRemovals.remove(recordId) ?: 0
        val record = records.find { it.id == recordId }
        repeat(count) {
            trackRelightCheckResult(record, result, reason)
        }
    }

    fun trackRelightCheckResult(record: PolaroidRecord?, result: String, reason: String) {
        // Any result other than "success" is reported as blocked. For example, "failed" with
        // "missing_negative" becomes blocked / invalid_photo, while "success" always reports
        // reason "none".
        val resultValue = if (result == "success") {
            "success"
        } else {
            "blocked"
        }
        val reasonValue = if (resultValue == "success") {
            "none"
        } else {
            when (reason) {
                "chip_unsupported" -> "chip_unsupported"
                "imported_photo_blocked",
                "no_normal_map",
                "invalid_record",
                "unsupported_camera_mode",
                "missing_negative",
                -> "invalid_photo"
                "precheck_failed",
                "no_record",
                "feature_disabled",
                -> "system_error"
                "no_face" -> "no_face"
                else -> "unknown"
            }
        }
        val recordDir = record?.photoDirectoryPath?.let(::File)
        // Device properties come first, and the result and reason are merged into them, so both
        // sets go out in one event.
        val deviceProps = CameraUtils.buildDeviceProperties(this, recordDir)
        val relightProps = AnalyticsTracker.buildProperties(
            "result", resultValue,
            "reason", reasonValue,
        )
        val merged = deviceProps.mergeEventProperties(relightProps as Map<String, Any?>)
        AnalyticsTracker.trackWithProperties(AnalyticsEvent.RELIGHTING_CHECK_RESULT, merged)
    }

    companion object {

        /**
         * Intent extra keys that onCreate reads to choose the initial record, image, title and
         * category.
         */
        private const val EXTRA_INITIAL_RECORD_ID = "initial_record_id"
        private const val EXTRA_INITIAL_RENDERED_IMAGE_PATH = "polaroid_preview_initial_rendered_image_path"
        private const val EXTRA_INITIAL_RENDERED_IMAGE_MIRRORED = "polaroid_preview_initial_rendered_image_mirrored"
        private const val EXTRA_INITIAL_TITLE = "polaroid_preview_initial_title"
        private const val EXTRA_FILTER_CATEGORY = "filter_category"

        /** Raw camera modes that still allow relight. */
        val RELIGHT_CAMERA_MODES = setOf("cm_002", "cm_003", "cm_004")

        fun analyticsProperties(record: PolaroidRecord) = AnalyticsTracker.buildProperties(
            "filter_id", record.cameraMode?.takeIf { it.isNotEmpty() } ?: record.cameraCategory.orEmpty(),
            "photo_id", record.id,
        )

        fun trackRelightEntryResult(record: PolaroidRecord, result: String, errorCode: String) {
            val filterId = record.cameraMode?.takeIf { it.isNotEmpty() } ?: record.cameraCategory.orEmpty()
            AnalyticsTracker.trackWithProperties(
                AnalyticsEvent.RELIGHTING_ENTRY_RESULT,
                AnalyticsTracker.buildProperties(
                    "filter_id", filterId,
                    "photo_id", record.id,
                    "result", result,
                    "error_code", errorCode,
                ),
            )
        }

        fun titleFor(record: PolaroidRecord): String {
            // Same fallback as the analytics filter_id. For example, a record with no mode but
            // category "x" gets the title "# " plus the name CameraModeCatalog finds for "x".
            val code = (record.cameraMode?.takeIf { it.isNotEmpty() } ?: record.cameraCategory).orEmpty()
            return if (code.isNotEmpty()) {
                "# ${CameraModeCatalog.findFilter(code).name}"
            } else {
                ""
            }
        }

        fun hasFilterOutput(record: PolaroidRecord): Boolean {
            // An explicit output path is used even when that file is missing or empty, and there
            // is no fallback then. Only a null path falls back to filter_output.jpg in the photo
            // directory, and with neither the result is false.
            val filterOutput = record.filterOutputImagePath?.let(::File)
                ?: File(record.photoDirectoryPath ?: return false, "filter_output.jpg")
            return filterOutput.exists() && filterOutput.isFile && filterOutput.length() > 0
        }

        fun hasRelightOutput(record: PolaroidRecord): Boolean {
            // Unlike hasFilterOutput, an explicit path that is not a non-empty file falls through
            // to relight.png in the photo directory.
            val relightOutput = record.relightImagePath?.let(::File)?.takeIf(::isNonEmptyFile)
                ?: record.photoDirectoryPath?.let { File(it, "relight.png") }?.takeIf(::isNonEmptyFile)
            return relightOutput != null
        }

        fun isNonEmptyFile(file: File): Boolean = file.isFile && file.length() > 0L
    }
}
