package app.capture

/**
 * The Retro Sparkle stars as frozen for one capture, with the preview and output mirroring and
 * the rotation from preview to output that drawing them onto the photo needs.
 */
data class RetroSparkleSnapshot(
    val freezeFrameId: Long,
    val outputRatioId: String,
    val previewMirrored: Boolean,
    val outputMirrored: Boolean,
    val captureRotationDegrees: Int,
    val templateVersion: String,
    val avoidanceModelVersion: String,
    val stars: List<RetroSparkleFrozenStar>,
)
