package app.gesture

import androidx.core.view.inputmethod.a_2
import androidx.recyclerview.widget.RecyclerView
import app.filter.LoadTicket
import app.filter.PhotoDisplayLoader
import app.filter.PhotoDisplayRequest
import app.image.NativeBridgeHandler
import app.image.RelightCallback

class PhotoViewHolder(
    val imageView: ZoomableImageView,
    val onItemSelected: ((PagerItem) -> Unit)?,
    val loader: PhotoDisplayLoader,
) : RecyclerView.ViewHolder(imageView) {
    var loadRequest: LoadTicket? = null

    fun setListeners(
        onPhotoSingleTap: () -> Unit,
        onPhotoPinchBegan: () -> Unit,
        onPhotoZoomSettled: (Float) -> Unit,
    ) {
        imageView.setOnSingleTapListener(
            a_2(onPhotoSingleTap, 21),
        )
        imageView.setOnZoomInteractionListener(
            NativeBridgeHandler(onPhotoPinchBegan, onPhotoZoomSettled, 13),
        )
    }

    fun bind(item: PagerItem, isLast: Boolean, targetWidth: Int, targetHeight: Int) {
        if (isLast) {
            imageView.updateFocusPoint()
        } else {
            imageView.pendingFocus = null
        }
        // The previous load is cancelled before the new request, so the holder keeps at most one
        // ticket.
        loader.cancel(loadRequest)
        loadRequest = null
        // The tag carries the image view's hash code to tell holders apart.
        val request = PhotoDisplayRequest(
            item.recordId,
            item.contentVersion,
            item.selection.source,
            item.selection.variant,
            item.purpose,
            targetWidth,
            targetHeight,
            "pager-holder-${imageView.hashCode()}",
        )
        // Without onItemSelected, no loaded callback is passed.
        loadRequest = loader.load(imageView, request, loaded = onItemSelected?.let { RelightCallback(it, item, 8) })
    }
}
