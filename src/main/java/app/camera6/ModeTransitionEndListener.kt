/*
 * Animation-end listener that settles a mode-selection border transition only while it still
 * matches the token it was created with.
 */
package app.camera6

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import analytics.sls.ByteReader
import app.camera.overlay.ModeSelectionBorder

class ModeTransitionEndListener(
    private val owner: ModeSelectionBorder,
    private val token: Int,
    private val targetRatio: Float,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        val transition = owner.state as ByteReader
        // Only when the stored position equals this token and the state is still RUNNING is the
        // border moved; otherwise it is left as is.
        if (token == transition.position && transition.data == TransitionState.RUNNING) {
            transition.data = TransitionState.IDLE
            owner.moveBorderTo(targetRatio)
        }
        // Clears the owner's animator only if it is still this animation, leaving any other
        // animator in place.
        if (owner.animator === animation) {
            owner.animator = null
        }
    }
}
