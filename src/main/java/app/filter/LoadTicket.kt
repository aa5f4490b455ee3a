/*
 * Handle returned by each PhotoDisplayLoader load or preload; passing it to cancel clears the
 * Glide request and drops its view binding.
 */
package app.filter

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.target.Target

class LoadTicket internal constructor(
    val consumerId: String,
    val requestId: Long,
    val requestManager: RequestManager?,
    val target: Target<Drawable>?,
    val imageView: ImageView?,
    val cacheKey: String,
) {
}
