/*
 * Shows drag-dismiss progress on a view by cancelling its running animation, moving it by dy and
 * shrinking it, e.g. to 1/1.6 at fraction 0.5, while the receiver's PreviewState gets the gentler
 * 1/(1 + fraction).
 */
package app.gesture

import android.view.View
import app.album2.PreviewState

class DragDismissProgressFunction(private val receiver: Any) : (View, Float, Float) -> Unit {

    override fun invoke(view: View, dy: Float, dragFrac: Float) {
        val state = receiver as PreviewState
        view.animate().cancel()
        view.translationY = dy
        val scale = 1f / (1f + 1.2f * dragFrac)
        view.scaleX = scale
        view.scaleY = scale
        state.scale.floatValue = 1f / (1f + dragFrac)
    }
}
