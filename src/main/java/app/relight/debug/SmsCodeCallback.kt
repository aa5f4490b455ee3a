/*
 * Handles the response to an SMS code request on the SMS login screen. Both paths clear the
 * in-flight flag and log an analytics event. On success it records the phone number and request id
 * in the activity, then opens LumaQOtpLoginActivity with them as extras. On failure, network
 * errors go to the shared handler. A too-frequent error for the same number, when a request id is
 * already held, opens the verification page with that earlier id. Any other error calls
 * sendSmsCode(false, false) and shows the error message.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.settings.LumaQOtpLoginActivity
import ai.ellalin.lumaq.ui.settings.LumaQSmsLoginActivity
import ai.ellalin.network.camera.CameraApiException
import ai.ellalin.network.camera.CameraAuthResponses
import android.content.Intent
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.ui.common.NetworkUtils
import app.util.Logger
import app.util.ToastUtils

class SmsCodeCallback(
    private val activity: LumaQSmsLoginActivity,
) : CameraResultCallback {
    override fun onSuccess(result: Any?) {
        val smsCode = result as CameraAuthResponses.SmsCode
        activity.inFlightState.value = false
        AnalyticsTracker.trackWithProperties(
            AnalyticsEvent.GET_VERIFY_CODE_CLICK,
            AnalyticsTracker.buildProperties("result", "success"),
        )
        // The number the code was sent to is saved so onFailure can tell whether a later request
        // is for the same phone.
        activity.phoneNumber = activity.phoneState.value
        activity.requestIdState.value = smsCode.requestId.orEmpty()
        val phoneNumber = activity.phoneState.value
        // A null request id from the server was stored as an empty string, so the extra is never
        // null.
        val requestId = activity.requestIdState.value.orEmpty()
        Logger.info("LumaQSmsLoginActivity", "open SMS verification page")
        val intent = Intent(activity, LumaQOtpLoginActivity::class.java)
        intent.putExtra("extra_phone_number", phoneNumber)
        intent.putExtra("extra_request_id", requestId)
        activity.startActivity(intent)
    }

    override fun onFailure(exception: CameraApiException) {
        val service = activity.loginService
        val phoneState = activity.phoneState
        activity.inFlightState.value = false
        AnalyticsTracker.trackWithProperties(
            AnalyticsEvent.GET_VERIFY_CODE_CLICK,
            AnalyticsTracker.buildProperties(
                "result", "fail",
                "error_code", exception.type,
                "error_msg", exception.message,
            ),
        )
        // A handled network error ends here, skipping both the verification-page path and the
        // resend.
        if (NetworkUtils.handleNetworkError(activity, exception, true)) return
        // All three must hold: the phone is unchanged since the last success, a request id from
        // that success is still held, and the business code equals AUTH_TOO_FREQUENT in any letter
        // case.
        if (
            activity.phoneNumber == phoneState.value &&
            !activity.requestIdState.value.isNullOrBlank() &&
            exception.businessCode?.uppercase() == "AUTH_TOO_FREQUENT"
        ) {
            val phoneNumber = phoneState.value
            val requestId = activity.requestIdState.value.orEmpty()
            Logger.info("LumaQSmsLoginActivity", "open SMS verification page")
            val intent = Intent(activity, LumaQOtpLoginActivity::class.java)
            intent.putExtra("extra_phone_number", phoneNumber)
            intent.putExtra("extra_request_id", requestId)
            activity.startActivity(intent)
            ToastUtils.showToast(activity, service.value.errorMessage(exception, R.string.login_sms_send_failed), 0)
            return
        }
        // Outside that case the toast still appears, after sendSmsCode(false, false).
        activity.sendSmsCode(false, false)
        ToastUtils.showToast(activity, service.value.errorMessage(exception, R.string.login_sms_send_failed), 0)
    }
}
