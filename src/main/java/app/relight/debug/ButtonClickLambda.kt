/*
 * Click handler that checks the feedback form is filled and the device is online, then flags
 * sending and launches SubmitFeedbackCoroutine in the given scope.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.ui.common.NetworkUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ButtonClickLambda(
    private val isFeedbackFilled: Boolean,
    private val context: Context,
    private val scope: CoroutineScope,
    private val sendingState: MutableState<Boolean>,
    private val feedbackForm: AccountAuthService,
    private val messageState: MutableState<*>,
    private val emailState: MutableState<*>,
    private val attachmentState: MutableState<*>
) : () -> Unit {
    override fun invoke() {
        // Checked before the network, so an empty form gets the toast even offline.
        if (!isFeedbackFilled) {
            Toast.makeText(context, R.string.settings_feedback_required_toast, Toast.LENGTH_SHORT).show()
            return
        }
        // Offline clicks return without touching sendingState.
        if (NetworkUtils.isCurrentlyOffline(context)) return
        // Set before launch, so it is already true when the coroutine starts; the same state is
        // handed on below.
        sendingState.value = true
        scope.launch {
            SubmitFeedbackCoroutine(
                context = context,
                feedbackForm = feedbackForm,
                messageState = messageState,
                emailState = emailState,
                attachmentState = attachmentState,
                sendingState = sendingState
            )
        }
    }
}
