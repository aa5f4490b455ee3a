/*
 * Glide target that puts a loaded drawable into a preview page's zoom view, either as the final
 * image (quality 0) or as the preview (any other value). Each result is first checked with
 * holder.isCurrentLoad, and stale results go to holder.onStaleResult instead of the view. A
 * current result is applied only while the holder's state quality level is below 3 for the final
 * image or below 2 for the preview. onLoadCleared removes the drawable only if the view still
 * shows the one this target set.
 */
package app.album2

import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

// quality 0 loads the final image, any other value the preview.
class AssetImageTarget(
    private val holder: PreviewPageHolder,
    private val asset: PhotoAsset,
    private val position: Int,
    private val quality: Int
) : CustomTarget<Drawable>() {
    /**
     * Drawable this target last put into the view, kept so onLoadCleared can tell it apart from an
     * image set by another target.
     */
    var loadedDrawable: Drawable? = null

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        when (quality) {
            0 -> {
                val current = holder.isCurrentLoad(asset, position, true)
                val view = holder.zoomView
                if (!current) {
                    holder.onStaleResult(position, "final")
                } else {
                    val state = holder.stateHolder
                    // Only replaces an image of lower quality
                    if (3 > state.quality.level) {
                        state.quality = ImageQuality.FINAL
                        state.failed = false
                        // Runs only when the view already shows a drawable, before it is swapped
                        // for the final one.
                        if (view.drawable != null) {
                            view.updateFocusPoint()
                        }
                        loadedDrawable = resource
                        view.setImageDrawable(resource)
                        holder.onImageApplied()
                    }
                }
            }
            else -> {
                if (!holder.isCurrentLoad(asset, position, false)) {
                    holder.onStaleResult(position, "preview")
                } else {
                    val state = holder.stateHolder
                    // Only replaces an image of lower quality
                    if (2 > state.quality.level) {
                        state.quality = ImageQuality.PREVIEW
                        state.failed = false
                        loadedDrawable = resource
                        holder.zoomView.setImageDrawable(resource)
                        holder.onImageApplied()
                    }
                }
            }
        }
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        val drawable = loadedDrawable
        val view = holder.zoomView
        // Identity check: if another load has set a different drawable since, the view is left
        // alone.
        if (drawable != null && view.drawable === drawable) {
            view.pendingFocus = null
            view.setImageDrawable(null)
        }
        loadedDrawable = null
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        val state = holder.stateHolder
        val current = when (quality) {
            0 -> holder.isCurrentLoad(asset, position, true)
            else -> holder.isCurrentLoad(asset, position, false) && !holder.visible
        }
        if (current) {
            // No usable image shown yet
            if (state.quality.level <= 1) {
                state.failed = true
            }
            holder.progressBar.visibility = View.GONE
            // The error view follows state.failed, so a failure over an image at level 2 leaves
            // failed unchanged and the error view hidden.
            holder.errorView.visibility = if (state.failed) View.VISIBLE else View.GONE
        }
    }
}
