package app.filter

/**
 * Outcome of the album's background relight check. The album maps each ordinal to an action, so
 * the declaration order matters.
 */
enum class RelightResult {
    READY,
    MISSING_NEGATIVE,
    NEGATIVE_PENDING,
    NO_FACE,
    FAILED,
}
