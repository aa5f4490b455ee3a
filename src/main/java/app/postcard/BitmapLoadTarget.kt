/*
 * Receives a Glide bitmap load sized 200 by 133 and publishes it into Compose state. Every
 * callback writes only while the shared flag is true, so once the caller sets it false any later
 * result is dropped.
 */
package app.postcard

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import kotlin.jvm.internal.Ref

class BitmapLoadTarget(
    private val activeFlag: Ref.BooleanRef,
    private val imageState: MutableState<ImageBitmap?>,
) : CustomTarget<Bitmap>(200, 133) {
    override fun onResourceReady(
        resource: Bitmap,
        transition: Transition<in Bitmap>?,
    ) {
        if (activeFlag.element) {
            imageState.value = resource.asImageBitmap()
        }
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        // Clearing and failure both reset the state to null, so a stale image is not left on
        // screen.
        if (activeFlag.element) {
            imageState.value = null
        }
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        if (activeFlag.element) {
            imageState.value = null
        }
    }
}
