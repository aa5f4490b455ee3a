/*
 * Runs a photo picker screen that lists albums and then a three-column photo grid for one album,
 * and returns the chosen photo URIs to the caller. onCreate builds every view in code, then either
 * starts a load, shows a limited-access dialog, or asks for media permission. loadAlbums and
 * loadAlbum each take a fresh loadGeneration number and hand work to a background pool, and
 * isActiveGeneration lets that work tell whether it is still current. The fields albumMode,
 * selectedAlbum and assets decide what the top bar, padding, tips line and scrubber show.
 * Selection lives in an AssetSelector whose listeners drive the bottom strip, and finishWithUris
 * packs the result and closes the screen.
 */
package ai.ellalin.lumaq.albumimport

import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.widgets.PermissionUsageNoticeView
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.d_2
import androidx.core.content.ContextCompat
import androidx.core.content.res.a_2
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.app.Dialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.textfield.h_2
import app.camera3.BackPressCallback
import app.camera3.CallbackDispatcher as BoundMemberAction
import app.camera3.ResultRunnable
import app.camera5.CallbackDispatcher as BoundMemberFunction
import app.imaging.ImageUtils
import app.camera.AlbumTask
import app.camera.overlay.NoticeVisibilityController
import app.album2.AlbumActionHandler
import app.album2.AlbumImportTask
import app.album2.AlbumInfo
import app.album2.AlbumListAdapter
import app.album2.AlbumListCallback
import app.album2.AlbumListClickHandler
import app.album2.AlbumScrubberView
import app.album2.AssetSelector
import app.album2.FastScrollListener
import app.album2.FinishOrSettingsAction
import app.album2.LayoutChangeAction
import app.album2.MediaFilter
import app.album2.PermissionRequestTask
import app.album2.PhotoAsset
import app.album2.SelectionSnapshot
import app.album2.PhotoGridAdapter
import app.album2.PickerResult
import app.album2.SelectedThumbnailStrip
import app.lumaq.support.LumaUtils
import app.camera6.FrameConstants
import app.camera.creative.ClickActionListener
import app.util.Logger
import app.util.ThreadPools
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Self-contained album browser and bottom selection bar for LUMAQ import.
 */
class LQAlbumListActivity : AppCompatActivity() {

    /**
     * Set on every pause and cleared by onResume just before it calls reloadAfterPermission, so
     * one reload runs per return to the screen.
     */
    @JvmField var pausedForPermission = false

    /**
     * Outer frame; the column of top bar and list sits underneath overlays added later for the
     * empty text, spinner, bottom strip, scrubber, tips line and permission notice.
     */
    lateinit var root: FrameLayout
    lateinit var topBarContainer: FrameLayout
    lateinit var recyclerView: RecyclerView
    lateinit var emptyView: TextView
    lateinit var loadingIndicator: ProgressBar
    lateinit var tipsView: TextView
    /**
     * Shown only while a single album's grid is open; loadAlbums and resetState hide it again.
     */
    lateinit var bottomBar: SelectedThumbnailStrip
    lateinit var permissionUsageNotice: PermissionUsageNoticeView
    lateinit var permissionNoticeController: NoticeVisibilityController
    lateinit var fastScrollIndicator: AlbumScrubberView
    /**
     * Built in onCreate and given true whenever a DNG-only or JPEG-only filter was requested.
     */
    lateinit var selectionState: AssetSelector
    val backPressedCallback = BackPressCallback(this, 3)

    @JvmField var limitedAccessDialog: Dialog? = null
    /**
     * Invoked and then cleared in onDestroy.
     */
    var selectionSubscription: d_2? = null

    var albumAdapter: AlbumListAdapter? = null
    var gridAdapter: PhotoGridAdapter? = null
    /**
     * captureAlbumScrollPosition looks up the album at the first visible row in this list, so its
     * order is expected to match the rows shown.
     */
    var albumSummaries: List<AlbumInfo> = emptyList()
    @JvmField
    var pendingRefresh: Boolean = false
    @JvmField
    var selectedAlbum: AlbumInfo? = null
    /**
     * True while one album's photo grid is shown, false for the album list; the top bar, padding,
     * tips line and scrubber all branch on it.
     */
    var albumMode: Boolean = false
    /**
     * Photos of the open album in grid order; scrollToAsset and the scrubber index it with grid
     * adapter positions, so the two must line up one to one.
     */
    var assets: List<PhotoAsset> = emptyList()
    /**
     * Read from the launch intent in onCreate; onCreate refuses to continue if both this flag and
     * jpegOnly are true.
     */
    var dngOnly: Boolean = false
    var jpegOnly: Boolean = false
    /**
     * Added to the grid's bottom padding in album mode.
     */
    var bottomInset: Int = 0
    @JvmField
    var loadGeneration: Int = 0
    /**
     * Lets onResume skip the resume that directly follows onCreate, because onCreate already
     * starts its own load.
     */
    var resumedOnce: Boolean = false
    /**
     * True while a permission request is running through the usage notice; while it is set,
     * onResume does not reload.
     */
    @JvmField var awaitingPermissionResult: Boolean = false
    /**
     * Cleared by loadAlbums and resetState; restoreSelection reads the selectedAssetIds of a
     * PickerResult like this one.
     */
    var pendingAlbumRequest: PickerResult? = null
    @JvmField
    var fastScrolling: Boolean = false
    /**
     * Its pending main-thread posts are removed in onDestroy.
     */
    val loadCallback = AlbumImportTask(this, 0)
    /**
     * Registered for MediaStore image changes in onCreate and unregistered in onDestroy; its
     * handler runs on the main looper.
     */
    val mediaStoreObserver = io.flutter.view.d_2(this, Handler(Looper.getMainLooper()), 2)
    val scrollListener = FastScrollListener(this)

