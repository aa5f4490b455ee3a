package app.camera6

/** Which way a more-panel toggle moves the panel. */
enum class PanelPosition {
    OPEN,
    CLOSE,
}
