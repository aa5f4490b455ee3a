/*
 * Records one scenario run: its variant, input size, offset, elapsed time and faces.
 */
package app.relight

import app.image.CreativeFunction

internal data class ScenarioResult(
  val variantName: String,
  val scenarioName: String,
  val inputWidth: Int,
  val inputHeight: Int,
  val offsetX: Int,
  val offsetY: Int,
  val elapsedMs: Long,
  val faces: List<DebugFace>,
) {
  /**
   * Each face is passed through CreativeFunction(24), and the results are joined with ", " inside
   * brackets, so two faces give "[a, b]" and no faces give "[]".
   */
  fun describe(): String =
    "variant=$variantName, scenario=$scenarioName, input=${inputWidth}x$inputHeight, offset=$offsetX,$offsetY, faces=${faces.size}, elapsed=${elapsedMs}ms, boxes=${faces.joinToString(prefix = "[", postfix = "]") { CreativeFunction(24)(it) as CharSequence }}"
}
