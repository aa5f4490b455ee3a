package app.relight

/**
 * State of a relight model download task. The names are persisted in the task file.
 */
enum class ModelVersion {
    QUERYING,
    WAITING,
    REFRESH_URL,
    DOWNLOADING,
    VERIFYING,
    PUBLISHING,
    COMPLETED,
    FAILED,
}
