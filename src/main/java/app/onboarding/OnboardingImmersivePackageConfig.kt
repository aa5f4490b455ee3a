package app.onboarding

/**
 * Unlike ImmersiveContent, nothing is checked here; an empty pages list is accepted.
 */
data class ImmersivePackageConfig(
    val schemaVersion: Int,
    val packageId: String,
    val configVersion: String,
    val defaultLocale: String,
    val supportedLocales: List<String>,
    val pages: List<OnboardingImmersivePageConfig>,
)
