/*
 * Handles the result of a captcha request on the SMS login screen. On success it clears the
 * sending flags and records the captcha provider and data. When autoVerify is set, it either
 * starts Aliyun verification or shows an invalid-captcha toast. On failure it clears the flags and
 * shows an error toast unless the network-error handler takes the exception.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.settings.LumaQSmsLoginActivity
import ai.ellalin.network.camera.CameraApiException
import ai.ellalin.network.camera.CameraAuthResponses
import app.ui.common.NetworkUtils
import app.util.Logger
import app.util.ToastUtils

class SmsCaptchaCallback(
    private val activity: LumaQSmsLoginActivity,
    private val autoVerify: Boolean,
) : CameraResultCallback {
    override fun onSuccess(result: Any?) {
        val captcha = result as CameraAuthResponses.Captcha
        activity.sendingState.value = false
        activity.pendingSend = false
        // A null type becomes an empty string and falls to UNKNOWN; lowercasing lets "ALIYUN"
        // match as well.
        val captchaType = captcha.captchaType.orEmpty().lowercase()
        if (captchaType == "aliyun") {
            activity.captchaTypeState.value = CaptchaProvider.ALIYUN
            activity.aliyunCaptchaState.value = captcha
        } else {
            activity.captchaTypeState.value = CaptchaProvider.UNKNOWN
            activity.aliyunCaptchaState.value = null
            Logger.warn("LumaQSmsLoginActivity", "applyCaptcha: unsupported captcha type $captchaType")
        }
        // Without autoVerify, the state is only recorded and no verification or toast follows.
        if (autoVerify && activity.captchaTypeState.value == CaptchaProvider.ALIYUN) {
            activity.startAliyunVerification()
        } else if (autoVerify) {
            ToastUtils.showToast(activity, activity.getString(R.string.login_sms_captcha_invalid), 0)
        }
    }

    override fun onFailure(exception: CameraApiException) {
        activity.sendingState.value = false
        // pendingSend is read before it is cleared, so the network-error handler gets the value
        // from before this failure.
        val pending = activity.pendingSend
        activity.pendingSend = false
        if (NetworkUtils.handleNetworkError(activity, exception, pending)) return
        ToastUtils.showToast(activity, activity.loginService.value.errorMessage(exception, R.string.login_sms_captcha_invalid), 0)
    }
}
