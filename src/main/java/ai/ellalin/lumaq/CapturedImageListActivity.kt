/*
 * Shows captured polaroid records either as a three-column grid or as a single large page driven
 * by ThumbnailBar, with a multi-select mode for saving, sharing and deleting. Records are loaded
 * from PolaroidRecordStore on a named background pool. applyRecords then rebuilds visibleRecords
 * from allRecords, picks the display mode and the large-page id, prunes the selection and
 * refreshes every view. Counters such as activityGeneration, selectionActionToken and
 * observerGeneration are bumped so that loads, exports and observers already started can be told
 * apart from newer ones. initView must run before any UI helper, because most helpers dereference
 * lateinit views.
 */
package ai.ellalin.lumaq

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.d_2
import androidx.compose.ui.platform.ComposeView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.inputmethod.TaggedCallbackAdapter
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.album.PolaroidAlbumAdapter
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.camera3.ActivityRunnable
import app.camera3.AlbumTask
import app.camera3.CallbackDispatcher
import app.camera3.CapturedImageListClickListener
import app.camera3.CapturedListFunction
import app.camera3.ImageFilterFunction
import app.camera3.OverscrollEffectFactory
import app.camera3.ShareResultReceiver
import app.camera6.CameraModeCatalog
import app.camera6.CameraModeDefinition
import app.ui.common.OnResumedObserver
import app.filter.PhotoFiles
import app.filter.RelightEntryChecker
import app.filter.LoadTicket
import app.filter.PolaroidRecord
import app.filter.PolaroidRecordStore
import app.filter.SessionUtil
import app.filter.RecordLookup
import app.gallery.FilterPanelTapListener
import app.gallery.GalleryRecordUpdater
import app.gesture.ThumbnailBar
import app.gesture.ViewMode
import app.image.DispatchingRefFunction
import app.imaging.ImageUtils
import app.platform.InsetsPaddingListener
import app.render.FunctionAdapter
import app.lumaq.support.LumaUtils
import app.util.Logger
import app.util.ThreadPools
import app.util.ToastUtils

import com.google.android.material.textfield.h_2

import eightbitlab.com.blurview.BlurTarget
import eightbitlab.com.blurview.BlurView

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID

