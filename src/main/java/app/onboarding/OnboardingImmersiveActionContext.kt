/*
 * Identifies one onboarding page within a specific package and config version.
 */
package app.onboarding

data class ImmersiveActionContext(
    val packageId: String,
    val configVersion: String,
    val pageId: String,
    val pageIndex: Int,
)
