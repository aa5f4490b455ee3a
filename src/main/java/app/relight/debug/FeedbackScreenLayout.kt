/*
 * Lays out the feedback form inside a box: a scrolling column holds a navigation bar, a required
 * problem field, an image strip and a required contact field, and a submit button is aligned to
 * the box's bottom. Every piece of form data lives in MutableState objects passed in by the
 * caller. This class reads those states and wraps them in MediaStateUpdater, UiCallbackLambda and
 * FeedbackSendAction objects that the child composables call. The compact flag picks a smaller set
 * of paddings and spacings throughout.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import app.photo.MediaStateUpdater
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no state of its own; everything shown is read from the passed-in flags and states on each
 * invoke.
 */
internal class FeedbackScreenLayout(
    private val scrollState: ScrollState,
    private val compact: Boolean,
    private val submitEnabled: Boolean,
    private val loggedIn: Boolean,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val feedbackSender: AccountAuthService,
    private val onDismiss: () -> Unit,
    private val onCancel: () -> Unit,
    private val problemText: MutableState<TextFieldValue>,
    private val attachments: MutableState<List<Uri>>,
    private val contactText: MutableState<TextFieldValue>,
    private val sendingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val agreedToTerms: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: BoxScope) {

        // Remembered with no keys, so each updater stays bound to the state object captured on
        // first composition, even if a later call passes a different one.
        val handleProblemChange = remember { MediaStateUpdater(problemText, 2) }
        val handleLayoutChange = remember { MediaStateUpdater(attachments, 3) }
        val handleDimensionChange = remember { MediaStateUpdater(contactText, 4) }
        val contactPlaceholder = stringResource(R.string.settings_feedback_contact_placeholder)
        
        // Rebuilt only when scrollState or coroutineScope changes; sendingState and errorState are
        // not keys, so a newly passed state object is not picked up until a key changes.
        val clearErrorOnFocus = remember(scrollState, coroutineScope) { UiCallbackLambda(0, scrollState, sendingState, errorState, coroutineScope) }
        // Read outside the scroll column so the submit button gets the current agreement value on
        // each recomposition.
        val isAgreed = agreedToTerms.value
        // The MutableState arguments are passed as objects, not values, and are not keys, so
        // typing text or adding images does not rebuild this action.
        val submitAction = remember(loggedIn, context, coroutineScope, feedbackSender) {
            FeedbackSendAction(loggedIn, context, coroutineScope, agreedToTerms, feedbackSender, problemText, contactText, attachments)
        }

        // The outer column fills the box and scrolls. The image strip sits directly in it, so it
        // spans the full width, while the two inner columns add the horizontal inset.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(
                        top = 2.dp,
                        // Keeps the scrolled content clear of the submit button pinned at the bottom.
                        bottom =
                            (if (compact) {
                                // In compact mode the bottom padding is 52 + 14 = 66 dp plus
                                // MinTouchTarget; otherwise it is ButtonHeight + CornerRadius +
                                // MinTouchTarget.
                                52.dp
                            } else {
                                FeedbackComposables.ButtonHeight
                            }) +
                                (if (compact) {
                                    14.dp
                                } else {
                                    FeedbackComposables.CornerRadius
                                }) + FeedbackComposables.MinTouchTarget,
                    ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = if (compact) { 14.dp } else { 16.dp }),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                FeedbackComposables.FeedbackNavigationBar(
                    onCancel = onCancel,
                    compact = compact,
                )
                Spacer(Modifier.height(if (compact) { 34.dp } else { 36.dp }))
                FeedbackComposables.RequiredTitle(
                    stringResource(R.string.settings_feedback_problem_title),
                    compact,
                )
                Spacer(Modifier.height(if (compact) { 10.dp } else { 11.dp }))
                val problemValue = problemText.value
                FeedbackComposables.ProblemInput(
                    problemValue,
                    compact,
                    handleProblemChange,
                )
                Spacer(Modifier.height(if (compact) { 20.dp } else { 22.dp }))
                // The count is taken straight from the attachment list, so an empty list gives 0.
                FeedbackComposables.UploadTitle(
                    compact = compact,
                    attachmentCount = attachments.value.size,
                )
            }
            Spacer(Modifier.height(if (compact) { 11.dp } else { 12.dp }))
            val attachmentsValue = attachments.value
            // Picking goes to the caller's onDismiss, while removals go through the attachments
            // updater, which wraps the same state this strip reads.
            FeedbackComposables.UploadImageStrip(
                attachments = attachmentsValue,
                onPick = onDismiss,
                onRemove = handleLayoutChange,
                compact = compact,
            )
            Column(
                modifier = Modifier.padding(horizontal = if (compact) { 14.dp } else { 16.dp }),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.height(if (compact) { 22.dp } else { 24.dp }))
                FeedbackComposables.RequiredTitle(
                    stringResource(R.string.settings_feedback_contact_title),
                    compact,
                )
                Spacer(Modifier.height(if (compact) { 11.dp } else { 12.dp }))
                val contactValue = contactText.value
                // The last argument is the UiCallbackLambda built above, so this field is the only
                // child here wired to the scroll, sending and error states.
                FeedbackComposables.SingleLineInput(
                    contactValue,
                    compact,
                    handleDimensionChange,
                    contactPlaceholder,
                    clearErrorOnFocus,
                )
            }
        }
        // Declared after the column in the box, so it draws on top of the scrolled content.
        // Modifier.align needs the BoxScope, hence with(scope). The insets follow compact: 14 dp
        // on the sides and bottom in compact mode, otherwise 16 dp on the sides and CornerRadius
        // below.
        FeedbackComposables.SubmitButton(
            enabled = submitEnabled,
            isAgreed = isAgreed,
            modifier = with(scope) { Modifier.align(Alignment.BottomCenter) }.fillMaxWidth().padding(
                    start = if (compact) 14.dp else 16.dp,
                    top = 0.dp,
                    end = if (compact) 14.dp else 16.dp,
                    bottom = if (compact) 14.dp else FeedbackComposables.CornerRadius,
                ),
            compact = compact,
            onClick = submitAction,
        )
    }
}
