/*
 * Handedness label with its index and score. Construction rejects a score that is NaN, infinite or
 * outside 0 to 1. hashCode combines label, score and index in that order.
 */
package app.gesture.model

data class HandednessClassification @Throws(VisionException::class) constructor(
    val index: Int,
    val label: String,
    val score: Float,
) {
    init {
        if (!score.isFinite() || score !in 0f..1f) {
            throw VisionException(
                ErrorCode.INVALID_LANDMARK,
                "Handedness score is not finite or is outside [0, 1].",
            )
        }
    }

    override fun hashCode(): Int {
        var result = label.hashCode()
        result = result * 31 + score.hashCode()
        return result * 31 + index.hashCode()
    }

    override fun toString(): String =
        "StarCollageVisionClassification(label=$label, score=$score, index=$index)"
}
