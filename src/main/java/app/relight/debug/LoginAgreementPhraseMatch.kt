/*
 * Records a phrase with an index and the policy it belongs to.
 */
package app.relight.debug

data class LoginAgreementPhraseMatch(
    val index: Int,
    val phrase: String,
    val policy: String,
)
