/*
 * Records a file name, byte size and SHA-256 digest together.
 */
package app.vision

data class ArtifactIdentity(val filename: String, val bytes: Long, val sha256: String)
