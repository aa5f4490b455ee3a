/*
 * Tap handler for annotated policy text. Given a character offset, it reads the first
 * sms_agreement_policy annotation covering that offset. It then runs the callback for the user
 * agreement, the privacy policy or the minor information rules. Taps with no annotation, or with
 * any other tag, fall through to onOtherLink.
 */
package app.relight.debug;

import androidx.compose.ui.text.AnnotatedString;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class PolicyLinkClickHandler implements Function1 {
    public final AnnotatedString annotatedText;
    public final Function0 onPrivacyPolicy;
    public final Function0 onUserAgreement;
    public final Function0 onMinorRules;
    public final Function1 onOtherLink;
    public final boolean invert;

    /**
     * Note the order: the second argument becomes onUserAgreement and the third onPrivacyPolicy,
     * the reverse of the field declarations.
     */
    public PolicyLinkClickHandler(AnnotatedString annotatedString, Function0 function0, Function0 function02, Function0 function03, Function1 function1, boolean z) {
        this.annotatedText = annotatedString;
        this.onUserAgreement = function0;
        this.onPrivacyPolicy = function02;
        this.onMinorRules = function03;
        this.onOtherLink = function1;
        this.invert = z;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int intValue = ((Integer) obj).intValue();
        // Start and end are both the tapped offset, so only annotations spanning that one position
        // match; if none match, firstOrNull gives null.
        AnnotatedString.Range range = (AnnotatedString.Range) CollectionsKt.firstOrNull(this.annotatedText.getStringAnnotations("sms_agreement_policy", intValue, intValue));
        String str = range != null ? (String) range.getItem() : null;
        if (str != null) {
            // Switching on hashCode and then checking equals is the string-switch form; a hash
            // match with different text breaks out to the fallback.
            switch (str.hashCode()) {
                case -1752090986:
                    if (str.equals("user_agreement")) {
                        this.onUserAgreement.invoke();
                        return Unit.INSTANCE;
                    }
                    break;
                case -1158267366:
                    if (str.equals("minor_information_rules")) {
                        this.onMinorRules.invoke();
                        return Unit.INSTANCE;
                    }
                    break;
                case 926873033:
                    if (str.equals("privacy_policy")) {
                        this.onPrivacyPolicy.invoke();
                        return Unit.INSTANCE;
                    }
                    break;
            }
        }
        // Unmatched or missing tags pass the negation of invert, so invert false sends true and
        // invert true sends false.
        this.onOtherLink.invoke(Boolean.valueOf(!this.invert));
        return Unit.INSTANCE;
    }
}
