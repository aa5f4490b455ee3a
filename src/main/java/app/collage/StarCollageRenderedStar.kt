/*
 * Value holding a drawn star's center, diameter and rotation.
 */
package app.collage

internal data class StarCollageRenderedStar(
    val center: CollagePoint,
    val diameter: Float,
    val rotation: Float
)
