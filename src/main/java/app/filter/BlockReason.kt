package app.filter

/**
 * Why the relight editor cannot open for a record. The album maps each ordinal to a message, so
 * the declaration order matters.
 */
enum class BlockReason {
    MISSING_NEGATIVE,
    IMPORTED_PHOTO_UNSUPPORTED,
    INVALID_RECORD,
    FEATURE_DISABLED,
    NEGATIVE_PENDING,
    NO_FACE,
    FACE_DETECTION_FAILED,
    UNSUPPORTED_CAMERA_MODE,
}
