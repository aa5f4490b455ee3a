/*
 * Pairs a content type with a disposition string for presenting a file.
 */
package app.relight.debug

internal data class BrowserFilePresentation(
    val contentType: String,
    val disposition: String,
)
