/*
 * Groups a region with an x, y position and a dp size.
 */
package app.postcard

data class Seed(
    val region: SparkleRegion,
    val x: Float,
    val y: Float,
    val sizeDp: Float,
)