    /**
     * Registered while the activity is being constructed, since the result API requires
     * registration before the activity reaches STARTED.
     */
    @JvmField val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), AlbumListCallback(this, 0) as ActivityResultCallback<Map<String, Boolean>>)

    val settingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), AlbumListCallback(this, 1) as ActivityResultCallback<ActivityResult>)

    /**
     * Switches to grid mode for one album. It updates the top bar and the bottom strip, clears the
     * list and shows the spinner unless the same grid is being refreshed, then runs an AlbumTask
     * on the background pool with the new generation and the keep-content flag.
     */
    fun loadAlbum(album: AlbumInfo, refreshCurrent: Boolean) {
        // Pre-increment, so this load's number becomes current at once and any earlier task's
        // number stops matching.
        val generation = ++loadGeneration
        // Keep the visible grid while refreshing the album that is already shown.
        val keepContent = refreshCurrent && gridAdapter != null && recyclerView.adapter === gridAdapter
        albumMode = true
        selectedAlbum = album
        bottomBar.visibility = View.VISIBLE
        rebuildTopBar()
        if (!keepContent) {
            recyclerView.adapter = null
            emptyView.visibility = View.GONE
            setLoading(true)
        }
        // Background pool work with a fixed name; the task gets the generation so later code can
        // compare it with isActiveGeneration.
        ThreadPools.executeNamed("album_import_load", AlbumTask(this, generation, album, keepContent))
    }

    /**
     * Does nothing when the activity is finishing or destroyed, or when the held dialog is already
     * showing, so repeated calls do not stack dialogs.
     */
    fun showLimitedAccessDialog() {
        if (isFinishing || isDestroyed) {
            return
        }
        val dialog = limitedAccessDialog
        if (dialog != null && dialog.isShowing) {
            return
        }
        LumaUtils.showOptionsDialog(
            this,
            getString(R.string.album_import_limited_alert_title),
            getString(R.string.album_import_limited_alert_message),
            getString(R.string.common_cancel),
            getString(R.string.permission_go_authorize),
            FinishOrSettingsAction(this, 0),
            FinishOrSettingsAction(this, 1),
            null,
            AlbumActionHandler(this, 1),
        )
    }

    /**
     * Jumps the grid so the row holding the given photo sits in the middle of the visible area. It
     * returns without effect when the grid is not shown or the id is not in assets.
     */
    fun scrollToAsset(assetId: Long) {
        val manager = recyclerView.layoutManager as? GridLayoutManager ?: return
        val index = assets.indexOfFirst { it.id == assetId }
        if (index < 0) {
            return
        }
        // The grid has three columns; centre the row holding the asset.
        val rowStart = index - index % 3
        val rowHeight = recyclerView.width.coerceAtLeast(1) / 3
        val visibleHeight = (recyclerView.height - recyclerView.paddingTop - recyclerView.paddingBottom)
            .coerceAtLeast(rowHeight)
        // Example: index 7 gives rowStart 6; width 1080 gives rowHeight 360; height 2000 with no
        // padding gives (2000 - 360) / 2 = 820, so the row's top lands 820 px below the list top.
        val offset = (visibleHeight - rowHeight) / 2 + recyclerView.paddingTop
        // The flag is raised and the scrubber hidden before the jump; the posted task then runs
        // later on the main thread.
        fastScrolling = true
        fastScrollIndicator.hideImmediately()
        manager.scrollToPositionWithOffset(rowStart, offset)
        recyclerView.post(AlbumImportTask(this, 2))
    }

    /**
     * Derives the scrubber's position and date label from the first visible grid item. This only
     * happens in album mode with photos loaded; in every other case the scrubber is hidden.
     */
    fun updateFastScrollIndicator() {
        if (::fastScrollIndicator.isInitialized && albumMode && assets.isNotEmpty()) {
            val manager = recyclerView.layoutManager as? GridLayoutManager ?: return
            val firstVisible = manager.findFirstVisibleItemPosition()
            if (firstVisible == -1) {
                return
            }
            val size = assets.size
            val lastRow = if (size > 0) (size - 1) / 3 else 0
            val canScrollUp = recyclerView.canScrollVertically(-1)
            val canScrollDown = recyclerView.canScrollVertically(1)
            // Progress is 0 at the top and 1 at the bottom; in between it is row over lastRow.
            // Example: 100 photos gives lastRow 33, and firstVisible 45 gives row 15, so 15 / 33 ≈
            // 0.45.
            val progress = if (!canScrollUp) {
                0f
            } else if (!canScrollDown) {
                1f
            } else if (lastRow != 0) {
                (firstVisible.coerceAtLeast(0) / 3).coerceAtMost(lastRow).toFloat() / lastRow
            } else {
                0f
            }
            // firstVisible indexes assets directly, which relies on grid positions matching the
            // list.
            val asset = assets[firstVisible]
            val now = System.currentTimeMillis()
            // The modified time is stored in seconds and scaled to milliseconds. It takes priority
            // over the taken time, and when neither is positive the unknown-date label is used.
            val timestamp: Long? = when {
                asset.dateModifiedSeconds > 0L -> asset.dateModifiedSeconds * 1000L
                asset.dateTakenMillis > 0L -> asset.dateTakenMillis
                else -> null
            }
            val dateText = if (timestamp != null) {
                val locales = resources.configuration.locales
                // Uses the first configured locale, or the default one if the list is empty.
                val locale = if (locales.isEmpty()) Locale.getDefault() else locales.get(0)
                val currentYearPattern = getString(R.string.album_import_date_current_year_pattern)
                val otherYearPattern = getString(R.string.album_import_date_other_year_pattern)
                val assetCalendar = Calendar.getInstance(locale)
                assetCalendar.timeInMillis = timestamp
                val assetYear = assetCalendar.get(Calendar.YEAR)
                val nowCalendar = Calendar.getInstance(locale)
                nowCalendar.timeInMillis = now
                // A photo from the current year gets the shorter pattern; any other year gets the
                // pattern that includes the year.
                val pattern = if (assetYear != nowCalendar.get(Calendar.YEAR)) otherYearPattern else currentYearPattern
                SimpleDateFormat(pattern, locale).format(Date(timestamp))
            } else {
                getString(R.string.album_import_unknown_date)
            }
            // The scrubber counts as scrollable only with more than one row and when the list can
            // move in at least one direction.
            val scrollable = lastRow > 0 && (canScrollUp || canScrollDown)
            val indicator = fastScrollIndicator
            // While the user drags, the finger sets the position, so the computed progress must
            // not overwrite it.
            if (!indicator.dragging) {
                indicator.progress = progress.coerceIn(0f, 1f)
            }
            indicator.labelText = dateText
            indicator.scrollable = scrollable
            // Gives accessibility services the same date that is drawn on the label.
            indicator.contentDescription =
                indicator.context.getString(R.string.album_import_date_indicator_value, dateText)
            if (!scrollable) {
                indicator.hideImmediately()
            }
            indicator.invalidate()
            return
        }
        fastScrollIndicator.hideImmediately()
    }

    /**
     * Sets the scrubber's track in its own coordinates: from 12 dp below the top bar's bottom edge
     * down to 12 dp above the bottom strip, or above the root's bottom when the strip is hidden or
     * not laid out yet.
     */
    fun updateFastScrollPosition() {
        if (!::fastScrollIndicator.isInitialized) {
            return
        }
        // Before the first layout, no bounds can be measured, so nothing is changed.
        if (root.height <= 0) {
            return
        }
        val indicatorTop = fastScrollIndicator.top
        val rect = Rect()
        topBarContainer.getDrawingRect(rect)
        // The top bar is nested inside the column, so its rect is converted into root coordinates
        // before it is compared with the scrubber's top.
        root.offsetDescendantRectToMyCoords(topBarContainer, rect)
        val trackTop = dpToPixels(12) + (rect.bottom - indicatorTop)
        val bottomLimit = if (bottomBar.visibility == View.VISIBLE && bottomBar.top > 0) {
            bottomBar.top
        } else {
            root.height
        }
        val indicator = fastScrollIndicator
        indicator.trackTop = trackTop.toFloat()
        // Example at density 3: a top bar bottom of 162 and an indicator top of 0 give trackTop 36
        // + 162 = 198; a strip top of 2000 gives trackBottom 2000 - 36 = 1964. The clamp keeps the
        // bottom from rising above the top.
        indicator.trackBottom = (bottomLimit - indicatorTop - dpToPixels(12)).coerceAtLeast(trackTop).toFloat()
        indicator.invalidate()
    }

    /**
     * The tip line appears only on the album list and only when access is limited to user-selected
     * photos.
     */
    fun updateTipsVisibility() {
        val showTips = !albumMode && hasPartialMediaAccess()
        tipsView.visibility = if (showTips) View.VISIBLE else View.GONE
        updateRecyclerPadding()
    }

    /**
     * List mode: the list gets 40 dp of top padding while the tip line is visible and 24 dp at the
     * bottom, and it clips to padding only when that top padding exists. Grid mode: the bottom
     * padding is 64 dp with no selection or 144 dp with one, plus the system bottom inset. Example
     * at density 2.5 with a selection and an inset of 48: 360 + 48 = 408.
     */
    fun updateRecyclerPadding() {
        // Returns early until the lateinit views exist, so an early call cannot hit an
        // uninitialized property.
        if (!::recyclerView.isInitialized || !::bottomBar.isInitialized) {
            return
        }
        if (!albumMode) {
            val topPadding = if (::tipsView.isInitialized && tipsView.visibility == View.VISIBLE) {
                dpToPixels(40)
            } else {
                0
            }
            recyclerView.clipToPadding = topPadding > 0
            recyclerView.setPadding(0, topPadding, 0, dpToPixels(24))
            return
        }
        recyclerView.clipToPadding = false
        val bottomPadding = (if (selectedAssets().isEmpty()) dpToPixels(64) else dpToPixels(144)) + bottomInset
        recyclerView.setPadding(0, 0, 0, bottomPadding)
    }

    /**
     * Pushes the current selection snapshot into the strip, redoes the padding that depends on it,
     * and posts a follow-up task for after the strip updates.
     */
    fun refreshBottomBar() {
        bottomBar.setSelectedAssets(selectedAssets())
        updateRecyclerPadding()
        bottomBar.post(AlbumImportTask(this, 1))
    }

    /**
     * Installs a new album adapter with a linear layout and restores the scroll position. It first
     * looks for the album with the saved id; if that album is gone, it uses the saved index
     * clamped to the last row. Example: a missing id, saved position 12 and 5 albums give row 4.
     * With an empty list, lastIndex is -1, so no scroll happens.
     */
    fun showAlbums(albums: List<AlbumInfo>, scrollPosition: Triple<String, Int, Int>?) {
        setLoading(false)
        albumAdapter = AlbumListAdapter(albums, AlbumActionHandler(this, 0))
        val manager = LinearLayoutManager(this)
        recyclerView.layoutManager = manager
        recyclerView.adapter = albumAdapter
        if (scrollPosition != null) {
            val (albumId, position, offset) = scrollPosition
            var index = albums.indexOfFirst { it.id == albumId }
            if (index < 0) {
                index = position.coerceAtMost(albums.lastIndex)
            }
            if (index >= 0) {
                manager.scrollToPositionWithOffset(index, offset)
            }
        }
        emptyView.visibility = if (albums.isNotEmpty()) View.GONE else View.VISIBLE
        updateTipsVisibility()
        refreshBottomBar()
    }

    /**
     * Clears the top bar and adds it back each time: a back button plus a centred title. The title
     * is the album name or the all-photos text in grid mode, and the directory title on the list.
     * The title is brighter in grid mode.
     */
    fun rebuildTopBar() {
        val appearance = FrameConstants.EMPTY
        topBarContainer.removeAllViews()
        topBarContainer.setBackgroundColor(appearance.navigationBarBackground)
        val backButton = ImageView(this).apply {
            setImageResource(R.drawable.feedback_back)
            clearColorFilter()
            scaleType = ImageView.ScaleType.FIT_CENTER
            val padding = resources.getDimensionPixelSize(R.dimen.polaroid_album_navigation_icon_padding)
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(0)
            isClickable = true
            isFocusable = true
            // The back button and the tips line share AlbumListClickHandler, told apart by the
            // number passed.
            setOnClickListener(AlbumListClickHandler(this@LQAlbumListActivity, 1))
        }
        topBarContainer.addView(
            backButton,
            FrameLayout.LayoutParams(dpToPixels(40), dpToPixels(40), Gravity.START or Gravity.TOP).apply {
                leftMargin = dimen(R.dimen.album_import_navigation_horizontal_margin)
                topMargin = dimen(R.dimen.album_import_navigation_top_margin)
            },
        )
        if (albumMode) {
            val title = selectedAlbum?.title ?: getString(R.string.album_import_all_photos)
            val titleView = TextView(this).apply {
                text = title
                setTextColor(Color.rgb(242, 242, 242))
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    this@LQAlbumListActivity.resources.getDimension(R.dimen.polaroid_album_navigation_text_size),
                )
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                gravity = Gravity.CENTER
            }
            topBarContainer.addView(
                titleView,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPixels(40), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                    topMargin = dimen(R.dimen.album_import_navigation_top_margin)
                },
            )
            return
        }
        val titleView = TextView(this).apply {
            text = getString(R.string.album_import_directory_title)
            setTextColor(Color.rgb(191, 191, 191))
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                this@LQAlbumListActivity.resources.getDimension(R.dimen.polaroid_album_navigation_text_size),
            )
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = Gravity.CENTER
        }
        topBarContainer.addView(
            titleView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPixels(40), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = dimen(R.dimen.album_import_navigation_top_margin)
            },
        )
    }

    /**
     * Returns the screen to an empty list state, used when media access is missing. Raising
     * loadGeneration makes any running load stale. Listeners are notified only when something was
     * actually selected.
     */
    fun resetState() {
        pendingAlbumRequest = null
        loadGeneration++
        albumSummaries = emptyList()
        pendingRefresh = false
        albumMode = false
        selectedAlbum = null
        val selected = selectionState.selectedAssets
        if (selected.isNotEmpty()) {
            selected.clear()
            selectionState.notifyListeners()
        }
        assets = emptyList()
        albumAdapter = null
        gridAdapter = null
        recyclerView.adapter = null
        bottomBar.visibility = View.GONE
        tipsView.visibility = View.GONE
        emptyView.visibility = View.GONE
        setLoading(false)
        rebuildTopBar()
    }

    /**
     * Returns the first visible album's id, its position and the pixel top of its row, or null
     * when nothing is visible or the position is outside albumSummaries. A GridLayoutManager also
     * passes this cast, so the albumSummaries lookup is what ties the result to the album list.
     */
    fun captureAlbumScrollPosition(): Triple<String, Int, Int>? {
        val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return null
        val firstVisible = manager.findFirstVisibleItemPosition()
        if (firstVisible == -1) {
            return null
        }
        val album = albumSummaries.getOrNull(firstVisible) ?: return null
        // The top is negative when the row is partly scrolled off, and falls back to 0 when the
        // view is not found.
        val top = manager.findViewByPosition(firstVisible)?.top ?: 0
        return Triple(album.id, firstVisible, top)
    }

    fun dimen(resId: Int): Int {
        return resources.getDimensionPixelSize(resId)
    }

    /**
     * Rounds half up. Example at density 2.625: 15 dp gives 39.375 + 0.5, which truncates to 39.
     */
    fun dpToPixels(dp: Int): Int {
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Returns at once on an empty list. Otherwise it hands the URIs back three ways: a string-list
     * extra, the intent data set to the first URI, and a ClipData holding all of them. Then it
     * sets RESULT_OK and finishes.
     */
    fun finishWithUris(uris: ArrayList<Uri>) {
        if (uris.isEmpty()) {
            return
        }
        val intent = Intent()
        val uriStrings = uris.map { it.toString() }
        intent.putStringArrayListExtra("ai.ellalin.lumaq.albumimport.EXTRA_SELECTED_URIS", ArrayList(uriStrings))
        intent.data = uris.first()
        val clipData = if (uris.isEmpty()) {
            null
        } else {
            // The first URI starts the ClipData, and each remaining one is appended after it in
            // order.
            ClipData.newUri(contentResolver, "selected_photo_0", uris.first()).apply {
                uris.drop(1).forEachIndexed { index, uri ->
                    addItem(ClipData.Item(uri))
                    Logger.debug("LQAlbumListActivity", "makeResultClipData: appended index=${index + 1}")
                }
            }
        }
        intent.clipData = clipData
        // The read grant covers the URIs in both the data and the ClipData, so the caller can open
        // them.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Reads from a fresh snapshot, not from the live selection list.
     */
    fun selectedAssets(): List<PhotoAsset> {
        return selectionState.createSnapshot().selected
    }

    /**
     * Order matters here: back handling, intent flags, window setup, the view tree, layout and
     * inset listeners, the selection listener, the MediaStore observer, and last the choice
     * between loading, showing the dialog and asking for permission.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(this, backPressedCallback)
        dngOnly = intent.getBooleanExtra("ai.ellalin.lumaq.albumimport.EXTRA_DNG_ONLY", false)
        jpegOnly = intent.getBooleanExtra("ai.ellalin.lumaq.albumimport.EXTRA_JPEG_ONLY", false)
        // require throws IllegalArgumentException, so conflicting extras stop the launch here.
        require(!(dngOnly && jpegOnly)) { "Album import cannot require both DNG and JPEG" }
        selectionState = AssetSelector(dngOnly || jpegOnly)

        @Suppress("DEPRECATION")
        run {
            // Draws edge to edge; system-bar space is handled by the insets listener set further
            // down.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.statusBarColor = 0xFF121218.toInt()
            window.navigationBarColor = Color.TRANSPARENT
            window.navigationBarDividerColor = Color.TRANSPARENT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                h_2.v(window)
            }
            WindowCompat.getInsetsController(window, window.decorView).apply {
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                // The navigation bar is hidden and comes back briefly when the user swipes.
                hide(WindowInsetsCompat.Type.navigationBars())
            }
            // The legacy visibility flags are set as well, alongside the insets controller.
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }

        // Later children of root draw above earlier ones, so the order of the addView calls below
        // sets the overlay stacking.
        FrameConstants.EMPTY.let { appearance ->
            root = FrameLayout(this).apply { setBackgroundColor(appearance.pageBackground) }
            val content = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(appearance.pageBackground)
            }
            root.addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            topBarContainer = FrameLayout(this).apply {
                setBackgroundColor(appearance.navigationBarBackground)
            }
            content.addView(topBarContainer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPixels(54)))
            recyclerView = RecyclerView(this).apply {
                clipToPadding = false
                isVerticalScrollBarEnabled = false
                setBackgroundColor(appearance.pageBackground)
                addOnScrollListener(scrollListener)
            }
            // Weight 1 with height 0 makes the list fill whatever height the 54 dp top bar leaves.
            content.addView(recyclerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            emptyView = TextView(this).apply {
                text = getString(R.string.album_import_empty)
                setTextColor(appearance.secondaryText)
                textSize = 16f
                visibility = View.GONE
                gravity = Gravity.CENTER
            }
            root.addView(emptyView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            loadingIndicator = ProgressBar(this).apply {
                indeterminateTintList = ColorStateList.valueOf(appearance.primaryAction)
                visibility = View.GONE
            }
            root.addView(
                loadingIndicator,
                FrameLayout.LayoutParams(dpToPixels(36), dpToPixels(36), Gravity.CENTER),
            )
            // The strip's remove and done callbacks are bound to activity members by name and
            // descriptor.
            bottomBar = SelectedThumbnailStrip(this).apply {
                onRemove = BoundMemberFunction(
                    1,
                    this@LQAlbumListActivity,
                    LQAlbumListActivity::class.java,
                    "removeSelectedPhoto",
                    "removeSelectedPhoto(Lai/ellalin/lumaq/albumimport/LQPhotoAsset;)V",
                    0,
                    7,
                ) as (PhotoAsset) -> Unit
                onDone = BoundMemberAction(
                    0,
                    this@LQAlbumListActivity,
                    LQAlbumListActivity::class.java,
                    "finishWithSelection",
                    "finishWithSelection()V",
                    0,
                    16,
                ) as () -> Unit
                visibility = View.GONE
            }
            root.addView(
                bottomBar,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM),
            )
            // Progress changes from dragging go straight to handleFastScrollProgress; the step and
            // release callbacks are bound by name.
            fastScrollIndicator = AlbumScrubberView(this).apply {
                onProgressChanged = ::handleFastScrollProgress
                onStepRequested = BoundMemberFunction(
                    1,
                    this@LQAlbumListActivity,
                    LQAlbumListActivity::class.java,
                    "handleFastScrollAccessibilityPage",
                    "handleFastScrollAccessibilityPage(I)V",
                    0,
                    9,
                ) as (Int) -> Any?
                onRelease = BoundMemberAction(
                    0,
                    this@LQAlbumListActivity,
                    LQAlbumListActivity::class.java,
                    "handleFastScrollFinished",
                    "handleFastScrollFinished()V",
                    0,
                    17,
                )
            }
            root.addView(fastScrollIndicator, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            tipsView = TextView(this).apply {
                val tip = getString(R.string.album_import_limited_tip)
                val action = getString(R.string.album_import_manage_permission)
                // The whole tip is drawn in half-transparent white. When the manage-permission
                // text appears inside the tip, that part is drawn in a highlight colour and bold;
                // if it does not appear, only the dim span is applied.
                val text = SpannableString(tip).apply {
                    setSpan(
                        ForegroundColorSpan(Color.argb(128, 255, 255, 255)),
                        0,
                        length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                    // Highlight the "manage permission" part of the tip.
                    val start = tip.indexOf(action)
                    if (start >= 0) {
                        val end = start + action.length
                        setSpan(
                            ForegroundColorSpan(0xFFFF869B.toInt()),
                            start,
                            end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                        )
                        setSpan(
                            StyleSpan(Typeface.BOLD),
                            start,
                            end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                        )
                    }
                }
                setText(text)
                textSize = 12f
                setBackgroundColor(appearance.pageBackground)
                visibility = View.GONE
                gravity = Gravity.CENTER_VERTICAL
                maxLines = 1
                includeFontPadding = false
                setOnClickListener(AlbumListClickHandler(this@LQAlbumListActivity, 0))
            }
            // Placed 67 dp from the top, just below the 54 dp top bar. This is the space the
            // list's 40 dp top padding leaves clear.
            root.addView(
                tipsView,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPixels(16), Gravity.TOP).apply {
                    leftMargin = dpToPixels(16)
                    topMargin = dpToPixels(67)
                    rightMargin = dpToPixels(16)
                },
            )
            permissionUsageNotice = PermissionUsageNoticeView(this, null).apply {
                titleView.setText(R.string.album_permission_usage_notice_title)
                bodyView.setText(R.string.album_permission_usage_notice_message)
            }
            permissionNoticeController = NoticeVisibilityController(permissionUsageNotice)
            root.addView(
                permissionUsageNotice,
                FrameLayout.LayoutParams(
                    dpToPixels(300),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                ).apply {
                    topMargin = dpToPixels(56)
                },
            )
        }

        // root is passed through ImageUtils.wrapInBlurTarget, and the returned view becomes the
        // content.
        setContentView(ImageUtils.wrapInBlurTarget(this, root))
        root.addOnLayoutChangeListener(LayoutChangeAction(this, 0))
        bottomBar.addOnLayoutChangeListener(LayoutChangeAction(this, 1))
        rebuildTopBar()
        refreshBottomBar()
        val selectionListener = BoundMemberFunction(
            1,
            this,
            LQAlbumListActivity::class.java,
            "handleSelectionChanged",
            "handleSelectionChanged(Lai/ellalin/lumaq/albumimport/AlbumImportSelectionState\$Snapshot;)V",
            0,
            10,
        ) as (SelectionSnapshot) -> Unit
        // The listener is added and then called once with the current snapshot, so the UI starts
        // in sync. The subscription is kept so onDestroy can undo it.
        selectionState.listeners.add(selectionListener)
        selectionListener.invoke(selectionState.createSnapshot())
        selectionSubscription = d_2(selectionState, selectionListener)
        ViewCompat.setOnApplyWindowInsetsListener(root, AlbumListCallback(this, 2))
        // Asks for an insets pass now, so the listener sets the initial padding.
        ViewCompat.requestApplyInsets(root)

        // If registration fails, the failure is only logged; the screen still works without change
        // notifications.
        try {
            contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                mediaStoreObserver,
            )
        } catch (error: Exception) {
            Logger.log(Log.WARN, "LQAlbumListActivity", "registerMediaStoreObserver failed.", error)
        }

        // With access, content loads. If permission was already handled but access is still
        // missing, the screen resets and shows the limited-access dialog. Otherwise a permission
        // request starts.
        if (hasMediaPermission()) {
            if (albumMode) {
                val album = selectedAlbum
                if (album != null) {
                    loadAlbum(album, refreshCurrent = false)
                } else {
                    loadAlbums(cached = false, refresh = false)
                }
            } else {
                loadAlbums(cached = false, refresh = false)
            }
        } else if (LumaUtils.isAlbumPermissionHandled()) {
            resetState()
            showLimitedAccessDialog()
        } else {
            requestMediaPermission(skipLimitedAlert = false)
        }
    }

    /**
     * Undoes what onCreate set up: the selection subscription, the notice, the dialog, the
     * observer and pending posts of loadCallback, all before super.onDestroy.
     */
    override fun onDestroy() {
        selectionSubscription?.invoke()
        selectionSubscription = null
        permissionNoticeController.hide()
        limitedAccessDialog?.dismiss()
        limitedAccessDialog = null
        try {
            contentResolver.unregisterContentObserver(mediaStoreObserver)
        } catch (error: Exception) {
            Logger.log(Log.WARN, "LQAlbumListActivity", "unregisterMediaStoreObserver failed.", error)
        }
        ThreadPools.removeMainCallbacks(loadCallback)
        super.onDestroy()
    }

    override fun onPause() {
        // The notice is not hidden while it is animating. Once it is no longer visible, no
        // permission result is expected any more.
        if (permissionNoticeController.visible && !permissionNoticeController.animating) {
            permissionNoticeController.hide()
        }
        if (!permissionNoticeController.visible) {
            awaitingPermissionResult = false
        }
        // Every pause arms the reload that the next resume performs.
        pausedForPermission = true
        super.onPause()
    }

    /**
     * The first resume is skipped because onCreate has just loaded. Later resumes reload only when
     * the activity paused and no permission result is pending.
     */
    override fun onResume() {
        super.onResume()
        if (!resumedOnce) {
            resumedOnce = true
            return
        }
        if (!awaitingPermissionResult && pausedForPermission) {
            pausedForPermission = false
            reloadAfterPermission()
        }
    }

    override fun onStop() {
        if (permissionNoticeController.visible) {
            permissionNoticeController.hide()
        }
        awaitingPermissionResult = false
        super.onStop()
    }

    /**
     * Turns scrubber progress into the first item of a row. Example: 100 photos gives lastRow 33;
     * progress 0.5 gives 16.5, which rounds to 17, so the grid jumps to item 51.
     */
    fun handleFastScrollProgress(progress: Float) {
        if (!albumMode || assets.isEmpty()) {
            return
        }
        val manager = recyclerView.layoutManager as? GridLayoutManager ?: return
        val size = assets.size
        val lastRow = if (size > 0) (size - 1) / 3 else 0
        val position = (progress.coerceIn(0f, 1f) * lastRow).roundToInt() * 3
        manager.scrollToPositionWithOffset(position, recyclerView.paddingTop)
    }

    /**
     * From API 33 on, either full image access or user-selected access counts. Below 33, only
     * READ_EXTERNAL_STORAGE is checked.
     */
    fun hasMediaPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= 33) {
            return ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") ==
                PackageManager.PERMISSION_GRANTED || hasPartialMediaAccess()
        }
        return ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * A background result should be applied only when this is true: its generation is still the
     * latest and the activity is still alive.
     */
    fun isActiveGeneration(generation: Int): Boolean {
        return generation == loadGeneration && !isFinishing && !isDestroyed
    }

    /**
     * True only from API 34 on, when the user-selected grant is present but full image access is
     * not.
     */
    fun hasPartialMediaAccess(): Boolean {
        return Build.VERSION.SDK_INT >= 34 &&
            ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED") ==
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") !=
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Builds a centred text button with a rounded, faint white fill and a 1 dp faint stroke; the
     * click goes through a ClickActionListener that wraps onClick.
     */
    fun createDialogButton(label: String, onClick: () -> Unit): TextView {
        val button = TextView(this)
        button.text = label
        button.setTextColor(0xFFF2F2F2.toInt())
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.resources.getDimension(R.dimen.common_dialog_text_size))
        button.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        button.gravity = Gravity.CENTER
        val cornerRadius = dimen(R.dimen.common_dialog_corner_radius)
        val strokeWidth = dpToPixels(1)
        val background = GradientDrawable()
        background.shape = GradientDrawable.RECTANGLE
        background.setColor(0x0FFFFFFF)
        background.cornerRadius = cornerRadius.toFloat()
        if (strokeWidth > 0) {
            background.setStroke(strokeWidth, 0x14FFFFFF)
        }
        button.background = background
        button.setOnClickListener(ClickActionListener(onClick, 8))
        return button
    }

    /** Reloads the visible content, or resets it when photo access was revoked. */
    fun reloadAfterPermission() {
        // In grid mode with an album, the album reloads while keeping the current grid. On the
        // list, a cached refresh runs that keeps the visible list. Grid mode with no album falls
        // back to a full list load.
        if (!hasMediaPermission()) {
            resetState()
            return
        }
        val refreshSelected = albumMode && selectedAlbum != null
        if (refreshSelected) {
            pendingRefresh = false
        }
        if (albumMode) {
            val album = selectedAlbum
            if (album != null) {
                loadAlbum(album, refreshCurrent = true)
            } else {
                loadAlbums(cached = false, refresh = false)
            }
        } else {
            loadAlbums(cached = true, refresh = true)
        }
        // After loadAlbum, a second background task runs with the generation that loadAlbum just
        // assigned.
        if (refreshSelected) {
            val generation = loadGeneration
            pendingRefresh = false
            ThreadPools.executeNamed(
                "album_import_load",
                a_2(this, generation, 8),
            )
        }
    }

    /**
     * If permission was handled before and the caller does not skip the alert, the screen resets
     * and shows the limited-access dialog instead of asking. Otherwise it logs an analytics view
     * and shows the usage notice with two request tasks; if the notice does not show, the waiting
     * flag is cleared again.
     */
    fun requestMediaPermission(skipLimitedAlert: Boolean) {
        val permissionHandled = LumaUtils.isAlbumPermissionHandled()
        if (permissionHandled && !skipLimitedAlert) {
            resetState()
            showLimitedAccessDialog()
            return
        }
        AnalyticsTracker.trackWithProperties(
            AnalyticsEvent.CAMERA_PERMISSION_REQUEST_VIEW,
            AnalyticsTracker.paramsOf("permission_type", "album"),
        )
        awaitingPermissionResult = true
        if (!permissionNoticeController.show(
                PermissionRequestTask(permissionHandled, this),
                PermissionRequestTask(this, permissionHandled),
            )
        ) {
            awaitingPermissionResult = false
        }
    }

    /**
     * Rebuilds the selection from saved ids in request order. Ids that are not in the loaded
     * assets are dropped, and the result replaces the current selection.
     */
    fun restoreSelection(request: PickerResult) {
        val assetsById = assets.associateBy { it.id }
        val restored = ArrayList<PhotoAsset>()
        for (assetId in request.selectedAssetIds) {
            val asset = assetsById[assetId.toLong()]
            if (asset != null) {
                restored.add(asset)
            }
        }
        selectionState.replaceSelection(restored)
    }

    /**
     * onCreate forbids both flags at once, so at most one of the first two branches can apply;
     * with neither flag, all supported images are allowed.
     */
    fun mediaFilter(): MediaFilter {
        if (dngOnly) {
            return MediaFilter.DNG_ONLY
        }
        if (jpegOnly) {
            return MediaFilter.JPEG_ONLY
        }
        return MediaFilter.SUPPORTED_IMAGES
    }

    fun setLoading(loading: Boolean) {
        loadingIndicator.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Always leaves grid mode: it clears the album, the selection, the photo list and the grid
     * adapter, and hides the strip and scrubber. With pendingRefresh set and refresh false, it
     * redisplays the cached albumSummaries with no background load. Otherwise it clears the list
     * unless it is refreshing the visible one, then runs a ResultRunnable on the pool with the new
     * generation.
     */
    fun loadAlbums(cached: Boolean, refresh: Boolean) {
        val generation = ++loadGeneration
        if (refresh) {
            pendingRefresh = false
        }
        // Keep the visible album list while it is being refreshed.
        val keepContent = cached && albumAdapter != null && recyclerView.adapter === albumAdapter
        albumMode = false
        selectedAlbum = null
        pendingAlbumRequest = null
        val selected = selectionState.selectedAssets
        if (selected.isNotEmpty()) {
            selected.clear()
            selectionState.notifyListeners()
        }
        assets = emptyList()
        gridAdapter = null
        bottomBar.visibility = View.GONE
        fastScrollIndicator.hideImmediately()
        rebuildTopBar()
        if (pendingRefresh && !refresh) {
            setLoading(false)
            // The scroll position is captured only when the visible list is kept, so a rebuilt
            // list starts at the top.
            showAlbums(albumSummaries, if (keepContent) captureAlbumScrollPosition() else null)
            return
        }
        if (!keepContent) {
            recyclerView.adapter = null
            emptyView.visibility = View.GONE
            setLoading(true)
        }
        ThreadPools.executeNamed("album_import_load", ResultRunnable(generation, keepContent, 1, this))
    }
}
