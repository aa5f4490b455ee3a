package app.onboarding

/**
 * Unlike OnboardingImmersiveContent, nothing is checked here; an empty pages list is accepted.
 */
data class OnboardingImmersivePackageConfig(
    val schemaVersion: Int,
    val packageId: String,
    val configVersion: String,
    val defaultLocale: String,
    val supportedLocales: ArrayList<String>,
    val pages: ArrayList<ImmersivePage>,
)
