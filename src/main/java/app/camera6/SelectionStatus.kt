package app.camera6

/** Outcome of a mode selection. CameraModeEvents.dispatchSelection branches on this order. */
enum class SelectionStatus {
    COMMITTED,
    REJECTED,
    ROLLED_BACK,
    SUPERSEDED,
}
