/*
 * Catalog category of themes; its display name prefers nameZh and falls back to nameEn when blank.
 */
package pelnerex.gallery

data class PlayMaterialCategory(
    @JvmField
    val id: String,
    val nameZh: String,
    val nameEn: String,
    val sort: Int,
    val themes: List<PlayMaterialTheme>,
) {
    val displayName: String get() = nameZh.ifBlank { nameEn }
}
