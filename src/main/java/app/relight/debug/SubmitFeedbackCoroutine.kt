/*
 * Submits user feedback in two stages. First, a CameraFeedbackSubmissionRequest is built on the IO
 * dispatcher from the title, description and contact states. Then that request is handed to
 * AccountAuthService.submitAuthTask, together with a RelightSyncHelper that holds the submitting
 * state. If building fails, the submitting flag is cleared and a toast is shown. Nothing is sent
 * in that case.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import ai.ellalin.network.camera.CameraFeedbackSubmissionRequest
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.media3.datasource.c_2
import app.devicemodel.RelightSyncHelper
import app.photo.ImageProcessingTask
import app.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SubmitFeedbackCoroutine(
    private val context: Context,
    private val presenter: AccountAuthService,
    private val titleState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val contactState: MutableState<String>,
    private val submittingState: MutableState<Boolean>
) {
    /**
     * Must be called from a coroutine. It suspends while the request is built off the main thread,
     * and the toasts below run back on the caller's context.
     */
    suspend fun run() {
        // The request is built off the main thread; failures reset the submitting flag and show a toast.
        val request: CameraFeedbackSubmissionRequest = try {
            // ImageProcessingTask is passed as the suspend block that withContext runs on IO, and
            // its result becomes the request.
            withContext(
                Dispatchers.IO,
                ImageProcessingTask(
                    context,
                    titleState,
                    descriptionState,
                    contactState,
                    null,
                    1
                )
            )
        } catch (error: StatusCodeException) {
            // StatusCodeException is caught before the general Exception, because Kotlin tries
            // catch clauses in order. The general clause would otherwise take it too.
            submittingState.value = false
            Toast.makeText(context, error.code, Toast.LENGTH_SHORT).show()
            return
        } catch (error: Exception) {
            Logger.error("LumaQFeedbackActivity", "build feedback request failed", error)
            submittingState.value = false
            Toast.makeText(context, R.string.settings_feedback_submit_failed, Toast.LENGTH_SHORT)
                .show()
            return
        }
        // On this path the submitting flag is not cleared here. The presenter and submittingState
        // are passed on to the helper instead.
        AccountAuthService.submitAuthTask(
            c_2(presenter, request, 4),
            RelightSyncHelper(context, presenter, submittingState)
        )
    }

}
