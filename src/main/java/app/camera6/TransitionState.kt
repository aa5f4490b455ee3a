package app.camera6

/** Phase of the mode selection border's slide: a posted slide waits, then runs, then settles. */
enum class TransitionState {
    IDLE,
    WAITING,
    RUNNING,
}
