package app.album2

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Horizontal, snapping pager of the album import preview on [recyclerView]. It starts on the asset
 * with [getSelectedAssetId] (or [initialIndex]), reports each settled page to [getContentFunction]
 * as (asset, index), and lets an unzoomed page be dragged down: [getProgressFunction] follows the
 * drag as (page, dy, fraction) and [onAssetChanged] gets (page, dismissed) on release.
 */
class PreviewPager(
    val recyclerView: RecyclerView,
    assets: List<PhotoAsset>,
    getSelectedAssetId: Long,
    initialIndex: Int,
    private val getContentFunction: (PhotoAsset, Int) -> Any?,
    private val getProgressFunction: (View, Float, Float) -> Unit,
    private val onAssetChanged: (View, Boolean) -> Any?,
) {
    val layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
    val snapHelper = PagerSnapHelper()
    val adapter = PreviewAdapter()
    /** Index of the page last reported as settled, -1 before the first one. */
    var currentPosition = -1

    val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) notifyPageSettled()
        }
    }

    val touchListener = object : RecyclerView.SimpleOnItemTouchListener() {
        private val touchSlop = ViewConfiguration.get(recyclerView.context).scaledTouchSlop
        private var startX = 0f
        private var startY = 0f
        private var dragging: View? = null
        private var paging = false

        override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.x
                    startY = event.y
                    dragging = null
                    paging = rv.scrollState != RecyclerView.SCROLL_STATE_IDLE
                }
                MotionEvent.ACTION_MOVE -> {
                    if (paging || dragging != null) return dragging != null
                    val dx = event.x - startX
                    val dy = event.y - startY
                    if (abs(dx) > touchSlop && abs(dx) >= abs(dy)) {
                        paging = true
                    } else if (event.pointerCount == 1 && dy > touchSlop && dy > abs(dx)) {
                        val page = snapHelper.findSnapView(layoutManager) ?: return false
                        val holder = rv.getChildViewHolder(page) as? PreviewPageHolder ?: return false
                        // A zoomed photo keeps the drag for panning.
                        if (holder.zoomView.currentScale > 1.01f) return false
                        dragging = page
                        getProgressFunction(page, dy, dy / page.height.coerceAtLeast(1))
                        return true
                    }
                }
            }
            return false
        }

        override fun onTouchEvent(rv: RecyclerView, event: MotionEvent) {
            val page = dragging ?: return
            val dy = (event.y - startY).coerceAtLeast(0f)
            when (event.actionMasked) {
                MotionEvent.ACTION_MOVE -> getProgressFunction(page, dy, dy / page.height.coerceAtLeast(1))
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Released a quarter of the page height down dismisses; a cancel never does.
                    val dismissed = event.actionMasked == MotionEvent.ACTION_UP && dy >= page.height * 0.25f
                    dragging = null
                    onAssetChanged(page, dismissed)
                }
            }
        }
    }

    init {
        val selectedIndex = assets.indexOfFirst { it.id == getSelectedAssetId }
        val start = if (selectedIndex >= 0) selectedIndex else initialIndex.coerceIn(0, (assets.size - 1).coerceAtLeast(0))
        adapter.assets = assets
        adapter.currentPosition = start
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = null
        snapHelper.attachToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(scrollListener)
        recyclerView.addOnItemTouchListener(touchListener)
        recyclerView.scrollToPosition(start)
        // The first page counts as settled once it is laid out.
        recyclerView.post(DeferredActionRunnable(this, 2))
    }

    /** Makes the snapped page the current one: it loads the full image and is reported. */
    fun notifyPageSettled() {
        val page = snapHelper.findSnapView(layoutManager) ?: return
        val position = layoutManager.getPosition(page)
        if (position == currentPosition || position !in adapter.assets.indices) return
        (recyclerView.findViewHolderForAdapterPosition(currentPosition) as? PreviewPageHolder)?.visible = false
        currentPosition = position
        adapter.currentPosition = position
        (recyclerView.getChildViewHolder(page) as? PreviewPageHolder)?.let { holder ->
            holder.visible = true
            if (holder.active) holder.loadFullImage()
        }
        getContentFunction(adapter.assets[position], position)
    }
}
