/*
 * Glide listener that passes a load's success or failure to the caller only while that load is
 * still the newest for its consumer. PhotoDisplayLoader creates it and answers isLatest;
 * targetKind decides whether the target is read as a bound ImageView or as a preload cache key.
 */
package app.filter

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

internal class ImageLoadListener<T>(
    private val owner: PhotoDisplayLoader,
    private val request: PhotoDisplayRequest,
    private val requestId: Long,
    private val target: T,
    private val callback: (Boolean) -> Unit,
    private val targetKind: Int,
) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>,
        isFirstResource: Boolean,
    ): Boolean {
        notifyIfLatest(success = false)
        // Returning false lets Glide go on with its own handling, so the target still receives the
        // drawable or the error state.
        return false
    }

    override fun onResourceReady(
        resource: Drawable,
        model: Any,
        target: Target<Drawable>?,
        dataSource: DataSource,
        isFirstResource: Boolean,
    ): Boolean {
        notifyIfLatest(success = true)
        return false
    }

    private fun notifyIfLatest(success: Boolean) {
        // targetKind must match T: a view kind with a String target, or the reverse, throws
        // ClassCastException here.
        val isLatest = if (targetKind == PhotoDisplayLoader.TARGET_KIND_VIEW) {
            owner.isLatest(
                consumerId = request.consumerId,
                requestId = requestId,
                targetView = this.target as ImageView,
                cacheKey = request.cacheKey()
            )
        } else {
            owner.isLatest(
                consumerId = request.consumerId,
                requestId = requestId,
                targetView = null,
                cacheKey = this.target as String
            )
        }
        if (isLatest) {
            callback.invoke(success)
        }
    }
}
