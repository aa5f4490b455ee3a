/*
 * Identifies a material by play, category, theme and material ids; construction throws
 * IllegalArgumentException if any id is blank.
 */
package pelnerex.gallery

data class PelneRexIdentity(
        val playId: String,
        val categoryId: String,
        val themeId: String,
        val materialId: String
) {
    init {
        require(playId.isNotBlank() && categoryId.isNotBlank() && themeId.isNotBlank() && materialId.isNotBlank())
    }

    fun assetName(): String {
        // For example, ids "p 1", "c", "t.x", "m" give Asset_p_1_c_t_x_m.
        val sanitizedParts = listOf(playId, categoryId, themeId, materialId).joinToString("_") { it.replace(Regex("""[^A-Za-z0-9_-]"""), "_") }
        return "Asset_$sanitizedParts"
    }
}
