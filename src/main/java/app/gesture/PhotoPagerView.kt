package app.gesture

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.compose.runtime.tooling.DispatchSupplier
import androidx.recyclerview.widget.RecyclerView
import app.filter.PolaroidRecord
import app.image.DispatchingRefFunction
import app.relight.MappingFunction
import app.render.FunctionAdapter

/**
 * Frame holding a full-size RecyclerView of photos; page settling, drag-dismiss progress and
 * release are routed through pager.
 */
class PhotoPagerView(
    context: Context,
    val onPageSettled: (String) -> Unit,
    val onDragDismissProgress: (Float) -> Unit,
    val onDragDismissReleased: (Boolean) -> Unit,
) : FrameLayout(context) {
    private val recyclerView = RecyclerView(context)
    val pager = PhotoPager(
        recyclerView,
        DispatchingRefFunction(
            1, this, PhotoPagerView::class.java, "handlePageSettled", "handlePageSettled(I)V", 0, 15,
        ) as (Int) -> Unit,
        ::handleDragDismissProgress,
        FunctionAdapter(
            2, this, PhotoPagerView::class.java, "handleDragDismissReleased",
            "handleDragDismissReleased(Landroid/view/View;Z)V", 0, 7,
        ) as (View, Boolean) -> Unit,
        DispatchSupplier(25),
        DispatchSupplier(26),
        MappingFunction(8) as (Float) -> Unit,
    )
    var records: List<PolaroidRecord> = emptyList()
    var recordKeys: List<String> = emptyList()
    /** Id the pager was last sent to; settling elsewhere is reported only once a drag clears it. */
    var selectedId: String? = null
    var comparing: Boolean = false
    var currentId: String? = null

    init {
        // Starting a drag on the list clears selectedId.
        recyclerView.addOnScrollListener(ScrollResetListener(this))
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Only the vertical offset reaches the outside callback; the view and the drag fraction are
     * dropped.
     */
    private fun handleDragDismissProgress(view: View, dy: Float, dragFrac: Float) {
        onDragDismissProgress(dy)
    }

    /**
     * The controller is released on every detach before the superclass runs; it is created once,
     * so a reattached view adds back the list listeners that the release removed.
     */
    override fun onDetachedFromWindow() {
        pager.release()
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removing first keeps the first attach from adding the listeners a second time.
        pager.recyclerView.removeOnScrollListener(pager.scrollListener)
        pager.recyclerView.addOnScrollListener(pager.scrollListener)
        pager.recyclerView.removeOnItemTouchListener(pager.touchListener)
        pager.recyclerView.addOnItemTouchListener(pager.touchListener)
    }
}
