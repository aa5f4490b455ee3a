/*
 * Runs one numbered action against LumaQLoginActivity, chosen by the actionId fixed at
 * construction. Actions include toasts, opening a legal page, analytics tracking, account session
 * checks and switching the activity's dialog fields. Most ids return Unit, but 11 and 12 build
 * helper objects and 13 returns the agreementAccepted flag. Callers must cast the Any? result to
 * what their id yields. Ids 13 and 14 are handed to OneKeyLoginHelper as its agreement check and
 * its agreement prompt.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.settings.LumaQLegalDocumentWebActivity
import ai.ellalin.lumaq.ui.settings.LumaQLoginActivity
import ai.ellalin.lumaq.ui.settings.LumaQSmsLoginActivity
import android.content.Intent
import android.widget.Toast
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.util.ToastUtils

class LoginDialogAction(
    private val activity: LumaQLoginActivity,
    private val actionId: Int,
) : () -> Any? {
    /**
     * Any id above 15, or a negative id, falls into the else branch, which tracks a cancel event
     * and closes the dialog.
     */
    override fun invoke(): Any? {
        activity.apply {
            when (actionId) {
                0 -> ToastUtils.showToast(
                    this,
                    getString(R.string.settings_cancel_account_agreement_required),
                    Toast.LENGTH_SHORT,
                )
                // Clears loginDialogType before opening the account cancellation policy page.
                1 -> {
                    loginDialogType = null
                    val title = getString(R.string.settings_cancel_account_agreement_name)
                    startActivity(
                        Intent(this, LumaQLegalDocumentWebActivity::class.java)
                            .putExtra(
                                "extra_url",
                                "https://docs.example/legal/prod/zh-Hans/effective/account_cancel_policy.html",
                            )
                            .putExtra("extra_title", title),
                    )
                }
                // Both confirm paths clear the dialog first. They then pass an
                // AccountActionCallback to lazyHelper's session check: callback id 0 for account
                // deletion, id 1 for logout.
                2 -> {
                    AnalyticsTracker.track(AnalyticsEvent.DELETE_ACCOUNT_CONFIRM_CLICK)
                    loginDialogType = null
                    lazyHelper.value.checkSession(
                        AccountActionCallback(this, 0),
                    )
                }
                3 -> {
                    AnalyticsTracker.track(AnalyticsEvent.LOGOUT_CONFIRM_CLICK)
                    loginDialogType = null
                    lazyHelper.value.checkSessionUpdate(
                        AccountActionCallback(this, 1),
                    )
                }
                4 -> {
                    AnalyticsTracker.trackWithProperties(
                        AnalyticsEvent.LOGIN_ONESTEP_CLICK,
                        AnalyticsTracker.buildProperties("method", "phone"),
                    )
                    handleLoginClick()
                }
                // Tracks OTHER_PHONE_CLICK while phoneNumber is blank and CHANGE_PHONE_CLICK
                // otherwise, then takes the same login path as id 4.
                5 -> {
                    AnalyticsTracker.track(
                        if (phoneNumber.isBlank()) AnalyticsEvent.OTHER_PHONE_CLICK else AnalyticsEvent.CHANGE_PHONE_CLICK,
                    )
                    handleLoginClick()
                }
                // Ids 6 and 7 only open a dialog by setting loginDialogType; the confirm ids 2 and
                // 3 and the else branch clear it again.
                6 -> {
                    AnalyticsTracker.track(AnalyticsEvent.DELETE_ACCOUNT_ENTRY_CLICK)
                    loginDialogType = LoginDialogType.CANCEL_ACCOUNT
                }
                7 -> {
                    AnalyticsTracker.track(AnalyticsEvent.LOGOUT_ENTRY_CLICK)
                    loginDialogType = LoginDialogType.LOGOUT
                }
                8 -> showAgreementDialog = false
                // Records acceptance and hides the agreement dialog before the SMS login screen
                // starts.
                9 -> {
                    agreementAccepted = true
                    showAgreementDialog = false
                    startActivity(Intent(this, LumaQSmsLoginActivity::class.java))
                }
                10 -> loginConflictDialog = null
                // Builds the coordinator that finishes the activity on success and stores a
                // conflict in loginConflictDialog.
                11 -> return LocalNumberLoginCoordinator(
                    activity = this,
                    authService = lazyHelper.value,
                    onSuccess = { finish() },
                    onConflict = { loginConflictDialog = it },
                )
                // Feeds lazyFirst.value into the one-key helper and routes its callbacks back to
                // this class. Id 13 reads agreementAccepted, id 14 shows the agreement dialog, and
                // LoginEventCallback id 2 stores the displayed phone number.
                12 -> return OneKeyLoginHelper(
                    activity = this,
                    localNumberLoginCoordinator = lazyFirst.value,
                    isAgreementChecked = LoginDialogAction(this, 13),
                    onAgreementRequired = LoginDialogAction(this, 14),
                    onDisplayPhoneNumberChanged = LoginEventCallback(this, 2),
                    onSmsLoginRequired = { startActivity(Intent(this, LumaQSmsLoginActivity::class.java)) },
                )
                // Returns a Boolean instead of Unit, so the caller reads the flag directly from
                // invoke.
                13 -> return agreementAccepted
                14 -> showAgreementDialog = true
                15 -> this.finish()
                else -> {
                    // The cancel event follows the open dialog. CANCEL_ACCOUNT tracks the
                    // delete-cancel event; any other value, null included, tracks the
                    // logout-cancel event.
                    AnalyticsTracker.track(
                        if (loginDialogType == LoginDialogType.CANCEL_ACCOUNT) {
                            AnalyticsEvent.DELETE_ACCOUNT_CANCEL_CLICK
                        } else {
                            AnalyticsEvent.LOGOUT_CANCEL_CLICK
                        },
                    )
                    loginDialogType = null
                }
            }
        }
        // Reached by every id except 11, 12 and 13, which return early.
        return Unit
    }
}
