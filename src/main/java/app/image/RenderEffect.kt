package app.image

/**
 * Pairs an effect id with its renderer.
 */
class RenderEffect(
    val effectId: String,
    val renderer: (android.graphics.Bitmap) -> ByteArray,
)
