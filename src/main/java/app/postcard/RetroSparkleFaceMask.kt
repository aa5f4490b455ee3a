/*
 * Tests whether a point lies inside a closed polygon, by even-odd ray casting, or within
 * avoidanceRadius of any edge. The edges include the closing one from the last vertex to the
 * first.
 */
package app.postcard

data class RetroSparkleFaceMask(
    val polygon: List<SparklePoint>
) {
    fun coversPoint(x: Float, y: Float, avoidanceRadius: Float): Boolean {
        // Fewer than three vertices covers nothing, even with a positive radius.
        if (polygon.size < 3) return false
        var inside = false
        // Starting from the last vertex makes the first edge the closing one. An edge counts only
        // if its ends lie on opposite sides of y under the > test. This counts a vertex on the ray
        // once and keeps the division below from dividing by zero.
        var previous = polygon.last()
        polygon.forEach { current ->
            val crossesYRange = (current.y > y) != (previous.y > y)
            if (crossesYRange) {
                val intersectionX =
                    (previous.x - current.x) * (y - current.y) / (previous.y - current.y) + current.x
                if (x < intersectionX) inside = !inside
            }
            previous = current
        }
        if (inside) return true
        // Squared distances avoid square roots; a negative radius acts like its absolute value.
        val radiusSquared = avoidanceRadius * avoidanceRadius
        return polygon.indices.any { index ->
            val start = polygon[index]
            val end = polygon[(index + 1) % polygon.size]
            val segmentX = end.x - start.x
            val segmentY = end.y - start.y
            val distanceSquared =
                if (segmentX == 0f && segmentY == 0f) {
                    val dx = x - start.x
                    val dy = y - start.y
                    dx * dx + dy * dy
                } else {
                    // The clamped projection picks the nearest point on the segment. For the unit
                    // square with point (1.2, 0.5) and radius 0.25, edge (1,0)-(1,1) gives
                    // projection 0.5 and nearest point (1, 0.5). The squared distance is 0.04,
                    // which is ≤ 0.0625, so the point is covered.
                    val projection =
                        (((x - start.x) * segmentX + (y - start.y) * segmentY) /
                            (segmentX * segmentX + segmentY * segmentY))
                            .coerceIn(0f, 1f)
                    val dx = x - (start.x + projection * segmentX)
                    val dy = y - (start.y + projection * segmentY)
                    dx * dx + dy * dy
                }
            distanceSquared <= radiusSquared
        }
    }
}
