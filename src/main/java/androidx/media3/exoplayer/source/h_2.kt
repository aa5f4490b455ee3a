package androidx.media3.exoplayer.source

import ai.ellalin.lumaq.R
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import kotlin.math.max

/**
 * Fits the watermark editor to the window insets: the top bar grows by the top inset (status bar
 * or cutout) and the bottom controls rise above the bottom inset (navigation bar, cutout or
 * gesture area), as in the photo preview. The insets are returned unconsumed.
 */
class h_2(
    @JvmField val topBar: View,
    @JvmField val bottomControls: View,
    @JvmField val activity: Activity,
) : OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        val gestures = insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures())
        val topInset = max(bars.top, cutout.top)
        val bottomInset = max(bars.bottom, max(cutout.bottom, gestures.bottom))
        val res = activity.resources
        topBar.setPadding(0, topInset, 0, 0)
        topBar.updateLayoutParams<ViewGroup.LayoutParams> {
            height = res.getDimensionPixelSize(R.dimen.polaroid_preview_navigation_height) + topInset
        }
        bottomControls.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            bottomMargin = bottomInset + res.getDimensionPixelSize(R.dimen.polaroid_preview_bottom_action_bottom_margin)
        }
        return insets
    }
}
