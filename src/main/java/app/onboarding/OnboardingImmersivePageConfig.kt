/*
 * Validated page entry with media settings and per-locale copy keyed by locale string.
 */
package app.onboarding

data class OnboardingImmersivePageConfig(
    val id: String,
    val media: ImmersiveMediaConfig,
    val localizations: Map<String, OnboardingImmersivePageLocalization>,
)
