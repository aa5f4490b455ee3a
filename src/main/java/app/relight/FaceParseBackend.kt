package app.relight

/**
 * Device the face parsing model is asked to run on.
 */
enum class FaceParseBackend {
    CPU,
    GPU,
}
