package app.relight

/**
 * Why a relight model task failed. The names are persisted in the task file, so renaming one
 * makes older task files unreadable.
 */
enum class FailureReason {
    NETWORK,
    SERVER,
    VERIFY,
}
