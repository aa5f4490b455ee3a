package app.camera6

/** Which copy the preview swipe hint shows. */
enum class HintVariant {
    PORTRAIT,
    LANDSCAPE,
}
