package app.onboarding

/**
 * Built by getPageContext, which takes pageId from pages at pageIndex.
 */
data class OnboardingImmersiveActionContext(
    val packageId: String,
    val configVersion: String,
    val pageId: String,
    val pageIndex: Int,
)
