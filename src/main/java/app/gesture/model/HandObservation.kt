package app.gesture.model

/**
 * Single hand observation with 21 landmarks per coordinate system.
 *
 * @property landmarks Normalized per-axis coordinates.
 * @property worldLandmarks World coordinates.
 * @property handedness Optional handedness metadata.
 * @property palmCenter Palm center.
 */
data class HandObservation @Throws(VisionException::class) constructor(
    val landmarks: List<NormalizedLandmark2>,
    val worldLandmarks: List<WorldLandmark>,
    val handedness: HandednessClassification?,
    val palmCenter: NormalizedLandmark2,
) {
    /**
     * Entry i of fingertipIndices equals the last entry of fingerJointIndices[i]. Every index is
     * below 21, so it is valid in both landmark lists.
     */
    companion object {
        /**
         * Indices of the five fingertip landmarks, aligned with
         * [fingerJointIndices].
         */
        val fingertipIndices: List<Int> = listOf(4, 8, 12, 16, 20)

        /**
         * Per-finger joint index triplets ending at the fingertip,
         * aligned with [fingertipIndices].
         */
        val fingerJointIndices: List<List<Int>> = listOf(
            listOf(2, 3, 4),
            listOf(6, 7, 8),
            listOf(10, 11, 12),
            listOf(14, 15, 16),
            listOf(18, 19, 20),
        )
    }

    /**
     * Both lists must have exactly 21 entries. Handedness may be null and palmCenter is not
     * checked.
     */
    init {
        if (
            landmarks.size != 21 ||
            worldLandmarks.size != 21
        ) {
            throw VisionException(
                ErrorCode.LANDMARK_COUNT_MISMATCH,
                "Every hand must contain exactly 21 normalized " +
                    "and world landmarks.",
            )
        }
    }

    override fun toString(): String =
        "StarCollageVisionHandObservation(landmarks=$landmarks, worldLandmarks=$worldLandmarks" +
            ", handedness=$handedness, palmCenter=$palmCenter)"
}
