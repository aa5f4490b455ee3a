/*
 * Places one named output by its offset, channel count, layout and element count.
 */
package app.relight

data class MaterialFloatOutputTensor(
  val name: String,
  val offset: Int,
  val channels: Int,
  val layout: TensorLayout,
  val elementCount: Int,
)
