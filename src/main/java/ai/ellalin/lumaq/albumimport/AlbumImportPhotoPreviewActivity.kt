/*
 * A full-screen, edge-to-edge preview screen for album assets that lets the selection be edited
 * and returns the current asset and the selected ids to its caller as an activity result. onCreate
 * validates the launch intent, restores state, builds the view tree, subscribes to selection
 * changes and starts a background PreviewLoadTask. loadPreview and onDestroy share loadGeneration:
 * each load gets a fresh number, and destroy bumps it again so every earlier task holds an
 * outdated value. returnResult runs once during onCreate with confirmImport false, so a result
 * exists even if the user leaves without confirming.
 */
package ai.ellalin.lumaq.albumimport

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updatePadding
import app.album2.AlbumAssetRequest
import app.album2.AssetSelector
import app.album2.DeferredActionRunnable
import app.album2.ImportPreviewConfig
import app.album2.MediaFilter
import app.album2.PreviewLoadTask
import app.album2.PreviewPageHolder
import app.album2.PreviewState
import app.album2.SelectedThumbnailStrip
import app.album2.SelectionSnapshot
import app.camera5.CallbackDispatcher
import app.onboarding.EventAttributeSupplier
import app.onboarding.TelemetryPayloadSupplier
import app.util.ThreadPools
import com.google.android.material.textfield.h_2
import diagnostics.TraceSpan
import diagnostics.Tracer

