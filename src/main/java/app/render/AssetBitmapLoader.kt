/*
 * Decodes bitmaps from app assets and caches them for the process by asset path, with calls
 * serialized on the object's lock.
 */
package app.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal object AssetBitmapLoader {
    private val bitmapCache = linkedMapOf<String, Bitmap>()

    @Synchronized
    fun loadAsset(context: Context, assetPath: String): Bitmap {
        // A recycled cached bitmap is skipped, so the asset is decoded again and replaces it.
        val cached = bitmapCache[assetPath]?.takeIf { !it.isRecycled }
        if (cached != null) return cached
        // A null decode result throws IllegalStateException naming the path.
        val loaded = context.assets.open(assetPath).use(BitmapFactory::decodeStream)
            ?: error("Raw bitmap asset missing: $assetPath")
        bitmapCache[assetPath] = loaded
        return loaded
    }
}
