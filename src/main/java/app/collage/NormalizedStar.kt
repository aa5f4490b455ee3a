/*
 * Plain value holding a star's x, y and StarSize as Java fields.
 */
package app.collage

data class NormalizedStar(
    @JvmField val x: Float,
    @JvmField val y: Float,
    @JvmField val size: StarSize
)
