/*
 * Clears the pager view's selectedId as soon as the user starts dragging the list; other scroll
 * states are ignored.
 */
package app.gesture

import androidx.recyclerview.widget.RecyclerView

class ScrollResetListener(
    private val pager: PhotoPagerView,
) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            pager.selectedId = null
        }
    }
}
