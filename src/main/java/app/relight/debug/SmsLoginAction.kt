/*
 * Maps an integer action code to one no-argument action on the SMS login activity, so one class
 * can back many click handlers. Codes 0 to 9 each pick a fixed step, such as resetting, opening a
 * legal page, closing or sending. Every other code marks the code as sent.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.settings.LumaQSmsLoginActivity
import app.util.ToastUtils

class SmsLoginAction(
    private val action: Int,
    private val activity: LumaQSmsLoginActivity,
) : () -> Unit {
    override fun invoke() {
        // Any value other than 0 to 9, including a negative one, falls through to the else branch.
        when (action) {
            0 -> {
                activity.resetState()
            }

            1 -> {
                // This sets the retry counter back to zero, while the else branch increments it.
                activity.retryState.value = 0
            }

            2 -> {
                activity.openLegalDocument(
                    url = "https://camera-app.vendor.example/legal/prod/zh-Hans/effective/user_agreement.html",
                    title = activity.getString(R.string.settings_about_user_agreement),
                )
            }

            3 -> {
                activity.openLegalDocument(
                    url = "https://camera-app.vendor.example/legal/prod/zh-Hans/effective/privacy_policy.html",
                    title = activity.getString(R.string.settings_about_privacy_policy),
                )
            }

            4 -> {
                activity.openLegalDocument(
                    url = "https://camera-app.vendor.example/legal/prod/zh-Hans/effective/minor_information_protection_rules.html",
                    title = activity.getString(R.string.settings_about_minor_information_rules),
                )
            }

            5 -> {
                activity.finish()
            }

            6 -> {
                activity.onSendClicked()
            }

            7 -> {
                activity.protocolDialogState.value = false
            }

            8 -> {
                // Acceptance is recorded and the dialog hidden before the send runs.
                activity.protocolAcceptedState.value = true
                activity.protocolDialogState.value = false
                activity.onSendClicked()
            }

            9 -> {
                // The state is reset first, then the invalid-captcha toast is shown.
                activity.resetState()
                ToastUtils.showToast(
                    activity,
                    activity.getString(R.string.login_sms_captcha_invalid),
                    0,
                )
            }

            else -> {
                // Marks verifying and code-sent, and bumps retryState, e.g. from 2 to 3.
                activity.verifyingState.value = true
                activity.codeSentState.value = true
                activity.retryState.value += 1
            }
        }
    }
}
