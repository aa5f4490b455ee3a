/*
 * Turns a single-finger downward drag on the snapped, unzoomed image into dismiss progress and a
 * release decision reported through the controller. onInterceptTouchEvent records the down point
 * and judges each move; once it claims a gesture by setting settling and currentSnap and returning
 * true, RecyclerView sends the rest of that gesture to onTouchEvent, which reports progress and,
 * on up or cancel, the release. Both methods share the controller's dragOffset, settling,
 * currentSnap and dragDismissing state.
 */
package app.gesture

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class DragTouchListener(
    private val controller: PhotoPager,
) : RecyclerView.SimpleOnItemTouchListener() {
    override fun onInterceptTouchEvent(recyclerView: RecyclerView, event: MotionEvent): Boolean = with(controller) {
        val slop = touchSlop
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                settling = false
                currentSnap = null
                // A down while the list is still settling from a fling sets dragDismissing at
                // once, so none of that gesture's moves can start the vertical drag.
                dragDismissing = recyclerView.scrollState == RecyclerView.SCROLL_STATE_SETTLING
                dragOffsetX = event.x
                dragOffsetY = event.y
            }

            MotionEvent.ACTION_MOVE -> {
                if (settling) return true
                val dx = event.x - dragOffsetX
                val dy = event.y - dragOffsetY
                // Once dragDismissing is set, later moves of the same gesture skip the vertical
                // check until up or cancel clears it.
                if (!dragDismissing) {
                    // A horizontal move past slop that is at least as large as the vertical one
                    // sets the flag, e.g. dx 30 and dy 20 with slop 16.
                    if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_SETTLING ||
                        (abs(dx) > slop && abs(dx) >= abs(dy))
                    ) {
                        dragDismissing = true
                    } else {
                        val snap = snapHelper.findSnapView(layoutManager) as? ZoomableImageView
                        if (snap != null && event.pointerCount == 1 && dy > slop && dy > abs(dx)) {
                            // A zoomed image is left to handle the gesture itself.
                            if (snap.currentScale > 1.01f) return false
                            settling = true
                            currentSnap = snap
                            // The fraction is dy over the image height, floored at 1 to avoid
                            // dividing by zero; e.g. dy 200 on a 1000 px image gives 0.2.
                            onDragDismissProgress(snap, dy, dy / snap.height.coerceAtLeast(1))
                            return true
                        }
                    }
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                dragDismissing = false
            }

            MotionEvent.ACTION_UP -> {
                dragDismissing = false
            }
        }
        false
    }

    override fun onTouchEvent(recyclerView: RecyclerView, event: MotionEvent): Unit = with(controller) {
        // Only gestures claimed in onInterceptTouchEvent have a currentSnap; all others are
        // ignored here.
        val snap = currentSnap ?: return@with
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // Dragging back above the start point is clamped to 0.
                val dy = (event.y - dragOffsetY).coerceAtLeast(0f)
                onDragDismissProgress(snap, dy, dy / snap.height.coerceAtLeast(1))
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val dy = if (event.actionMasked == MotionEvent.ACTION_UP) {
                    (event.y - dragOffsetY).coerceAtLeast(0f)
                } else {
                    // A cancel reports dy 0, which is below the threshold of at least 1, so it
                    // never counts as a dismiss.
                    0f
                }
                // Dismiss needs a quarter of the list height; e.g. a 2000 px list needs 500 px of
                // downward drag.
                val threshold = (controller.recyclerView.height * 0.25f).coerceAtLeast(1f)
                onDragDismissReleased(snap, dy >= threshold)
                // Both are cleared so the next down begins with no claimed gesture.
                settling = false
                currentSnap = null
            }
        }
    }
}
