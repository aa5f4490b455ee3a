/*
 * Holds the login flag plus nickname and subtitle text for an account.
 */
package app.relight.debug

data class LoginSessionUiState(
    val isLoggedIn: Boolean,
    val nickname: String,
    val accountSubtitle: String,
)
