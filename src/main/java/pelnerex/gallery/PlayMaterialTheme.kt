/*
 * Value holder for a theme's id, two names, sort value and its materials.
 */
package pelnerex.gallery

data class PlayMaterialTheme(
    val id: String,
    val nameZh: String,
    val nameEn: String,
    val sort: Int,
    @JvmField val materials: List<PlayMaterial>,
)
