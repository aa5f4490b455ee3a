/*
 * Owns one ZoomableImageView and the ticket of its current load. setListeners wires the tap and
 * zoom callbacks; bind cancels any earlier load, builds a display request from the item and target
 * size, and stores the new ticket so a later bind or recycling can cancel it.
 */
package app.gesture

import androidx.core.view.inputmethod.TaggedCallbackAdapter
import androidx.recyclerview.widget.RecyclerView
import app.filter.LoadTicket
import app.filter.PhotoDisplayLoader
import app.filter.PhotoDisplayRequest
import app.filter.PolaroidImageSelection
import image.ZoomListenerAdapter
import app.image.RelightCallback

class PhotoViewHolder(
    val imageView: ZoomableImageView,
    val onItemSelected: ((PolaroidImageSelection) -> Unit)?,
    val loader: PhotoDisplayLoader,
) : RecyclerView.ViewHolder(imageView) {
    var loadRequest: LoadTicket? = null

    fun setListeners(
        onPhotoSingleTap: () -> Unit,
        onPhotoPinchBegan: () -> Unit,
        onPhotoZoomSettled: (Float) -> Unit,
    ) {
        imageView.setOnSingleTapListener(
            TaggedCallbackAdapter(onPhotoSingleTap, 21),
        )
        imageView.setOnZoomInteractionListener(
            ZoomListenerAdapter(onPhotoPinchBegan, onPhotoZoomSettled),
        )
    }

    fun bind(item: PagerItem, isLast: Boolean, targetWidth: Int, targetHeight: Int) {
        // With isLast true the view updates its focus point; otherwise any pending focus is
        // discarded.
        if (isLast) {
            imageView.updateFocusPoint()
        } else {
            imageView.pendingFocus = null
        }
        loader.cancel(loadRequest)
        loadRequest = null
        // The tag includes the image view's hash code, so requests from different holders carry
        // different tags.
        val request = PhotoDisplayRequest(
            item.recordId,
            item.contentVersion,
            item.selection.file,
            item.selection.mirrorHorizontal,
            item.purpose,
            targetWidth,
            targetHeight,
            "pager-holder-${imageView.hashCode()}",
        )
        // A completion callback is built only when onItemSelected is set; otherwise none is
        // passed.
        loadRequest = loader.load(imageView, request, callback = onItemSelected?.let { RelightCallback(it, item, 8) as (Boolean) -> Unit })
    }
}
