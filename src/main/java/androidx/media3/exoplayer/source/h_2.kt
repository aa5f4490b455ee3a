package androidx.media3.exoplayer.source

import android.app.Activity
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.media3.exoplayer.trackselection.fitPreviewBars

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
        fitPreviewBars(activity, insets, topBar, listOf(bottomControls))
        return insets
    }
}
