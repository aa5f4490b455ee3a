package app.camera3

import android.view.View

/** Whether the mode-name label is on screen now: shown and not faded out. */
class FeedbackVisibleCheck(private val view: View) : () -> Boolean {
    override fun invoke(): Boolean = view.visibility == View.VISIBLE && view.alpha > 0.0f
}
