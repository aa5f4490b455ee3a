package app.camera6

/** State of the more-settings panel. */
enum class PanelState {
    HIDDEN,
    OPENING,
    OPEN,
    DISMISSING,
}
