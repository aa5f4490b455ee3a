/*
 * Renders the body of the account-cancellation confirmation dialog into a caller's column: a
 * confirmation message, a spacer, and a required agreement checkbox row. The row's checked value
 * comes from a MutableState passed in by the caller, and its toggles go through a
 * StateSetterAction built on that same state.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import ai.ellalin.lumaq.ui.common.LumaQAlertMessage
import androidx.compose.ui.unit.TextUnit

/**
 * Holds only inputs: text sizes, agreement strings, the link callback and the checked state.
 */
internal class CancelAccountDialogContent(
    private val bodyTextSize: TextUnit,
    private val bodyLineHeight: TextUnit,
    private val agreementText: String,
    private val agreementLinkText: String,
    private val checkedState: MutableState<Boolean>,
    private val onAgreementLink: () -> Unit,
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        val message = stringResource(R.string.settings_cancel_account_confirm_message)

        LumaQAlertMessage(
            message = message,
            fontSize = bodyTextSize,
            lineHeight = bodyLineHeight,
        )
        Spacer(Modifier.height(dimensionResource(R.dimen.login_cancel_account_dialog_checkbox_top_margin)))

        // Reading value here ties this composition to checkedState, so the row redraws when it
        // changes.
        val isChecked = checkedState.value
        // Keyed on checkedState, so the action is rebuilt only when a different state object is
        // passed; the lambda below calls it with no argument on every toggle.
        val onAgreedChange = remember(checkedState) { StateSetterAction(checkedState, 2) }
        LoginRequiredCheckboxRow(
            checked = isChecked,
            text = agreementText,
            linkText = agreementLinkText,
            bodyTextSize = bodyTextSize,
            bodyLineHeight = bodyLineHeight,
            onCheckedChange = { onAgreedChange.invoke() },
            onPolicyClick = onAgreementLink,
        )
    }
}
