/*
 * Groups a model file and its metadata file with the variant and version details.
 */
package app.relight

import java.io.File

data class ModelFiles(
  val modelFile: File,
  val metadataFile: File,
  val variant: ModelVariant,
  val modelName: String,
  val modelVersion: String,
  val versionCode: Long,
)
