/*
 * Pairs one map type and its MIME type with the file holding it.
 */
package app.relight

import java.io.File

data class RelightDebugRuntimeMap(
  val mapType: String,
  val mimeType: String,
  val file: File,
)
