/*
 * Records one phrase found at an index, with its policy.
 */
package app.relight.debug

internal data class SmsAgreementPhraseMatch(
    val index: Int,
    val phrase: String,
    val policy: String,
)
