package app.relight

/**
 * Why a download task is paused. The names are persisted in the task file.
 */
enum class WaitingReason {
    NO_NETWORK,
    MOBILE_DATA,
}
