/*
 * Fits the camera mode sheet around window insets. Each edge takes the larger of the system-bar
 * and display-cutout inset, and the bottom also takes dimens.bottomInsetPx(footerView) if larger.
 * These values set the icon margins, actions row padding, bottom panel margin, handle height and
 * scroll padding. The insets are returned as received, without being consumed.
 */
package app.camera6

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import app.postcard.CameraModeBar
import app.postcard.CameraModeDetailVisualMetrics
import kotlin.math.max

class InsetsPaddingListener(
    val dimens: CameraModeSheetController,
    val footerView: CameraModeDetailVisualMetrics,
    val iconView: ImageView,
    val actionsRow: LinearLayout,
    val bottomPanel: CameraModeBar,
    val sheetHandle: View,
    val scrollView: NestedScrollView,
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(
        sourceRoot: View,
        windowInsets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        val systemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        val cutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
        val systemTopInset = max(systemBarInsets.top, cutoutInsets.top)
        val systemStartInset = max(systemBarInsets.left, cutoutInsets.left)
        val systemEndInset = max(systemBarInsets.right, cutoutInsets.right)
        val systemBottomInset = max(systemBarInsets.bottom, cutoutInsets.bottom)
        val keyboardBottomInset = dimens.bottomInsetPx(footerView)
        val bottomInset = max(systemBottomInset, keyboardBottomInset)

        (iconView.layoutParams as FrameLayout.LayoutParams).also {
            it.topMargin = systemTopInset + dimens.dp(16)
            // With a 30px end inset at density 1 this is 46px; with no inset it is 16dp.
            it.rightMargin = max(dimens.dp(16), systemEndInset + dimens.dp(16))
            iconView.layoutParams = it
        }

        // Top padding clears the top inset plus 56dp and an 8dp gap, unless the mode list height
        // is larger; e.g. a 24px top inset at density 1 gives 88px.
        actionsRow.setPadding(
            max(dimens.dp(16), systemStartInset + dimens.dp(16)),
            max(
                dimens.modeListHeightPx(),
                systemTopInset + dimens.dp(56) + dimens.dp(8),
            ),
            max(dimens.dp(16), systemEndInset + dimens.dp(16)),
            actionsRow.paddingBottom,
        )

        (bottomPanel.layoutParams as FrameLayout.LayoutParams).also {
            it.bottomMargin = bottomInset
            bottomPanel.layoutParams = it
        }

        // Example: 96dp plus a 48px bottom inset at density 1 is 144px, and the scroll view then
        // pads 162px.
        val sheetContentHeight = dimens.dp(96) + bottomInset
        (sheetHandle.layoutParams as FrameLayout.LayoutParams).also {
            it.height = sheetContentHeight
            sheetHandle.layoutParams = it
        }
        scrollView.setPadding(
            0,
            0,
            0,
            sheetContentHeight + dimens.dp(18),
        )

        // The bottom padding is zeroed because the bottom inset is already applied through the
        // panel margin and the handle height.
        sourceRoot.setPadding(
            sourceRoot.paddingLeft,
            sourceRoot.paddingTop,
            sourceRoot.paddingRight,
            0,
        )
        return windowInsets
    }
}
