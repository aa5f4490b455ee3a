package pelnerex.gallery

data class PelneRexIdentity(
        val playID: String,
        val categoryID: String,
        val themeID: String,
        val materialID: String
) {
    init {
        // Every part must be non-blank, otherwise construction throws IllegalArgumentException.
        require(playID.isNotBlank() && categoryID.isNotBlank() && themeID.isNotBlank() && materialID.isNotBlank())
    }

    fun assetName(): String {
        // Characters outside A-Z, a-z, 0-9, _ and - become "_". For example, ("p1", "c 2", "t",
        // "m") gives "Asset_p1_c_2_t_m".
        val sanitizedParts = listOf(playID, categoryID, themeID, materialID).joinToString("_") { it.replace(Regex("""[^A-Za-z0-9_-]"""), "_") }
        return "Asset_$sanitizedParts"
    }
}
