/*
 * Poster image for video media: relative path, MIME type and hex SHA-256.
 */
package app.onboarding

data class ImmersivePosterConfig(
    val path: String,
    val mimeType: String,
    val sha256: String,
)
