/*
 * Holds a 2D direction as dx and dy, plus the label of its source.
 */
package app.relight

internal data class AxisDirection(
  val dx: Double,
  val dy: Double,
  val source: String,
)
