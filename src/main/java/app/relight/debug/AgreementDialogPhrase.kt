/*
 * Pairs a phrase string with the AgreementPolicy it belongs to.
 */
package app.relight.debug

data class AgreementDialogPhrase(
    val phrase: String,
    val policy: AgreementPolicy,
)
