/*
 * Wraps a non-blank string as an effect identity; data-class equality compares the raw string, so
 * ids decoded from JSON match these predefined constants.
 */
package animal.collage.snapshot

/** Identity of a creative effect, as carried in snapshot JSON. */
data class CreativeEffectId(val rawValue: String) {
    init {
        require(rawValue.isNotBlank()) {
            "Creative effect id must not be blank"
        }
    }

    companion object {
        val NONE = CreativeEffectId("none")
        val RETRO_SPARKLE = CreativeEffectId("retro_sparkle")
        val STAR_COLLAGE = CreativeEffectId("star_collage")
        val POSTCARD = CreativeEffectId("postcard")
        val ANIMAL_CO_PHOTO = CreativeEffectId("animal_co_photo")
    }
}
