/*
 * Records a named cache entry, whether it existed and whether it has a replacement.
 */
package app.image

data class CacheEntry(
    val name: String,
    val existed: Boolean,
    val hasReplacement: Boolean,
) {
    override fun toString(): String = "Entry(name=$name, existed=$existed, hasReplacement=$hasReplacement)"
}
