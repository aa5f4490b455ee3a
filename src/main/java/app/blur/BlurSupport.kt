package app.blur

import ai.ellalin.lumaq.R
import android.app.Activity
import androidx.core.content.ContextCompat
import eightbitlab.com.blurview.BlurTarget
import eightbitlab.com.blurview.BlurView

object BlurSupport {
    /**
     * Blurs the camera page (its R.id.target BlurTarget) behind [view], tinted with the function
     * panels' overlay color. A page without that target leaves the view unblurred.
     */
    fun setup(activity: Activity, view: BlurView) {
        val target = activity.findViewById<BlurTarget>(R.id.target) ?: return
        view.setupWith(target).setBlurRadius(20f).setBlurAutoUpdate(true)
        view.setOverlayColor(ContextCompat.getColor(activity, R.color.function_panel_blur_overlay))
    }
}
