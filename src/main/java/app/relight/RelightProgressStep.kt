/*
 * Tracks one progress stage with an estimate, a mutable state, and start and completion times that
 * stay 0 until set.
 */
package app.relight

data class RelightProgressStep(
    val stage: ProgressStage,
    val estimateMs: Long,
    var state: StepState = StepState.PENDING,
    var startedAtMs: Long = 0L,
    var completedAtMs: Long = 0L,
)
