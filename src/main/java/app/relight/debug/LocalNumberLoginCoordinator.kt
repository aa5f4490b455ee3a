package app.relight.debug

import ai.ellalin.lumaq.ui.settings.LumaQLoginActivity

/**
 * Logs in with the number the carrier reports for this device: onSuccess when signed in,
 * onConflict with the dialog to show when the number is bound elsewhere. The carrier's
 * number-verification SDK is not part of this build, so nothing starts such a login here.
 */
class LocalNumberLoginCoordinator(
    val activity: LumaQLoginActivity,
    val authService: AccountAuthService,
    val onSuccess: () -> Unit,
    val onConflict: (LoginConflictDialogState) -> Unit,
)
