/*
 * Draws the Compose login page with no state of its own. Every shown value and every user action
 * come in as parameters, so the caller keeps state such as the agreement check and whether the
 * dialog is visible. LumaQLoginScreen stacks a back bar, a hero section and either the signed-in
 * account section or the sign-in options in a scrolling column. It adds an agreement footer only
 * while signed out and composes the agreement dialog when asked. LoginNavigationBar supplies the
 * back-button row at the top.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import app.ui.common.LumaQBackButton

/**
 * Full-width row holding only the back button, inset horizontally by a dimension resource. The
 * button sits vertically centred at the start edge and gets its own inset value as its padding.
 */
@Composable
fun LoginNavigationBar(
    onBack: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = dimensionResource(R.dimen.login_navigation_horizontal_padding)),
        contentAlignment = Alignment.TopStart
    ) {
        LumaQBackButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterStart),
            padding = dimensionResource(R.dimen.login_navigation_back_visual_inset),
        )
    }
}

@Composable
fun LumaQLoginScreen(
    phoneNumber: String,
    agreementChecked: Boolean,
    isLoggedIn: Boolean,
    nickname: String,
    accountSubtitle: String,
    showAgreementDialog: Boolean,
    onBack: () -> Unit,
    onAgreementCheckedChange: (Boolean) -> Unit,
    onAgreementPolicyClick: (String) -> Unit,
    onOneTapLogin: () -> Unit,
    onPhoneNumberLogin: () -> Unit,
    onOtherPhoneLogin: () -> Unit,
    onCancelAccount: () -> Unit,
    onLogout: () -> Unit,
    onAgreementDialogDismiss: () -> Unit,
    onAgreementDialogAccept: () -> Unit,
) {
    val safeDrawingInsets = WindowInsets.safeDrawing
    // Only the side and top safe-drawing insets become padding here. The bottom edge is handled by
    // navigationBarsPadding on the Box below.
    val horizontalTopPadding = safeDrawingInsets
        .only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)
        .asPaddingValues()

    // The background comes before the padding, so the top bar colour also fills the inset area
    // behind the system bars, not just the content area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SelroDexColors.topBarColor)
            .padding(horizontalTopPadding)
            .navigationBarsPadding()
    ) {
        // Scrolling is applied before the top and bottom padding, so that padding belongs to the
        // scrolled content and moves with it instead of staying fixed.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(
                    top = dimensionResource(R.dimen.login_page_top_padding),
                    bottom = dimensionResource(R.dimen.login_page_bottom_padding),
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            LoginNavigationBar(
                onBack = onBack,
            )
            Spacer(modifier = Modifier.height(dimensionResource(R.dimen.login_hero_top_gap)))

            LoginHeroSection()
            Spacer(modifier = Modifier.height(dimensionResource(R.dimen.login_section_gap)))

            // Exactly one section is shown. The nickname and subtitle are passed on only while
            // signed in, and the phone number only while signed out.
            if (isLoggedIn) {
                LoginLoggedInAccountSection(
                    nickname = nickname,
                    accountSubtitle = accountSubtitle,
                    onCancelAccount = onCancelAccount,
                    onLogout = onLogout,
                )
            } else {
                LoginUnauthenticatedSection(
                    phoneNumber = phoneNumber,
                    onOneTapLogin = onOneTapLogin,
                    onPhoneNumberLogin = onPhoneNumberLogin,
                    onOtherPhoneLogin = onOtherPhoneLogin,
                )
            }
        }

        // The footer is a sibling of the Column inside the Box and is pinned to the bottom. It
        // therefore stays in place over the scrolling content instead of following it. It is left
        // out once signed in.
        if (!isLoggedIn) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(bottom = dimensionResource(R.dimen.login_footer_bottom_padding)),
                contentAlignment = Alignment.TopStart
            ) {
                LoginAgreementRow(
                    checked = agreementChecked,
                    onCheckedChange = onAgreementCheckedChange,
                    onAgreementPolicyClick = onAgreementPolicyClick,
                )
            }
        }
    }

    // This is not gated by isLoggedIn: whenever showAgreementDialog is true the dialog is
    // composed. Its policy links use onAgreementPolicyClick, the same handler the footer row gets.
    if (showAgreementDialog) {
        LoginAgreementDialog(
            onCancel = onAgreementDialogDismiss,
            onAccept = onAgreementDialogAccept,
            onPolicyClick = onAgreementPolicyClick,
        )
    }
}
