package app.camera3

import ai.ellalin.lumaq.ui.widgets.CameraModeNameFeedbackView
import android.view.View
import app.util.ThreadPools
import listeners.ScheduledHide
import scheduling.MainThreadTask

/**
 * Shows the camera mode's name over the preview for a moment after a mode switch, and again in the
 * new orientation when the device turns (CameraResultHandler.applyOrientation). Every show or
 * rotation bumps [generation]; a hide or fade queued for an older generation does nothing.
 */
class ModeNameFeedbackController(@JvmField val view: CameraModeNameFeedbackView) {
    @JvmField var generation = 0L
    @JvmField var pendingHide: ScheduledHide? = null
    /** False until a mode name has been shown; until then rotations only turn the label. */
    @JvmField var enabled = false
    @JvmField val visibilityCheck = FeedbackVisibleCheck(view)
    @JvmField var name: String = ""

    /** Shows [modeName] at once, replacing what is shown, and hides it after [HIDE_DELAY_MS]. */
    fun show(modeName: String) {
        name = modeName
        enabled = true
        generation += 1L
        pendingHide?.let { ThreadPools.removeMainCallbacks(it.runnable) }
        view.animate().withEndAction(null).cancel()
        view.nameView.text = modeName
        view.visibility = View.VISIBLE
        view.alpha = 1.0f
        scheduleHide(generation)
    }

    /** Fades the label out after [HIDE_DELAY_MS] unless a newer show or rotation came first. */
    fun scheduleHide(generation: Long) {
        val task = MainThreadTask {
            if (this.generation == generation) {
                pendingHide = null
                view.animate().alpha(0.0f).setDuration(200L).withEndAction { view.visibility = View.GONE }.start()
            }
        }
        pendingHide = ScheduledHide(task)
        ThreadPools.postToMainDelayed(task, HIDE_DELAY_MS)
    }

    companion object {
        const val HIDE_DELAY_MS = 1500L
    }
}
