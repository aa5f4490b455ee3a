package app.camera3

import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class PreviewAnimationEndListener(
    @JvmField val pageIndex: Int,
    @JvmField val activity: PolaroidPhotoPreviewActivity
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        val act = activity
        // Only hide the controls if no newer animation has started since this one
        if (pageIndex == act.controlsAnimToken) {
            if (act.controlsState.enabled) {
                val v2 = act.previewControlsLayer
                // 4 is View.INVISIBLE, so the layer keeps its layout space while hidden.
                v2.setVisibility(4)
            }
        }
    }
}
