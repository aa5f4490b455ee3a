/*
 * Captures a model status and progress percent, with an optional error message, task state and
 * failure reason.
 */
package app.relight

data class Snapshot(
    val status: ModelStatus,
    val progressPercent: Int,
    val errorMessage: String? = null,
    val taskState: ModelVersion? = null,
    val failureReason: FailureReason? = null
)
