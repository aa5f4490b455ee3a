/*
 * Acts as one callback object that either fills a lazy list or handles a tap on the agreement
 * text; the constructor used decides which. Both constructors store their click handler in the
 * untyped onPolicyClick field, and invoke casts it back to the type expected for that mode. A mode
 * 0 object must therefore receive a LazyListScope, and a mode 1 object an Int offset.
 */
package app.relight.debug

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.text.AnnotatedString

// Mode 0 fills a LazyRow from a list; mode 1 handles a tap at an offset of the agreement text.
class AgreementListBuilder private constructor(
    private val mode: Int,
    val content: Any,
    val onPolicyClick: Function<Unit>,
    private val onOtherClick: (AgreementPolicy) -> Unit,
    private val isAgreementChecked: Boolean,
) : (Any?) -> Unit {

    constructor(
        content: List<Int>,
        onPolicyClick: () -> Unit,
        onOtherClick: (AgreementPolicy) -> Unit,
        isAgreementChecked: Boolean,
    ) : this(0, content, onPolicyClick, onOtherClick, isAgreementChecked)

    /**
     * The parameter order here is onOtherClick before onPolicyClick, the reverse of the list
     * constructor.
     */
    constructor(
        content: AnnotatedString,
        onOtherClick: (AgreementPolicy) -> Unit,
        onPolicyClick: (Boolean) -> Unit,
        isAgreementChecked: Boolean,
    ) : this(1, content, onPolicyClick, onOtherClick, isAgreementChecked)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?) {
        when (mode) {
            0 -> {
                val list = content as List<Int>
                val scope = arg as LazyListScope
                with(scope) {
                    items(
                        count = list.size,
                        key = { index -> "button_row_$index" },
                        contentType = { index -> list[index] },
                    ) { index ->
                        UriItemRenderer(index, isAgreementChecked = isAgreementChecked, onAgreementClick = onOtherClick)
                    }
                }
                // The trailing settings item is added only when the list has fewer than nine
                // entries. For example, 5 entries give 6 items, while 9 or more give just the
                // entry items.
                if (list.size < 9) {
                    scope.item { SettingsComposeLambda(isAgreementChecked, onPolicyClick as () -> Unit) }
                }
            }
            else -> {
                val text = content as AnnotatedString
                val offset = arg as Int
                // Looks only at annotations tagged login_agreement_policy that cover the tapped
                // offset, and takes the value of the first one.
                val tag = text.getStringAnnotations("login_agreement_policy", offset, offset).firstOrNull()?.item
                // A tap on untagged text or an unknown value toggles the checkbox by passing the
                // negation of the state captured at construction.
                when (tag) {
                    "privacy_policy" -> onOtherClick(AgreementPolicy.PRIVACY_POLICY)
                    "minor_information_rules" -> onOtherClick(AgreementPolicy.MINOR_INFORMATION_RULES)
                    "user_agreement" -> onOtherClick(AgreementPolicy.USER_AGREEMENT)
                    else -> (onPolicyClick as (Boolean) -> Unit)(!isAgreementChecked)
                }
            }
        }
    }
}
