/*
 * Reads onboarding files from one fixed directory in the packaged assets and builds URLs for them.
 * Images get a file URL and videos an asset-scheme URL. Reads go through the context's asset
 * manager, and the companion holds the shared instance field and its factory.
 */
package app.onboarding

import ai.ellalin.lumaq.ui.onboarding.LumaQOnboardingImmersiveActivity
import android.content.Context
import android.content.res.AssetManager

internal class AssetSource(context: Context?) {
    private val assets: AssetManager? = context?.assets

    /** Set only on the shared holder that [getInstance] builds around the repository. */
    var repository: ConfigRepository? = null
        private set

    constructor(repository: ConfigRepository) : this(null) {
        this.repository = repository
    }

    fun assetUrl(relativePath: String, mediaType: MediaType): String {
        return when (mediaType) {
            MediaType.IMAGE -> "file:///android_asset/onboarding_immersive/default/$relativePath"
            MediaType.VIDEO -> "asset:///onboarding_immersive/default/$relativePath"
        }
    }

    fun readManifest(): ByteArray {
        // The `!!` throws when no context was given, as with the repository constructor, which
        // passes null; `use` closes the stream even if reading fails.
        return assets!!.open("onboarding_immersive/default/manifest.json").use { it.readBytes() }
    }

    fun readAsset(relativePath: String): ByteArray {
        return assets!!.open("onboarding_immersive/default/$relativePath").use { it.readBytes() }
    }

    companion object {
        @Volatile
        var instance: AssetSource? = null

        fun getInstance(activity: LumaQOnboardingImmersiveActivity): AssetSource = AlignmentBackend(0).getInstance(activity)
    }
}
