package app.gesture

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.compose.runtime.tooling.a_2
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.BinaryFunctionReference
import app.image.DispatchingRefFunction
import app.relight.MappingFunction

/**
 * Frame holding a full-size RecyclerView of photos; page settling, drag-dismiss progress and
 * release are routed through dragController.
 */
class PhotoPagerView(
    context: Context,
    val pageSettled: (Int) -> Unit,
    val onDragDismissProgress: (Float) -> Unit,
    val onDragDismissReleased: (Boolean) -> Unit,
) : FrameLayout(context) {
    private val recyclerView = RecyclerView(context)
    val dragController = PhotoPager(
        recyclerView = recyclerView,
        onPageSettled = DispatchingRefFunction(
            1, this, PhotoPagerView::class.java, "handlePageSettled", "handlePageSettled(I)V", 0, 15,
        ),
        onDragDismissProgress = ::handleDragDismissProgress,
        onDragDismissReleased = BinaryFunctionReference(
            2, this, PhotoPagerView::class.java, "handleDragDismissReleased",
            "handleDragDismissReleased(Landroid/view/View;Z)V", 0, 7,
        ),
        rebindOnPinchSettle = a_2(25),
        disableAutoStartOnPinch = a_2(26),
        photoIdentityKey = MappingFunction(8),
    )
    var items: List<PagerItem> = emptyList()
    var pendingItems: List<PagerItem> = emptyList()
    var lastKey: String? = null
    var interactive: Boolean = false
    var lastSelectionId: String? = null

    init {
        // Starting a drag on the list clears lastSelectionId.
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
     * so a reattached view keeps that released controller.
     */
    override fun onDetachedFromWindow() {
        dragController.release()
        super.onDetachedFromWindow()
    }
}
