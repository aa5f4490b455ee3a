/*
 * One manifest item: mode id, icon source URL, version and cache key.
 */
package app.camera6

data class CameraModeIconManifestEntry(
    val modeId: String,
    val sourceUrl: String,
    val version: CameraModeIconVersion,
    val cacheKey: String,
)
