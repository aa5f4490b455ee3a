/*
 * Checks at construction that a face has exactly 478 landmarks and throws VisionException with
 * LANDMARK_COUNT_MISMATCH otherwise, so indices 0 to 477 always exist.
 */
package app.gesture.model

/**
 * Single face observation with 478 normalized landmarks.
 */
data class FaceObservation @Throws(VisionException::class) constructor(
    val landmarks: List<NormalizedLandmark2>,
) {
    init {
        if (landmarks.size != 478) {
            throw VisionException(
                ErrorCode.LANDMARK_COUNT_MISMATCH,
                "Every face must contain exactly 478 landmarks.",
            )
        }
    }

    override fun toString(): String =
        "StarCollageVisionFaceObservation(landmarks=$landmarks)"
}
