/*
 * Tracks one drag gesture across calls through Ref holders handed in by the creator, so the
 * pointer, start point and dragging flag outlive each event. DOWN records them, MOVE sets dragging
 * at most once, UP decides whether to dismiss, and CANCEL clears the flag.
 */
package app.camera6

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Touches on the mode sheet's dismiss layer: a downward drag of the tracked pointer past the touch
 * slop and 48dp closes the sheet; anything shorter is left to the layer's click listener.
 */
class ModeSheetTouchListener(
    private val sheet: CameraModeSheetController,
    private val dragging: Ref.BooleanRef,
    private val pointerId: Ref.IntRef,
    private val startX: Ref.FloatRef,
    private val startY: Ref.FloatRef,
    private val touchSlop: Int,
    private val density: Float,
) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pointerId.element = event.getPointerId(0)
                startX.element = event.x
                startY.element = event.y
                dragging.element = false
            }
            MotionEvent.ACTION_MOVE -> {
                val index = event.findPointerIndex(pointerId.element)
                // A negative index means the tracked pointer is gone; once set, dragging stays
                // true until UP or CANCEL.
                if (index >= 0 && !dragging.element) {
                    val dx = event.getX(index) - startX.element
                    val dy = event.getY(index) - startY.element
                    // Only mostly downward motion counts: with a slop of 24, dx 10 and dy 30 start
                    // a drag, while dx 40 and dy 30 do not.
                    if (dy > touchSlop && dy > abs(dx)) dragging.element = true
                }
            }
            MotionEvent.ACTION_UP -> {
                val index = event.findPointerIndex(pointerId.element)
                val wasDragging = dragging.element
                dragging.element = false
                if (wasDragging) {
                    // This is the 48dp threshold in pixels: at density 2.75 the finger must end
                    // more than 132 px below the start.
                    if (index >= 0 && event.getY(index) - startY.element > 48f * density) sheet.dismissModeOverlay()
                    return true
                }
            }
            MotionEvent.ACTION_CANCEL -> dragging.element = false
        }
        return dragging.element
    }
}
