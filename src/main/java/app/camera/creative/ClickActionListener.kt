package app.camera.creative

import ai.ellalin.lumaq.ImageProcessActivity
import android.app.Activity
import android.content.Intent
import android.view.View
import app.gallery.MoreSettingsController

/**
 * A click listener whose action is picked by kind: 2 collapses the more-settings panel, 4 opens
 * the image editor from the developer harness, and 8 runs the given click callback.
 */
class ClickActionListener(private val target: Any, private val kind: Int) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (kind) {
            2 -> (target as MoreSettingsController).collapsePanel()
            4 -> {
                val activity = target as Activity
                activity.startActivity(Intent(activity, ImageProcessActivity::class.java))
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                (target as () -> Unit).invoke()
            }
        }
    }
}
