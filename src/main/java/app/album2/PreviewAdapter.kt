/*
 * Adapter for full-screen preview pages. Binding resets a holder's asset, quality state, views and
 * zoom, then, only if the holder is active, loads the thumbnail, plus the full image for
 * currentPosition. Attaching and detaching a page calls setActive, and recycling it cancels its
 * loads and drops its asset.
 */
package app.album2

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class PreviewAdapter : RecyclerView.Adapter<PreviewPageHolder>() {

    /**
     * Must be assigned before the adapter is used; reading it earlier throws.
     */
    lateinit var assets: List<PhotoAsset>
    var currentPosition: Int = 0

    /**
     * Returns -1 when no asset has that id.
     */
    fun indexOfId(id: Long): Int = assets.indexOfFirst { it.id == id }

    override fun getItemCount(): Int = assets.size

    override fun getItemId(position: Int): Long = assets[position].id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreviewPageHolder {
        return PreviewPageHolder(parent)
    }

    override fun onBindViewHolder(holder: PreviewPageHolder, position: Int) {
        val nextAsset = assets[position]
        val isCurrent = position == currentPosition
        // Cancels the loads of the page's previous asset before the holder takes the new one.
        holder.cancelLoads()
        holder.asset = nextAsset
        holder.visible = isCurrent
        val state = holder.stateHolder
        state.quality = ImageQuality.NONE
        state.failed = false
        state.quality = ImageQuality.PLACEHOLDER
        holder.progressBar.visibility = View.GONE
        holder.errorView.visibility = View.GONE
        holder.zoomView.setBackgroundColor(-15592936)
        holder.zoomView.currentScale = 1f
        holder.zoomView.fitImageToView()
        // Inactive holders are reset but load nothing here.
        if (!holder.active) {
            return
        }
        holder.loadThumbnail()
        if (isCurrent) {
            holder.loadFullImage()
        }
    }

    override fun onViewAttachedToWindow(holder: PreviewPageHolder) {
        holder.setActive(true)
    }

    override fun onViewDetachedFromWindow(holder: PreviewPageHolder) {
        holder.setActive(false)
    }

    /**
     * Marks the holder inactive and not visible before cancelling, and clears its asset.
     */
    override fun onViewRecycled(holder: PreviewPageHolder) {
        holder.active = false
        holder.visible = false
        holder.cancelLoads()
        holder.asset = null
    }
}
