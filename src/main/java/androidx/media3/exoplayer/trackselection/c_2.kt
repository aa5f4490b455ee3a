package androidx.media3.exoplayer.trackselection

import ai.ellalin.lumaq.R
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import kotlin.math.max

/**
 * Fits the recently-deleted preview to the window insets: the top bar grows by the top inset
 * (status bar or cutout) and the bottom action buttons rise above the bottom inset (navigation
 * bar, cutout or gesture area), as in the photo preview.
 */
class c_2(
    @JvmField val topBar: View,
    @JvmField val deleteButton: View,
    @JvmField val restoreButton: View,
    @JvmField val activity: Activity,
) : OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        fitPreviewBars(activity, insets, topBar, listOf(deleteButton, restoreButton))
        return insets
    }
}

/** Sizes a preview's top bar to the top inset and lifts its bottom views above the bottom inset. */
fun fitPreviewBars(activity: Activity, insets: WindowInsetsCompat, topBar: View, bottomViews: List<View>) {
    val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
    val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
    val gestures = insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures())
    val topInset = max(bars.top, cutout.top)
    val bottomInset = max(bars.bottom, max(cutout.bottom, gestures.bottom))
    val res = activity.resources
    val topBarHeight = res.getDimensionPixelSize(R.dimen.polaroid_preview_navigation_height)
    val bottomPadding = res.getDimensionPixelSize(R.dimen.polaroid_preview_bottom_action_bottom_margin)
    topBar.setPadding(0, topInset, 0, 0)
    topBar.updateLayoutParams<ViewGroup.LayoutParams> { height = topBarHeight + topInset }
    for (bottomView in bottomViews) {
        bottomView.updateLayoutParams<ViewGroup.MarginLayoutParams> { bottomMargin = bottomInset + bottomPadding }
    }
}
