/*
 * Runs the phone-number step of SMS login. Its mutableStateOf fields are what SmsLoginScreen
 * reads, and the screen's callbacks are SmsLoginAction and SmsLoginInputAction instances bound to
 * this activity. A send goes through sendSmsCode, which submits a task to AccountAuthService and
 * reports through SmsCaptchaCallback; onCreate starts one silently before any input. onSendClicked
 * lets a user's send proceed only with a valid phone number and an accepted protocol, then either
 * opens the captcha step or sends directly.
 */
package ai.ellalin.lumaq.ui.settings

import ai.ellalin.lumaq.R
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.mutableStateOf
import androidx.core.view.WindowCompat
import androidx.webkit.TaskCallable
import app.camera3.DeferredValueSupplier
import app.relight.debug.AccountAuthService
import app.relight.debug.CameraApiClients
import ai.ellalin.network.camera.CameraAuthResponses
import app.relight.debug.CaptchaProvider
import app.relight.debug.LumaQSmsLoginScreen
import app.relight.debug.SmsLoginAction
import app.relight.debug.SmsLoginInputAction
import app.relight.debug.SmsCaptchaCallback
import app.ui.common.installComposeContent
import androidx.compose.runtime.Composable
import app.util.ToastUtils

class LumaQSmsLoginActivity : AppCompatActivity() {
    @Suppress("UNCHECKED_CAST")
    val loginService = lazy(DeferredValueSupplier(27)) as Lazy<AccountAuthService>
    val phoneState = mutableStateOf("")
    val captchaTypeState = mutableStateOf(CaptchaProvider.UNKNOWN)
    val aliyunCaptchaState = mutableStateOf<CameraAuthResponses.Captcha?>(null)
    val requestIdState = mutableStateOf<String?>(null)
    val codeSentState = mutableStateOf(false)
    val protocolAcceptedState = mutableStateOf(false)
    val protocolDialogState = mutableStateOf(false)
    val inFlightState = mutableStateOf(false)
    val sendingState = mutableStateOf(false)
    val verifyingState = mutableStateOf(false)
    /**
     * Passed to the screen as captchaFailureToastToken; resetState sets it back to 0.
     */
    val retryState = mutableStateOf(0)
    /** The phone number the current request id was issued for. */
    var phoneNumber = ""
    /**
     * Reading it before anything assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var verifyToken: String
    /**
     * Records whether loading was asked for, either by the running send or by any request that
     * arrived while it ran.
     */
    var pendingSend = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AccountAuthService.init(applicationContext)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = 0xFF121218.toInt()
        window.navigationBarColor = 0xFF121218.toInt()
        installComposeContent { SmsLoginScreen() }
        // Sends at once, without the loading indicator and without the retry flag.
        sendSmsCode(false, false)
    }

    /**
     * Leaves captcha verification, hides the captcha step and resets the failure token. The phone
     * number, protocol state and any loaded captcha are kept.
     */
    fun resetState() {
        verifyingState.value = false
        codeSentState.value = false
        retryState.value = 0
    }

    fun sendSmsCode(showLoading: Boolean, retrySend: Boolean) {
        // A request is already running; only remember whether another one was asked for.
        if (sendingState.value) { pendingSend = pendingSend || showLoading; return }
        // Example: a send with showLoading false sets this to false. A request with true while
        // that send runs makes it true, and a later request with false keeps it true.
        pendingSend = showLoading
        sendingState.value = true
        val service = loginService.value
        val callback = SmsCaptchaCallback(this, retrySend)
        // sendingState stays true after this returns. This class never clears it, so later calls
        // only update pendingSend until it is reset.
        AccountAuthService.submitAuthTask(TaskCallable(service, 6), callback)
    }

    fun onSendClicked() {
        // Checked first, so an invalid number gets a short toast even before the agreement prompt.
        if (!CameraApiClients.isValidPhone(phoneState.value)) {
            ToastUtils.showToast(this, getString(R.string.login_sms_invalid_phone), 0)
            return
        }
        if (!protocolAcceptedState.value) {
            protocolDialogState.value = true
            return
        }
        // Only CaptchaProvider.ALIYUN goes through the captcha step. Any other type, including
        // UNKNOWN, sends right away with loading shown.
        if (captchaTypeState.value == CaptchaProvider.ALIYUN) startAliyunVerification() else sendSmsCode(showLoading = true, retrySend = true)
    }

    @Composable
    private fun SmsLoginScreen() {
        LumaQSmsLoginScreen(
            phoneNumber = phoneState.value,
            captcha = aliyunCaptchaState.value,
            showCaptcha = codeSentState.value,
            agreementChecked = protocolAcceptedState.value,
            showAgreementDialog = protocolDialogState.value,
            isSending = sendingState.value,
            isLoading = inFlightState.value,
            isVerifyingCaptcha = verifyingState.value,
            captchaFailureToastToken = retryState.value,
            onPhoneNumberChange = SmsLoginInputAction(1, this),
            onAliyunCaptchaSuccess = SmsLoginInputAction(2, this),
            onAliyunCaptchaFailure = SmsLoginAction(9, this),
            onAliyunCaptchaRetryFailure = SmsLoginAction(10, this),
            onAliyunCaptchaClose = SmsLoginAction(0, this),
            onAliyunRetryToastTimeout = SmsLoginAction(1, this),
            onAgreementCheckedChange = SmsLoginInputAction(0, this),
            onUserAgreementClick = SmsLoginAction(2, this),
            onPrivacyPolicyClick = SmsLoginAction(3, this),
            onMinorInformationRulesClick = SmsLoginAction(4, this),
            onBack = SmsLoginAction(5, this),
            onGetCode = SmsLoginAction(6, this),
            onAgreementDialogDismiss = SmsLoginAction(7, this),
            onAgreementDialogAccept = SmsLoginAction(8, this),
        )
    }

    fun openLegalDocument(url: String, title: String) {
        startActivity(Intent(this, LumaQLegalDocumentWebActivity::class.java).putExtra("extra_url", url).putExtra("extra_title", title))
    }

    fun startAliyunVerification() {
        // Ignored while a verification is open or a request is in flight, so repeated taps start
        // nothing.
        if (verifyingState.value || inFlightState.value) return
        // With no captcha loaded yet, one is fetched first. Otherwise the screen moves straight to
        // the verification step.
        if (aliyunCaptchaState.value == null) sendSmsCode(showLoading = true, retrySend = true) else {
            verifyingState.value = true
            codeSentState.value = true
        }
    }
}
