/*
 * Builds each grid cell in code: a FrameLayout root holds a full-size thumbnail and, above it, a
 * 44 dp tappable overlay in the bottom-end corner. The overlay holds a 20 dp order badge inset 8
 * dp from that corner. The badge and overlay are public so the adapter can fill them on bind.
 */
package app.album2

import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PhotoGridViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        FrameLayout(parent.context).apply {
            /**
             * Parent width can be 0 before layout, so the screen width is used instead; the row
             * height is a third of it, e.g. 1080 px gives 360 px.
             */
            val parentWidth = parent.width.takeIf { it > 0 } ?: parent.resources.displayMetrics.widthPixels
            layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                parentWidth / 3
            )
        }
    ) {
    val thumbnail: ImageView = ImageView(itemView.context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
    }
    val orderBadge: TextView = TextView(itemView.context).apply {
        gravity = Gravity.CENTER
        textSize = 12f
        setTypeface(Typeface.DEFAULT_BOLD)
    }
    val selectOverlay: FrameLayout = FrameLayout(itemView.context).apply {
        isClickable = true
        isFocusable = true
    }

    init {
        // itemView is always the FrameLayout built in the constructor call above.
        val root = itemView as FrameLayout
        // -1 is MATCH_PARENT for both sides.
        root.addView(thumbnail, FrameLayout.LayoutParams(-1, -1))
        selectOverlay.addView(
            orderBadge,
            FrameLayout.LayoutParams(
                CameraUtils.dpToPx(root.context, 20),
                CameraUtils.dpToPx(root.context, 20),
                Gravity.END or Gravity.BOTTOM
            ).apply {
                rightMargin = CameraUtils.dpToPx(root.context, 8)
                bottomMargin = CameraUtils.dpToPx(root.context, 8)
            }
        )
        // Added after the thumbnail so the overlay is drawn on top and gets touches in its corner
        // first.
        root.addView(
            selectOverlay,
            FrameLayout.LayoutParams(
                CameraUtils.dpToPx(root.context, 44),
                CameraUtils.dpToPx(root.context, 44),
                Gravity.END or Gravity.BOTTOM
            )
        )
    }
}
