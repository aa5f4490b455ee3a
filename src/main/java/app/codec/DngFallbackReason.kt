package app.codec

/** Why a DNG was not developed on the GPU. */
enum class DngFallbackReason {
    GPU_RAW_UNAVAILABLE,
    GPU_RAW_RENDER_FAILED,
}
