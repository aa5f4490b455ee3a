/*
 * Runs one of four suspend jobs for debug screens, picked by caseId: a 60-second feedback
 * countdown, a fetch of the device protocol policy, an import plus local analysis of a file, and
 * collection of a snapshot flow over two list states. Each companion factory stores its arguments
 * in the four untyped captured slots, and invoke casts them back in a fixed order per case, so a
 * factory and its case must agree slot by slot. Results leave only through Compose state, the
 * activity, toasts and the collector.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.settings.LumaQRelightDebugImportActivity
import ai.ellalin.network.camera.CameraApiClient
import ai.ellalin.network.camera.CameraApiException
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import app.postcard.IndexCollector
import app.ui.common.NetworkUtils
import app.util.ToastUtils
import pelnerex.gallery.PlayMaterialTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Suspend tasks started from debug composables; [caseId] selects the task. */
internal class DebugTaskLambda private constructor(
    private val caseId: Int,
    private val captured1: Any?,
    private val captured2: Any?,
    private val captured3: Any? = null,
    private val captured4: Any? = null
) {
    /**
     * Must be called from a coroutine. Case 0 suspends for about a minute, and case 3 collects
     * until its coroutine is cancelled. A caseId outside 0..3 does nothing.
     */
    suspend operator fun invoke() {
        when (caseId) {
            0 -> {
                val waitingFeedback = captured1 as MutableState<Boolean>
                val numberOfCallbacks = captured2 as MutableIntState
                val hasFeedback = captured3 as MutableState<String>
                val showError = captured4 as MutableState<Boolean>
                // All four states are reset before the countdown, so a restart begins with empty
                // feedback, no error and a full count of 60.
                hasFeedback.value = ""
                numberOfCallbacks.intValue = 60
                showError.value = false
                waitingFeedback.value = true
                // Counts down once a second; the waiting flag clears after three ticks.
                while (numberOfCallbacks.intValue > 0) {
                    delay(1000)
                    numberOfCallbacks.intValue -= 1
                    if (numberOfCallbacks.intValue <= 60 - 3) {
                        waitingFeedback.value = false
                    }
                }
                // Reached only after all 60 ticks. If the coroutine is cancelled during a delay,
                // the error flag stays false.
                showError.value = true
            }

            1 -> {
                val context = captured1 as Context
                val apiClient = captured2 as CameraApiClient
                val responsePreview = captured3 as MutableState<String>
                val isSuccess = captured4 as MutableState<String>
                // responsePreview carries the status line and isSuccess carries the raw response
                // text. Both get pending values before the call.
                responsePreview.value = context.getString(R.string.settings_protocol_policy_debug_ready)
                isSuccess.value = ""
                // The fetch runs on the IO dispatcher. Only CameraApiException is folded into a
                // PolicyResult, so any other exception propagates out of invoke.
                val result = withContext(Dispatchers.IO) {
                    try {
                        val bytes = apiClient.getDeviceProtocolPolicy()
                        PolicyResult(
                            succeeded = true,
                            responseText = bytes.toString(Charsets.UTF_8)
                        )
                    } catch (e: CameraApiException) {
                        PolicyResult(
                            succeeded = false,
                            responseText = e.message ?: context.getString(R.string.settings_protocol_policy_debug_failed),
                            failure = e
                        )
                    }
                }
                // The handler's return value is ignored, so the failed status below is shown
                // whether or not it handled the error.
                result.failure?.let { NetworkUtils.handleNetworkError(context, it, true) }
                responsePreview.value = if (result.succeeded) {
                    context.getString(R.string.settings_protocol_policy_debug_success)
                } else {
                    context.getString(R.string.settings_protocol_policy_debug_failed)
                }
                // On failure this is the exception message, or the localized failure string when
                // the message is null.
                isSuccess.value = result.responseText
            }

            2 -> {
                val isSuccess = captured1 as LumaQRelightDebugImportActivity
                val error = captured2 as String
                // Import and analysis run in sequence on the IO dispatcher, and analysis uses the
                // record the import returned. A throw from either one ends in onFailure.
                runCatching {
                    withContext(Dispatchers.IO) {
                        val sourceUri = Uri.parse(error)
                        val record = LumaQRelightDebugImportStore.importFromUri(
                            activity = isSuccess,
                            sourceUri = sourceUri,
                            sourceType = LumaQRelightDebugImportStore.SourceType.FILE
                        )
                        LumaQRelightDebugImportStore.runLocalAnalysis(isSuccess, record)
                    }
                }.onSuccess {
                    isSuccess.loadImports()
                    ToastUtils.showToast(isSuccess, isSuccess.getString(R.string.relight_debug_import_success), 0)
                }.onFailure { e ->
                    if (e is CancellationException) throw e
                    // Cancellation is rethrown just above, so it reaches neither toast nor the
                    // state reset below. For other failures, the message toast appears only when
                    // handleNetworkError returns false.
                    if (!NetworkUtils.handleNetworkError(isSuccess, e, true)) {
                        ToastUtils.showToast(isSuccess, e.message ?: isSuccess.getString(R.string.relight_debug_import_failed), 1)
                    }
                }
                // Runs after success or after any failure other than cancellation.
                isSuccess.busyState.value = false
                isSuccess.messageState.value = ""
            }

            3 -> {
                val darkMode = captured1 as PlayMaterialTheme
                val onClick = captured2 as Function2<*, *, *>
                val highContrastOverride = captured3 as LazyListState
                val playMaterial = captured4 as LazyListState
                // collect never returns on its own. Each emitted value goes to an IndexCollector
                // built from darkMode and onClick.
                snapshotFlow(
                    androidx.compose.runtime.changelist.b_2(highContrastOverride, 10, playMaterial, darkMode)
                ).collect(IndexCollector(darkMode, onClick))
            }
        }
    }

    companion object {
        /**
         * Each factory takes its parameters in a different order from the slots and maps them into
         * the slots its case casts, so these mappings must change together with invoke.
         */
        fun uploadWithPhotoFilePrompt(hasFeedback: MutableState<String>, numberOfCallbacks: MutableIntState, showError: MutableState<Boolean>, waitingFeedback: MutableState<Boolean>): DebugTaskLambda = DebugTaskLambda(
            caseId = 0,
            captured1 = waitingFeedback,
            captured2 = numberOfCallbacks,
            captured3 = hasFeedback,
            captured4 = showError
        )

        fun refreshFileImportPolicy(context: Context, apiClient: CameraApiClient, responsePreview: MutableState<String>, isSuccess: MutableState<String>): DebugTaskLambda = DebugTaskLambda(
            caseId = 1,
            captured1 = context,
            captured2 = apiClient,
            captured3 = responsePreview,
            captured4 = isSuccess
        )

        fun importPickedPhotoFile(isSuccess: LumaQRelightDebugImportActivity, error: String): DebugTaskLambda = DebugTaskLambda(
            caseId = 2,
            captured1 = isSuccess,
            captured2 = error
        )

        fun bindMaterialDrawerSelection(highContrastOverride: LazyListState, playMaterial: LazyListState, darkMode: PlayMaterialTheme, onClick: Function2<*, *, *>): DebugTaskLambda = DebugTaskLambda(
            caseId = 3,
            captured1 = darkMode,
            captured2 = onClick,
            captured3 = highContrastOverride,
            captured4 = playMaterial
        )
    }
}
