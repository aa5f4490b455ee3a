package animal.collage.snapshot

/**
 * The message joins code and path, for example "number_range:data.theme".
 */
class SnapshotValidationException(code: String, fieldPath: String, cause: Exception? = null) :
    IllegalArgumentException("$code:$fieldPath", cause)
