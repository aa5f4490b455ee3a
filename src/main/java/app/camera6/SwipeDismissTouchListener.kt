/*
 * Lets a sheet be dragged down and dismissed. A drag starts only while the scroll view is at its
 * top and the finger has moved more than 8dp down. On release, a sheet past 88dp animates to
 * dismissTranslation, otherwise back to 0, over 180ms. startY and dragging are refs that keep
 * state between events.
 */
package app.camera6

import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.widget.NestedScrollView
import kotlin.jvm.internal.Ref

class SwipeDismissTouchListener(
    val startY: Ref.FloatRef,
    val dragging: Ref.BooleanRef,
    val scrollView: NestedScrollView,
    val dimens: CameraModeSheetController,
    val sheet: FrameLayout,
    val dismissTranslation: Int,
) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean =
        when (event.actionMasked) {
            // Down only records the start point and does not consume the event.
            MotionEvent.ACTION_DOWN -> { startY.element = event.rawY; dragging.element = false; false }
            MotionEvent.ACTION_MOVE -> {
                val delta = event.rawY - startY.element
                // Once dragging, this check is skipped, so moving back up keeps the sheet
                // following the finger.
                if (dragging.element || (scrollView.scrollY <= 0 && delta > dimens.dp(8))) {
                    dragging.element = true
                    // Clamped at 0 so the sheet never rises above its resting place.
                    sheet.translationY = delta.coerceAtLeast(0f)
                    true
                } else false
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> if (dragging.element) {
                if (sheet.translationY > dimens.dp(88)) {
                    sheet.animate()
                        .translationY(dismissTranslation.toFloat())
                        .setDuration(180)
                        .withEndAction(ActionRunnable(dimens, 2))
                        .start()
                } else {
                    sheet.animate().translationY(0f).setDuration(180).start()
                }
                dragging.element = false
                true
            } else false
            else -> false
        }
}
