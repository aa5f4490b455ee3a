/*
 * Top-level catalog play: a versioned list of categories.
 */
package pelnerex.gallery

data class PlayMaterialPlay(
    val id: String,
    val nameZh: String,
    val nameEn: String,
    val versionNo: Int,
    val categories: List<PlayMaterialCategory>,
)
