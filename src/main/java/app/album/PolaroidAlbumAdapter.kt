/*
 * Backs a three-column photo grid. setRecords swaps the list and dispatches a DiffUtil diff,
 * onCreateViewHolder sizes each cell from the parent width, and onBindViewHolder starts a
 * thumbnail load, wires taps and draws the selection badge and days-left label. Selection is a
 * list of record ids whose order gives the badge numbers. setSelectedRecords can rebind
 * everything, while refreshVisibleItems repaints only the attached rows. Each load started in bind
 * is cancelled before the holder is rebound or recycled.
 */
package app.album

import ai.ellalin.lumaq.R
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.inputmethod.TaggedCallbackAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.filter.ImageKind
import app.filter.PhotoDisplayRequest
import app.filter.PolaroidRecord
import app.lumaq.support.LumaUtils
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.max

class PolaroidAlbumAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val records = ArrayList<PolaroidRecord>()
    /**
     * Holds record ids, not records. An id's index plus one is the number shown on its badge.
     */
    private val selectedRecords = ArrayList<Any>()
    /**
     * This is read only at bind time, so a change shows after a rebind or refreshVisibleItems.
     */
    var selectionEnabled = false
    var showRecentDeleted = false
    var onItemClick: TaggedCallbackAdapter? = null

    fun setRecords(next: ArrayList<PolaroidRecord>?) {
        val data = next ?: emptyList()
        // The copy is taken before records is cleared, because the diff needs the old contents and
        // records is changed in place. A null argument is diffed as an empty list.
        val old = records.toList()
        records.clear()
        records.addAll(data)
        DiffUtil.calculateDiff(PhotoDiffCallback(old, data)).dispatchUpdatesTo(this)
    }

    fun setSelectedRecords(values: List<Any>?, notify: Boolean) {
        selectedRecords.clear()
        values?.let { selectedRecords.addAll(it) }
        if (notify)
            notifyDataSetChanged()
    }

    private fun bindSelectionBadge(holder: PhotoViewHolder, record: PolaroidRecord) {
        val itemView = holder.itemView
        val selectionOverlay = holder.selectionOverlay
        val selectionBadge = holder.selectionBadge
        val context = itemView.context
        // indexOf gives -1 for an unselected id, so selectedNumber becomes 0. With selected ids
        // [a, b], record b gets badge 2.
        val selectedNumber = selectedRecords.indexOf(record.id) + 1
        val selected = selectedNumber > 0
        selectionOverlay.visibility = if (selectionEnabled) View.VISIBLE else View.GONE
        selectionOverlay.alpha = if (selected) 0.1f else 0.18f
        selectionBadge.visibility = if (selectionEnabled) View.VISIBLE else View.GONE
        selectionBadge.text = if (selected) selectedNumber.toString() else ""
        selectionBadge.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            if (selected) {
                setColor(-0x7965)
                // The stroke is 2 dp rounded to pixels: at density 2.75, 5.5 + 0.5 gives 6.
                setStroke(
                    (((2f * context.resources.displayMetrics.density) + 0.5f).toInt()), -0x1
                )
            } else {
                setColor(0)
                setStroke(
                    (((2f * context.resources.displayMetrics.density) + 0.5f).toInt()), -0x1
                )
            }
        }
    }

    fun refreshVisibleItems(recyclerView: RecyclerView) {
        var index = 0
        // Walks only the attached children and repaints their badges without notifying the
        // adapter, so images are not reloaded.
        while (index < recyclerView.childCount) {
            val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(index))
            val photoHolder = holder as? PhotoViewHolder
            if (photoHolder != null) {
                val position = photoHolder.adapterPosition
                // Skips holders whose position is pending or out of range after a list change.
                if (position != RecyclerView.NO_POSITION && position >= 0 && position < records.size)
                    bindSelectionBadge(photoHolder, records[position])
            }
            index++
        }
    }

    override fun getItemCount(): Int = records.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_polaroid_album_photo, parent, false)
        val gap = CameraUtils.dpToPx(parent.context, 1)
        // Falls back to the screen width when the parent is not measured yet. For example, a width
        // of 1080 with a 3 px gap gives (1080 - 6) / 3 = 358, and the floor of 1 keeps the height
        // positive.
        val cellSize = (((parent.width.takeIf { it > 0 }
            ?: parent.resources.displayMetrics.widthPixels) - gap * 2) / 3).coerceAtLeast(1)
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            cellSize
        ).apply {
            setMargins(0, 0, gap, gap)
        }
        return PhotoViewHolder(
            view,
            LumaUtils.getRegistryForContext(parent.context),
            cellSize
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val photoHolder = holder as PhotoViewHolder
        val record = records[position]
        val itemView = photoHolder.itemView
        val date = photoHolder.label
        val context = itemView.context
        // Cancels the load from this holder's previous binding, so a late result cannot land on
        // the reused view.
        photoHolder.loader.cancel(photoHolder.boundItem)
        photoHolder.boundItem = null
        val photoImage = photoHolder.photoImage
        val displaySize =
            max(photoImage.width, photoImage.height).takeIf { it > 0 } ?: photoHolder.cellSize
        val consumerId = "album-grid-${photoHolder.hashCode()}"
        // This is null when the path is blank or does not name an existing file.
        val previewImage =
            record.previewImagePath.takeIf { path -> path.isNotBlank() }?.let(::File)?.takeIf { file ->
                file.isFile
            }
        val request = PhotoDisplayRequest(
            recordId = record.id,
            contentVersion = record.modifiedAtMillis,
            assetFile = previewImage,
            mirrorHorizontal = false,
            purpose = ImageKind.THUMBNAIL,
            targetWidth = displaySize,
            targetHeight = displaySize,
            consumerId = consumerId
        )
        photoHolder.boundItem = photoHolder.loader.load(photoImage, request)
        // Hand the tapped record and its current adapter position to the listener
        photoHolder.itemView.setOnClickListener {
            // The position is read at tap time because diffs can move the item after binding. The
            // record passed on is the one captured at bind.
            val currentPosition = photoHolder.adapterPosition
            if (currentPosition != RecyclerView.NO_POSITION)
                onItemClick?.invoke(record, currentPosition)
        }
        bindSelectionBadge(photoHolder, record)
        date.visibility = if (showRecentDeleted) View.VISIBLE else View.GONE
        if (showRecentDeleted) {
            // Days left of the 30-day window, counted from the record's timestamp
            val daysLeft = (30 - TimeUnit.MILLISECONDS.toDays(
                max(
                    0L,
                    System.currentTimeMillis() - record.modifiedAtMillis
                )
            ).toInt()).coerceIn(0, 30)
            date.text = context.getString(R.string.polaroid_recent_deleted_days, daysLeft)
        }
    }

    /**
     * Cancels any pending load so it cannot finish into a holder that is about to be reused.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as PhotoViewHolder).also { photoHolder ->
            photoHolder.loader.cancel(photoHolder.boundItem)
            photoHolder.boundItem = null
        }
        super.onViewRecycled(holder)
    }
}
