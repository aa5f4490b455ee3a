package app.relight

/**
 * Encoded photo layer; renderCreativeEffect tells the caller whether the creative effect still has
 * to be drawn on top (false when the postcard layer was already rendered into bytes).
 */
data class EncodedImage(
    val bytes: ByteArray,
    val renderCreativeEffect: Boolean,
)
