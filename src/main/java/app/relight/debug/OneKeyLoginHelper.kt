package app.relight.debug

import ai.ellalin.lumaq.ui.settings.LumaQLoginActivity

/**
 * One-tap login on the login screen: asks isAgreementChecked first (onAgreementRequired when not
 * agreed), reports the masked local number through onDisplayPhoneNumberChanged and falls back to
 * SMS login through onSmsLoginRequired. It hands the carrier token to localNumberLoginCoordinator.
 */
class OneKeyLoginHelper(
    val activity: LumaQLoginActivity,
    val localNumberLoginCoordinator: LocalNumberLoginCoordinator,
    val isAgreementChecked: () -> Any?,
    val onAgreementRequired: () -> Any?,
    val onDisplayPhoneNumberChanged: (Any?) -> Unit,
    val onSmsLoginRequired: () -> Unit,
)
