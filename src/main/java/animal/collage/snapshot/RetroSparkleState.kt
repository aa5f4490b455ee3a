package animal.collage.snapshot

/** The retro sparkle game state saved with a capture. RetroSparkleStrategy checks its values. */
internal data class RetroSparkleState(
    val gameplay: String,
    val schemaVersion: Int,
    val freezeFrameId: String,
    val modelFrameId: String?,
    val modelVersion: String,
    val thresholdVersion: String,
    val templateVersion: String,
    val coordinateSpecVersion: String,
    val outputRatio: String,
    val cameraPosition: CameraPosition,
    val isPreviewMirrored: Boolean,
    val isOutputMirrored: Boolean,
    val captureRotationDegrees: Int,
    val previewWidth: Double,
    val previewHeight: Double,
    val starInstances: List<RetroSparkleStarInstanceV1>,
    val litStarIds: List<String>,
)
