/*
 * RecyclerView adapter for a grid of photo thumbnails in which each selected cell shows its
 * 1-based place in the selection order. selectedIds is copied from selectedPhotos and read on
 * every bind, so a badge changes only when its cell is bound again. A tap on the cell goes to
 * ClickHandler with onOpen, and a tap on the corner overlay goes to a_2 with onToggle.
 */
package app.album2

import ai.ellalin.lumaq.R
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.camera3.ClickHandler
import app.camera5.CallbackDispatcher
import app.render.FunctionAdapter
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.a_2

class PhotoGridAdapter(
    private val photos: List<PhotoAsset>,
    selectedPhotos: List<PhotoAsset>,
    private val onOpen: FunctionAdapter,
    private val onToggle: CallbackDispatcher
) : RecyclerView.Adapter<PhotoGridViewHolder>() {

    /**
     * Order matters: a photo's index in this list plus one is the number on its badge.
     */
    val selectedIds = selectedPhotos.map { it.id }.toMutableList()

    init {
        // Item ids are photo ids, so the ids in photos must be unique.
        setHasStableIds(true)
    }

    override fun getItemCount(): Int = photos.size

    override fun getItemId(position: Int): Long = photos[position].id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoGridViewHolder {
        return PhotoGridViewHolder(parent)
    }

    override fun onBindViewHolder(holder: PhotoGridViewHolder, position: Int) {
        val asset = photos[position]
        // Example: selectedIds [7, 3] and asset id 3 give 2; an unselected id gives -1 + 1 = 0,
        // which takes the empty-badge path.
        val index = selectedIds.indexOf(asset.id) + 1
        // Clearing first cancels the request left from the previous item, so a recycled cell does
        // not briefly show that item's thumbnail.
        Glide.with(holder.thumbnail).clear(holder.thumbnail)
        Glide.with(holder.thumbnail)
            .load(asset.uri)
            .centerCrop()
            .into(holder.thumbnail)
        holder.itemView.setOnClickListener(ClickHandler(holder, 3, asset, onOpen))
        holder.selectOverlay.setOnClickListener(a_2(onToggle, asset, 12))
        if (index > 0) {
            holder.orderBadge.text = index.toString()
            holder.orderBadge.setTextColor(Color.WHITE)
            // White ring 2 dp wide, skipped if it converts to 0 px.
            val size = CameraUtils.dpToPx(holder.itemView.context, 2)
            holder.orderBadge.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0xFFFF869B.toInt())
                if (size > 0) {
                    setStroke(size, Color.WHITE)
                }
            }
            holder.selectOverlay.contentDescription =
                holder.itemView.context.getString(
                    R.string.album_import_selected_photo_order,
                    index
                )
            return
        }
        // Unselected: a transparent circle with the same white ring and no number.
        holder.orderBadge.text = ""
        val size = CameraUtils.dpToPx(holder.itemView.context, 2)
        holder.orderBadge.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.TRANSPARENT)
            if (size > 0) {
                setStroke(size, Color.WHITE)
            }
        }
        holder.selectOverlay.contentDescription =
            holder.itemView.context.getString(R.string.album_import_select_photo)
    }
}
