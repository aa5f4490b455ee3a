/*
 * Holds a SHA-256 value and an elapsed time, both as strings.
 */
package app.codec

data class CfaDigest(
    val sha256: String,
    val elapsedMs: String,
)
