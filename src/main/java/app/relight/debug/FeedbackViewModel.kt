/*
 * Submits the feedback form. submit reads every picked image through the content resolver on the
 * IO dispatcher and bundles the images with the signed-in user id, device id and app identity from
 * CameraApiClients into one multipart request. It sends that request with the service's client and
 * then, back on the caller's dispatcher, shows a toast for the outcome.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import ai.ellalin.network.camera.CameraApiEndpoints
import ai.ellalin.network.camera.CameraFeedbackSubmissionRequest
import ai.ellalin.network.camera.CameraFeedbackSubmissionResponse
import android.content.Context
import android.net.Uri
import android.widget.Toast
import app.ui.common.NetworkUtils
import app.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends the feedback form through the account service's backend client.
 */
class FeedbackViewModel(private val service: AccountAuthService) {

    /**
     * Reads the picked images, builds the multipart request and sends it off the main thread.
     * Shows the outcome as a toast and returns whether the feedback was accepted.
     */
    suspend fun submit(context: Context, problem: String, contact: String, imageUris: List<Uri>): Boolean {
        // The application context reads the images on the IO thread; the caller's context is kept
        // for the toasts and the network error handler.
        val appContext = context.applicationContext
        // The block yields null on success or the caught exception, so failure carries the outcome
        // back out of the IO dispatcher.
        val failure = withContext(Dispatchers.IO) {
            try {
                val images = imageUris.mapIndexed { index, uri ->
                    val mimeType = appContext.contentResolver.getType(uri) ?: "image/jpeg"
                    // A null stream becomes an exception that the catch below takes, so one
                    // unreadable image fails the whole submission and nothing is sent.
                    val bytes = appContext.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: throw IllegalArgumentException("image is unreadable")
                    // Only image/png keeps its own extension; any other type, image/webp for
                    // example, is named .jpg.
                    val extension = if (mimeType == "image/png") "png" else "jpg"
                    // The list index numbers the file names: a PNG picked second is sent as
                    // feedback_1.png.
                    CameraFeedbackSubmissionRequest.ImageAttachment(bytes, "feedback_$index.$extension", mimeType)
                }
                val request = CameraFeedbackSubmissionRequest(
                    contact, problem, CameraApiClients.userId, CameraApiClients.deviceId(), "android",
                    CameraApiClients.APP_VERSION, CameraApiClients.BUILD_NUMBER, CameraApiClients.localeTag(), images,
                )
                // The parsed response is not read; reaching the next line without an exception is
                // what counts as accepted.
                service.apiClient.executeEnvelope(CameraApiEndpoints.feedback(request), CameraFeedbackSubmissionResponse::class.java)
                null
            } catch (error: Exception) {
                Logger.error("LumaQFeedbackActivity", "submit feedback failed", error)
                error
            }
        }
        if (failure == null) {
            Toast.makeText(context, R.string.settings_feedback_submitted, Toast.LENGTH_SHORT).show()
            return true
        }
        // The generic failure toast shows only when handleNetworkError returns false.
        if (!NetworkUtils.handleNetworkError(context, failure, true)) {
            Toast.makeText(context, R.string.settings_feedback_submit_failed, Toast.LENGTH_SHORT).show()
        }
        return false
    }
}
