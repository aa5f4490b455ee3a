package app.camera.session

/**
 * How a freeze ended, reported to the active strategy: the capture was taken with the snapshot,
 * the capture failed after the freeze, the freeze itself could not be claimed, or the lifecycle
 * cancelled it.
 */
enum class FreezeOutcome {
    SUCCESS,
    FAILURE,
    FREEZE_FAILED,
    CANCELLED,
}
