/*
 * Dispatches one three-argument call on `variant`. Variants 0 and 1 move and shrink a preview
 * image while fading the matching activity's backdrop, and any other value draws a postcard quote
 * onto a canvas. Arguments arrive as Any? and are cast inside each branch, so a caller passing the
 * wrong types gets a ClassCastException. Every branch returns Unit.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import ai.ellalin.lumaq.PolaroidRecentlyDeletedPreviewActivity
import android.graphics.Canvas
import android.view.View
import app.postcard.PostcardConfig
import app.postcard.PostcardTextUtils

// Shared three-argument callback; `variant` selects which behaviour runs on `target`.
class FilterDownloader(
    @JvmField val target: Any?,
    @JvmField val variant: Int,
) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        var result: Any?
        when (variant) {
            0 -> {
                val activity = target as PolaroidPhotoPreviewActivity
                val imageView = p1 as View
                val offsetY = p2 as Float
                val progress = p3 as Float
                // Cancelling running animations first stops them from overwriting the translation,
                // scale and alpha set below.
                imageView.animate().cancel()
                activity.previewBackdrop.animate().cancel()
                imageView.setTranslationY(offsetY)
                // Scale shrinks as progress grows: progress 0 gives 1, and progress 1 gives 1/2.2,
                // about 0.45.
                val scale: Float = 1f / (1.2f * progress + 1f)
                imageView.setScaleX(scale)
                imageView.setScaleY(scale)
                // Alpha falls more slowly than scale: progress 1 gives 0.5.
                activity.previewBackdrop.setAlpha(1f / (progress + 1f))
                result = Unit
            }
            // Same math as variant 0, applied to the recently-deleted preview's backdrop.
            1 -> {
                val activity = target as PolaroidRecentlyDeletedPreviewActivity
                val imageView = p1 as View
                val offsetY = p2 as Float
                val progress = p3 as Float
                imageView.animate().cancel()
                activity.backdropView.animate().cancel()
                imageView.setTranslationY(offsetY)
                val scale: Float = 1f / (1.2f * progress + 1f)
                imageView.setScaleX(scale)
                imageView.setScaleY(scale)
                activity.backdropView.setAlpha(1f / (progress + 1f))
                result = Unit
            }
            else -> {
                // Every variant other than 0 and 1 draws the quote.
                val config = target as PostcardConfig
                val canvas = p1 as Canvas
                val width = p2 as Float
                val height = p3 as Float
                // width / 360f passes a factor relative to a 360-unit width, so a 720 width gives
                // 2.
                PostcardTextUtils.drawQuoteBlock(canvas, width, config.color, config.quote, width / 360f, config.createLayout(width, height), config.typeface)
                result = Unit
            }
        }
        return result
    }
}
