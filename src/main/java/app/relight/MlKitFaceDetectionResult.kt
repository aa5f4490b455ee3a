/*
 * Pairs the faces found by a detection pass with that pass's statistics.
 */
package app.relight

internal data class MlKitFaceDetectionResult(
    val faces: List<DetectedFace>,
    val stats: FaceDetectionStats,
)
