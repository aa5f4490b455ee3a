/*
 * Holds one onboarding page's media and copy, and rejects a blank id, title or subtitle when it is
 * built.
 */
package app.onboarding

data class ImmersivePage(
    val id: String,
    val media: MediaSource,
    val title: String,
    val subtitle: String,
) {
    init {
        require(id.isNotBlank()) { "Page id must be valid." }
        require(title.isNotBlank() && subtitle.isNotBlank()) { "Page copy must be valid." }
    }
}
