package app.gesture.model

/**
 * Complete result for one analyzed frame.
 *
 * @property timestampMs Frame timestamp in milliseconds.
 * @property generation Generation counter.
 * @property hands Ordered hand observations.
 * @property faces Face observations.
 */
data class VisionObservation(
    val timestampMs: Long,
    val generation: Long,
    val hands: List<HandObservation>,
    val faces: List<FaceObservation>,
) {
    /**
     * Declared in the body, so the generated equals and copy ignore it. It always holds the same
     * value.
     */
    val coordinateSpace: AnalysisCoordinateSpace =
        AnalysisCoordinateSpace.ORIENTED_UNMIRRORED_ANALYSIS_NORMALIZED

    /**
     * Includes coordinateSpace, which is constant, so equal observations still hash alike.
     */
    override fun hashCode(): Int {
        var result = timestampMs.hashCode()
        result = result * 31 + generation.hashCode()
        result = result * 31 + coordinateSpace.hashCode()
        result = result * 31 + hands.hashCode()
        return result * 31 + faces.hashCode()
    }

    override fun toString(): String =
        "StarCollageVisionObservation(timestampMs=$timestampMs, generation=$generation" +
            ", coordinateSpace=$coordinateSpace, hands=$hands, faces=$faces)"
}
