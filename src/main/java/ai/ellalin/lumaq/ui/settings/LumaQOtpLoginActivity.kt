/*
 * Runs the SMS-code step of phone login. It reads the phone number and request id passed in by the
 * previous screen, shows the code-entry Compose screen, and turns a completed code into a login
 * request. verifyCode checks the code locally, then hands a CameraLoginRequest to
 * AccountAuthService.submitAuthTask, and the outcome arrives in OtpLoginResultCallback.
 * conflictDialog is the state shared between that result path and the UI: while it holds a
 * LoginConflictCodeState, the confirmation dialog is composed over the screen, and clearing it
 * dismisses the dialog.
 */
package ai.ellalin.lumaq.ui.settings

import ai.ellalin.lumaq.R
import ai.ellalin.network.camera.CameraLoginRequest
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.mutableStateOf
import androidx.core.view.WindowCompat
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.camera3.DeferredValueSupplier
import app.relight.debug.AccountAuthService
import app.relight.debug.ActivityFinishAction
import app.relight.debug.CameraApiClients
import app.relight.debug.OtpLoginResultCallback
import app.relight.debug.LoginActionDialog
import app.relight.debug.LoginConflictCodeState
import app.relight.debug.LumaQOtpLoginScreen
import app.image.ImageDispatchFunction
import androidx.compose.runtime.d_2
import app.ui.common.installComposeContent
import app.util.ToastUtils
import com.google.common.util.concurrent.q_2
import java.util.TimeZone

class LumaQOtpLoginActivity : AppCompatActivity() {
    /**
     * Resolved only on first use in verifyCode, where it is cast to AccountAuthService.
     */
    val loginService = lazy(DeferredValueSupplier(19))
    /** The "already logged in elsewhere" confirmation, holding the code that hit it. */
    val conflictDialog = mutableStateOf<LoginConflictCodeState?>(null)
    /**
     * A second name for conflictDialog that refers to the same state object, so writes through
     * either one reach the composed dialog.
     */
    @JvmField val dialogState = conflictDialog
    var phoneNumber = ""
    var requestId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AccountAuthService.init(applicationContext)
        // A missing extra becomes an empty string, which is then sent unchanged in the login
        // request.
        phoneNumber = intent.getStringExtra("extra_phone_number").orEmpty()
        requestId = intent.getStringExtra("extra_request_id").orEmpty()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // With decor fitting off, content draws under the system bars. Adjust-resize shrinks the
        // window when the keyboard opens, so the layout is measured against the smaller area.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        window.statusBarColor = 0xFF121218.toInt()
        window.navigationBarColor = 0xFF121218.toInt()
        installComposeContent {
            LumaQOtpLoginScreen(
                phoneNumber = phoneNumber,
                onBack = { finish() },
                onCodeComplete = { code -> ImageDispatchFunction(this, 26).invoke(code) },
                // A new code needs the captcha check again, which the SMS page runs.
                onResend = { ActivityFinishAction(this, 1).invoke() },
            )
            // Read during composition, so setting or clearing conflictDialog shows or hides the
            // dialog. A conflict without its own message falls back to the generic conflict
            // string.
            conflictDialog.value?.let { conflict ->
                LoginActionDialog(
                    title = getString(R.string.login_conflict_title),
                    message = conflict.message ?: getString(R.string.login_conflict_message),
                    cancelTitle = getString(R.string.common_cancel),
                    primaryTitle = getString(R.string.common_confirm),
                    onCancel = { conflictDialog.value = null },
                    onPrimary = { d_2(this, conflict, 21).invoke() },
                )
            }
        }
    }

    fun verifyCode(code: String, rememberDevice: Boolean) {
        // Only a four-digit numeric code is sent to the server.
        if (code.length == 4 && code.all { it.isDigit() }) {
            val service = loginService.value as AccountAuthService
            val callback = OtpLoginResultCallback(this, rememberDevice, code)
            val appId = CameraApiClients.appId()
            val deviceId = CameraApiClients.deviceId()
            CameraApiClients.getInstance()
            val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
            val model = Build.MODEL?.trim().orEmpty()
            // Joining and then trimming drops the space when either part is blank. For example,
            // manufacturer "abc" and model "" give "abc", and two blank parts give "", which
            // becomes null.
            val deviceName = "$manufacturer $model".trim().ifEmpty { null }
            CameraApiClients.getInstance()
            val osVersion = Build.VERSION.RELEASE.orEmpty()
            val buildNumber = 83.toString()
            CameraApiClients.getInstance()
            val timeZoneId = TimeZone.getDefault().id
            val request = CameraLoginRequest(
                phoneNumber, "+86", deviceId, "sms_code", code, requestId, rememberDevice, CameraApiClients.localeTag(), deviceName,
                "android", osVersion, "1.5.9", buildNumber, timeZoneId,
            )
            // The outcome goes to callback, which was built with rememberDevice and the code,
            // rather than being returned here.
            AccountAuthService.submitAuthTask(q_2(2, phoneNumber, service, request), callback)
            return
        }
        // Reached for any code that is not exactly four digits, such as "12a4" or "12345". Nothing
        // is sent, a failed VERIFY_CODE_RESULT event is logged, and a short toast (duration 0) is
        // shown.
        AnalyticsTracker.trackWithProperties(
            AnalyticsEvent.VERIFY_CODE_RESULT,
            AnalyticsTracker.buildProperties(
                "result", "fail",
                "error_code", "invalid_code",
                "error_msg", "invalid_code",
            ),
        )
        ToastUtils.showToast(this, getString(R.string.login_sms_code_invalid), 0)
    }
}
