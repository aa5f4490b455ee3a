package app.camera.session

/**
 * Why a creative freeze failed. CreativeStrategyManager.errorCode maps the ordinals to trace error
 * codes, so the order matters.
 */
enum class FailureReason {
    FREEZE_TIMEOUT,
    SNAPSHOT_INVALID,
    STRATEGY_UNAVAILABLE,
    LIFECYCLE_CANCELLED,
}
