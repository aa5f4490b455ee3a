package app.relight

/**
 * Accelerator requested from the LiteRT native runtime. code is the value passed to native code;
 * displayName is reported when the native side names no delegate.
 */
enum class LiteRtAccelerator(val code: Int, val displayName: String) {
    CPU(1, "CPU"),
    GPU(2, "GPU"),
}
