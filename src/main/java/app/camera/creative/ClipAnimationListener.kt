/*
 * On each animation frame, clips the owner's container so that its top edge is the animator's
 * current integer, then invalidates the blur view's outline; both modes do the same.
 */
package app.camera.creative

import android.animation.ValueAnimator
import android.graphics.Rect

class ClipAnimationListener(
    val owner: CameraOverlayController,
    val left: Int,
    val right: Int,
    val mode: Int,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        when (mode) {
            0 -> {
                // Rect takes left, top, right and bottom, so left becomes the right edge and right
                // the bottom: a value of 120 with 1080 and 1920 gives Rect(0, 120, 1080, 1920).
                owner.container.clipBounds =
                    Rect(0, animator.animatedValue as Int, left, right)
                owner.blurView?.invalidateOutline()
            }
            else -> {
                owner.container.clipBounds =
                    Rect(0, animator.animatedValue as Int, left, right)
                owner.blurView?.invalidateOutline()
            }
        }
    }
}
