/*
 * Value record for one star, which RetroSparkleStrategy range-checks and writes field by field.
 */
package animal.collage.snapshot

internal data class RetroSparkleStarInstanceV1(
    val id: String,
    val region: Int,
    val material: String,
    val centerX: Double,
    val centerY: Double,
    val sizePoints: Double,
    val opacity: Double,
    val rotationDegrees: Double,
)
