/*
 * Drives a horizontal, snapping RecyclerView of full-size photos. Construction wires the layout
 * manager, adapter, snap helper and the drag and scroll listeners. The pager either replaces the
 * adapter's item list through a diff or patches a single page, and it preloads the pages on either
 * side of the current one. The drag fields are shared with DragTouchListener and
 * SnapScrollListener, which both receive this pager. Preload tickets are keyed by record id, so a
 * newer request cancels the older one. release cancels every ticket and detaches the listeners and
 * any pending layout waits.
 */
package app.gesture

import android.view.View
import android.view.ViewConfiguration
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.filter.ImageKind
import app.filter.LoadTicket
import app.filter.PhotoDisplayRequest
import app.filter.PolaroidImageSelection
import app.lumaq.support.LumaUtils

class PhotoPager(
    val recyclerView: RecyclerView,
    val onPageSettled: (Int) -> Unit,
    val onDragDismissProgress: (View, Float, Float) -> Unit,
    val onDragDismissReleased: (View, Boolean) -> Unit,
    val onPhotoSingleTap: () -> Unit = {},
    val onPhotoPinchBegan: () -> Unit = {},
    val onPhotoZoomSettled: (Float) -> Unit = {},
    val onFirstPageReady: ((PolaroidImageSelection) -> Unit)? = null
) {
    val snapEnabled = true
    // This mutable gesture state is read and written by the touch and scroll listeners holding
    // this pager.
    var settling = false
    var currentSnap: ZoomableImageView? = null
    var dragOffsetX = 0f
    var dragOffsetY = 0f
    var dragDismissing = false

    val layoutManager: LinearLayoutManager =
        LinearLayoutManager(
            recyclerView.context,
            LinearLayoutManager.HORIZONTAL,
            false
        )
    val snapHelper = PagerSnapHelper()
    val recordCache = LumaUtils.getRegistryForContext(recyclerView.context)
    // Holds at most one outstanding preload ticket per record id.
    val preloadRequests = mutableMapOf<String, LoadTicket>()
    // Holds the layout listeners waiting to retry a preload, at most one per record id.
    private val pendingLayoutListeners = mutableMapOf<String, View.OnLayoutChangeListener>()

    val adapter = PhotoPagerAdapter(
        onPhotoSingleTap,
        onPhotoPinchBegan,
        onPhotoZoomSettled,
        onFirstPageReady,
        recordCache,
        false
    ) {
        // The adapter reads the pager's current size on every bind (the target size of the load).
        recyclerView.width to recyclerView.height
    }

    val touchSlop = ViewConfiguration.get(recyclerView.context)
        .scaledTouchSlop
        .toFloat()

    val touchListener = DragTouchListener(this)

    val scrollListener = SnapScrollListener(this)

    init {
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // Item animations are off, so diff updates and rebinds show at once.
        recyclerView.itemAnimator = null
        recyclerView.setItemViewCacheSize(3)
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        snapHelper.attachToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(scrollListener)
        recyclerView.addOnItemTouchListener(touchListener)
    }

    // Each page is identified by the file's absolute path and versioned by its last-modified time.
    // That time is 0 for a missing file.
    fun submitItems(position: Int, items: List<PolaroidImageSelection>) {
        val pageItems = items.map { item ->
            PagerItem(item, item.file.absolutePath, item.file.lastModified())
        }
        val oldItems = adapter.items
        adapter.items = pageItems
        DiffUtil.calculateDiff(PagerDiffCallback(oldItems, pageItems)).dispatchUpdatesTo(adapter)
        scrollToIndex(position)
    }

    fun scrollToIndex(position: Int) {
        // With 5 items, 9 clamps to 4 and -2 clamps to 0. An empty list gives 0. The scroll is
        // posted, so it runs after the dispatched diff updates.
        val clampedIndex = position.coerceIn(0, (adapter.items.size - 1).coerceAtLeast(0))
        recyclerView.post {
            recyclerView.scrollToPosition(clampedIndex)
        }
    }

    fun isScrollIdle(): Boolean =
        recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE

    fun release() {
        recyclerView.removeOnScrollListener(scrollListener)
        // snapEnabled is always true, so the touch listener is always removed.
        if (snapEnabled) {
            recyclerView.removeOnItemTouchListener(touchListener)
        }
        preloadRequests.values.forEach { recordCache.cancel(it) }
        preloadRequests.clear()
        pendingLayoutListeners.values.forEach { recyclerView.removeOnLayoutChangeListener(it) }
        pendingLayoutListeners.clear()
    }

    // Out-of-range positions are ignored. A page with no bound holder is marked changed for a
    // later bind. A visible one is rebound directly at the pager's current size.
    fun updateItem(position: Int, item: PolaroidImageSelection, purpose: ImageKind) {
        if (position < 0 || position >= adapter.items.size) return
        val updated = PagerItem(item, item.file.absolutePath, item.file.lastModified(), purpose)
        adapter.items = adapter.items.toMutableList().also { it[position] = updated }
        val holder = recyclerView.findViewHolderForAdapterPosition(position) as? PhotoViewHolder
        if (holder == null) {
            adapter.notifyItemChanged(position)
            return
        }
        // Re-apply the callbacks on the bound holder before rebinding it with the new item.
        holder.setListeners(onPhotoSingleTap, onPhotoPinchBegan, onPhotoZoomSettled)
        holder.bind(adapter.items[position], isLast = true, targetWidth = recyclerView.width, targetHeight = recyclerView.height)
    }

    fun preloadNeighbors(currentPosition: Int) {
        // Only in-range neighbours are kept. For position 0 in a 3-item list, only index 1
        // remains, and tickets for every other record are cancelled first.
        val neighbors = listOf(currentPosition - 1, currentPosition + 1)
            .filter { it in adapter.items.indices }
        val neighborIds = neighbors.map { adapter.items[it].recordId }.toSet()
        val stale = preloadRequests.keys.filterNot { it in neighborIds }
        stale.forEach { recordCache.cancel(preloadRequests.remove(it)) }
        neighbors.forEach { preloadPage(adapter.items[it]) }
    }

    fun preloadPage(item: PagerItem) {
        // Before the first layout, or while a layout is pending, the size is unreliable, so the
        // preload waits for the next layout and retries.
        if (!recyclerView.isLaidOut || recyclerView.isLayoutRequested) {
            val listener = object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    v.post {
                        // This identity check means only the latest listener registered for the
                        // record retries. A listener replaced meanwhile does nothing.
                        if (pendingLayoutListeners[item.recordId] === this) {
                            pendingLayoutListeners.remove(item.recordId)
                            preloadPage(item)
                        }
                    }
                }
            }
            // Registering a new wait detaches the one it replaces for the same record.
            pendingLayoutListeners.put(item.recordId, listener)?.let { recyclerView.removeOnLayoutChangeListener(it) }
            recyclerView.addOnLayoutChangeListener(listener)
            return
        }
        val width = recyclerView.width
        val height = recyclerView.height
        if (width <= 0 || height <= 0) return

        // The size is part of the key. Record "r1" at 1080x1920 gives
        // "pager-preload-r1-1080-1920", so a resize produces a separate entry.
        val cacheKey = "pager-preload-${item.recordId}-$width-$height"
        val request = PhotoDisplayRequest(
            item.recordId,
            item.contentVersion,
            item.selection.file,
            item.selection.mirrorHorizontal,
            item.purpose,
            width,
            height,
            cacheKey
        )
        // put returns the record's previous ticket, which is cancelled after the new preload has
        // started.
        recordCache.cancel(preloadRequests.put(item.recordId, recordCache.preload(request, null)))
    }
}
