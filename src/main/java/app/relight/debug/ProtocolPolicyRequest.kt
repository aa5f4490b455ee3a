package app.relight.debug

import ai.ellalin.lumaq.R
import ai.ellalin.network.camera.CameraApiClient
import ai.ellalin.network.camera.CameraApiException
import android.content.Context
import androidx.compose.runtime.MutableState
import app.ui.common.NetworkUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The protocol policy debug request that RelightCallable launches: the ready text shows while the
 * request runs; then the title tells success or failure and [responseText] holds the UTF-8 body or
 * the exception message. Only CameraApiException is caught.
 */
suspend fun debugTaskLambda(
    context: Context,
    apiClient: CameraApiClient,
    responsePreview: MutableState<String>,
    responseText: MutableState<String>,
) {
    responsePreview.value = context.getString(R.string.settings_protocol_policy_debug_ready)
    responseText.value = ""
    val result = withContext(Dispatchers.IO) {
        try {
            PolicyRequestResult(true, apiClient.getDeviceProtocolPolicy().toString(Charsets.UTF_8), null)
        } catch (e: CameraApiException) {
            PolicyRequestResult(false, e.message ?: context.getString(R.string.settings_protocol_policy_debug_failed), e)
        }
    }
    // Back on the calling dispatcher for the error handler and the states.
    result.failure?.let { NetworkUtils.handleNetworkError(context, it, true) }
    responsePreview.value = context.getString(
        if (result.succeeded) R.string.settings_protocol_policy_debug_success else R.string.settings_protocol_policy_debug_failed,
    )
    responseText.value = result.responseText
}
