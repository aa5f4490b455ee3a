package app.camera6

/** How the mode strip scrolls to a mode: not at all (0, 1), by a jump (2) or animated (3). */
enum class ScrollPhase {
    NONE,
    PENDING,
    JUMP,
    SMOOTH,
}
