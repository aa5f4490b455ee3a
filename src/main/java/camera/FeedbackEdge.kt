package camera

/** The screen edge the mode-name feedback runs along, after the device's rotation. */
enum class FeedbackEdge {
    TOP,
    LEFT,
    BOTTOM,
    RIGHT,
}
