/*
 * Current card choice; manuallySelected keeps selectCards from replacing it.
 */
package app.palette

data class PostcardPaletteState(
    val cards: List<Int>,
    val activeColor: Int,
    val manuallySelected: Boolean,
    val source: ColorMatchType,
)
