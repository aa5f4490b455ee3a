/*
 * Holds a list of points and gives their mean position, averaged in double precision; an empty
 * list yields (0, 0).
 */
package app.collage

data class FingerGroup(@JvmField val points: List<CollagePoint>) {
    fun centroid(): CollagePoint {
        if (points.isEmpty()) return CollagePoint(0f, 0f)
        val sx = points.map { it.x.toDouble() }.average().toFloat()
        val sy = points.map { it.y.toDouble() }.average().toFloat()
        return CollagePoint(sx, sy)
    }
}
