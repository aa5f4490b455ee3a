/*
 * Video media source: the URI must be non-blank, and the poster is optional but must be non-blank
 * when given.
 */
package app.onboarding

data class Video(
    val uri: String,
    val posterUri: String?,
) : MediaSource {
    init {
        require(uri.isNotBlank()) { "Video source must be valid." }
        require(posterUri == null || posterUri.isNotBlank()) { "Video poster source must be valid." }
    }
}
