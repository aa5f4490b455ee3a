/*
 * Handles one-argument input events from the SMS login screen by action code: 0 stores protocol
 * acceptance, 1 stores the phone number and any other code requests an SMS login code.
 */
package app.relight.debug

import ai.ellalin.lumaq.ui.settings.LumaQSmsLoginActivity
import ai.ellalin.network.camera.CameraSmsCodeRequest
import androidx.media3.datasource.c_2

class SmsLoginInputAction(
    private val action: Int,
    private val activity: LumaQSmsLoginActivity,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (action) {
            0 -> {
                // The value must be a Boolean; any other type throws ClassCastException.
                activity.protocolAcceptedState.value = value as Boolean
            }

            1 -> {
                activity.phoneState.value = value as String
            }

            else -> {
                val params = value as String
                // The state is reset before the in-flight flag is set, so the reset does not leave
                // the flag true.
                activity.resetState()
                activity.inFlightState.value = true
                val service = activity.loginService.value
                val phone = activity.phoneState.value
                // The phone number is read at call time, with a fixed +86 prefix, the login
                // purpose and the incoming string as extra parameters.
                val request =
                    CameraSmsCodeRequest(
                        phone,
                        "+86",
                        "login",
                        CameraApiClients.localeTag(),
                        params,
                        null,
                        null,
                    )
                AccountAuthService.submitAuthTask(
                    c_2(service, request, 6),
                    SmsCodeCallback(activity),
                )
            }
        }
    }
}
