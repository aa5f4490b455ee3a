package app.relight

/**
 * Where a model envelope JSON came from; parsing rules differ per source.
 */
enum class JsonSource {
    SERVER,
    CACHE,
    DIRECTORY,
    LOCAL_IDENTITY,
    LOCAL_MODEL_MAPPING,
}
