package app.codec

/**
 * Result produced by the linear pipeline: the processed [bitmap] and its
 * [metadata].
 */
data class LinearProcessingResult(
    val bitmap: LinearRawBitmap,
    val metadata: Map<String, Any>,
)
