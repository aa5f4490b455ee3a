package app.relight.debug

/** The account confirmation the login screen is showing. */
enum class LoginDialogType {
    CANCEL_ACCOUNT,
    LOGOUT,
}
