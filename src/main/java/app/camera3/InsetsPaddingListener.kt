/*
 * Window insets listener that pads a view on each side by the larger of the system-bar and
 * display-cutout insets, plus the base padding given at construction. The bottom is held to at
 * least 34dp. The top value is stored on the activity before its onInsetsChanged hook runs.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidRelightActivity
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import kotlin.math.max

class InsetsPaddingListener(
    val activity: PolaroidRelightActivity,
    val paddingLeft: Int,
    val paddingTop: Int,
    val paddingRight: Int,
    val paddingBottom: Int
) : androidx.core.view.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(
        view: View,
        windowInsets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        val cutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
        // For example, a 63px status bar and an 80px cutout give a top of 80.
        val top = max(systemBars.top, cutout.top)
        // Keep at least 34dp of bottom space.
        val bottom = max(systemBars.bottom, max(cutout.bottom, activity.dpToPx(34)))
        // Stored before onInsetsChanged is called, so the hook sees the new value.
        activity.topInset = top
        view.setPadding(
            max(systemBars.left, cutout.left) + paddingLeft,
            paddingTop + top,
            max(systemBars.right, cutout.right) + paddingRight,
            paddingBottom + bottom
        )
        activity.onInsetsChanged()
        // The insets are returned unchanged rather than consumed.
        return windowInsets
    }
}
