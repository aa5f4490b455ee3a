package app.render

/** Why an offline DNG render was rejected. */
enum class ProcessingFallbackReason {
    UnsupportedMode,
    InvalidDng,
    DecodeFailed,
    FallbackDetected,
    GPU_RAW_UNAVAILABLE,
    GPU_RAW_RENDER_FAILED,
}
