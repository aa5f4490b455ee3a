package app.relight

/**
 * NPU backend cache mode of a runtime attempt; face parsing uses none.
 */
enum class DelegateCacheMode {
    NONE,
}
