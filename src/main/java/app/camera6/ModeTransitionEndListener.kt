package app.camera6

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import app.camera6.TransitionState
import app.camera.overlay.ModeSelectionBorder

class ModeTransitionEndListener(
    private val owner: ModeSelectionBorder,
    private val token: Int,
    private val targetRatio: Float,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        val transition = owner.transition as TransitionState
        // The token check ignores the end of a superseded animation, so it cannot settle the
        // border for a newer transition.
        if (token == transition.token && transition.phase == TransitionPhase.RUNNING) {
            transition.phase = TransitionPhase.IDLE
            owner.moveBorderTo(targetRatio)
        }
        // Clear the reference only if it still points at this animation.
        if (owner.animator === animation) {
            owner.animator = null
        }
    }
}
