/*
 * Holds a region as a center point with separate horizontal and vertical radii.
 */
package app.collage

data class AvoidanceRegion(
    val center: CollagePoint,
    val radiusX: Float,
    val radiusY: Float
)
