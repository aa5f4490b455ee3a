/*
 * Runnable with two modes, fixed by which constructor built it. The camera mode (variant 0) loads
 * the active preview LUT, creating the shared RawPostDevelopProcessor instance on first use. It
 * then posts a LutPreviewTask, or a DiagnosticTask on failure, to the main thread. The album mode
 * (variant 1) applies a loaded asset list to the import preview activity: it restores the
 * selection, picks the asset to show, then either builds the Compose preview or updates the
 * existing pager in place. Each mode first checks that its request is still the activity's current
 * one and otherwise does nothing.
 */
package app.camera3

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.albumimport.AlbumImportPhotoPreviewActivity
import ai.ellalin.lumaq.diagnostics.DiagnosticTask
import app.album2.DeferredActionRunnable
import app.album2.PhotoAsset
import app.album2.PreviewContentLambda
import app.album2.PreviewState
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.snapshots.g_2
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.recyclerview.widget.RecyclerView
import app.camera6.CameraPreviewLutOption
import app.imaging.RelightSupport
import app.camera4.PreviewLutRequestKey
import app.render.RawPostDevelopProcessor
import app.update.StartupTask
import app.util.Logger
import app.util.ThreadPools

/**
 * Fields change meaning by mode. Subject is the LUT key or the asset list. Detail is the LUT
 * option or the selected ids. TargetValue goes to DiagnosticTask or is the asset id to show. Flag
 * goes to LutPreviewTask or, in album mode, when true leaves loadHandle untouched.
 */
class PreviewRunnable : Runnable {
    val variant: Int
    val requestToken: Int
    val host: AppCompatActivity
    val subject: Any
    val detail: Any
    val targetValue: Long
    val flag: Boolean

    constructor(
        requestToken: Int,
        host: AlbumImportPhotoPreviewActivity,
        subject: ArrayList<PhotoAsset>,
        detail: List<Long>,
        targetValue: Long,
        flag: Boolean,
    ) {
        variant = 1
        this.requestToken = requestToken
        this.host = host
        this.subject = subject
        this.detail = detail
        this.targetValue = targetValue
        this.flag = flag
    }

    constructor(
        host: CameraCaptureActivity,
        subject: PreviewLutRequestKey,
        requestToken: Int,
        detail: CameraPreviewLutOption,
        flag: Boolean,
        targetValue: Long,
    ) {
        variant = 0
        this.host = host
        this.subject = subject
        this.requestToken = requestToken
        this.detail = detail
        this.flag = flag
        this.targetValue = targetValue
    }

