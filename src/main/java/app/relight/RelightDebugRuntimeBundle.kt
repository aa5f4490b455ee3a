/*
 * Gathers a debug material's root folder, preset JSON, maps keyed by type and an optional compare
 * context.
 */
package app.relight

import java.io.File
import org.json.JSONObject

data class RelightDebugRuntimeBundle(
  val root: File,
  val materialId: String,
  val preset: JSONObject,
  val maps: Map<String, RelightDebugRuntimeMap>,
  val compareContext: RelightDebugCompareContext?,
) {
  companion object {
    /**
     * Map type names that the bundle recognizes.
     */
    val knownMapTypes = setOf(
      "Source",
      "BaseColor",
      "Normal",
      "Roughness",
      "Metallic",
      "F0",
      "Alpha",
      "Depth",
    )
  }
}
