/*
 * Holds a catalog's versions, cache lifetime in seconds and its plays.
 */
package pelnerex.gallery

data class PlayMaterialsCatalog(
    val schemaVersion: Int,
    val configVersion: String,
    val ttlSeconds: Int,
    val plays: List<PlayMaterialPlay>,
) {
    /**
     * Returns the first play with this fixed id, or null if none matches.
     */
    fun findDefaultPlay(): PlayMaterialPlay? = plays.firstOrNull { it.id == "play_muaxwq52_6hqoth" }
}
