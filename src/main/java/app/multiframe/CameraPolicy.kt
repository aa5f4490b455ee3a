package app.multiframe

/** How a burst is fused: SINGLE merges the frames directly, CONTINUOUS through Mertens exposure fusion. */
enum class CameraPolicy {
    SINGLE,
    CONTINUOUS,
}
