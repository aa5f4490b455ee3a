package app.relight

/**
 * Outcome of the mobile data prompt shown before a model download.
 */
enum class ConsentChoice {
    ACCEPTED,
    DECLINED,
    NETWORK_CHANGED,
}
