package app.relight

/**
 * Which file of a photo directory feeds material inference. AUTO prefers the filter output.
 */
enum class RelightInputMode {
    AUTO,
    FILTER_OUTPUT,
    ORIG_PNG,
    ORIG_EXR,
    RELIGHT_INPUT_COMPRESSED,
}
