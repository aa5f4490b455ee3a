/*
 * Handles the result of verifying an SMS code in LumaQOtpLoginActivity. On success it tracks the
 * result, brings the settings screen forward, shows a toast and finishes the activity. On failure
 * it either shows a conflict dialog or tracks the failure and reports it.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.settings.LumaQOtpLoginActivity
import ai.ellalin.lumaq.ui.settings.LumaQSettingsActivity
import ai.ellalin.network.camera.CameraApiErrorType
import ai.ellalin.network.camera.CameraApiException
import ai.ellalin.network.camera.CameraAuthResponses
import android.content.Intent
import android.widget.Toast
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.ui.common.NetworkUtils
import app.util.ToastUtils

class OtpLoginResultCallback(
    private val activity: LumaQOtpLoginActivity,
    private val allowConflictRetry: Boolean,
    private val code: String,
) : CameraResultCallback {
    override fun onFailure(exception: CameraApiException) {
        // A login conflict shows the conflict dialog with the entered code only when
        // allowConflictRetry is false. With it true, a conflict is tracked and reported like any
        // other failure; the dialog path tracks no failure event.
        if (exception.type == CameraApiErrorType.LOGIN_CONFLICT && !allowConflictRetry) {
            activity.conflictDialog.value = LoginConflictCodeState(code = code, message = exception.message)
        } else {
            AnalyticsTracker.trackWithProperties(
                AnalyticsEvent.VERIFY_CODE_RESULT,
                AnalyticsTracker.buildProperties(
                    "result", "fail",
                    "error_code", exception.type,
                    "error_msg", exception.message,
                ),
            )
            // Stops when handleNetworkError returns true, so the invalid-code toast shows only for
            // errors it did not take on.
            if (NetworkUtils.handleNetworkError(activity, exception, true)) {
                return
            }
            ToastUtils.showToast(activity, activity.getString(R.string.login_sms_code_invalid), Toast.LENGTH_SHORT)
        }
    }

    override fun onSuccess(value: Any?) {
        AnalyticsTracker.trackWithProperties(
            AnalyticsEvent.VERIFY_CODE_RESULT,
            AnalyticsTracker.buildProperties("result", "success"),
        )
        val intent = Intent(activity, LumaQSettingsActivity::class.java)
        // CLEAR_TOP together with SINGLE_TOP reuses an existing settings activity in the task and
        // removes the activities above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        activity.startActivity(intent)
        ToastUtils.showToast(activity, activity.getString(R.string.login_success), Toast.LENGTH_SHORT)
        activity.finish()
    }
}
