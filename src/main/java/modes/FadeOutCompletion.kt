package modes

import app.camera3.ModeNameFeedbackController

/**
 * Runs when the mode-name label has faded out on a rotation: shows the name again turned to
 * [orientation] and queues its hide, unless a newer show or rotation came since.
 */
class FadeOutCompletion(
    private val feedback: ModeNameFeedbackController,
    private val generation: Long,
    private val orientation: Int,
) : () -> Unit {
    override fun invoke() {
        if (feedback.generation != generation) return
        feedback.view.nameView.text = feedback.name
        feedback.view.applyOrientation(orientation)
        feedback.view.alpha = 1.0f
        feedback.scheduleHide(generation)
    }
}
