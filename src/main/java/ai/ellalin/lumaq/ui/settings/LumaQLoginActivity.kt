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
import androidx.activity.compose.setContent
import app.relight.debug.AccountAuthService
import app.relight.debug.CameraApiClients
import settingsui.LoginLazyInitializer
import app.relight.debug.LoginSessionUiState
import app.camera3.DeferredValueSupplier

class LumaQLoginActivity : AppCompatActivity() {

    private val deferredValue = lazy(DeferredValueSupplier(17))

    private val primaryLoginValue = lazy(LoginLazyInitializer(this, 11))

    private val secondaryLoginValue = lazy(LoginLazyInitializer(this, 12))

    /** 当前登录状态快照；在 onCreate/onResume 时刷新。 */
    private var accountState by mutableStateOf(
        LoginSessionUiState(
            isLogin = CameraApiClients.isLoggedIn(),
            nickName = CameraApiClients.getNickname(),
            phoneText = CameraApiClients.getAccountSubtitle()
        )
    )

    /** 用户协议是否已同意；未同意时点击登录先弹出协议确认框。 */
    private var agreementAccepted by mutableStateOf(false)

    private var phoneNumber by mutableStateOf("")

    /** 是否展示“用户协议”确认弹窗。 */
    private var showAgreementDialog by mutableStateOf(false)

    private var pendingError by mutableStateOf<Any?>(null)

    private var pendingResult by mutableStateOf<Any?>(null)

    /**
     * Without an accepted agreement, only the confirmation dialog is shown. The SMS login screen
     * opens only after acceptance.
     */
    private fun onLoginClicked() {
        if (agreementAccepted) {
            startActivity(Intent(this, LumaQSmsLoginActivity::class.java))
            return
        }
        showAgreementDialog = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before any window setup or account-state refresh.
        AccountAuthService.init(applicationContext)
        // 允许内容延伸到状态栏和导航栏
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // 状态栏/导航栏使用深色背景。
        window.statusBarColor = 0xFF121218.toInt()
        window.navigationBarColor = 0xFF121218.toInt()
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        // The field's initial value was read at construction, so it is read again before the first
        // composition.
        refreshAccountState()
        setContent {
            LoginDialogAtomicRules(
                accountState = accountState,
                agreementAccepted = agreementAccepted,
                showAgreementDialog = showAgreementDialog,
                containerColor = CameraGlassDestructive
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Picks up a login completed in LumaQSmsLoginActivity when the user comes back.
        refreshAccountState()
    }

    private fun refreshAccountState() {
        accountState = LoginSessionUiState(
            isLogin = CameraApiClients.isLoggedIn(),
            nickName = CameraApiClients.getNickname(),
            phoneText = CameraApiClients.getAccountSubtitle()
        )
    }

}
