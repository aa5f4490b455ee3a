/*
 * Immutable snapshot of the gallery screen; categories and the selected category are computed from
 * the catalog on each read, not stored.
 */
package pelnerex.gallery

data class GalleryUiState(
    val catalog: PlayMaterialsCatalog?,
    val selectedCategoryId: String?,
    val loading: Boolean,
    val loadFailed: Boolean,
    val preparingIdentity: PelneRexIdentity?,
    val prepareFailed: Boolean,
    val resultToken: String?
) {
    val categories: List<PlayMaterialCategory>
        get() = catalog?.findDefaultPlay()?.categories.orEmpty()
    /**
     * Null when the id is null or matches no current category.
     */
    val selectedCategory: PlayMaterialCategory?
        get() = categories.firstOrNull { it.id == selectedCategoryId }
}
