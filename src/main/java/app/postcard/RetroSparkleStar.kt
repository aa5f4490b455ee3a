/*
 * Holds one sparkle's region, resource, position, size, animation phase and rotation.
 */
package app.postcard

data class RetroSparkleStar(
    val id: Int,
    val region: SparkleRegion,
    val drawableRes: Int,
    val x: Float,
    val y: Float,
    val sizeDp: Float,
    val phaseMs: Long,
    val rotationDegrees: Float,
)
