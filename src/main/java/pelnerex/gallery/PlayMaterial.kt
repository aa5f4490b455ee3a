/*
 * Catalog entry for one material, with an optional declared original size and thumbnail metadata.
 */
package pelnerex.gallery

data class PlayMaterial(
    val id: String,
    val nameZh: String,
    val nameEn: String,
    val sort: Int,
    val imageUrl: String,
    val originalWidth: Int?,
    val originalHeight: Int?,
    val originalByteCount: Int?,
    val thumbnailUrl: String?,
    val thumbnailWidth: Int?,
    val thumbnailHeight: Int?,
) {
    /**
     * Falls back to the English name when the Chinese name is blank.
     */
    val displayName: String get() = nameZh.ifBlank { nameEn }
}
