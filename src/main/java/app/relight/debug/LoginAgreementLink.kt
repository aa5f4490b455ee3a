/*
 * Holds a policy value together with the list of phrases tied to it.
 */
package app.relight.debug

data class LoginAgreementLink(
    val policy: String,
    val phrases: List<String>,
)
