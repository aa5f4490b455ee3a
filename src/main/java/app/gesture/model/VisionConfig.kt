package app.gesture.model

/**
 * Configuration snapshot consumed by an analyzer.
 *
 * @property maxHands Maximum number of hands the detector tracks.
 * @property handDetectionConfidence Confidence for hand palm detection.
 * @property handPresenceConfidence Confidence for hand landmark
 *     presence per frame.
 * @property handTrackingConfidence Confidence for hand landmark
 *     tracking between frames.
 * @property maxFaces Maximum number of faces the detector tracks.
 * @property detectsFaces Whether the analyzer detects faces.
 * @property faceDetectionConfidence Confidence for face detection.
 * @property facePresenceConfidence Confidence for face landmark
 *     presence per frame.
 * @property faceTrackingConfidence Confidence for face landmark
 *     tracking between frames.
 * @property delegatePolicy Delegate selection policy.
 */
data class VisionConfig(
    val maxHands: Int = 4,
    val handDetectionConfidence: Float = 0.58f,
    val handPresenceConfidence: Float = 0.58f,
    val handTrackingConfidence: Float = 0.58f,
    val maxFaces: Int = 2,
    val detectsFaces: Boolean = true,
    val faceDetectionConfidence: Float = 0.55f,
    val facePresenceConfidence: Float = 0.55f,
    val faceTrackingConfidence: Float = 0.55f,
    val delegatePolicy: DelegatePolicy = DelegatePolicy.DEFAULT,
) {
    /**
     * All six confidences must be finite and within [0, 1], or construction throws
     * INVALID_CONFIGURATION. maxHands and maxFaces are not checked here.
     */
    init {
        val thresholds = listOf(
            handDetectionConfidence,
            handPresenceConfidence,
            handTrackingConfidence,
            faceDetectionConfidence,
            facePresenceConfidence,
            faceTrackingConfidence,
        )
        if (thresholds.any { !it.isFinite() || it !in 0f..1f }) {
            throw VisionException(
                ErrorCode.INVALID_CONFIGURATION,
                "StarCollageVision confidence must be finite and within [0, 1].",
            )
        }
    }

    override fun toString(): String =
        "StarCollageVisionConfig(maxHands=$maxHands" +
            ", handDetectionConfidence=$handDetectionConfidence" +
            ", handPresenceConfidence=$handPresenceConfidence" +
            ", handTrackingConfidence=$handTrackingConfidence" +
            ", maxFaces=$maxFaces" +
            ", detectsFaces=$detectsFaces" +
            ", faceDetectionConfidence=$faceDetectionConfidence" +
            ", facePresenceConfidence=$facePresenceConfidence" +
            ", faceTrackingConfidence=$faceTrackingConfidence" +
            ", delegatePolicy=$delegatePolicy)"

    /**
     * Both presets are built when the companion initializes, so the same check runs on them then.
     * LITE's explicit hand values match the defaults and faces stay on, so LITE equals DEFAULT
     * under data-class equality.
     */
    companion object {
        /** Full hands and face recipe. */
        val DEFAULT = VisionConfig()

        /** Lite recipe with explicitly set hand settings. */
        val LITE = VisionConfig(
            maxHands = 4,
            handDetectionConfidence = 0.58f,
            handPresenceConfidence = 0.58f,
            handTrackingConfidence = 0.58f,
            detectsFaces = true,
        )
    }
}
