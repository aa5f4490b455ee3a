package app.multiframe

/** Whether a burst was fused or only its reference frame was kept. */
enum class FusionStatus {
    FUSED,
    REFERENCE_ONLY,
}
