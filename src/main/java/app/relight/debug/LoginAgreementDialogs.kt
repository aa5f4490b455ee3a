/*
 * Builds the login-flow dialogs as Compose wrappers around LumaQAlertDialog, mapping string
 * resources and caller callbacks onto its cancel, confirm and dismiss slots. In every dialog here
 * a dismiss request runs the same callback as the cancel button. The account-cancellation dialog
 * keeps an agreement flag in saveable state and shares that same state object with
 * CancelAccountDialogContent. Its confirm button then either proceeds or asks for agreement,
 * depending on that flag. LoginRequiredCheckboxRow draws a custom rounded checkbox beside text
 * with a styled link substring, and leaves every state change to its caller through callbacks.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import ai.ellalin.lumaq.ui.common.LumaQAlertDialog
import ai.ellalin.lumaq.ui.common.lumaQDialogTextLineHeight
import ai.ellalin.lumaq.ui.common.lumaQDialogTextSize

/**
 * Renames primaryTitle and onPrimary to the alert's confirm slot; a null message is passed through
 * unchanged, and dismissal reuses onCancel.
 */
@Composable
fun LoginActionDialog(
    title: String,
    message: String? = null,
    cancelTitle: String,
    primaryTitle: String,
    onCancel: () -> Unit,
    onPrimary: () -> Unit
) {
    LumaQAlertDialog(
        title = title,
        message = message,
        cancelTitle = cancelTitle,
        confirmTitle = primaryTitle,
        onCancel = onCancel,
        onConfirm = onPrimary,
        onDismissRequest = onCancel
    )
}

@Composable
fun LoginAgreementDialog(
    onCancel: () -> Unit,
    onAccept: () -> Unit,
    onPolicyClick: (String) -> Unit
) {
    // Size and line height come from the shared dialog helpers and are handed to
    // LoginAgreementDialogText, which is invoked inside the content lambda.
    val bodyTextSize = lumaQDialogTextSize()
    val bodyLineHeight = lumaQDialogTextLineHeight()
    // onPolicyClick gets the reported value's name lowercased, so a name USER_AGREEMENT arrives as
    // user_agreement.
    LumaQAlertDialog(
        title = stringResource(R.string.login_sms_agreement_title),
        cancelTitle = stringResource(R.string.common_cancel),
        confirmTitle = stringResource(R.string.login_sms_agreement_accept),
        onCancel = onCancel,
        onConfirm = onAccept,
        onDismissRequest = onCancel,
        content = {
            // The dialog text reports the policy; the caller takes its key ("user_agreement", ...).
            with(LoginAgreementDialogText(bodyTextSize, bodyLineHeight) { onPolicyClick(it.name.lowercase()) }) { invoke() }
        }
    )
}

@Composable
fun LoginCancelAccountDialog(
    onCancel: () -> Unit,
    onAgreementRequired: () -> Unit,
    onAgreementLink: () -> Unit,
    onPrimary: () -> Unit
) {
    val bodyTextSize = lumaQDialogTextSize()
    val bodyLineHeight = lumaQDialogTextLineHeight()
    // rememberSaveable keeps the choice across configuration changes and process recreation; it
    // starts unchecked when the dialog first enters composition.
    val agreed = rememberSaveable {
        mutableStateOf(false)
    }
    // The full agreement sentence and the substring within it that is treated as the link are both
    // resolved here and passed on to CancelAccountDialogContent.
    val policyText = stringResource(R.string.settings_cancel_account_agreement)
    val policyLinkText = stringResource(R.string.settings_cancel_account_agreement_name)
    // The content lambda hands CancelAccountDialogContent the same agreed state object that the
    // confirm check reads, and invokes it on the dialog's content receiver.
    LumaQAlertDialog(
        title = stringResource(R.string.settings_cancel_account_confirm_title),
        cancelTitle = stringResource(R.string.common_cancel),
        confirmTitle = stringResource(R.string.common_confirm),
        onCancel = onCancel,
        onConfirm = remember(onPrimary, agreed, onAgreementRequired) {
            {
                // The flag is read at tap time rather than when the lambda is built, so the
                // remembered lambda, keyed on the stable MutableState object, still sees later
                // changes.
                if (agreed.value) onPrimary() else onAgreementRequired()
            }
        },
        onDismissRequest = onCancel,
        content = {
            CancelAccountDialogContent(
                bodyTextSize,
                bodyLineHeight,
                policyText,
                policyLinkText,
                agreed,
                onAgreementLink
            ).invoke(this)
        }
    )
}

