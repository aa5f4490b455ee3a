/*
 * Pairs a ModelVersion state with an optional WaitingReason, which may be null.
 */
package app.relight

data class NetworkTargetState(
    val state: ModelVersion,
    val waitingReason: WaitingReason?,
)
