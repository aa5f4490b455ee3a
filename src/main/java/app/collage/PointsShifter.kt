/*
 * Moves a finger group vertically into [minY, maxY] with the smallest shift that fits it, then
 * clamps every point. x is only clamped to [0, maxX].
 */
package app.collage

class PointsShifter(
    private val maxX: Float,
    private val maxY: Float,
    private val minY: Float
) : (FingerGroup) -> FingerGroup {
    override fun invoke(group: FingerGroup): FingerGroup {
        val top = group.points.minOf { it.y }
        val bottom = group.points.maxOf { it.y }
        val overflowUp = minY - top
        val overflowDown = maxY - bottom
        // With minY 0 and maxY 10, points spanning -2..5 give the range [2, 5] and a shift of 2. A
        // group taller than the range skips the shift and is flattened by clamping. An empty group
        // throws in minOf.
        val yShift = if (overflowUp > overflowDown) {
            0f
        } else {
            0f.coerceIn(overflowUp, overflowDown)
        }
        return FingerGroup(
            points = group.points.map {
                CollagePoint(
                    it.x.coerceIn(0f, maxX),
                    (it.y + yShift).coerceIn(minY, maxY)
                )
            }
        )
    }
}
