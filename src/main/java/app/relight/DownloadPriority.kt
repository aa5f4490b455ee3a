package app.relight

/**
 * INTERACTIVE downloads were asked for by the user on the relight page; SILENT ones run in the
 * background and never prompt.
 */
enum class DownloadPriority {
    INTERACTIVE,
    SILENT,
}
