/*
 * Parsed manifest; schemaVersion defaults to 1 and entries may be null.
 */
package app.camera6

data class ManifestDocument(val schemaVersion: Int = 1, val entries: List<CameraModeIconManifestEntry>?)
