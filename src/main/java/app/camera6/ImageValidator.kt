/*
 * Checks that image bytes decode as a bitmap no larger than 1024 pixels per side, and also acts as
 * an overlay control whose showing state is a stored boolean flag.
 */
package app.camera6

import android.graphics.BitmapFactory
import app.prefs.SharedPrefsCache

class ImageValidator : OverlayControl {
    companion object {
        /**
         * The three instances share one preference key, so hiding through one hides them all.
         */
        val INSTANCE_A = ImageValidator()
        val INSTANCE_B = ImageValidator()
        val INSTANCE_C = ImageValidator()
    }

    override fun isShowing(): Boolean {
        // Shows until hide stores true; the false default means it shows when nothing is stored.
        return !SharedPrefsCache.getBoolean("main_page_preview_swipe_hint", "camera_mode_has_shown", false)
    }

    @Throws(StableErrorException2::class)
    fun validateImageBytes(bytes: ByteArray) {
        // The bounds-only pass reads dimensions without allocating pixels, so oversize images fail
        // cheaply.
        val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, boundsOptions)
        // Non-positive width or height means the header could not be read.
        val pixelSize = boundsOptions.outWidth.takeIf { boundsOptions.outWidth > 0 && boundsOptions.outHeight > 0 }
            ?.let { it to boundsOptions.outHeight }
            ?: throw StableErrorException2("decode_failed")
        // Either side over 1024 fails: 1024x1024 passes, 1025x10 fails.
        if (pixelSize.first > 1024 || pixelSize.second > 1024) {
            throw StableErrorException2("pixel_limit_exceeded")
        }
        // A full decode confirms the pixel data is readable; the bitmap is recycled at once since
        // only success matters.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.recycle()
            ?: throw StableErrorException2("decode_failed")
    }

    override fun hide() {
        SharedPrefsCache.putBoolean("main_page_preview_swipe_hint", "camera_mode_has_shown", true)
    }
}