class AlbumImportPhotoPreviewActivity : AppCompatActivity() {
    lateinit var root: FrameLayout
    lateinit var request: AlbumAssetRequest
    lateinit var selectionState: AssetSelector
    lateinit var selectionBar: SelectedThumbnailStrip
    var previewController: PreviewState? = null
    var composition: androidx.compose.runtime.d_2? = null
    var loadHandle: TraceSpan? = null
    /**
     * Every PreviewLoadTask receives the value current when it starts; a higher value here means
     * that task is no longer the newest load.
     */
    var loadGeneration = 0
    var refreshCount = 0
    /**
     * -1 means no current asset; while it holds -1, returnResult sets no result.
     */
    var currentAssetId = -1L
    var useSelectionState: Boolean = false
    var observerRegistered: Boolean = false
    val pendingRunnable = DeferredActionRunnable(this, 0)
    val contentObserver =
        io.flutter.view.d_2(this, Handler(Looper.getMainLooper()), 1)

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState)
        // The request is built only when the album id is non-blank, the filter extra equals a
        // MediaFilter entry name exactly, and an initial asset id is present; selected ids drop
        // non-positive values and duplicates and keep the first 9, so [3, 0, 3, 8] becomes [3, 8].
        request = intent.getStringExtra(EXTRA_ALBUM_ID)?.takeIf { it.isNotBlank() }?.let { albumId ->
            val filter = intent.getStringExtra(EXTRA_MEDIA_FILTER)?.let { name ->
                    MediaFilter.entries.firstOrNull { it.name == name }
                }
                val assetId = intent.getLongExtra(EXTRA_INITIAL_ASSET_ID, -1L)
                if (filter == null || assetId == -1L) {
                    null
                } else {
                    AlbumAssetRequest(
                        albumId, filter, assetId,
                        intent.getLongArrayExtra(EXTRA_SELECTED_ASSET_IDS)?.toList().orEmpty()
                            .asSequence().filter { it > 0 }.distinct().take(MAX_SELECTED_ASSETS)
                            .toList()
                    )
                } } ?: run {
            // Any missing or invalid extra ends here; the early return skips all later setup, so
            // lateinit fields stay unset.
            Tracer.begin(ImportPreviewConfig.config, EventAttributeSupplier(14)).fail("invalid_contract")
            finish()
            return
        }
        // After recreation the saved current asset wins over the intent's initial asset.
        currentAssetId = if (savedInstanceState == null) { request.initialAssetId } else {
            savedInstanceState.getLong(KEY_CURRENT_ASSET_ID,
                request.initialAssetId)
        }
        // A saved selection replaces the intent's list and is used without the positive, distinct
        // and capped cleanup; returnResult applies that cleanup again on output.
        val savedSelection = savedInstanceState?.getLongArray(KEY_SELECTED_ASSET_IDS)?.toList()
        request = AlbumAssetRequest(request.albumId,
            request.mediaFilter, request.initialAssetId, savedSelection ?: request.selectedAssetIds)
        // The selector flag is true for every filter except SUPPORTED_IMAGES.
        selectionState = AssetSelector(request.mediaFilter != MediaFilter.SUPPORTED_IMAGES)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { window.navigationBarDividerColor =
            Color.TRANSPARENT }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { h_2.v(window) }
        // Light appearance is turned off for both bars, and navigation is hidden but can be shown
        // briefly by a swipe; the legacy visibility flags below request the same immersive layout.
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = false;
        controller.isAppearanceLightNavigationBars = false
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.navigationBars())
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        root = FrameLayout(this).apply { setBackgroundColor(0xFF121218.toInt()) }
        // 36dp square spinner, converted to pixels
        root.addView(ProgressBar(this).apply {
            // For density 2.75, 2.75 * 36 + 0.5 = 99.5, truncated to 99 px; adding 0.5 rounds to
            // the nearest pixel.
            tag = ALBUM_IMPORT_PREVIEW_LOADING_TAG
        }, FrameLayout.LayoutParams((resources.displayMetrics.density * 36 + 0.5f).toInt(), (36 * resources.displayMetrics.density + 0.5f).toInt(), Gravity.CENTER))
        selectionBar =
            SelectedThumbnailStrip(this).apply {
                // Removal goes through toggleSelection on the shared selector, so the strip and
                // the selector stay in step through the selection listener.
                onRemove = { asset -> selectionState.toggleSelection(asset) }
                onDone = { confirmImport() }
            }
        root.addView(selectionBar, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM)); setContentView(root)
        // Each side is padded by the system bars plus the combined cutout and gesture insets; for
        // example, a 63 px status bar and an 80 px top cutout give 143 px top padding. The insets
        // are returned unconsumed, so children still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root) {
                view, windowInsets -> windowInsets.also { insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars()); val outsets = insets.getInsets(
                    WindowInsetsCompat.Type.displayCutout()or WindowInsetsCompat.Type.systemGestures())
                view.updatePadding(
                    left = systemBars.left + outsets.left, top = systemBars.top + outsets.top, right = systemBars.right + outsets.right, bottom = systemBars.bottom + outsets.bottom) } }
        // Asks for an insets pass now that the listener is attached after setContentView.
        ViewCompat.requestApplyInsets(root)
        // Subscribe to selection changes and deliver the current snapshot right away
        val listener = CallbackDispatcher(1, this, AlbumImportPhotoPreviewActivity::class.java, "handleSelectionChanged", "handleSelectionChanged(Lapp/album2/SelectionSnapshot;)V", 0, 4) as (SelectionSnapshot) -> Unit
        // The listener is registered first and then called once with the current snapshot, so the
        // UI reflects the existing selection before any change.
        selectionState.listeners.add(listener)
        listener(selectionState.createSnapshot())
        // The composition is kept so onDestroy can invoke it; returnResult(false) sets a baseline
        // RESULT_OK.
        composition = androidx.compose.runtime.d_2(selectionState, listener); returnResult(false)
        try {
            // Observes the external image store including descendant URIs; if registration throws,
            // the flag stays false so onDestroy does not try to unregister.
            contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver); observerRegistered =true } catch (e: Exception) {
            observerRegistered = false }
        loadPreview(false) } fun confirmImport() = app.camera3.CallbackDispatcher(this, 11)()
    fun loadPreview(confirmImport: Boolean) {
        // Pre-incrementing gives this load a number greater than any earlier load's.
        val generation
                = ++loadGeneration
        // Only plain loads open a trace span; a load with confirmImport true keeps the existing
        // handle.
        if (!confirmImport) { loadHandle = Tracer.begin(ImportPreviewConfig.config, TelemetryPayloadSupplier(request, 12)) }
        // The task captures the selected ids and current asset as they are at this call and runs
        // on the named pool, off the main thread.
        PreviewLoadTask(this, generation, getSelectedAssetIds(), currentAssetId, confirmImport).also {
            ThreadPools.executeNamed(
                "album-import-preview-load", it) } } fun getSelectedAssetIds(): List<Long> { return if (useSelectionState) {
        // useSelectionState chooses between the live selector snapshot and the ids from the
        // request.
        selectionState.createSnapshot().selected.map { it.id } } else {
        request.selectedAssetIds } } fun returnResult(confirmImport: Boolean) {
        // Returns without setting a result when the selector was never created or there is no
        // current asset.
        if (!::selectionState.isInitialized) return
        val current = currentAssetId
        if (current == -1L) return
        val selectedIds = getSelectedAssetIds()
        // The ids are cleaned the same way as on input: [5, 5, -2, 7] is returned as [5, 7],
        // capped at 9.
        Intent()
            .putExtra(EXTRA_CURRENT_ASSET_ID, current)
            .putExtra(EXTRA_SELECTED_ASSET_IDS,
                selectedIds.asSequence().filter { it > 0 }.distinct().take(MAX_SELECTED_ASSETS).toList().toLongArray())
            .putExtra(EXTRA_CONFIRM_IMPORT, confirmImport).also { setResult(RESULT_OK, it) }
    }
    companion object { const val EXTRA_ALBUM_ID =
        "ai.ellalin.lumaq.albumimport.preview.EXTRA_ALBUM_ID";
        const val EXTRA_MEDIA_FILTER = "ai.ellalin.lumaq.albumimport.preview.EXTRA_MEDIA_FILTER";
        const val EXTRA_INITIAL_ASSET_ID = "ai.ellalin.lumaq.albumimport.preview.EXTRA_INITIAL_ASSET_ID";
        const val EXTRA_SELECTED_ASSET_IDS = "ai.ellalin.lumaq.albumimport.preview.EXTRA_SELECTED_ASSET_IDS"; const val EXTRA_CURRENT_ASSET_ID = "ai.ellalin.lumaq.albumimport.preview.EXTRA_CURRENT_ASSET_ID"; const val EXTRA_CONFIRM_IMPORT = "ai.ellalin.lumaq.albumimport.preview.EXTRA_CONFIRM_IMPORT"
private const val KEY_CURRENT_ASSET_ID = "album_import_preview.current_asset_id"
        const val KEY_SELECTED_ASSET_IDS = "album_import_preview.selected_asset_ids"
        private const val MAX_SELECTED_ASSETS = 9
private const val ALBUM_IMPORT_PREVIEW_LOADING_TAG = "album_import_preview_loading" };
        /**
         * Both values saved here are read back in onCreate on recreation.
         */
        override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong(KEY_CURRENT_ASSET_ID, currentAssetId)
        outState.putLongArray(KEY_SELECTED_ASSET_IDS, getSelectedAssetIds()
            .toLongArray()); super.onSaveInstanceState(outState) }
        override fun onDestroy()
        { loadGeneration ++; ThreadPools.removeMainCallbacks(pendingRunnable)
        if (observerRegistered) { try { contentResolver.unregisterContentObserver(contentObserver) }
        catch (e: Exception) {}; observerRegistered = false }
        // Clearing each handle after use keeps this teardown from acting on the same object twice.
        loadHandle?.cancel(); loadHandle = null
        val controller = previewController
        // The scroll and touch listeners are detached and each attached PreviewPageHolder is
        // deactivated, hidden, has its loads cancelled and its asset cleared.
        if (controller != null) { controller.animator?.cancel(); controller.animator = null
            val player = controller.player
            if (player != null) { val recyclerView = player.recyclerView
                recyclerView.removeOnScrollListener(player.scrollListener); recyclerView.removeOnItemTouchListener(player.touchListener);
                for (index in 0 until recyclerView.childCount) {
                    val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(index))
                    if (holder is PreviewPageHolder) { holder.active = false
                        holder.visible = false;
                        holder.cancelLoads(); holder.asset = null } } }
            controller.player = null }; previewController = null
        // The composition is invoked once and then dropped, so it is not invoked again.
        composition?.invoke();
        composition = null; super.onDestroy() } }