class CapturedImageListActivity : AppCompatActivity() {
    lateinit var loader: PolaroidRecordStore
    /**
     * Full list as last loaded. It is the source for visibleRecords and is searched first by
     * recordLookup.
     */
    val allRecords = ArrayList<PolaroidRecord>()
    /**
     * Records actually shown. In LARGE mode this is all of allRecords; in GRID mode it is
     * allRecords filtered by the grid predicate. The adapter keeps its own list, which
     * insertRecord updates alongside this one.
     */
    val visibleRecords = ArrayList<PolaroidRecord>()
    /**
     * Insertion order is kept, so selectedRecords returns records in the order the user picked
     * them. Ids that leave visibleRecords are pruned by applyRecords and insertRecord.
     */
    val selectedRecordIds = LinkedHashSet<String>()
    lateinit var recyclerView: RecyclerView
    lateinit var titleCameraIconView: ImageView
    lateinit var titleTextView: TextView
    lateinit var largeModeTitleView: TextView
    lateinit var adapter: PolaroidAlbumAdapter
    lateinit var selectionCountText: TextView
    lateinit var selectionSelectAllButton: TextView
    lateinit var selectButton: ImageButton
    lateinit var selectionActionBar: View
    lateinit var selectionSaveButton: View
    lateinit var selectionShareButton: View
    lateinit var backButton: View
    lateinit var modeToggleButton: ImageButton
    lateinit var shootButton: View
    lateinit var largeModeComposeView: ComposeView
    lateinit var largeModeController: ThumbnailBar
    lateinit var filterOverlay: View
    lateinit var albumFilterPanel: BlurView
    lateinit var filterOptions: LinearLayout
    /**
     * Created in onCreate and resumed from onResume. onDestroy detaches it by hand, clearing
     * pending and removing it from the lifecycle.
     */
    lateinit var manualSavePromptResumeScheduler: OnResumedObserver
    /**
     * "__all__" and "__unknown__" are sentinel keys handled by titleFor; any other value is
     * resolved through findFilterByKey.
     */
    var selectedFilter = "__all__"
    var selectionMode = false
    /**
     * Chosen once, on the first applyRecords, and forced back to GRID whenever there are no
     * visible records.
     */
    var displayMode = ViewMode.GRID
    /**
     * Stays false until the first applyRecords. That first call chooses the initial mode and opens
     * the large page on the last record.
     */
    var recordsInitialized = false
    /**
     * Kept only while its record is still in visibleRecords; otherwise it falls back to the first
     * visible record's id, or null when the list is empty.
     */
    var largePhotoId: String? = null
    /**
     * Every applyRecords resets this to false, so a reload always ends any comparison.
     */
    var largeComparisonActive = false
    // Bumped on every large-page change so work started for the previous selection can tell it is stale.
    var selectionVersion = 0
    // Comparison state of the large page; cleared when the page changes.
    var largeComparison: Any? = null
    /**
     * While true, applyRecords skips posting its follow-up AlbumTask.
     */
    var layoutSettling = false
    /**
     * Holds the record id, adapter position and pixel top offset. updateSelectionUi applies it
     * once the grid is shown outside selection mode, then clears it.
     */
    var pendingRestoreScroll: Triple<String, Int, Int>? = null
    /**
     * Guards unregisterReceiver in onDestroy, so it runs only after initData has registered the
     * receiver.
     */
    var receiverRegistered = false
    /**
     * applyRecords posts its follow-up task only when this is true.
     */
    var activityActive = false
    var initialLoadInProgress = false
    var reloadPending = false
    /**
     * Incremented by each loadRecords and by onDestroy. Each load runnable is handed the value
     * that was current when it started.
     */
    @Volatile var activityGeneration = 0
    // Incremented to invalidate a running save or share export.
    @Volatile var selectionActionToken = 0
    /**
     * Set while a save or share runs; cancelSelectionAction and isSelectionActionCurrent both
     * depend on it, and enableSaveActions clears it.
     */
    var saveActionInProgress = false
    /**
     * Incremented by unbindObserver each time the observer ticket is cancelled.
     */
    var observerGeneration = 0
    var registeredObserver: LoadTicket? = null
    var deleteInProgress = false
    var pendingCount = 0
    var cachedLabel: String? = null
    /**
     * startLargeComparison uses this to refuse comparison for records without a usable creative.
     */
    val compareSupport = PhotoFiles()
    val relightEntryChecker = lazy { RelightEntryChecker() }
    /**
     * Looks in allRecords first and asks the loader only on a miss, so a miss requires initData to
     * have run.
     */
    val recordLookup by lazy { RecordLookup { id -> allRecords.firstOrNull { it.id == id } ?: loader.getRecord(id) } }
    /**
     * Registered in initData for the two share broadcast actions and unregistered in onDestroy.
     */
    val shareResultReceiver = ShareResultReceiver(this, 0)
    /**
     * Added to SessionUtil.listeners in onResume, where addIfAbsent prevents a duplicate on
     * repeated resumes, and removed in onPause.
     */
    val recordListener = GalleryRecordUpdater(this, 1)
    /**
     * requestWindowFeature has to come before setContentView. The window is laid out edge to edge:
     * decor insets are not fitted, the navigation bar is hidden and comes back on swipe, and
     * legacy immersive-sticky flags are also set. requestApplyInsets forces a first insets pass
     * onto the root container's padding listener. initView runs before initData, so the views
     * exist before loading starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) { Logger.info(TAG, "onCreate:"); super.onCreate(savedInstanceState); val canShow = CapturedListFunction(this, 2); manualSavePromptResumeScheduler = OnResumedObserver(lifecycle, d_2(this, canShow, 10) as () -> Unit); requestWindowFeature(Window.FEATURE_NO_TITLE); val window = this.window; window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); WindowCompat.setDecorFitsSystemWindows(window, false); window.statusBarColor = 0xFF121218.toInt(); window.navigationBarColor = Color.TRANSPARENT; window.navigationBarDividerColor = Color.TRANSPARENT; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) h_2.v(window); WindowCompat.getInsetsController(window, window.decorView).apply { isAppearanceLightStatusBars = false; isAppearanceLightNavigationBars = false; systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE; hide(WindowInsetsCompat.Type.navigationBars()) }; window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); setContentView(R.layout.activity_captured_image_list); val rootContainer = findViewById<View>(R.id.root_container); ViewCompat.setOnApplyWindowInsetsListener(rootContainer, InsetsPaddingListener(1)); ViewCompat.requestApplyInsets(rootContainer); initView(); initData() }
    /**
     * Back closes the filter overlay first, then leaves selection mode, and only then falls
     * through to the default behaviour.
     */
    override fun onBackPressed() { if (filterOverlay.isVisible) hideFilterOverlay() else if (selectionMode) exitSelectionMode() else super.onBackPressed() }
    /**
     * Every click listener is wired here, and the grid uses three columns. ThumbnailBar receives
     * callbacks for page settled, thumbnail selected, comparison start, stop and toggle, page
     * actions, and finishing by swipe. The closing updateSelectionUi runs with an empty
     * visibleRecords, so the grid is shown and the mode toggle is hidden.
     */
    private fun initView() { Logger.info(TAG, "initView:"); backButton = findViewById(R.id.btn_back); backButton.setOnClickListener(CapturedImageListClickListener(this, 0)); modeToggleButton = findViewById(R.id.btn_album_mode_toggle); modeToggleButton.setOnClickListener(CapturedImageListClickListener(this, 2)); shootButton = findViewById(R.id.btn_album_shoot); shootButton.setOnClickListener(CapturedImageListClickListener(this, 3)); selectionSelectAllButton = findViewById(R.id.btn_selection_select_all); selectionSelectAllButton.setOnClickListener(CapturedImageListClickListener(this, 4)); selectButton = findViewById(R.id.btn_album_select); selectButton.setOnClickListener(CapturedImageListClickListener(this, 5)); selectionCountText = findViewById(R.id.tv_selection_count); selectionActionBar = findViewById(R.id.selection_action_bar); selectionSaveButton = findViewById(R.id.btn_selection_save); selectionSaveButton.setOnClickListener(CapturedImageListClickListener(this, 6)); selectionShareButton = findViewById(R.id.btn_selection_share); selectionShareButton.setOnClickListener(CapturedImageListClickListener(this, 7)); findViewById<View>(R.id.btn_selection_delete).setOnClickListener(CapturedImageListClickListener(this, 8)); titleCameraIconView = findViewById(R.id.iv_title_camera_icon); titleTextView = findViewById(R.id.tv_title); largeModeTitleView = findViewById(R.id.tv_large_mode_title); filterOverlay = findViewById(R.id.album_filter_overlay); albumFilterPanel = findViewById(R.id.album_filter_panel); filterOptions = findViewById(R.id.album_filter_options_container); albumFilterPanel.setupWith(findViewById<BlurTarget>(R.id.album_blur_target)).setFrameClearDrawable(window.decorView.background).setBlurRadius(30f).setBlurAutoUpdate(true); albumFilterPanel.setOverlayColor(Color.TRANSPARENT); albumFilterPanel.clipToOutline = true; filterOverlay.setOnClickListener(CapturedImageListClickListener(this, 9)); albumFilterPanel.setOnClickListener(FilterPanelTapListener(1)); findViewById<View>(R.id.btn_album_title).setOnClickListener(CapturedImageListClickListener(this, 1)); recyclerView = findViewById(R.id.recycler_view); recyclerView.layoutManager = GridLayoutManager(this, 3); recyclerView.edgeEffectFactory = OverscrollEffectFactory(); adapter = PolaroidAlbumAdapter().also { it.onItemClick = TaggedCallbackAdapter(this, 22) }; recyclerView.adapter = adapter; largeModeComposeView = findViewById(R.id.album_large_mode_compose); largeModeController = ThumbnailBar(largeModeComposeView, DispatchingRefFunction(1, this, CapturedImageListActivity::class.java, "handleLargePageSettled", "handleLargePageSettled(Ljava/lang/String;)V", 0, 18) as (String) -> Unit, DispatchingRefFunction(1, this, CapturedImageListActivity::class.java, "handleLargeThumbnailSelected", "handleLargeThumbnailSelected(Ljava/lang/String;)V", 0, 19) as (String) -> Unit, DispatchingRefFunction(1, this, CapturedImageListActivity::class.java, "startLargeComparison", "startLargeComparison(Ljava/lang/String;)V", 0, 20) as (String) -> Unit, CallbackDispatcher(0, this, CapturedImageListActivity::class.java, "stopLargeComparison", "stopLargeComparison()V", 0, 0) as () -> Unit, DispatchingRefFunction(1, this, CapturedImageListActivity::class.java, "toggleLargeComparison", "toggleLargeComparison(Ljava/lang/String;)V", 0, 21) as (String) -> Unit, FunctionAdapter(2, this, CapturedImageListActivity::class.java, "handleLargeAction", "handleLargeAction(Ljava/lang/String;Ljava/lang/String;)V", 0, 8) as (String, String) -> Unit, CallbackDispatcher(0, this, CapturedImageListActivity::class.java, "finishFromLargeSwipe", "finishFromLargeSwipe()V", 0, 1) as () -> Unit); updateSelectionUi() }
    /**
     * No reload happens while selection mode is on, so the visible list and the selection stay as
     * they are during selecting.
     */
    override fun onResume() { super.onResume(); SessionUtil.listeners.addIfAbsent(recordListener); if (::loader.isInitialized && !selectionMode) loadRecords(); manualSavePromptResumeScheduler.dispatchResume() }
    /**
     * Cancels any save or share in progress, cancels the observer ticket and detaches the session
     * listener before the activity leaves the foreground.
     */
    override fun onPause() { super.onPause(); cancelSelectionAction(); unbindObserver(); SessionUtil.listeners.remove(recordListener) }
    /**
     * The generation bump marks any load that is still running as stale.
     */
    override fun onDestroy() { activityGeneration++; cancelSelectionAction(); unbindObserver(); val scheduler = manualSavePromptResumeScheduler; scheduler.pending = false; if (scheduler.observing) { scheduler.observing = false; scheduler.lifecycle.removeObserver(scheduler) }; if (receiverRegistered) { unregisterReceiver(shareResultReceiver); receiverRegistered = false }; super.onDestroy() }
    /**
     * The loading indicator stays visible and the empty-state view stays hidden until records are
     * applied. On API 33 and above, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
     */
    private fun initData() { Logger.info(TAG, "initData:"); loader = PolaroidRecordStore(this); findViewById<View>(R.id.iv_loading).isVisible = true; findViewById<View>(R.id.tv_empty_state).isGone = true; val filter = IntentFilter().apply { addAction("ai.ellalin.lumaq.action.POLAROID_SHARE_SAVE_SUCCEEDED"); addAction("ai.ellalin.lumaq.action.POLAROID_SHARE_TARGET_CHOSEN") }; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(shareResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED) else registerReceiver(shareResultReceiver, filter); receiverRegistered = true }
    /**
     * Does nothing before initData has created the loader. Each call takes a fresh generation and
     * hands it to the load runnable.
     */
    fun loadRecords() { if (!::loader.isInitialized) return; initialLoadInProgress = true; activityGeneration++; val generation = activityGeneration; ThreadPools.executeNamed("lumaq.polaroid.album.load", ActivityRunnable(generation, this, 3)) }
    /**
     * On the first call with five records, the mode becomes LARGE and the large page opens on the
     * fifth record. A later GRID call whose filter matches nothing leaves the list empty, keeps
     * GRID and sets largePhotoId to null. A saved scroll takes priority over scrollToEnd. The
     * follow-up task is posted on whichever view is currently shown.
     */
    fun applyRecords(savedScroll: Triple<String, Int, Int>?, scrollToEnd: Boolean) { val wasInitialized = recordsInitialized; if (!wasInitialized) { displayMode = if (allRecords.isEmpty()) ViewMode.GRID else ViewMode.LARGE; recordsInitialized = true }; visibleRecords.clear(); val matchesGridFilter = ImageFilterFunction(this, 1); visibleRecords.addAll(if (displayMode == ViewMode.LARGE) allRecords else allRecords.filter { matchesGridFilter(it) == true }); if (visibleRecords.isEmpty()) displayMode = ViewMode.GRID; largePhotoId = if (!wasInitialized && displayMode == ViewMode.LARGE) visibleRecords.lastOrNull()?.id else (largePhotoId?.takeIf { id -> visibleRecords.any { record -> record.id == id } } ?: visibleRecords.firstOrNull()?.id); largeComparisonActive = false; selectedRecordIds.retainAll(visibleRecords.map { it.id }.toSet()); adapter.setRecords(visibleRecords); adapter.setSelectedRecords(selectedRecordIds.toList(), false); adapter.refreshVisibleItems(recyclerView); findViewById<View>(R.id.tv_empty_state).isVisible = visibleRecords.isEmpty(); if (savedScroll != null) restoreScroll(savedScroll) else if (scrollToEnd && visibleRecords.isNotEmpty()) recyclerView.scrollToPosition(visibleRecords.size - 1); updateTitle(); updateSelectAllButton(); updateSelectionCount(); updateSelectionUi(); if (!layoutSettling && activityActive) { (if (displayMode == ViewMode.LARGE) largeModeComposeView else recyclerView).post(AlbumTask(this, 0)) } }
    /**
     * Applies only to the record currently on the large page. It needs that record to be found and
     * to have a usable creative; it then logs analytics and pushes the comparison state.
     */
    fun startLargeComparison(photoId: String) { if (displayMode != ViewMode.LARGE || photoId != largePhotoId) return; val record = recordLookup.findRecord(photoId) ?: return; if (!compareSupport.hasUsableCreative(record)) return; largeComparisonActive = true; AnalyticsTracker.trackWithProperties(AnalyticsEvent.ALBUM_COMPARE, recordAnalyticsProperties(record)); largeModeController.setState(photoId, visibleRecords.toList(), true) }
    /**
     * Does nothing unless a comparison is active.
     */
    fun stopLargeComparison() { if (!largeComparisonActive) return; largeComparisonActive = false; largeModeController.setState(largePhotoId, visibleRecords.toList(), false) }
    /**
     * The large view is shown only in LARGE mode, with content and outside selection mode. The
     * viewport's top anchor switches between the back button and the description, and layoutParams
     * is reassigned only when the anchor actually changes. In large mode the select button becomes
     * delete and stays disabled while a delete is running.
     */
    fun updateSelectionUi() { if (!::modeToggleButton.isInitialized) return; val emptyContent = visibleRecords.isEmpty(); val largeVisible = displayMode == ViewMode.LARGE && !emptyContent && !selectionMode; modeToggleButton.apply { isVisible = !selectionMode && !emptyContent; setImageResource(if (largeVisible) R.drawable.album_mode_grid else R.drawable.album_mode_large); contentDescription = getString(if (largeVisible) R.string.polaroid_album_switch_to_grid else R.string.polaroid_album_switch_to_large) }; recyclerView.isGone = largeVisible; largeModeComposeView.isVisible = largeVisible; findViewById<View>(R.id.album_content_viewport).run { val anchor = if (largeVisible) R.id.btn_back else R.id.tv_recent_deleted_description; val params = layoutParams as ConstraintLayout.LayoutParams; if (params.topToBottom != anchor) { params.topToBottom = anchor; layoutParams = params } }; findViewById<View>(R.id.btn_album_title).isGone = largeVisible; largeModeTitleView.isVisible = largeVisible; if (largeVisible) { selectButton.setImageResource(R.drawable.figma_album_delete); selectButton.contentDescription = getString(R.string.polaroid_delete); selectButton.isEnabled = !deleteInProgress; shootButton.isGone = true; selectionActionBar.isGone = true; largeModeController.setState(largePhotoId, visibleRecords.toList(), largeComparisonActive) } else { selectButton.setImageResource(if (selectionMode) R.drawable.figma_album_close else R.drawable.icons_multiple_choice); selectButton.contentDescription = getString(if (selectionMode) R.string.polaroid_cancel_select else R.string.polaroid_select); selectButton.isEnabled = true; shootButton.isGone = selectionMode; selectionActionBar.isVisible = selectionMode; if (!selectionMode) pendingRestoreScroll?.let(::restoreScroll).also { pendingRestoreScroll = null } }; updateTitle() }
    fun updateSelectionCount() { if (::selectionCountText.isInitialized) selectionCountText.text = getString(R.string.polaroid_selected_count, selectedRecordIds.size) }
    /**
     * Shows "cancel select all" only when the list is non-empty and every visible id is selected;
     * an empty list keeps "select all".
     */
    fun updateSelectAllButton() { selectionSelectAllButton.setText(if (visibleRecords.isNotEmpty() && selectedRecordIds.containsAll(visibleRecords.map(PolaroidRecord::id))) R.string.polaroid_cancel_select_all else R.string.polaroid_select_all) }
    /**
     * Keeps the order of selection and drops any selected id that is no longer visible.
     */
    fun selectedRecords(): ArrayList<PolaroidRecord> { val recordsById = visibleRecords.associateBy { it.id }; return selectedRecordIds.mapNotNullTo(ArrayList()) { recordsById[it] } }
    /**
     * Falls back to the raw key when no active filter matches it.
     */
    fun titleFor(filter: String): String { if (filter == "__all__") return getString(R.string.polaroid_all_photos); if (filter == "__unknown__") return getString(R.string.polaroid_unknown); return findFilterByKey(filter)?.name ?: filter }
    /**
     * In large mode the title is "# " plus the filter name, taken from cameraMode or else
     * cameraCategory, with blank values skipped. It stays empty when neither is set. In grid mode
     * getIdentifier returns 0 for a missing drawable, and the icon is then hidden.
     */
    fun updateTitle() { if (displayMode == ViewMode.LARGE) { val record = largePhotoId?.let { id -> visibleRecords.firstOrNull { it.id == id } }; val title = record?.let { current -> (current.cameraMode?.takeIf(String::isNotBlank) ?: current.cameraCategory?.takeIf(String::isNotBlank))?.let { "# " + CameraModeCatalog.findFilter(it).name } ?: "" }; largeModeTitleView.text = title ?: ""; titleTextView.text = ""; titleCameraIconView.isGone = true; findViewById<View>(R.id.iv_title_chevron).isGone = true; return }; largeModeTitleView.text = ""; titleTextView.text = titleFor(selectedFilter); findViewById<View>(R.id.iv_title_chevron).isVisible = true; val filter = findFilterByKey(selectedFilter); if (filter == null) { titleCameraIconView.isGone = true; return }; val iconRes = resources.getIdentifier(filter.iconAssetName, "drawable", packageName); if (iconRes != 0) titleCameraIconView.setImageResource(iconRes); titleCameraIconView.isVisible = iconRes != 0 }
    /**
     * Fades the overlay out over 140 ms and runs AlbumTask when the fade ends.
     */
    fun hideFilterOverlay() { if (filterOverlay.isVisible.not()) return; filterOverlay.animate().alpha(0f).setDuration(140).withEndAction(AlbumTask(this, 1)).start() }
    fun enableSaveActions() { saveActionInProgress = false; selectionSaveButton.isEnabled = true; selectionShareButton.isEnabled = true }
    /**
     * Bumping the token makes exportShareUris return null at its next record and makes
     * isSelectionActionCurrent false for any earlier token.
     */
    fun cancelSelectionAction() { if (!saveActionInProgress) return; selectionActionToken++; enableSaveActions() }
    /**
     * The mode toggle is hidden when there are no visible records. The adapter's selection is
     * cleared together with the local set.
     */
    fun exitSelectionMode() { cancelSelectionAction(); selectionMode = false; selectedRecordIds.clear(); backButton.isVisible = true; modeToggleButton.isGone = visibleRecords.isEmpty(); shootButton.isVisible = true; selectionSelectAllButton.isGone = true; selectButton.setImageResource(R.drawable.icons_multiple_choice); selectButton.contentDescription = getString(R.string.polaroid_select); selectionActionBar.isGone = true; adapter.selectionEnabled = false; adapter.setSelectedRecords(null, false); adapter.refreshVisibleItems(recyclerView); updateSelectionCount() }
    /**
     * Returns the id, position and pixel top of the first visible item. It returns null when there
     * is no grid layout manager or no laid-out item.
     */
    fun captureScroll(): Triple<String, Int, Int>? { val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return null; val position = layoutManager.findFirstVisibleItemPosition(); if (position == RecyclerView.NO_POSITION) return null; val record = visibleRecords.getOrNull(position) ?: return null; return Triple(record.id, position, layoutManager.findViewByPosition(position)?.top ?: 0) }
    /**
     * Uses the record's current index when its id is still present; otherwise it clamps the old
     * position. For example, a saved position of 12 in a list that now has 8 records scrolls to
     * index 7.
     */
    fun restoreScroll(saved: Triple<String, Int, Int>) { if (visibleRecords.isEmpty()) return; val (id, position, offset) = saved; val target = visibleRecords.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: position.coerceAtMost(visibleRecords.lastIndex); (recyclerView.layoutManager as? GridLayoutManager)?.scrollToPositionWithOffset(target, offset) }
    fun currentLargeRecord(): PolaroidRecord? { val photoId = largePhotoId ?: return null; return visibleRecords.firstOrNull { it.id == photoId } }
    /**
     * Adding 0.5 rounds to the nearest pixel: 10 dp at a density of 2.625 gives 26.25 + 0.5 =
     * 26.75, which becomes 26.
     */
    fun dpToPx(dp: Float): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()
    /**
     * Scrolling to the end happens only when the list could not scroll further down before the
     * insert, that is, when it was at the bottom. The adapter position is clamped, because the
     * adapter's list can differ in length from visibleRecords.
     */
    fun insertRecord(record: PolaroidRecord) { val canScrollDown = recyclerView.canScrollVertically(1); val index = findInsertIndex(visibleRecords, record); visibleRecords.add(index, record); selectedRecordIds.retainAll(visibleRecords.map { it.id }.toSet()); val adapterRecords = adapter.records; val position = index.coerceIn(0, adapterRecords.size); adapterRecords.add(position, record); adapter.notifyItemInserted(position); findViewById<View>(R.id.tv_empty_state).isGone = true; if (!canScrollDown) recyclerView.scrollToPosition(visibleRecords.size - 1); refreshUi() }
    /**
     * Revalidates largePhotoId against visibleRecords before pushing state to the large
     * controller.
     */
    fun refreshUi() { updateTitle(); updateSelectAllButton(); updateSelectionCount(); if (displayMode == ViewMode.LARGE && ::largeModeController.isInitialized) { largePhotoId = largePhotoId?.takeIf { id -> visibleRecords.any { record -> record.id == id } } ?: visibleRecords.firstOrNull()?.id; largeModeController.setState(largePhotoId, visibleRecords.toList(), largeComparisonActive) } }
    /**
     * Cancels the current ticket, which may be null, and bumps the observer generation.
     */
    fun unbindObserver() { observerGeneration++; LumaUtils.getRegistryForContext(this).cancel(registeredObserver); registeredObserver = null }
    /**
     * An action stays current only while its token matches and the save is still running.
     * Selection mode must still be on, and the activity must be resumed, not finishing and not
     * destroyed.
     */
    fun isSelectionActionCurrent(token: Int): Boolean = token == selectionActionToken && saveActionInProgress && selectionMode && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !isFinishing && !isDestroyed
    /**
     * Returns without doing anything when the record has no photo directory. It is a re-edit when
     * an existing relight image file is present, and each launch gets a new random task id. A
     * RuntimeException while starting the activity is logged and shown as a toast.
     */
    fun openRelightForRecord(record: PolaroidRecord) { val photoDirectoryPath = record.photoDirectoryPath; val photoId = record.id; if (photoDirectoryPath == null) return; try { val dbId = record.dbId; val isReEdit = record.relightImagePath?.let { File(it).isFile } ?: false; val intent = Intent(this, PolaroidRelightActivity::class.java).putExtra("ai.ellalin.lumaq.extra.PHOTO_DIR", photoDirectoryPath).putExtra("ai.ellalin.lumaq.extra.RECORD_DB_ID", dbId).putExtra("ai.ellalin.lumaq.extra.PHOTO_ID", photoId).putExtra("ai.ellalin.lumaq.extra.IS_RE_EDIT", isReEdit).putExtra("ai.ellalin.lumaq.extra.RELIGHT_TASK_ID", UUID.randomUUID().toString()); startActivity(intent) } catch (e: RuntimeException) { Logger.error(TAG, "openRelightForRecord failed: $photoId", e); ToastUtils.showToast(this, getString(R.string.relight_face_detection_failed), Toast.LENGTH_SHORT) } }
    /**
     * The chooser reports the chosen target through a broadcast that setPackage limits to this
     * package. FLAG_MUTABLE lets the system fill the chosen component into that intent. A copy of
     * the share intent aimed at the save-to-album activity, with the manual save prompt off, is
     * added as an extra initial target.
     */
    fun shareWithChooser(shareIntent: Intent) { val title = getString(R.string.polaroid_share); val chosenIntent = Intent("ai.ellalin.lumaq.action.POLAROID_SHARE_TARGET_CHOSEN").setPackage(packageName); val intentSender = PendingIntent.getBroadcast(this, 201, chosenIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).intentSender; val chooser = Intent.createChooser(shareIntent, title, intentSender); val saveToAlbumIntent = Intent(shareIntent).setClass(this, PolaroidShareSaveToAlbumActivity::class.java).putExtra("ai.ellalin.lumaq.extra.MANUAL_SAVE_PROMPT_ENABLED", false); chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(saveToAlbumIntent)); startActivity(chooser) }
    /**
     * The token is checked before each record, so a cancellation partway through returns null and
     * discards the URIs built so far. An IOException from preparing a share file propagates to the
     * caller, and the FileProvider authority used must match the manifest.
     */
    @Throws(IOException::class)
    fun exportShareUris(records: ArrayList<PolaroidRecord>, token: Int): ArrayList<Uri>? { val uris = ArrayList<Uri>(records.size); for (record in records) { if (token != selectionActionToken) return null; val file = ImageUtils.prepareShareFile(this, record, record.resolveFile()); uris.add(FileProvider.getUriForFile(this, "$packageName.fileprovider", file)) }; return uris }
    companion object {
        private const val TAG = "CapturedImageListActivity"
        const val DEFAULT_FLAG = 0

        /**
         * filter_id prefers a non-blank cameraMode, otherwise cameraCategory, otherwise an empty
         * string.
         */
        @JvmStatic
        fun recordAnalyticsProperties(record: PolaroidRecord) = AnalyticsTracker.properties(
            "filter_id", record.cameraMode?.takeIf(String::isNotBlank) ?: record.cameraCategory.orEmpty(),
            "photo_id", record.id,
        )

        /**
         * LARGE maps to "single_large"; every other mode is reported as "list".
         */
        @JvmStatic
        fun albumOpenAnalyticsProperties(mode: ViewMode, count: Int) =
            AnalyticsTracker.properties(
                "type", if (mode == ViewMode.LARGE) "single_large" else "list",
                "count", count,
            )

        // Legacy camera keys map to their current runtime codes.
        @JvmStatic
        fun findFilterByKey(key: String): CameraModeDefinition? { val runtime = when (key.lowercase(Locale.ROOT)) { "fxnr" -> "fujir"; "grdr" -> "streetr"; "nt16" -> "muse"; "instc" -> "happy"; else -> key }; return CameraModeCatalog.activeFilters.firstOrNull { option -> option.id == key || option.runtimeCode == runtime } }
        /**
         * Finds the first record created strictly later than the new one, which keeps the list
         * ascending and puts equal timestamps after the existing ones. For example, inserting time
         * 20 into [10, 20, 20, 30] gives index 3, and a time newer than every record appends at
         * the end.
         */
        @JvmStatic
        fun findInsertIndex(records: ArrayList<PolaroidRecord>, record: PolaroidRecord): Int { val insertTime = record.createdAtMillis; return records.indexOfFirst { it.createdAtMillis > insertTime }.takeIf { it >= 0 } ?: records.size }
    }
}
