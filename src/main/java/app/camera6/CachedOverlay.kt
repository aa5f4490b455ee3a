/*
 * Holds an overlay's cache key, pixel size and BitmapFallback together.
 */
package app.camera6

internal data class CachedOverlay(
    val cacheKey: String,
    val width: Int,
    val height: Int,
    val bitmapFallback: BitmapFallback,
)