/**
 * The row is stateless: checked comes from the caller, and taps only fire onCheckedChange or
 * onPolicyClick without flipping anything here.
 */
@Composable
@JvmName("LoginRequiredCheckboxRow")
fun LoginRequiredCheckboxRow(
    checked: Boolean,
    text: String,
    linkText: String,
    bodyTextSize: TextUnit,
    bodyLineHeight: TextUnit,
    onCheckedChange: () -> Unit,
    onPolicyClick: () -> Unit
) {
    // The checkbox corner is a third of the dialog corner radius, so a 12dp dialog radius gives
    // 4dp corners.
    val shape = RoundedCornerShape(dimensionResource(R.dimen.common_dialog_corner_radius) / 3f)
    var checkboxClassName: Modifier
    // clip precedes background and clickable, so both the fill and the touch feedback follow the
    // rounded shape; the border is drawn with the same shape.
    checkboxClassName = Modifier.size(dimensionResource(R.dimen.common_dialog_checkbox_size))
        .clip(shape)
        .background(if (checked) SelroDexColors.contentColor else Color.Transparent)
        .border(BorderStroke(1.dp, Color.White.copy(alpha = 0.4f)), shape)
        .clickable(onClick = onCheckedChange)
    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
        Box(contentAlignment = Alignment.Center, modifier = checkboxClassName) {
            // The check icon is drawn only when checked; unchecked, the box shows just its border
            // over a transparent fill.
            if (checked) {
                Image(
                    painter = painterResource(R.drawable.checkbox_selected),
                    contentDescription = null,
                    modifier = Modifier.size(dimensionResource(R.dimen.common_dialog_checkbox_icon_size))
                )
            }
        }
        Spacer(Modifier.size(dimensionResource(R.dimen.common_dialog_checkbox_gap)))
        // Highlights the first occurrence of linkText inside text.
        val annotated = buildAnnotatedString {
            val start = text.indexOf(linkText)
            if (start < 0) {
                append(text)
            } else {
                append(text.substring(0, start))
                val spanStyle = SpanStyle(color = SelroDexColors.contentColor)
                // Popping in finally closes the span even if append throws, so the text after the
                // link is never left styled.
                val pushed = pushStyle(spanStyle)
                try {
                    append(linkText)
                } finally {
                    pop(pushed)
                }
                append(text.substring(start + linkText.length))
            }
        }
        // The whole text is clickable, not just the styled link; weight(1f) gives it the width
        // left after the checkbox and gap.
        Text(
            text = annotated,
            color = SelroDexColors.accentColor.copy(alpha = 0.82f),
            fontSize = bodyTextSize,
            lineHeight = bodyLineHeight,
            modifier = Modifier.weight(1f).clickable(onClick = onPolicyClick)
        )
    }
}

/**
 * Shown when the number of a one-tap login is already bound to another account. Confirming hands
 * the state to onConfirm (which clears the dialog and runs the state's own action).
 */
@Composable
fun LoginConflictDialog(
    model: LoginConflictDialogState,
    onDismiss: () -> Unit,
    onConfirm: (LoginConflictDialogState) -> Unit
) {
    // A null model.message falls back to the generic conflict message resource.
    LoginActionDialog(
        title = stringResource(R.string.login_conflict_title),
        message = model.message ?: stringResource(R.string.login_conflict_message),
        cancelTitle = stringResource(R.string.common_cancel),
        primaryTitle = stringResource(R.string.common_confirm),
        onCancel = onDismiss,
        onPrimary = { onConfirm(model) }
    )
}
