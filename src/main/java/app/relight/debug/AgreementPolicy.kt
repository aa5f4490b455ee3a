package app.relight.debug

/** The legal documents a login agreement links to. */
enum class AgreementPolicy {
    USER_AGREEMENT,
    PRIVACY_POLICY,
    MINOR_INFORMATION_RULES,
}
