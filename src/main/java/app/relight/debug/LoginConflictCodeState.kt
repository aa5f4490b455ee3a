package app.relight.debug

/**
 * Stored on a login conflict. It keeps the code that was submitted.
 */
data class LoginConflictCodeState(
    val code: String,
    val message: String?,
) {
    // Rendered under the dialog state's name.
    override fun toString(): String = "LoginConflictDialogState(code=$code, message=$message)"
}
