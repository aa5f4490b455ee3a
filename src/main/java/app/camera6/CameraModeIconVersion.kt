/*
 * Pairs the config and filters version strings that tag each cached mode icon.
 */
package app.camera6

data class CameraModeIconVersion(
    val configVersion: String,
    val filtersVersion: String,
)
