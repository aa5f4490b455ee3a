/*
 * Prepares an ImageView for one onboarding image, using one centerCrop flag for both the view's
 * scale type and the Glide transform, and reports load failures with the image index.
 */
package app.onboarding2

import android.widget.ImageView
import com.bumptech.glide.Glide

class ImmersiveImageViewSetup(private val imageIndex: Int, private val uri: String, private val centerCrop: Boolean) : (ImageView) -> Unit {
    override fun invoke(view: ImageView) {
        view.scaleType = if (centerCrop) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        val request = Glide.with(view).load(uri)
        (if (centerCrop) request.centerCrop() else request.fitCenter()).listener(ImageLoadListener(imageIndex)).into(view)
    }
}
