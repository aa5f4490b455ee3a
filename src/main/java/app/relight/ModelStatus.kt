package app.relight

/**
 * Availability of the relight model as shown to the UI.
 */
enum class ModelStatus {
    MISSING,
    DOWNLOADING,
    READY,
    FAILED,
}
