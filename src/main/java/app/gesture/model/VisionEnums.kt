package app.gesture.model

/** Which compute delegate the landmarkers try first. */
enum class DelegatePolicy { GPU_FIRST }

/** Coordinate space of the landmarks in a [VisionObservation]. */
enum class AnalysisCoordinateSpace { ORIENTED_UNMIRRORED_ANALYSIS_NORMALIZED }

/** Clockwise rotation that turns a [VisionFrame] bitmap upright. */
enum class FrameOrientation { NONE, CW90, CW180, CW270 }

/** Lifecycle of the frame scheduler. */
enum class PipelineState { IDLE, CREATING, READY, PAUSED, CLOSING_PIPELINE, RELEASED }

/** How a submitted frame was taken: run at once, queued, or queued in place of a waiting frame. */
enum class SubmitResult { STARTED, QUEUED, QUEUED_REPLACING_PREVIOUS }

object HandGeometry {
    /** Landmark indices of the palm outline: wrist, then the index, middle, ring and pinky knuckles. */
    @JvmField
    val PALM_POLYGON = intArrayOf(0, 5, 9, 13, 17)
}
