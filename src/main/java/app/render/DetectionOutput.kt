package app.render

/** Why a processed camera JPEG could not be used. */
enum class DetectionOutput {
    UnsupportedMode,
    InvalidJpeg,
    DecodeFailed,
    MaterializationFailed,
}
