/*
 * Holds three packs of drawable resource ids with 9, 10 and 14 entries and gives stars their ids
 * by cycling through a chosen pack. Only the first pack is exposed to Java as a plain static
 * field, through @JvmField.
 */
package app.postcard

import ai.ellalin.lumaq.R

/** Retro sparkle drawable packs and their round-robin assignment to stars. */
object SparkleDrawables {

    @JvmField
    val retroSparkleCharacters = listOf(
        R.drawable.retro_sparkle_character_01,
        R.drawable.retro_sparkle_character_02,
        R.drawable.retro_sparkle_character_03,
        R.drawable.retro_sparkle_character_04,
        R.drawable.retro_sparkle_character_05,
        R.drawable.retro_sparkle_character_06,
        R.drawable.retro_sparkle_character_07,
        R.drawable.retro_sparkle_character_08,
        R.drawable.retro_sparkle_character_09,
    )

    val retroSparklePack2 = listOf(
        R.drawable.retro_sparkle_pack_2_01,
        R.drawable.retro_sparkle_pack_2_02,
        R.drawable.retro_sparkle_pack_2_03,
        R.drawable.retro_sparkle_pack_2_04,
        R.drawable.retro_sparkle_pack_2_05,
        R.drawable.retro_sparkle_pack_2_06,
        R.drawable.retro_sparkle_pack_2_07,
        R.drawable.retro_sparkle_pack_2_08,
        R.drawable.retro_sparkle_pack_2_09,
        R.drawable.retro_sparkle_pack_2_10,
    )

    val retroSparklePack3 = listOf(
        R.drawable.retro_sparkle_pack_3_01,
        R.drawable.retro_sparkle_pack_3_02,
        R.drawable.retro_sparkle_pack_3_03,
        R.drawable.retro_sparkle_pack_3_04,
        R.drawable.retro_sparkle_pack_3_05,
        R.drawable.retro_sparkle_pack_3_06,
        R.drawable.retro_sparkle_pack_3_07,
        R.drawable.retro_sparkle_pack_3_08,
        R.drawable.retro_sparkle_pack_3_09,
        R.drawable.retro_sparkle_pack_3_10,
        R.drawable.retro_sparkle_pack_3_11,
        R.drawable.retro_sparkle_pack_3_12,
        R.drawable.retro_sparkle_pack_3_13,
        R.drawable.retro_sparkle_pack_3_14,
    )

    /**
     * Returns new star copies with drawableRes picked by index modulo pack size, leaving the input
     * list unchanged. With 12 stars and a 10-entry pack, stars 10 and 11 get entries 0 and 1. An
     * empty pack with any stars throws ArithmeticException from the modulo.
     */
    fun assignDrawables(
        stars: List<RetroSparkleStar>,
        drawables: List<Int>,
    ): MutableList<RetroSparkleStar> {
        return stars.mapIndexed { index, sparkle ->
            sparkle.copy(
                drawableRes = drawables[index % drawables.size],
            )
        }.toMutableList()
    }
}
