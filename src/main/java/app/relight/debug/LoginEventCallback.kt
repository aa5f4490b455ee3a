/*
 * Applies a one-argument event to LumaQLoginActivity, chosen by the actionId fixed at
 * construction. It can store the agreement checkbox state, open the legal document page for a
 * policy, store the displayed phone number, or confirm a login conflict. The argument is cast to
 * the type each id expects, so a mismatched argument throws ClassCastException.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.settings.LumaQLegalDocumentWebActivity
import ai.ellalin.lumaq.ui.settings.LumaQLoginActivity
import android.content.Intent

class LoginEventCallback(private val activity: LumaQLoginActivity, private val actionId: Int) : (Any?) -> Unit {
    override fun invoke(arg: Any?) {
        activity.apply {
            when (actionId) {
                0 -> agreementAccepted = arg as Boolean
                1 -> {
                    val policy = arg as AgreementPolicy
                    // Both whens cover every AgreementPolicy constant. A new constant will not
                    // compile until it is given a URL and a title here.
                    val url = when (policy) {
                        AgreementPolicy.USER_AGREEMENT ->
                            "https://docs.example/legal/prod/zh-Hans/effective/user_agreement.html"
                        AgreementPolicy.PRIVACY_POLICY ->
                            "https://docs.example/legal/prod/zh-Hans/effective/privacy_policy.html"
                        AgreementPolicy.MINOR_INFORMATION_RULES ->
                            "https://docs.example/legal/prod/zh-Hans/effective/minor_information_protection_rules.html"
                    }
                    val title = when (policy) {
                        AgreementPolicy.USER_AGREEMENT -> getString(R.string.settings_about_user_agreement)
                        AgreementPolicy.PRIVACY_POLICY -> getString(R.string.settings_about_privacy_policy)
                        AgreementPolicy.MINOR_INFORMATION_RULES -> getString(R.string.settings_about_minor_information_rules)
                    }
                    startActivity(
                        Intent(this, LumaQLegalDocumentWebActivity::class.java)
                            .putExtra("extra_url", url)
                            .putExtra("extra_title", title),
                    )
                }
                2 -> phoneNumber = arg as String
                else -> {
                    // Any id other than 0 to 2 expects a LoginConflictDialogState. The dialog is
                    // cleared before onConfirm runs, so a dialog that onConfirm sets is not
                    // overwritten.
                    val conflict = arg as LoginConflictDialogState
                    loginConflictDialog = null
                    conflict.onConfirm()
                }
            }
        }
    }
}
