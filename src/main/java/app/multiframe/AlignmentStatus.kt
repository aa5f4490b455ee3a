package app.multiframe

/** Outcome of aligning a burst onto its reference frame. */
enum class AlignmentStatus {
    ALIGNED,
    REFERENCE_ONLY,
    OPENCV_UNAVAILABLE,
    ALIGNMENT_FAILED,
}
