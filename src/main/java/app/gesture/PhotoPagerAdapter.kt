/*
 * Creates one full-size ZoomableImageView holder per page and binds it to the item at its
 * position. Each bind reattaches the gesture callbacks and asks targetSizeProvider for the current
 * load size; recycling detaches those callbacks and cancels the holder's pending load so the
 * reused view holds no running request.
 */
package app.gesture

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.filter.PhotoDisplayLoader
import app.filter.PolaroidImageSelection

class PhotoPagerAdapter(
    private val onPhotoSingleTap: () -> Unit,
    private val onPhotoPinchBegan: () -> Unit,
    private val onPhotoZoomSettled: (Float) -> Unit,
    private val onItemSelected: ((PolaroidImageSelection) -> Unit)?,
    private val loader: PhotoDisplayLoader,
    private val fitHeightEnabled: Boolean,
    private val targetSizeProvider: () -> Pair<Int, Int>,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Assigning a new list sends no change notification on its own.
     */
    var items: List<PagerItem> = emptyList()

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val imageView = ZoomableImageView(parent.context)
        imageView.setFitHeightEnabled(fitHeightEnabled)
        imageView.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.MATCH_PARENT,
        )

        return PhotoViewHolder(imageView, onItemSelected, loader)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as PhotoViewHolder
        holder.setListeners(
            onPhotoSingleTap,
            onPhotoPinchBegan,
            onPhotoZoomSettled,
        )
        val (targetWidth, targetHeight) = targetSizeProvider()
        // isLast is always false from here, so bind clears the view's pendingFocus instead of
        // updating the focus point.
        holder.bind(items[position], false, targetWidth, targetHeight)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val holder = holder as PhotoViewHolder
        holder.imageView.setOnSingleTapListener(null)
        holder.imageView.setOnZoomInteractionListener(null)
        // The ticket is cancelled before it is dropped, since once it is null it can no longer be
        // cancelled.
        holder.loader.cancel(holder.loadRequest)
        holder.loadRequest = null
        super.onViewRecycled(holder)
    }
}
