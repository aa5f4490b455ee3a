/*
 * Renders the login agreement sentence with each policy title it contains tagged and coloured, so
 * taps can be mapped to a policy. The localized prefix is scanned for known titles in simplified
 * Chinese, traditional Chinese and English. Each match gets a string annotation carrying the
 * policy's enum name, and the text goes to ClickableText together with a RelightCallback built
 * from it.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import app.image.RelightCallback

class LoginAgreementDialogText(
    private val fontSize: androidx.compose.ui.unit.TextUnit,
    private val lineHeight: androidx.compose.ui.unit.TextUnit,
    private val onPolicyClick: (AgreementPolicy) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        val prefix = stringResource(R.string.login_agreement_prefix)
        // A constant list, remembered without keys, so it is built once per composition.
        val policyPhrases = remember {
            listOf(
                AgreementDialogPhrase("《用户协议》", AgreementPolicy.USER_AGREEMENT),
                AgreementDialogPhrase("《隐私政策》", AgreementPolicy.PRIVACY_POLICY),
                AgreementDialogPhrase("《未成年人个人信息保护规则》", AgreementPolicy.MINOR_INFORMATION_RULES),
                AgreementDialogPhrase("《使用者協議》", AgreementPolicy.USER_AGREEMENT),
                AgreementDialogPhrase("《隱私政策》", AgreementPolicy.PRIVACY_POLICY),
                AgreementDialogPhrase("《未成年人個人資訊保護規則》", AgreementPolicy.MINOR_INFORMATION_RULES),
                AgreementDialogPhrase("User Agreement", AgreementPolicy.USER_AGREEMENT),
                AgreementDialogPhrase("Privacy Policy", AgreementPolicy.PRIVACY_POLICY),
                AgreementDialogPhrase("Minor Personal Information Protection Rules", AgreementPolicy.MINOR_INFORMATION_RULES),
            )
        }
        // Each pass finds the earliest title at or after the cursor. For "Read User Agreement and
        // Privacy Policy", the first title starts at 5 and the cursor moves to 19. The next pass
        // finds the second title at 24 and moves the cursor to 38, the end.
        val annotatedText = buildAnnotatedString {
            var cursor = 0
            while (cursor < prefix.length) {
                val nextPolicy = policyPhrases
                    .mapNotNull { phrase ->
                        val start = prefix.indexOf(phrase.phrase, startIndex = cursor)
                        if (start >= 0) start to phrase else null
                    }
                    .minByOrNull { (start, _) -> start }
                // When no title remains, the rest of the text is added plain. An empty prefix
                // skips the loop and yields empty text.
                if (nextPolicy == null) {
                    append(prefix.substring(cursor))
                    break
                }
                val start = nextPolicy.first
                val phrase = nextPolicy.second
                append(prefix.substring(cursor, start))
                pushStringAnnotation("agreement_dialog_policy", phrase.policy.name)
                withStyle(SpanStyle(color = SelroDexColors.contentColor)) {
                    append(phrase.phrase)
                }
                // This closes the annotation pushed above, so it covers only the title.
                pop()
                cursor = start + phrase.phrase.length
            }
        }

        ClickableText(
            text = annotatedText,
            style = TextStyle(
                color = SelroDexColors.accentColor.copy(alpha = 0.8f),
                fontSize = fontSize,
                lineHeight = lineHeight,
            ),
            onClick = remember(annotatedText, onPolicyClick) {
                // The remember keys rebuild the handler whenever the text or the click lambda
                // changes.
                val callback = RelightCallback(annotatedText, onPolicyClick, 20)
                ({ offset: Int -> callback(offset) })
            },
        )
    }
}
