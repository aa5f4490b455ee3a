package app.vision

/** Lifecycle of a StarCollageVision facade. FAILED may be prepared again; RELEASED is final. */
enum class SessionState {
    IDLE,
    PREPARING,
    READY,
    PAUSED,
    FAILED,
    RELEASED,
}
