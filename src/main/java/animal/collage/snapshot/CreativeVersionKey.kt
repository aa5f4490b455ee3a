/*
 * Composite registry lookup key made of effect type plus strategy version, compared by value.
 */
package animal.collage.snapshot

data class CreativeVersionKey(
    val creativeType: CreativeEffectId,
    val strategyVersion: Int,
)
