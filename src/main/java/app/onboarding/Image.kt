/*
 * Image media source; a blank URI fails construction with IllegalArgumentException.
 */
package app.onboarding

data class Image(
    val uri: String,
) : MediaSource {
    init {
        require(uri.isNotBlank()) { "Image source must be valid." }
    }
}
