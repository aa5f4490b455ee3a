/*
 * Ties a policy string to the phrases that refer to it.
 */
package app.relight.debug

internal data class SmsAgreementLink(
    val policy: String,
    val phrases: List<String>,
)