    @OptIn(ComposeCompilerApi::class)
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        if (variant == 0) {
            val activity = host as CameraCaptureActivity
            val key = subject as PreviewLutRequestKey
            val preset = detail as CameraPreviewLutOption
            // Both the key's identity and its generation must match. The same key object whose
            // generation moved from 5 to 6 is dropped.
            if (key != activity.activeLutRequest || key.requestGeneration != activity.lutRequestGeneration) return
            try {
                // The instance is checked once without the lock and again inside it, so two racing
                // threads create only one registry.
                val processor = RawPostDevelopProcessor.instance ?: synchronized(RawPostDevelopProcessor.lock) {
                    RawPostDevelopProcessor.instance
                        ?: support.PipelineUtils.createRegistry(activity.applicationContext)
                            .also { RawPostDevelopProcessor.instance = it }
                }
                val lut = RelightSupport.loadCameraLut(activity, processor.getResource(key.resourceId))
                ThreadPools.postToMain(
                    LutPreviewTask(
                        activity,
                        key,
                        requestToken,
                        lut,
                        preset,
                        flag
                    )
                )
            } catch (e: Exception) {
                Logger.log(
                    Log.WARN,
                    "CameraCaptureActivity",
                    "Realtime preview LUT load failed: ${key.resourceId}",
                    e
                )
                // On failure targetValue, the token and the key are posted to the main thread
                // instead of a LUT.
                ThreadPools.postToMain(
                    DiagnosticTask(
                        activity,
                        targetValue,
                        requestToken,
                        key
                    )
                )
            }
        } else {
            val activity = host as AlbumImportPhotoPreviewActivity
            val selectedAssets = subject as ArrayList<PhotoAsset>
            val selectedIds = detail as List<Long>
            // A stale token or a closing activity returns before anything changes, including
            // loadHandle.
            if (requestToken != activity.loadGeneration || activity.isFinishing || activity.isDestroyed) return
            if (selectedAssets.isNotEmpty()) {
                activity.useSelectionState = true
                val assetById = selectedAssets.associateBy { it.id }
                // Ids missing from the loaded list are dropped, and the order follows selectedIds.
                // For example, ids [7, 9] with only 7 loaded select just asset 7.
                activity.selectionState.replaceSelection(
                    selectedIds.mapNotNullTo(ArrayList(), assetById::get)
                )
                // Uses the position of targetValue, or else refreshCount clamped to the list. With
                // 5 assets, no match and refreshCount 8, index is 4.
                val index = selectedAssets.indexOfFirst { it.id == targetValue }
                    .takeIf { it >= 0 } ?: activity.refreshCount.coerceIn(0, selectedAssets.lastIndex)
                activity.refreshCount = index
                activity.currentAssetId = selectedAssets[index].id
                val current = activity.previewController
                // On the first load, the Compose preview is built from a new PreviewState holding
                // the assets, the chosen id and index, and activity callbacks.
                if (current == null) {
                    val state = PreviewState(
                        selectedAssets, activity.currentAssetId, index,
                        g_2(activity, 26),
                        app.camera5.CallbackDispatcher(activity, 5),
                        CallbackDispatcher(activity, 12),
                        StartupTask(1),
                        StartupTask(2),
                        CallbackDispatcher(activity, 13)
                    )
                    state.relatedAssets.value = activity.selectionState.createSnapshot()
                    activity.previewController = state
                    // The loading placeholder is removed by its tag. The ComposeView is inserted
                    // at index 0, beneath existing children, and the selection bar is then raised
                    // back above it.
                    activity.root.findViewWithTag<View>("album_import_preview_loading")
                        ?.let(activity.root::removeView)
                    activity.root.addView(
                        ComposeView(activity).apply {
                            setViewCompositionStrategy(
                                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
                            )
                            setContent(
                                composableLambdaInstance(
                                    -1572273901,
                                    true,
                                    PreviewContentLambda(state, 0)
                                ) as @Composable () -> Unit
                            )
                        },
                        0,
                        FrameLayout.LayoutParams(-1, -1)
                    )
                    activity.selectionBar.bringToFront()
                } else {
                    val player = current.player
                    // The shown id and position are read before the lists are replaced. They fall
                    // back to selectedAsset and initialIndex when the pager has none.
                    val currentId = player?.adapter?.assets?.getOrNull(player.currentPosition)?.id
                        ?: current.selectedAsset.value?.id
                    val currentPosition = player?.currentPosition?.takeIf { it >= 0 }
                        ?: current.initialIndex
                    current.assets = selectedAssets
                    if (selectedAssets.isEmpty()) current.selectedAsset.value = null
                    else current.player?.let { activePlayer ->
                        val recyclerView = activePlayer.recyclerView
                        val adapter = activePlayer.adapter
                        adapter.assets = selectedAssets
                        // Clamped before notifyDataSetChanged so the position never points past
                        // the new list: 6 with 4 assets becomes 3.
                        adapter.currentPosition = adapter.currentPosition
                            .coerceAtMost(selectedAssets.lastIndex)
                        adapter.notifyDataSetChanged()
                        when {
                            selectedAssets.isEmpty() -> activePlayer.currentPosition = RecyclerView.NO_POSITION
                            else -> {
                                // The previously shown asset keeps its place if it is still
                                // present. Otherwise the old position is clamped to the new range.
                                val targetPosition = currentId?.let(adapter::indexOfId)
                                    ?.takeIf { it >= 0 }
                                    ?: currentPosition.coerceIn(0, selectedAssets.lastIndex)
                                recyclerView.scrollToPosition(targetPosition)
                                // Posted to the RecyclerView's queue, so it runs after this pass,
                                // once the scroll has been requested.
                                recyclerView.post(DeferredActionRunnable(activePlayer, 2))
                            }
                        }
                    }
                }
                activity.returnResult(false)
                // The handle is completed and cleared only when flag is false.
                if (!flag) {
                    activity.loadHandle?.complete()
                    activity.loadHandle = null
                }
            } else {
                // An empty list fails the handle with "content_unavailable" when flag is false,
                // and closes the activity in either case.
                if (!flag) {
                    activity.loadHandle?.fail("content_unavailable")
                    activity.loadHandle = null
                }
                activity.finish()
            }
        }
    }
}
