/*
 * When scrolling stops, finds the snapped page and, if its position lies inside the adapter's
 * items, preloads its neighbors before reporting the settled position.
 */
package app.gesture

import androidx.recyclerview.widget.RecyclerView

class SnapScrollListener(
    private val controller: PhotoPager,
) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE) return
        val snap = controller.snapHelper.findSnapView(controller.layoutManager) ?: return
        val pos = controller.layoutManager.getPosition(snap)
        if (pos !in 0 until controller.adapter.items.size) return
        controller.preloadNeighbors(pos)
        controller.onPageSettled(pos)
    }
}
