/*
 * Holds one album grid cell. The photo ImageView comes from the inflated layout, while a corner
 * label, a black selection overlay and a centred selection badge are built in code and start
 * hidden. cellSize, loader and boundItem are held for code outside this class, and boundItem
 * starts null.
 */
package app.album

import ai.ellalin.lumaq.R
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.filter.LoadTicket
import app.filter.PhotoDisplayLoader

class PhotoViewHolder(
    itemView: View,
    val loader: PhotoDisplayLoader,
    @JvmField val cellSize: Int
) : RecyclerView.ViewHolder(itemView) {

    /**
     * The !! throws if the layout has no photo_image view.
     */
    val photoImage: ImageView = itemView.findViewById<ImageView>(R.id.photo_image)!!
    val selectionOverlay: View = View(itemView.context).apply {
        setBackgroundColor(0xFF000000.toInt())
        visibility = View.GONE
    }
    val selectionBadge: TextView = TextView(itemView.context).apply {
        gravity = Gravity.CENTER
        setTextColor(0xFFFFFFFF.toInt())
        textSize = 12f
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
        visibility = View.GONE
    }
    /**
     * The label gets a translucent black background with rounded 4dp corners.
     */
    val label: TextView = TextView(itemView.context).apply {
        gravity = Gravity.CENTER
        setTextColor(0xFFFFFFFF.toInt())
        textSize = 10f
        includeFontPadding = false
        val bg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(0x66000000)
            cornerRadius = CameraUtils.dpToPx(itemView.context, 4).toFloat()
        }
        background = bg
        visibility = View.GONE
    }

    var boundItem: LoadTicket? = null

    init {
        // The overlays are attached only to a FrameLayout cell; otherwise they exist but are never
        // added. The add order sets the stacking: the overlay covers the photo and the label, and
        // the badge draws above the overlay.
        if (itemView is FrameLayout) {
            // The label is 36x20dp in the top-start corner with a 4dp inset.
            val params = FrameLayout.LayoutParams(
                CameraUtils.dpToPx(itemView.context, 36),
                CameraUtils.dpToPx(itemView.context, 20)
            ).apply {
                gravity = Gravity.TOP or Gravity.START
                setMargins(CameraUtils.dpToPx(itemView.context, 4), CameraUtils.dpToPx(itemView.context, 4), 0, 0)
            }
            itemView.addView(label, params)
            itemView.addView(selectionOverlay, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            val badgeSize = itemView.resources.getDimensionPixelSize(R.dimen.polaroid_album_selection_badge_size)
            // The badge is a square sized from the selection badge dimen, 8dp in from the
            // bottom-end corner.
            val badgeParams = FrameLayout.LayoutParams(
                badgeSize,
                itemView.resources.getDimensionPixelSize(R.dimen.polaroid_album_selection_badge_size)
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                setMargins(0, 0, CameraUtils.dpToPx(itemView.context, 8), CameraUtils.dpToPx(itemView.context, 8))
            }
            itemView.addView(selectionBadge, badgeParams)
        }
    }

}
