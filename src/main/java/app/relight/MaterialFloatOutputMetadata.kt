/*
 * Describes a set of float output tensors; the totals count only the tensors in outputs, not the
 * named fields.
 */
package app.relight

data class MaterialFloatOutputMetadata(
  val outputs: ArrayList<MaterialFloatOutputTensor>,
  val normal: MaterialFloatOutputTensor,
  val albedo: MaterialFloatOutputTensor,
  val roughness: MaterialFloatOutputTensor,
  val metallic: MaterialFloatOutputTensor,
  val specular: MaterialFloatOutputTensor,
  val alpha: MaterialFloatOutputTensor,
) {
  /**
   * Summed once at construction, so later changes to outputs leave it stale, while elementCounts
   * is rebuilt on every read.
   */
  val elementCount: Int = outputs.sumOf { it.elementCount }
  val elementCounts: IntArray get() = outputs.map { it.elementCount }.toIntArray()
}
