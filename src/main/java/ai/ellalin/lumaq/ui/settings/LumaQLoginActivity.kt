/*
 * Account page that shows either a login prompt or the signed-in user, along with logout and
 * account-deletion dialogs. accountState is rebuilt from CameraApiClients in onCreate, onResume
 * and onSignedOut. The agreement, dialog and phone fields are Compose state, so each change
 * redraws LumaQLoginScreen. Screen callbacks are LoginDialogAction or LoginEventCallback objects
 * built from this activity and an integer code that picks the action. handleLoginClick opens
 * LumaQSmsLoginActivity directly only after agreementAccepted is true.
 */
package ai.ellalin.lumaq.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.ui.common.installComposeContent
import app.relight.debug.AccountAuthService
import app.relight.debug.CameraApiClients
import ai.ellalin.lumaq.R
import app.relight.debug.AgreementPolicy
import app.relight.debug.LocalNumberLoginCoordinator
import app.relight.debug.LoginActionDialog
import app.relight.debug.LoginCancelAccountDialog
import app.relight.debug.LoginConflictDialog
import app.relight.debug.LoginConflictDialogState
import app.relight.debug.LoginDialogAction
import app.relight.debug.LoginDialogType
import app.relight.debug.LoginEventCallback
import app.relight.debug.LoginSessionUiState
import app.relight.debug.LumaQLoginScreen
import app.camera3.DeferredValueSupplier

class LumaQLoginActivity : AppCompatActivity() {

    /**
     * Both Lazy casts are unchecked, so a value of the wrong type only shows up as
     * ClassCastException when .value is read.
     */
    @Suppress("UNCHECKED_CAST")
    val lazyHelper = lazy(DeferredValueSupplier(17)) as Lazy<AccountAuthService>

    @Suppress("UNCHECKED_CAST")
    val lazyFirst = lazy(LoginDialogAction(this, 11)) as Lazy<LocalNumberLoginCoordinator>

    private val secondaryLoginValue = lazy(LoginDialogAction(this, 12))

    /** 当前登录状态快照；在 onCreate/onResume 时刷新。 */
    private var accountState by mutableStateOf(
        LoginSessionUiState(
            isLoggedIn = CameraApiClients.isLoggedIn(),
            nickname = CameraApiClients.nickname,
            accountSubtitle = CameraApiClients.phoneNumber
        )
    )

    /** 用户协议是否已同意；未同意时点击登录先弹出协议确认框。 */
    var agreementAccepted by mutableStateOf(false)

    var phoneNumber by mutableStateOf("")

    /** 是否展示“用户协议”确认弹窗。 */
    var showAgreementDialog by mutableStateOf(false)

    /** The logout or close-account confirmation on screen, if any. */
    var loginDialogType by mutableStateOf<LoginDialogType?>(null)

    /** The "number already bound" dialog of a one-tap login, if any. */
    var loginConflictDialog by mutableStateOf<LoginConflictDialogState?>(null)

    /**
     * Example: with agreementAccepted false, the first tap only sets showAgreementDialog. The SMS
     * page opens on a tap made after acceptance.
     */
    fun handleLoginClick() {
        if (agreementAccepted) {
            startActivity(Intent(this, LumaQSmsLoginActivity::class.java))
            return
        }
        showAgreementDialog = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the screen composes and before any lazily supplied service is read.
        AccountAuthService.init(applicationContext)
        // 允许内容延伸到状态栏和导航栏
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // 状态栏/导航栏使用深色背景。
        window.statusBarColor = 0xFF121218.toInt()
        // Both bars get the same opaque color here, while the other settings pages use a
        // transparent status bar.
        window.navigationBarColor = 0xFF121218.toInt()
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        // Refreshed before installComposeContent, so the first frame shows the current login
        // state.
        refreshAccountState()
        installComposeContent {
            // For onAgreementPolicyClick, valueOf throws IllegalArgumentException when the
            // upper-cased key names no AgreementPolicy constant; a key "abc" looks up "ABC".
            // One-tap and phone-number login both use code 4 and so take the same action.
            LumaQLoginScreen(
                phoneNumber = phoneNumber,
                agreementChecked = agreementAccepted,
                isLoggedIn = accountState.isLoggedIn,
                nickname = accountState.nickname,
                accountSubtitle = accountState.accountSubtitle,
                showAgreementDialog = showAgreementDialog,
                onBack = { LoginDialogAction(this, 15)() },
                onAgreementCheckedChange = { LoginEventCallback(this, 0)(it) },
                onAgreementPolicyClick = { key -> LoginEventCallback(this, 1)(AgreementPolicy.valueOf(key.uppercase())) },
                onOneTapLogin = { LoginDialogAction(this, 4)() },
                onPhoneNumberLogin = { LoginDialogAction(this, 4)() },
                onOtherPhoneLogin = { LoginDialogAction(this, 5)() },
                onCancelAccount = { LoginDialogAction(this, 6)() },
                onLogout = { LoginDialogAction(this, 7)() },
                onAgreementDialogDismiss = { LoginDialogAction(this, 8)() },
                onAgreementDialogAccept = { LoginDialogAction(this, 9)() },
            )
            // A single nullable field means at most one of these two dialogs shows at a time, and
            // null draws nothing.
            when (loginDialogType) {
                // Code 16 is the cancel action for both this dialog and the logout dialog.
                LoginDialogType.CANCEL_ACCOUNT -> LoginCancelAccountDialog(
                    onCancel = { LoginDialogAction(this, 16)() },
                    onAgreementRequired = { LoginDialogAction(this, 0)() },
                    onAgreementLink = { LoginDialogAction(this, 1)() },
                    onPrimary = { LoginDialogAction(this, 2)() },
                )
                LoginDialogType.LOGOUT -> LoginActionDialog(
                    title = getString(R.string.settings_logout_confirm_title),
                    cancelTitle = getString(R.string.common_cancel),
                    primaryTitle = getString(R.string.settings_logout),
                    onCancel = { LoginDialogAction(this, 16)() },
                    onPrimary = { LoginDialogAction(this, 3)() },
                )
                null -> {}
            }
            // Drawn independently of loginDialogType, so it can appear on top of either dialog.
            loginConflictDialog?.let { conflict ->
                LoginConflictDialog(conflict, { LoginDialogAction(this, 10)() }, LoginEventCallback(this, 3))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // CameraApiClients is reread on every resume, so a login change made while this page was
        // in the background shows when the user returns.
        refreshAccountState()
    }

    private fun refreshAccountState() {
        accountState = LoginSessionUiState(
            isLoggedIn = CameraApiClients.isLoggedIn(),
            nickname = CameraApiClients.nickname,
            accountSubtitle = CameraApiClients.phoneNumber
        )
    }

    /** The agreement dialog's confirm: accept, close the dialog and open the SMS login page. */
    fun openSmsLoginPageAfterAgreement() {
        // Uses the same code 9 as the screen's onAgreementDialogAccept.
        LoginDialogAction(this, 9).invoke()
    }

    /** After logout or account deletion the screen shows the logged-out state. */
    fun onSignedOut() {
        // Only rereads CameraApiClients; the dialog fields keep their current values.
        refreshAccountState()
    }

}
