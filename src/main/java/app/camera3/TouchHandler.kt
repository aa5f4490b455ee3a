/*
 * Touch listener with two modes. Mode 0, on the photo preview, runs compare while a finger is
 * held, but only when the pager is idle and the current photo has a usable creative; otherwise a
 * lift performs a click, and mode 0 always consumes the event. Mode 1 gives haptic feedback and
 * toggles the shutter glow's pressed state, returning false so the view still handles the touch.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import ai.ellalin.lumaq.ui.camera.ShutterGlowView
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

class TouchHandler(
    private val target: KeyEvent.Callback,
    private val mode: Int,
) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (mode == 0) {
            val activity = target as PolaroidPhotoPreviewActivity
            if (activity.photoPager.isScrollIdle()) {
                val photo = activity.currentRecord()
                val hasCreative = activity.photoFiles.hasUsableCreative(photo)
                if (hasCreative) {
                    val action = event.actionMasked
                    // Action 0 is down, 1 is up and 3 is cancel.
                    if (action == 0) {
                        activity.startCompare()
                    } else if (action == 1 || action == 3) {
                        activity.endCompare()
                    }
                } else if (event.actionMasked == 1) {
                    view.performClick()
                }
            } else if (event.actionMasked == 1 || event.actionMasked == 3) {
                activity.endCompare()
            }
            return true
        }
        val glowView = target as ShutterGlowView
        val action = event.actionMasked
        if (action == 0) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            glowView.setPressedState(true)
        } else if (action == 1 || action == 3) {
            glowView.setPressedState(false)
        }
        return false
    }
}
