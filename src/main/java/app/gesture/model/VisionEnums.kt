package app.gesture.model

/** Which compute delegates the landmarkers try: DEFAULT tries GPU, then CPU; LITE only CPU. */
enum class DelegatePolicy { DEFAULT, LITE }

/** Coordinate space of the landmarks in a [VisionObservation]. */
enum class AnalysisCoordinateSpace { ORIENTED_UNMIRRORED_ANALYSIS_NORMALIZED }

/** Clockwise rotation that turns a [VisionFrame] bitmap upright, [degrees] as a number. */
enum class FrameOrientation(val degrees: Int) { NONE(0), CW90(90), CW180(180), CW270(270) }

/** Lifecycle of the frame scheduler. */
enum class PipelineState { IDLE, CREATING, READY, PAUSED, CLOSING_PIPELINE, RELEASED }

/** How a submitted frame was taken: run at once, queued, or queued in place of a waiting frame. */
enum class SubmitResult { STARTED, QUEUED, QUEUED_REPLACING_PREVIOUS }

object HandGeometry {
    /** Landmark indices of the palm outline: wrist, then the index, middle, ring and pinky knuckles. */
    @JvmField
    val PALM_POLYGON = intArrayOf(0, 5, 9, 13, 17)
}
