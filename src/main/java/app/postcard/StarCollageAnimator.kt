/*
 * Runs as a posted frame task for a star collage overlay. Mode 0 moves each point one step toward
 * its end position and posts itself again until every point settles; any other mode hides the
 * hint. The time of the previous frame is kept in animationStartTime, where 0 means there was
 * none.
 */
package app.postcard

import ai.ellalin.lumaq.ui.widgets.StarCollageOverlayView
import android.graphics.PointF
import com.google.android.gms.internal.mlkit_vision_face_bundled.a_2
import kotlin.math.exp
import kotlin.math.hypot

class StarCollageAnimator(
    val overlayView: StarCollageOverlayView,
    val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                val overlay = overlayView
                // animating stays false unless another frame is posted below.
                overlay.animating = false
                if (overlay.startPoints.size != overlay.endPoints.size) {
                    overlay.stopAnimation()
                    return
                }

                val now = System.nanoTime()
                val lastTimestamp = overlay.animationStartTime
                // With no previous frame, a fixed step of 0.0167 s is used.
                val deltaSeconds = if (lastTimestamp == 0L) {
                    0.016666668f
                } else {
                    ((now - lastTimestamp) / 1_000_000_000.0).toFloat()
                }
                overlay.animationStartTime = now

                // Move every point part of the way towards its target
                val updatedPoints = overlay.startPoints.zip(overlay.endPoints).map { (startItems, endItems) ->
                    startItems.zip(endItems).map { (start, end) ->
                        val elapsed = deltaSeconds.coerceIn(0.008333334f, 0.033333335f)
                        // The step shrinks exponentially with a 0.055 s time constant: at 0.0167
                        // s, blend is 1 - exp(-0.303), about 0.26.
                        val blend = 1.0f - exp(-elapsed / 0.055f)
                        val x = a_2.w(end.x, start.x, blend, start.x)
                        val y = a_2.w(end.y, start.y, blend, start.y)
                        PointF(x, y)
                    }
                }
                overlay.startPoints = updatedPoints

                // A point within 0.0008 of its target counts as settled, and the scan stops at the
                // first point still farther away.
                var hasRemaining = false
                outer@ for ((updatedItems, endItems) in updatedPoints.zip(overlay.endPoints)) {
                    for ((updated, target) in updatedItems.zip(endItems)) {
                        val distance = hypot(updated.x - target.x, updated.y - target.y)
                        if (distance > 0.0008f) {
                            hasRemaining = true
                            break@outer
                        }
                    }
                }

                if (hasRemaining) {
                    overlay.animating = true
                    overlay.postOnAnimation(overlay.frameCallback)
                } else {
                    // Settled points snap exactly to their targets, and the timestamp reset makes
                    // the next animation start with the default step.
                    overlay.startPoints = overlay.endPoints
                    overlay.animationStartTime = 0L
                }
                overlay.postInvalidateOnAnimation()
            }

            else -> {
                val overlay = overlayView
                if (overlay.hintVisible) {
                    overlay.hintVisible = false
                    overlay.invalidate()
                }
            }
        }
    }
}
