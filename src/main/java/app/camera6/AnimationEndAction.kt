package app.camera6

import app.camera.SwipeHintController

/** A step run when an animation or delay ends; [kind] 3 auto-hides a swipe hint still showing [token]. */
class AnimationEndAction(val target: Any, val token: Long, val kind: Int) {
    fun invoke() {
        when (kind) {
            3 -> {
                val controller = target as SwipeHintController
                if (controller.generation == token) controller.hide()
            }
        }
    }
}
