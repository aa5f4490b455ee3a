package app.relight

/**
 * What the relight page does after a save: close itself, or stay open on the material.
 */
enum class CloseAction {
    CLOSE_PAGE,
    KEEP_PAGE,
}
