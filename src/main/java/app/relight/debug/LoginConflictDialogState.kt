/*
 * Holds a nullable message and the action run when the conflict is confirmed.
 */
package app.relight.debug

data class LoginConflictDialogState(
    val message: String?,
    val onConfirm: () -> Unit,
)
