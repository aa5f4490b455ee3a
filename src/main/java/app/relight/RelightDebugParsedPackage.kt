/*
 * Holds a parsed debug material package: identity, remote files, preset size, hash and bytes, raw
 * manifest, and an optional compare context with its validation error.
 */
package app.relight

import org.json.JSONObject

data class RelightDebugParsedPackage(
    val materialId: String,
    val materialRevision: String,
    val files: List<RemoteFile>,
    val presetSize: Long,
    val presetSha256: String,
    val rawMaterialManifest: JSONObject,
    val presetBytes: ByteArray,
    val compareContext: RelightDebugCompareContext?,
    val compareContextValidationError: String?
)
