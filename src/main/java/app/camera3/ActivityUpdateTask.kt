/*
 * Defers activity updates into a Runnable. One branch forwards a captured frame to
 * CameraCaptureActivity.processCapture; the other applies a freshly loaded asset list to
 * LQAlbumListActivity. Both secondary constructors pack their arguments into the shared untyped
 * album and assets fields, and run casts them back by mode, so each constructor's argument order
 * must match its branch. The album branch acts only when the load generation and selected album
 * are still current. It then snapshots a scroll anchor, swaps in the new list, restores or
 * reconciles the selection, rebuilds adapter and layout manager, restores scroll, and posts a
 * follow-up dispatch before clearing the pending request.
 */
package app.camera3

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.albumimport.LQAlbumListActivity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.album2.AlbumInfo
import app.album2.PhotoAsset
import app.album2.PhotoGridAdapter
import app.camera5.CallbackDispatcher
import app.camera6.CameraModeRuntimeState
import app.render.FunctionAdapter

/**
 * Runnable with two modes: mode 0 hands a captured frame to a [CameraCaptureActivity];
 * mode 1 applies a freshly loaded asset list to an [LQAlbumListActivity] if the load and
 * album are still current.
 */
class ActivityUpdateTask private constructor(
    private val mode: Int,
    private val activity: AppCompatActivity,
    private val loadId: Int,
    private val album: Any?,
    private val assets: Any?,
    private val selected: Boolean,
) : Runnable {
    /**
     * Mode 0 stores pixels in the album field and the runtime state in the assets field; flag
     * becomes selected and goes unchanged to processCapture.
     */
    constructor(
        activity: CameraCaptureActivity,
        id: Int,
        pixels: ByteArray?,
        live: CameraModeRuntimeState,
        flag: Boolean,
    ) : this(0, activity, id, pixels, live as Any, flag)

    /**
     * Mode 1 stores flag as selected, which in this branch only decides whether the scroll anchor
     * is captured.
     */
    constructor(
        activity: LQAlbumListActivity,
        id: Int,
        album: AlbumInfo,
        flag: Boolean,
        assets: ArrayList<PhotoAsset>,
    ) : this(1, activity, id, album as Any, assets as Any, flag)

    override fun run() {
        // Only the two constructors set mode, to 0 or 1, so else is the album branch.
        when (mode) {
            0 -> {
                val act = activity as CameraCaptureActivity
                @Suppress("UNCHECKED_CAST")
                val pixels = album as ByteArray?
                @Suppress("UNCHECKED_CAST")
                val live = assets as CameraModeRuntimeState
                act.processCapture(loadId, pixels, live, selected)
            }

            else -> {
                val act = activity as LQAlbumListActivity
                @Suppress("UNCHECKED_CAST")
                val album = this.album as AlbumInfo
                @Suppress("UNCHECKED_CAST")
                val newAssets = assets as ArrayList<PhotoAsset>
                // A stale generation or a different selected album skips the whole update, so an
                // earlier load cannot overwrite a newer one.
                if (act.isActiveGeneration(loadId) && act.selectedAlbum?.id == album.id) {
                    // When requested, remember the first visible asset, its position and its
                    // top offset so the scroll position can be restored after the update.
                    val gridManager = if (selected) act.recyclerView.layoutManager as? GridLayoutManager else null
                    // The anchor is (asset id, old position, view top) and must be read from the
                    // old list and old layout manager before both are replaced; an off-screen view
                    // gives top 0.
                    val savedAnchor: Triple<Long, Int, Int>? = if (gridManager != null) {
                        val firstVisible = gridManager.findFirstVisibleItemPosition()
                        if (firstVisible != RecyclerView.NO_POSITION) {
                            val firstVisibleAsset = act.assets.getOrNull(firstVisible)
                            if (firstVisibleAsset != null) {
                                val firstVisibleView = gridManager.findViewByPosition(firstVisible)
                                Triple(firstVisibleAsset.id, firstVisible, firstVisibleView?.top ?: 0)
                            } else null
                        } else null
                    } else null
                    act.setLoading(false)
                    act.assets = newAssets
                    val pendingRequest = act.pendingAlbumRequest
                    if (pendingRequest != null) {
                        act.restoreSelection(pendingRequest)
                    } else {
                        // Drop any selected assets that vanished from the refreshed list.
                        val selectionState = act.selectionState
                        val oldSelection = selectionState.selectedAssets
                        // Indexing the new list by id lets each selected id be resolved in one
                        // lookup; capacity is at least 16.
                        val assetsById = HashMap<Long, PhotoAsset>(act.assets.size.coerceAtLeast(16))
                        for (asset in act.assets) {
                            assetsById[asset.id] = asset
                        }
                        val retained = LinkedHashMap<Long, PhotoAsset>()
                        var changed = false
                        for ((id, prev) in oldSelection) {
                            val newer = assetsById[id]
                            if (newer != null) {
                                retained[id] = newer
                                // A surviving entry that is no longer equal to its old object also
                                // counts as a change, so the selection ends up holding the
                                // refreshed instances.
                                if (!changed && newer != prev) changed = true
                            } else {
                                changed = true
                            }
                        }
                        // Listeners fire only on a real change; retained keeps the old selection's
                        // iteration order.
                        if (changed) {
                            oldSelection.clear()
                            oldSelection.putAll(retained)
                            selectionState.notifyListeners()
                        }
                    }
                    act.gridAdapter = PhotoGridAdapter(
                        act.assets,
                        act.selectedAssets(),
                        FunctionAdapter(act, 12),
                        CallbackDispatcher(act, 6),
                    )
                    // A fresh three-column manager replaces the previous one, which is why the
                    // anchor was captured first.
                    val layoutManager = GridLayoutManager(act, 3)
                    act.recyclerView.layoutManager = layoutManager
                    act.recyclerView.adapter = act.gridAdapter
                    if (pendingRequest == null && savedAnchor != null) {
                        // Scroll back to the asset that was first visible before the update.
                        val (anchorId, _, anchorOffset) = savedAnchor
                        val newIndex = act.assets.indexOfFirst { it.id == anchorId }
                        val restoreIdx = if (newIndex >= 0) newIndex else null
                        // If it has disappeared from the new set, fall back to clamping
                        // the previous index to the new bounds.
                        val clampedIdx = restoreIdx ?: savedAnchor.second.coerceAtMost(
                            act.assets.lastIndex,
                        )
                        // For example, an old index of 7 with 5 new assets clamps to 4, while an
                        // empty list gives coerceAtMost(-1) = -1 and no scroll.
                        if (clampedIdx >= 0) {
                            layoutManager.scrollToPositionWithOffset(clampedIdx, anchorOffset)
                        }
                    }
                    act.emptyView.visibility = if (act.assets.isEmpty()) View.VISIBLE else View.GONE
                    act.updateTipsVisibility()
                    act.refreshBottomBar()
                    // The follow-up task receives the pending request read earlier, before the
                    // next line clears it on the activity.
                    act.recyclerView.post(app.update.DispatchTask(pendingRequest, act, 1))
                    act.pendingAlbumRequest = null
                }
            }
        }
    }
}
