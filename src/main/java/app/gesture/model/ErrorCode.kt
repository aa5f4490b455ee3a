package app.gesture.model

/**
 * Why a vision call failed. Callers map ordinals to report reasons: 8 is an invalid timestamp, 17
 * and 18 are landmark failures.
 */
enum class ErrorCode {
    INVALID_CONFIGURATION,
    TASK_RESOURCE_UNAVAILABLE,
    TASK_INTEGRITY_FAILURE,
    TASK_INITIALIZATION_FAILED,
    NOT_PREPARED,
    PAUSED,
    RELEASED,
    INVALID_FRAME,
    TIMESTAMP_NOT_STRICTLY_INCREASING,
    UNSUPPORTED_PIXEL_FORMAT,
    STALE_GENERATION,
    GENERATION_RESET_REQUIRED,
    FRAME_SUPERSEDED,
    STALE_RESULT_DISCARDED,
    INFERENCE_FAILED_HAND,
    INFERENCE_FAILED_FACE,
    INFERENCE_FAILED_PIPELINE,
    INVALID_LANDMARK,
    LANDMARK_COUNT_MISMATCH,
}

/** The same codes under the name the frame pipeline uses. */
typealias ErrorCode2 = ErrorCode
