/*
 * Pairs a display name with its list of zoom presets; holds no logic.
 */
package camera

data class LensProfile(
    val displayName: String,
    val items: List<ZoomPreset>,
)
