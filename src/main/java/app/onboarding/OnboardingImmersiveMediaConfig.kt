/*
 * Describes a media entry: type, path, MIME type, SHA-256 hash and optional poster.
 */
package app.onboarding

data class ImmersiveMediaConfig(
    val type: MediaType,
    val path: String,
    val mimeType: String,
    val sha256: String,
    val poster: ImmersivePosterConfig?,
)
