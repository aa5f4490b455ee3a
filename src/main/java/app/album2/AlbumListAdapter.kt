/*
 * Binds a fixed list of albums to recycler rows, showing each title, item count and a
 * center-cropped cover loaded by Glide, and passes row taps to the caller's open callback.
 */
package app.album2

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class AlbumListAdapter(
    private val albums: List<AlbumInfo>,
    private val onOpen: (AlbumInfo) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = albums.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return AlbumViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as AlbumViewHolder
        val album = albums[position]
        vh.titleView.text = album.title
        vh.subtitleView.text = album.count.toString()

        Glide.with(vh.thumbnail)
            .load(album.coverUri)
            .centerCrop()
            .into(vh.thumbnail)

        // The listener captures the album at this position, and each bind replaces it, so a
        // recycled holder opens its current album.
        vh.itemView.setOnClickListener { onOpen(album) }
    }
}
