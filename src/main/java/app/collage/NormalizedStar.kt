package app.collage

/**
 * Pairs a star's x and y position with its StarSize.
 */
private data class NormalizedStar(
    val x: Float,
    val y: Float,
    val size: StarSize
)
