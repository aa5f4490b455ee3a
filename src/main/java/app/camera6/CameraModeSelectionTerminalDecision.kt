/*
 * Pairs a selection outcome with whether to restore committed state.
 */
package app.camera6

data class CameraModeSelectionTerminalDecision(
    val selectionOutcome: SelectionStatus,
    val shouldRestoreCommittedState: Boolean,
)
