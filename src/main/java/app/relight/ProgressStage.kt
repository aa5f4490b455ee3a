package app.relight

/**
 * Stages of the relight progress bar, each with its own stored duration estimate.
 */
enum class ProgressStage {
    MODEL_DOWNLOAD,
    NPU_INFERENCE,
    CPU_INFERENCE,
    PREPARE_FIRST_FRAME,
    WEB_FIRST_FRAME,
}
