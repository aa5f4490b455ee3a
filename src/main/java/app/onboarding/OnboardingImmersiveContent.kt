/*
 * Validated onboarding package: blank ids or an empty page list fail construction with
 * IllegalArgumentException.
 */
package app.onboarding

data class ImmersiveContent(
    val packageId: String,
    val configVersion: String,
    val pages: ArrayList<ImmersivePage>,
) {
    init {
        require(packageId.isNotBlank()) { "Package id must be valid." }
        require(configVersion.isNotBlank()) { "Config version must be valid." }
        require(pages.isNotEmpty()) { "Onboarding pages must not be empty." }
    }

    /**
     * pageIndex must lie in 0 until pages.size, otherwise the list lookup throws
     * IndexOutOfBoundsException.
     */
    fun getPageContext(pageIndex: Int): ImmersiveActionContext =
        ImmersiveActionContext(
            packageId = packageId,
            configVersion = configVersion,
            pageId = pages[pageIndex].id,
            pageIndex = pageIndex,
        )
}
