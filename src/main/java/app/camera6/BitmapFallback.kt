package app.camera6

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect

/**
 * Loads an overlay asset's bitmap when the texture cache has no prewarmed entry for it; the
 * arguments match the cache key the overlay is looked up under.
 */
internal class BitmapFallback(
    private val context: Context,
    private val assetPath: String,
    private val width: Int,
    private val height: Int,
    private val crop: Rect?,
    private val flipVertical: Boolean,
) : () -> Bitmap {
    override fun invoke(): Bitmap =
        PhotoProcessor.loadAssetBitmap(context, assetPath, width, height, crop, flipVertical)
}
